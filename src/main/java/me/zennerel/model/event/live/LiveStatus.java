/*
 * Live event that gives a snapshot of a live room: result code and message, income, state, voice
 * and cp levels, voice score, guest count, rank text, link and manager flags, banned words and the
 * owner's guard.
 */
package me.zennerel.model.event.live;

import me.zennerel.model.data.live.LiveGuest;

public class LiveStatus implements ILiveEvent {

    public int code;

    public long giftValue; // 当前收入
    public int state;
    public int ownerVoiceLevel; // 现场声浪
    public int cpLevel;
    public long liveVoiceScore;
    public int guestNumber; // 麦上连麦人数
    public String rankText; // 本厅热搜现场文字
    public boolean isLinked; // 是否正在连麦
    public boolean isManager; // 是否为管理员
    public String banWords; // 连麦统一禁语
    public LiveGuest guard; // 厅主守护人信息
    public String msg;
}
