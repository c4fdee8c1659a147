/* Stand-in for the ACRCloud Android SDK (humming recognition), which is not served: only the members the lark game uses. */
package com.acrcloud.rec;

import android.content.Context;

/** Where and how ACRCloudClient recognizes: the service host and keys, and the recorder settings. */
public class ACRCloudConfig {

    public enum RecognizerType { AUDIO, HUMMING, BOTH }

    public enum ResampleType { SMALL, FAST }

    public static class RecorderConfig {
        public int source = 0;
        public boolean isVolumeCallback = true;
    }

    public Context context;
    public String host;
    public String accessKey;
    public String accessSecret;
    public RecorderConfig recorderConfig = new RecorderConfig();
    public ResampleType resampleType = ResampleType.SMALL;
}
