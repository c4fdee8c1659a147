/*
 * Handles Xiaomi push callbacks. For each received message it parses the c, m and a extras to ints
 * and passes them to EventBus as a PushEvent. It also shows a system notification when mode or
 * category is 1. A successful register command result uploads or stores the registration id.
 * showNotification works like the one in XGReceiver: nothing is shown while the app is in the
 * foreground or no user is logged in, and each shown id is saved to MessageDao.
 */
package me.obvenia.obvenia.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.ResultActivity;
import me.obvenia.obvenia.eventbus.EventBus;
import me.obvenia.obvenia.eventbus.event.PushEvent;
import me.obvenia.obvenia.db.MessageDao;
import me.obvenia.obvenia.util.PageStats;
import me.obvenia.obvenia.util.BackgroundUploader;

import org.json.JSONException;

public class XiaoMiReceiver extends PushMessageReceiver {


    /**
     * 显示通知
     */
    private void showNotification(Context context, String text,
                                  int category, String tuid)
            throws JSONException {
        if (ObveniaApp.getInstance().isInForeground() || !BackgroundUploader.isLoggedIn(context)) {
            return;
        }
        Intent intent = new Intent(context, ResultActivity.class);
        intent.setAction("me.obvenia.obvenia.ACTION_NOTICATION");
        String title = context.getString(R.string.app_name);
        // As in XGReceiver, notifications with the same tuid share the id tuid.hashCode() and
        // replace each other. An empty or null tuid keeps the app name as the title and 1 as the
        // id.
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
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notiid, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.a(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notiid, builder.a());
        MessageDao.getInstance().saveNotificationId(notiid);
    }


    @Override
    public void onReceiveMessage(Context context, MiPushMessage miPushMessage) {
        String text = miPushMessage.getDescription();
        Map<String, String> map = miPushMessage.getExtra();
        String msgCategory = map.get("c");
        String mode = map.get("m");
        String action = map.get("a");
        String tuid = map.get("tuid");
        int category = 0;
        int modeValue = 0;
        int actionValue = 0;
        // A missing or empty extra leaves its value at 0. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which this method does not catch.
        if (!TextUtils.isEmpty(mode)) {
            modeValue = Integer.parseInt(mode);
        }

        if (!TextUtils.isEmpty(msgCategory)) {
            category = Integer.parseInt(msgCategory);
        }
        if (!TextUtils.isEmpty(action)) {
            actionValue = Integer.parseInt(action);
        }
        // The event is dispatched for every message that gets this far, whether or not the
        // notification check below passes.
        EventBus.a().c(new PushEvent(actionValue, modeValue, category));
        // A notification needs mode 1 or category 1, plus a non-empty description. For example,
        // m="0" and c="1" shows one, while m="0" and c="2" only dispatches the event.
        if (modeValue == 1 || category == 1) {
            try {
                if (!TextUtils.isEmpty(text)) {
                    showNotification(context, text, category, tuid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String cmd = miPushCommandMessage.getCommand();
        List<String> arg = miPushCommandMessage.getCommandArguments();
        // The first command argument is taken as the token. With no arguments it is null, and a
        // null token is still uploaded or stored on success.
        String token = ((arg != null && arg.size() > 0) ? arg.get(0) : null);
        if (MiPushClient.COMMAND_REGISTER.equals(cmd)) {
            // Notifications are cleared on every register result, before the result code is
            // checked. Only code 0 goes on to log the token and hand it over.
            MiPushClient.clearNotification(context);
            if (miPushCommandMessage.getResultCode() == 0L) {
                Log.i("xm", "xiao mi id == " + token);
                if (context != null) {
                    // Upload type 1 sets this token apart from the XG one (type 0). For a
                    // logged-out user the token is saved under xmregid instead.
                    if (BackgroundUploader.isLoggedIn(context)) {
                        ((ObveniaApp) context.getApplicationContext()).uploadPushToken(token, 1);
                    } else {
                        PageStats.putString(context, "xmregid", token);
                    }
                }
            }
        }
    }


}
