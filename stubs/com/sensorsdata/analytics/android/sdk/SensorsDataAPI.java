/*
 * Stand-in for the SensorsData analytics SDK (com.sensorsdata.analytics.android.sdk), which is not
 * served: tracked events are written to the log only, nothing is sent.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class SensorsDataAPI {

    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();

    public static SensorsDataAPI sharedInstance(Context context) {
        return INSTANCE;
    }

    private final String anonymousId = java.util.UUID.randomUUID().toString();

    /** The id this install is tracked under before sign-in (one per process here). */
    public String getAnonymousId() {
        return anonymousId;
    }

    public void track(String eventName, JSONObject properties) {
        Log.d("SensorsData", eventName + " " + properties);
    }
}
