/*
 * Call event that adds a beat time, a channel id, the AnonycallUser, an alert flag and a tip text.
 */
package me.zennerel.model.event.call;

public class AnonycallCreatedNotify extends BaseCallEvent {
    public long beatTime;
    public String channelId;
    public AnonycallUser user;
    public boolean isShowEditTagAlert;
    public String tip;
}
