/*
 * Schedules a repeating wake-up alarm when the device finishes booting. Each time that alarm fires
 * the reset_safe_distance_alert action, it posts a SafeDistanceRefreshEvent and stores
 * show_safe_distance_alert as true.
 */
package me.obvenia.obvenia.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.obvenia.obvenia.model.SafeDistanceRefreshEvent;
import me.obvenia.obvenia.AppEventBus;
import me.obvenia.obvenia.util.PageStats;

public class AlarmManagerTaskReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The boot branch repeats every INTERVAL_HOUR / 30, which is 3,600,000 / 30 = 120,000 ms
        // (two minutes), and the first alarm fires at once. Request code 0 with
        // FLAG_UPDATE_CURRENT keeps one PendingIntent, so a second boot broadcast replaces the
        // alarm instead of adding another.
        if ("me.obvenia.obvenia.action.reset_safe_distance_alert".equals(intent.getAction())) {
            // 刷新安全距离
            AppEventBus.getInstance().post(new SafeDistanceRefreshEvent(true));
            // 设置显示安全距离的 alert
            PageStats.putBoolean(context, "show_safe_distance_alert", true);

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    AlarmManager.INTERVAL_HOUR / 30,
                    PendingIntent.getBroadcast(context, 0, new Intent("me.obvenia.obvenia.action.reset_safe_distance_alert"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
}
