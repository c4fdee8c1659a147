/*
 * Event with a moved new count, the latest time, a sid and a user id.
 */
package me.zennerel.model.event.im;

public class MovedCountEvent {
    public int movedNewCount; // 邮局数量
    public long latestTime;
    public String sid;
    public int userId;
}
