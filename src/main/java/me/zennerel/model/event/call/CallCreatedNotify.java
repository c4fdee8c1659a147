/*
 * Is a call event with one field, the channel id.
 */
package me.zennerel.model.event.call;

/**
 * The call was set up; channelId is the voice channel to join.
 */
public class CallCreatedNotify extends BaseCallEvent {
    public String channelId;
}
