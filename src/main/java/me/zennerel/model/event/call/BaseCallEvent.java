/*
 * Abstract base that gives each call event a call id, a result code and a message.
 */
package me.zennerel.model.event.call;

public abstract class BaseCallEvent {
    public long callId;
    public int code;
    public String msg;
}
