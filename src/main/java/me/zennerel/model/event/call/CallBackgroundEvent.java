/*
 * Carries a background image path and an upload flag as a call event.
 */
package me.zennerel.model.event.call;

/**
 * The call background image changed: its local file, and whether it still has to be uploaded.
 */
public class CallBackgroundEvent extends BaseCallEvent {
    public String localPath;
    public boolean needUpload;
}
