/*
 * Static Android helpers with no state of their own: dp/sp to pixel conversion, status and
 * navigation bar sizes, soft keyboard control, camera launch, clipboard writes, and text
 * formatting for phone numbers and large counts. Phone numbers travel as "country:number" strings
 * built by joinPhoneNumber. The masking, display and stripping helpers split on the colon and drop
 * country code 86 from what they show. getNavigationBarHeight asks hasNavigationBar first, and the
 * clipboard helper reads the shared AppState.context, so that context must be set before it is
 * called.
 */
package app.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.github.promeg.pinyinhelper.Pinyin;

import java.io.File;
import java.text.DecimalFormat;

import app.call.common.AppState;
import app.call.common.DrawableRes;
import app.ui.recording.ToastUtils;

public class CommonUtils {

    /**
     * No rounding: 10dp at density 2.75 gives 27.5f.
     */
    public static float dipToPxFloat(Context ctx, float dipValue) {
        return ctx.getResources().getDisplayMetrics().density * dipValue;
    }

    /**
     * Adding 0.5f before the int cast rounds positive results to nearest: 10dp at density 2.75 is
     * 27.5 + 0.5, truncated to 28.
     */
    public static int dipToPx(Context ctx, float dipValue) {
        return (int)(ctx.getResources().getDisplayMetrics().density * dipValue + 0.5f);
    }

    /**
     * Uses scaledDensity so the user's font size setting is applied; rounds the same way as
     * dipToPx.
     */
    public static int spToPx(Context ctx, float spValue) {
        return (int)(ctx.getResources().getDisplayMetrics().scaledDensity * spValue + 0.5f);
    }

    /**
     * With a colon, segment 0 is the country code and segment 1 the number; code 86 yields only
     * the masked number, others get a "+code " prefix, e.g. "1:12345678901" becomes "+1
     * 123****8901".
     */
    public static String maskPhoneWithCountry(String phone) {
        String ret;
        if (phone.contains(":")) {
            String[] segs = phone.split(":");
            if ("86".equals(segs[0])) {
                ret = maskPhone(segs[1]);
            } else {
                ret = "+" + segs[0] + " " + maskPhone(segs[1]);
            }
        } else {
            ret = maskPhone(phone);
        }
        return ret;
    }

    /**
     * Same country handling as maskPhoneWithCountry but unmasked; String.split drops trailing
     * empty pieces, so "44:" yields one segment and the result is an empty string.
     */
    public static String toDisplayPhone(String phone) {
        if (phone.contains(":")) {
            String[] segs = phone.split(":");
            if (segs.length > 1) {
                if ("86".equals(segs[0])) {
                    phone = segs[1];
                } else {
                    phone = "+" + segs[0] + " " + segs[1];
                }
            } else {
                phone = "";
            }

        }
        return phone;
    }
    /**
     * Relies on AppState.context being a usable context; a null ClipboardManager makes the call a
     * silent no-op.
     */
    public static void setClipboardText(String content) {
        ClipboardManager clipboard = (ClipboardManager) AppState.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", content);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Returns 0 when hasNavigationBar reports no bar, otherwise the platform's own
     * navigation_bar_height dimension in pixels.
     */
    public static int getNavigationBarHeight(AppCompatActivity activity) {
        if (!hasNavigationBar(activity)) return 0;
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * Falls back to 0 both when the platform dimension is not found and when reading it throws.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
        }
        return statusBarHeight;
    }

    /**
     * API 17+ compares the full display height with the usable window height, which differ when a
     * bar takes space; older devices are assumed to have an on-screen bar only when neither a
     * permanent menu key nor a back key exists.
     */
    public static boolean hasNavigationBar(AppCompatActivity activity) {
        boolean hasNavigationBar = false;
        if (Build.VERSION.SDK_INT >= 17) {
            Display windowDisplay = activity.getWindowManager().getDefaultDisplay();
            Point windowSize = new Point();
            Point realSize = new Point();
            windowDisplay.getSize(windowSize);
            windowDisplay.getRealSize(realSize);
            hasNavigationBar = realSize.y != windowSize.y;
        } else {
            boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasNavigationBar = !(menu || back);
        }
        return hasNavigationBar;
    }

    /**
     * When nothing has focus, getCurrentFocus() returns null, the call throws inside the try, and
     * the exception is swallowed, so the keyboard stays as it is.
     */
    public static void hideSoftInput(AppCompatActivity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {}
    }

