/*
 * Runtime permission checks that skip permissions the running Android version does not support. A
 * static table maps selected permissions to a minimum SDK level, and isPermissionSupported reads
 * it. checkPermissions combines that with isPermissionGranted, so unsupported permissions count as
 * satisfied. anyShouldShowRationale reports whether the system suggests explaining any of the
 * given permissions.
 */
package app.download;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

public final class PermissionUtils {
    /**
     * Initial capacity 9 matches the 9 entries put in the static block; permissions absent from
     * this table are treated as supported on every SDK.
     */
    public static final SimpleArrayMap<String, Integer> permissionMinSdks = new SimpleArrayMap<>(9);
    static {
        // 14
        permissionMinSdks.put("com.android.voicemail.permission.ADD_VOICEMAIL", 14);
        // 20
        permissionMinSdks.put(permission.BODY_SENSORS, 20);

        // 16
        permissionMinSdks.put(permission.READ_CALL_LOG, 16);
        permissionMinSdks.put(permission.WRITE_EXTERNAL_STORAGE, 16);

        // 9
        permissionMinSdks.put(permission.USE_SIP, 9);

        // 16
        permissionMinSdks.put(permission.WRITE_CALL_LOG, 16);

        // 23
        permissionMinSdks.put(permission.SYSTEM_ALERT_WINDOW, 23);

        // 23
        permissionMinSdks.put(permission.WRITE_SETTINGS, 23);

        // 23
        permissionMinSdks.put(permission.READ_SMS, 23);
    }

    public static boolean isPermissionSupported(String permission) {
        Integer minSdkVersion = permissionMinSdks.get(permission);
        // A missing entry yields null and short-circuits to true, so the Integer is only unboxed
        // when present.
        return minSdkVersion == null || Build.VERSION.SDK_INT >= minSdkVersion;
    }

    /**
     * Returns true for an empty argument list, and stops at the first supported permission that is
     * not granted.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (isPermissionSupported(permission) && !isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        boolean granted = false;
        try {
            // PermissionChecker also reflects app-op denial, not only the manifest grant; a
            // RuntimeException leaves the result false.
            granted = PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, permission);
        } catch (RuntimeException ignore) {}
        return granted;
    }

    /**
     * Returns false for an empty list, and true as soon as one permission qualifies.
     */
    public static boolean anyShouldShowRationale(AppCompatActivity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
