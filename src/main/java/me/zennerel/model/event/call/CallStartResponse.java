/*
 * Call event that adds an integer balance and a CallUser to the shared call fields.
 */
package me.zennerel.model.event.call;

public class CallStartResponse extends BaseCallEvent {
    public int balance;
    public CallUser user;
}
