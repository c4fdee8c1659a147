/*
 * Exercises the settings screens against the shared API server. Each test signs in its own user id
 * through AppTestSupport.signIn, seeds what it needs into the server's store, builds the screens
 * under Robolectric and polls with waitFor for network or cache work. Checks then read the UI,
 * started intents, toasts and dialogs, or the server objects the app wrote into. signIn returns
 * the server-side user object, so changes the app saves can be read from it directly. shownList
 * finds the picker dialog even when other dialogs were shown after it.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.download.StorageUtils;
import app.download.TimeFormatter;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.impl.FeedbackActivity;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;
import me.obvenia.obvenia.setting.activity.AboutUsActivity;
import me.obvenia.obvenia.setting.activity.AccountInfoActivity;
import me.obvenia.obvenia.setting.activity.BlockListActivity;
import me.obvenia.obvenia.setting.activity.CallSettingActivity;
import me.obvenia.obvenia.setting.activity.MessageSettingActivity;
import me.obvenia.obvenia.setting.activity.SettingActivity;
import me.obvenia.obvenia.setting.activity.UpdateAppActivity;
import me.zennerel.core.service.SynchronizeService;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /**
     * Shared by every test in the class and set once in startServer; unlike the other test
     * classes, nothing is seeded here.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
    }

    @Test
    public void updateCheckReadsTheVersionOnOfferAndOpensTheUpdateScreen() throws Exception {
        signIn(10101, "小明");
        JsonObject info = new JsonObject();
        info.addProperty("minVersion", 300104);
        info.addProperty("targetVersion", 300200);
        info.addProperty("url", "files/obvenia-300200.apk");
        // Setting versionInfo makes the server offer this version. The url is relative to the
        // server's base and names the apk file that is added to the store later in the test.
        server.store.versionInfo = info;
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The check row is enabled only once the version info has arrived, so this wait marks the
        // end of the fetch; the row then shows targetVersion as plain text.
        assertTrue(waitFor(() -> activity.findViewById(R.id.fl_check_version).isEnabled(), 5000));
        assertEquals("300200", ((TextView) activity.findViewById(R.id.tv_version_info)).getText().toString());

        activity.findViewById(R.id.fl_check_version).performClick();
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), update.getComponent().getClassName());

        // 立刻下载 fetches the new version and hands it to the installer as a content uri it may read
        server.store.files.put("obvenia-300200.apk", new byte[]{'P', 'K'});
        AppTestSupport.forgetFileProviderFolders();
        UpdateAppActivity page = Robolectric.buildActivity(UpdateAppActivity.class, update).setup().get();
        page.findViewById(R.id.tv_now).performClick();
        // Tapping 立刻下载 only starts the sync service, and Robolectric does not run started
        // services. The test therefore builds the service from that intent and delivers a single
        // start command (flags 0, start id 1) to run the download.
        Robolectric.buildService(SynchronizeService.class, shadowOf(page).getNextStartedService()).create().startCommand(0, 1);
        // The install intent is started from the application context, so it is read from the
        // application's shadow and not the page's.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        // The installer can open the file only when the intent carries the read-uri grant flag.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The cache folder with its folders (what the cache size counts) is cleared, so it reopens at 0K. */
    @Test
    public void clearCacheEmptiesTheCacheAndSaysSo() throws Exception {
        signIn(10103, "小明");
        // Uses two files: an empty one in the cache folder and a 2048-byte one in the voice
        // folder. 2048 bytes shows as 2.0K, so the shown size counts the voice folder, and the
        // empty file adds nothing.
        File cached = new File(StorageUtils.getCacheDir(), "old.tmp");
        assertTrue(cached.createNewFile());
        File voice = new File(StorageUtils.voiceDir(), "clip.m4a");
        java.nio.file.Files.write(voice.toPath(), new byte[2048]);
        MessageSettingActivity activity = Robolectric.buildActivity(MessageSettingActivity.class).setup().get();
        assertEquals("2.0K", ((TextView) activity.findViewById(R.id.tv_cache_size)).getText().toString());
        activity.findViewById(R.id.fl_clear_cache).performClick();
        // The click clears the cache synchronously: both files are gone and the toast is shown
        // without any waiting.
        assertFalse(cached.exists());
        assertFalse(voice.exists());
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0K", ((TextView) activity.findViewById(R.id.tv_cache_size)).getText().toString());
        // A fresh screen works the size out again from disk, so 0K here shows the folders are
        // really empty and not just that the label was reset.
        MessageSettingActivity reopened = Robolectric.buildActivity(MessageSettingActivity.class).setup().get();
        assertEquals("0K", ((TextView) reopened.findViewById(R.id.tv_cache_size)).getText().toString());
    }

    @Test
    public void blockListShowsWhenAndUnblocksFromTheLongPressMenu() throws Exception {
        signIn(10104, "小明");
        signIn(10105, "小红");
        // The last call leaves 10104 as the current user, the one whose block list is loaded.
        // 10105 is the user who appears as blocked.
        signIn(10104, "小明");
        // The block time is in seconds, three days back (3 * 86400 s). The row must show it
        // formatted by TimeFormatter.format after the 拉黑时间： prefix.
        long blocked = System.currentTimeMillis() / 1000 - 3 * 86400;
        // A concurrent map, because the server removes the entry while the test thread polls
        // isEmpty.
        Map<String, Long> blocks = new ConcurrentHashMap<>();
        blocks.put("10105", blocked);
        server.store.blocks.put("10104", blocks);
        BlockListActivity activity = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_block_list);
        assertTrue(waitFor(() -> list.findViewById(R.id.tv_block_time) != null, 5000));
        assertEquals("拉黑时间：" + TimeFormatter.format(blocked),
                ((TextView) list.findViewById(R.id.tv_block_time)).getText().toString());

        // A held finger: the menu opens, and lifting it does not also open the profile.
        android.view.View row = list.getChildAt(0);
        // Sends a down event at (10,10) at time 0, then moves the main looper past the long-press
        // timeout plus 100 ms. This makes the long-press callback fire before the up event at 600
        // ms.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No activity may start, because the up after a long press must not count as a click that
        // opens the profile.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog menu = ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu unblocks the user. The wait passes once the server's entry
        // is gone and the row has left the list.
        shadowOf(((AlertDialog) menu).getListView()).performItemClick(0);
        assertTrue(waitFor(() -> blocks.isEmpty() && list.findViewById(R.id.tv_block_time) == null, 5000));
    }

    @Test
    public void accountScreenShowsTheRealNameState() throws Exception {
        // isCertified is set on the server user object that signIn returns, before the screen
        // loads it.
        signIn(10106, "小明").addProperty("isCertified", true);
        AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        assertTrue(waitFor(() -> "已认证".equals(((TextView) activity.findViewById(R.id.tv_real_name_state)).getText().toString()), 5000));
    }

    /** A price picked from the list is saved; an album picture, cropped, becomes the call background. */
    @Test
    public void callSettingsSaveThePriceAndTheBackground() throws Exception {
        JsonObject user = signIn(10107, "小明");
        CallSettingActivity activity = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
        // The price row opens its list once the price options have arrived.
        assertTrue(waitFor(() -> {
            activity.findViewById(R.id.fl_call_price).performClick();
            return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog);
        }, 5000));
        // Picks the entry at position 2, and the server user's callPrice is then expected to be 2.
        shadowOf(shownList()).performItemClick(2);
        activity.findViewById(R.id.tv_call_setting_save).performClick();
        assertTrue(waitFor(activity::isFinishing, 5000));
        // user is the server's own object, so the saved price is read from it without another
        // request.
        assertEquals(2, user.get("callPrice").getAsInt());

        CallSettingActivity again = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real 40×60 JPEG, so the crop screen has an image it can decode.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Waits for the price text, which shows the user has loaded, before opening the background
        // row.
        assertTrue(waitFor(() -> ((TextView) again.findViewById(R.id.tv_call_price)).length() > 0, 5000)); // the user is loaded
        again.findViewById(R.id.fl_call_background).performClick();
        // Item 0 of the background list starts the album picker, whose result the test supplies
        // with the picture's path.
        shadowOf(shownList()).performItemClick(0);
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        Intent crop = shadowOf(again).getNextStartedActivity();
        // The crop screen is only created; its result code and intent are then passed back to the
        // settings screen.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).create().get();
        shadowOf(again).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // The test waits for the 操作成功 toast before it checks callBackground on the server user.
        assertTrue(waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(user.has("callBackground"));
    }

    /** Privacy switches: a level hidden at once, the call reminder turned off is saved on leaving. */
    @Test
    public void privacySwitchesAreSaved() throws Exception {
        signIn(10108, "小明");
        // Turns the server's live reminder off before the screen loads. The switch showing off
        // therefore proves the server's settings arrived and are not just defaults.
        server.store.settingsOf("10108", "notification").addProperty("liveSwitch", false);
        ActivityController<MessageSettingActivity> controller = Robolectric.buildActivity(MessageSettingActivity.class).setup();
        CompoundButton call = controller.get().findViewById(R.id.switch_call);
        CompoundButton live = controller.get().findViewById(R.id.switch_live);
        CompoundButton voice = controller.get().findViewById(R.id.switch_voice_level);
        // The server's settings have arrived when its live reminder shows off.
        assertTrue(waitFor(() -> call.isChecked() && !live.isChecked() && voice.isChecked(), 5000));
        // The voice level switch is saved at once, under key 1 of the level settings. The call
        // switch is checked on the server only after the screen is paused and stopped.
        voice.performClick();
        call.performClick();
        assertTrue(waitFor(() -> server.store.settingsOf("10108", "level").has("1"), 5000));
        assertTrue(server.store.settingsOf("10108", "level").get("1").getAsBoolean());
        // Pausing and stopping the screen is what makes it save the notification settings.
        controller.pause().stop();
        assertTrue(waitFor(() -> server.store.settingsOf("10108", "notification").has("callSwitch"), 5000));
        assertFalse(server.store.settingsOf("10108", "notification").get("callSwitch").getAsBoolean());
    }

    /** The settings entries open their screens; about shows the app's version. */
    @Test
    public void settingsEntriesOpenTheirScreens() throws Exception {
        signIn(10109, "小明");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // entries and screens are parallel arrays, so each click must start the screen at the same
        // index. about keeps the last started intent, which belongs to the about screen.
        int[] entries = {R.id.fl_account_info, R.id.fl_call_setting, R.id.fl_privacy_and_notify, R.id.fl_abount_us};
        Class<?>[] screens = {AccountInfoActivity.class, CallSettingActivity.class, MessageSettingActivity.class, AboutUsActivity.class};
        Intent about = null;
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            about = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), about.getComponent().getClassName());
        }
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        // The about screen must show the version name 3.1.4.
        assertEquals("3.1.4", ((TextView) screen.findViewById(R.id.tv_about_version)).getText().toString());
    }

    /** 意见反馈 opens the feedback SDK's screen, whose send hands the text on with the user's id. */
    @Test
    public void feedbackIsSentFromItsScreen() throws Exception {
        signIn(10110, "小明");
        me.zennerel.model.data.user.PWUser self = new me.zennerel.model.data.user.PWUser();
        self.setUserId(10110);
        // Saves a cached user with id 10110, where the settings screen reads the id from.
        app.cache.user.UserDao.INSTANCE.saveUser(self).blockingFirst();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The screen reads the signed-in user's id from the cache.
        assertTrue(waitFor(() -> activity.getPresenter().getUserId() == 10110, 5000));
        activity.findViewById(R.id.fl_feedback).performClick();
        // The feedback screen is started from the application context, so its intent is read from
        // the application shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FeedbackActivity.class, opened).setup().get();
        ((android.widget.EditText) screen.findViewById(R.id.et_feedback)).setText("语音房间有回声");
        screen.findViewById(R.id.btn_feedback_send).performClick();
        // FeedbackAPI.sent holds each send, and the last entry is this click's. It carries the
        // typed content, with the user id under extInfo.userid.
        org.json.JSONObject sent = FeedbackAPI.sent.get(FeedbackAPI.sent.size() - 1);
        assertEquals("语音房间有回声", sent.getString("content"));
        assertEquals(10110, sent.getJSONObject("extInfo").getInt("userid"));
        assertTrue(screen.isFinishing());
    }

    /** The list of the last picker dialog shown (a loading dialog may come after it). */
    private static android.widget.ListView shownList() {
        // Walks every shown dialog and keeps the last AlertDialog, passing over other kinds of
        // dialog shown after it. Callers use it only after a picker has been shown.
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            last = d instanceof AlertDialog ? (AlertDialog) d : last;
        }
        return last.getListView();
    }
}
