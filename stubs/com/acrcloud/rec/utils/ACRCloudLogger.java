/* Stand-in for the ACRCloud Android SDK (humming recognition), which is not served: only the members the lark game uses. */
package com.acrcloud.rec.utils;

public class ACRCloudLogger {

    private static boolean enabled;

    public static void setLog(boolean enabled) {
        ACRCloudLogger.enabled = enabled;
    }

    public static boolean isLog() {
        return enabled;
    }
}
