/*
 * Call event carrying a background image URL, a local file path and a flag telling whether an
 * upload is needed.
 */
package me.obvenia.obvenia.model.agora;

public class AgoraCallBackgroundEvent extends AgoraCallEvent {

    public String backgroundUrl;
    public String localPath;
    public boolean needUpload;
}
