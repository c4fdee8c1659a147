/*
 * Stand-in for the Bugtags crash and feedback SDK (com.bugtags.library), which is not served:
 * touches and screen changes are ignored, reported exceptions are written to the log only.
 */
package com.bugtags.library;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

public class Bugtags {

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void sendException(Throwable throwable) {
        Log.w("Bugtags", throwable);
    }
}
