/*
 * Immutable event that pairs the sending scene of a captcha with the moment it was sent, so every
 * screen can count down from one shared start time.
 */
package me.zennerel.user.event;

/**
 * 验证码发送时间：whatIntent 为发送场景，captchaTimestamp 为发送时刻(毫秒)，用于各页面共享60秒倒计时
 */
public class CaptchaCountdownTimeEvent {
    private final int whatIntent;
    private final long captchaTimestamp;

    public CaptchaCountdownTimeEvent(int whatIntent, long captchaTimestamp) {
        this.whatIntent = whatIntent;
        this.captchaTimestamp = captchaTimestamp;
    }

    public int getWhatIntent() {
        return whatIntent;
    }

    public long getCaptchaTimestamp() {
        return captchaTimestamp;
    }
}
