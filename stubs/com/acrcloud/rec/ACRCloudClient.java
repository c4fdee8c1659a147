/* Stand-in for the ACRCloud Android SDK (humming recognition), which is not served: only the members the lark game uses. */
package com.acrcloud.rec;

import java.util.Map;

/**
 * Recognizes a recorded sample. The maker's recognition service is out of reach here, so every
 * sample is answered the way the service answers one it finds no song in (status code 1001).
 */
public class ACRCloudClient {

    private ACRCloudConfig config;

    public boolean initWithConfig(ACRCloudConfig config) {
        if (config == null || config.context == null) {
            return false;
        }
        this.config = config;
        return true;
    }

    /** The service's JSON reply for the PCM sample in buffer[0, bufferLen). */
    public String recognize(byte[] buffer, int bufferLen, int sampleRate, int channels,
                            ACRCloudConfig.RecognizerType type, Map<String, String> userParams) {
        if (config == null) {
            return "{\"status\":{\"msg\":\"Init Error\",\"code\":2004,\"version\":\"1.0\"}}";
        }
        return "{\"status\":{\"msg\":\"No result\",\"code\":1001,\"version\":\"1.0\"}}";
    }

    public void release() {
        config = null;
    }
}
