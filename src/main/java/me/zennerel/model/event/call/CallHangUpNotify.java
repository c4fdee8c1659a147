/*
 * Is a call event with one field, the hang-up text to display.
 */
package me.zennerel.model.event.call;

/**
 * The other side hung up; content is the text to show.
 */
public class CallHangUpNotify extends BaseCallEvent {
    public String content;
}
