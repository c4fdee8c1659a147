/*
 * Call event that adds content text, a finish type and the callee's id.
 */
package me.zennerel.model.event.call;

public class CallHistoryNotify extends BaseCallEvent {
    public String content;
    public int finishType;
    public int calleeId;
}
