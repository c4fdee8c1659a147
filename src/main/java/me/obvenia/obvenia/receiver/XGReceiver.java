/*
 * Receives Tencent XG push callbacks. On registration it hands the device token to ObveniaApp for
 * upload if a user is logged in, and otherwise keeps it in PageStats. On a text message it reads
 * the numeric m, c and a fields from the custom JSON, passes a PushEvent to EventBus, and may show
 * a system notification. showNotification shows nothing while the app is in the foreground or no
 * user is logged in, and it records each shown id in MessageDao. The unregister, tag and
 * notification click/show callbacks do nothing.
 */
package me.obvenia.obvenia.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.ResultActivity;
import me.obvenia.obvenia.eventbus.EventBus;
import me.obvenia.obvenia.eventbus.event.PushEvent;
import me.obvenia.obvenia.db.MessageDao;
import me.obvenia.obvenia.util.PageStats;
import me.obvenia.obvenia.util.BackgroundUploader;

import org.json.JSONException;
import org.json.JSONObject;

public class XGReceiver extends XGPushBaseReceiver {
    /**
     * 信鸽注册结果
     */
    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {
        if (context != null) {
            // Upload type 0 is used here, while XiaoMiReceiver passes 1. A logged-out user's token
            // goes under the xgtoken key, separate from the Xiaomi xmregid key.
            if (BackgroundUploader.isLoggedIn(context)) {
                ((ObveniaApp) context.getApplicationContext()).uploadPushToken(XGPushConfig.getToken(context), 0);
            } else {
                PageStats.putString(context, "xgtoken", XGPushConfig.getToken(context));
            }
        }
    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        //获取自定义key-value
        String customContent = (xgPushTextMessage == null) ? "" : xgPushTextMessage
                .getCustomContent();
        String title = (xgPushTextMessage == null) ? "" : xgPushTextMessage.getContent();

        // A null message gives an empty customContent, so this whole block is skipped and nothing
        // is dispatched.
        if (!TextUtils.isEmpty(customContent) && context != null) {
            try {
                JSONObject jsonObject = new JSONObject(customContent);
                // If the m, c or a key is absent, its value stays 0. If a key is present but not
                // an integer, getInt throws, the exception is caught below, and neither the event
                // nor the notification happens.
                int mode = 0;
                int msgCategory = 0;
                int action = 0;
                String tuid = null;
                if (jsonObject.has("m")) {
                    mode = jsonObject.getInt("m");
                }
                if (jsonObject.has("c")) {
                    msgCategory = jsonObject.getInt("c");
                }
                if (jsonObject.has("a")) {
                    action = jsonObject.getInt("a");
                }
                // optString returns an empty string when tuid is missing, and showNotification
                // treats that as no target: the title falls back to the app name and the id to 1.
                tuid = jsonObject.optString("tuid");
                EventBus.a().c(new PushEvent(action, mode, msgCategory));
                // Unlike in XiaoMiReceiver, the notification here does not depend on mode or
                // category. It only needs a non-empty content string, which becomes the
                // notification body.
                if (!TextUtils.isEmpty(title)) {
                    showNotification(context, title, tuid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }

    /**
     * 显示通知
     */
    private void showNotification(Context context, String text, String tuid) throws JSONException {
        if (ObveniaApp.getInstance().isInForeground() || !BackgroundUploader.isLoggedIn(context)) {
            return;
        }
        Intent intent = new Intent(context, ResultActivity.class);
        intent.setAction("me.obvenia.obvenia.ACTION_NOTICATION");

        String title = context.getString(R.string.app_name);
        // Each tuid gets its own notification id from hashCode, so a later push with the same tuid
        // replaces the earlier notification, and all pushes without a tuid share id 1. For
        // example, tuid "42" gives the title "@42" and the id '4'*31 + '2' = 52*31 + 50 = 1662.
        int notiid = 1;
        if (!TextUtils.isEmpty(tuid)) {
            title = "@" + tuid;
            notiid = tuid.hashCode();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .a(R.drawable.ic_notification)
                .c(ContextCompat.c(context,R.color.notification_icon))
                .a(title)
                .c(text)
                .b(text)
                .b(true)
                .b(6);
        // The request code is the notification id. FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with the same code and intent before the new one is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notiid, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.a(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notiid, builder.a());
        MessageDao.getInstance().saveNotificationId(notiid);
    }
}