    public static void hideSoftInputForView(View view, Context context) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {}
    }

    /**
     * Only a leading "86" segment is removed; other country prefixes keep the "code:number" form,
     * and null or empty input is returned unchanged.
     */
    public static String stripChinaCode(String number) {
        if (!TextUtils.isEmpty(number) && number.contains(":")) {
            String[] parts = number.split(":");
            if ("86".equals(parts[0])) {
                number = parts[1];
            }
        }
        return number;
    }

    /**
     * Buckets the screen width in pixels into a fixed size, e.g. 1080 falls in the <=1080 bucket
     * and gives 66; anything wider than 1080 gives 74.
     */
    public static int getScreenAdaptedSize(Context context) {
        int width = context.getResources()
                .getDisplayMetrics()
                .widthPixels;
        int size = 24;
        if (width <= 240) {
            size = 24;
        } else if (width <= 320) {
            size = 32;
        } else if (width <= 480) {
            size = 37;
        } else if (width <= 640) {
            size = 40;
        } else if (width <= 720) {
            size = 46;
        } else if (width <= 1080) {
            size = 66;
        } else {
            size = 74;
        }
        return size;
    }

    public static void openCamera(AppCompatActivity activity, int requestCode, File tmpFile) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", tmpFile);
        } else {
            uri = Uri.fromFile(tmpFile);
        }

        // 指定照相机拍照后图片的输出路径
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        captureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        try {
            // The camera writes the image into tmpFile, and the result arrives in the activity's
            // onActivityResult under requestCode; with no camera app, a toast is shown instead.
            activity.startActivityForResult(captureIntent, requestCode);
        } catch (ActivityNotFoundException anf) {
            ToastUtils.instance.show(activity, "无法调用系统相机", Toast.LENGTH_SHORT);
        }
    }

    public static void toggleSoftInput(Context context) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {}
    }

    /**
     * Keeps everything before the last 8 characters and the final 4, replacing the 4 between with
     * "****": "12345678901" gives "123****8901"; strings of 8 or fewer characters are returned
     * unmasked.
     */
    public static String maskPhone(String phone) {
        int length = phone.length();
        String mask = phone;
        if (length > 8) {
            String pre = phone.substring(0, length - 8);
            String suf = phone.substring(length - 4, length);
            mask = pre + "****" + suf;
        }
        return mask;
    }

    /**
     * Adds 27 entries keyed by two-letter country code, overwriting any existing values for those
     * keys.
     */
    public static void fillCountryNameMap(ArrayMap<String, Integer> map) {
        map.put("AE", DrawableRes.alianqiu);
        map.put("AU", DrawableRes.aodaliya);
        map.put("CA", DrawableRes.jianada);
        map.put("CH", DrawableRes.ruishi);
        map.put("DE", DrawableRes.deguo);
        map.put("ES", DrawableRes.xibanya);
        map.put("FR", DrawableRes.faguo);
        map.put("GB", DrawableRes.yingguo);
        map.put("HK", DrawableRes.xianggang);
        map.put("IT", DrawableRes.yidali);
        map.put("JP", DrawableRes.riben);
        map.put("KR", DrawableRes.hanguo);
        map.put("MO", DrawableRes.aomen);
        map.put("MY", DrawableRes.malaixiya);
        map.put("NL", DrawableRes.helan);
        map.put("NZ", DrawableRes.xinxilan);
        map.put("PT", DrawableRes.putaoya);
        map.put("RU", DrawableRes.eluosi);
        map.put("SE", DrawableRes.ruidian);
        map.put("SG", DrawableRes.xinjiapo);
        map.put("TH", DrawableRes.taiguo);
        map.put("TR", DrawableRes.tuerqi);
        map.put("TW", DrawableRes.taiwan);
        map.put("US", DrawableRes.meiguo);
        map.put("VE", DrawableRes.weineiruila);
        map.put("VN", DrawableRes.yuenan);
        map.put("CN", DrawableRes.zhongguo);
    }

    /**
     * Negative counts give "0"; below 10000 the plain number is returned; larger values are
     * divided into one-decimal form with a unit suffix.
     */
    public static String formatCount(long count) {
        DecimalFormat f = new DecimalFormat("0.0");
        String txt = "0";
        if (count < 0) {
            //do nothing
        } else if (count < 10000) {
            txt = String.valueOf(count);
        }else if (count < 100000000) {
            // Example: 12345 gives 1.2345, formatted "1.2", then "1.2万"; 10000 gives "1.0", the
            // trailing-zero branch cuts two characters to "1", then "1万".
            txt = f.format((float) count / 10000);
            if (txt.endsWith("0")) {
                // Cuts two characters, the decimal separator and the zero, so whole values show no
                // ".0".
                txt = txt.substring(0, txt.length() - 2);
            }
            txt += "万";
        } else if (count < 100000000000L) {
            txt = f.format((float) count / 100000000);
            if (txt.endsWith("0")) {
                txt = txt.substring(0, txt.length() - 2);
            }
            txt += "亿";
        } else {
            txt = f.format((float) count / 100000000000L);
            if (txt.endsWith("0")) {
                txt = txt.substring(0, txt.length() - 2);
            }
            txt += "千亿";
        }
        return txt;
    }

    public static String joinPhoneNumber(String country, String phone) {
        if (TextUtils.isEmpty(country)) {  //国家码为空时默认为86
            country = "86";
        }
        // Produces the colon-joined form that the display, masking and stripping helpers split
        // apart.
        return String.format("%s:%s", country, phone);
    }

    /**
     * Reads little-endian 16-bit values: bytes 0x34, 0x12 give 0x1234; an odd trailing byte is
     * ignored because the length is halved with a shift.
     */
    public static short[] bytesToShorts(byte[] data) {
        int shortLength = data.length >> 1;
        short[] shorts = new short[shortLength];
        for (int i = 0, len = shortLength; i < len; ++i) {
            // Masking each byte with 0xff stops sign extension of negative bytes from corrupting
            // the high bits.
            shorts[i] = (short)((data[i * 2] & 0xff) | ((data[i * 2 + 1] & 0xff) << 8));
        }
        return shorts;
    }

    /** A password as sent to the server (see FileNames.encodePassword). */
    public static String encrypt(String password) {
        return FileNames.encodePassword(password);
    }

    /**
     * Concatenates Pinyin.toPinyin for each char; null or empty input gives an empty string.
     */
    public static String transformChars(String s) {
        if (TextUtils.isEmpty(s)) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(Pinyin.toPinyin(c));
        }
        return sb.toString();
    }
}
