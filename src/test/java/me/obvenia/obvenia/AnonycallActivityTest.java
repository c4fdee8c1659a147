/*
 * Robolectric tests drive the anonymous call screen, its bound background service, the discovery
 * tab's microphone path and the call history against the shared API and signalling server from
 * AppTestSupport. Each test signs in a user id of its own, builds activities with Robolectric,
 * then polls with waitFor, which runs the main looper, until the screen or the server's store
 * reaches the expected state. The server and its store are static and shared by every test in the
 * class, so data a test adds can be seen by later tests unless it is removed. Tests of the call
 * screen call boundService before building the activity, so that the activity's bind reaches the
 * same service instance the test drives.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.call.common.AppState;
import app.call.common.CallBusiness;
import app.call.common.CallState;
import app.call.dialog.EditLabelDialog;
import app.main.fragment.DiscoveryFragment;
import com.google.gson.JsonObject;
import me.obvenia.obvenia.AppTestSupport.Peer;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.call.activity.AnonycallDispatchActivity;
import me.zennerel.call.activity.AnonycallActivity;
import me.zennerel.call.activity.CallHistoryActivity;
import me.zennerel.common.activity.SpamActivity;
import app.download.TimeFormatter;
import me.zennerel.call.service.AnonycallService;
import me.zennerel.common.widget.FloatBallView;
import me.zennerel.core.service.CoreService;
import me.zennerel.model.data.setting.Reason;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.user.userinfo.activity.EditLabelsActivity;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AnonycallActivityTest {

    /**
     * Shared by every test in the class; its store is written by the tests and keeps their changes
     * between tests.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // AppTestSupport.server starts the server only on its first call and sets the host system
        // properties each time, which must happen before the Application reads them.
        server = AppTestSupport.server();
    }

    private static String text(android.app.Activity activity, int id) {
        // Casts the found view to TextView, so an id that is missing or not a TextView fails the
        // test with an exception rather than an assertion.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The anonymous call service, bound for the call screen as Android binds it. */
    private static AnonycallService boundService() {
        // setupService runs the service's creation, so it is ready before any activity binds to
        // it.
        AnonycallService service = Robolectric.setupService(AnonycallService.class);
        // Registers this service's binder for its component name, so a bindService from the
        // activity receives this exact instance and the test's calls on it reach the same call.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AnonycallService.class), service.onBind(new Intent()));
        return service;
    }

    /** The call screen's intent for a call that runs in the background service. */
    private static Intent backgroundCall() {
        return new Intent(RuntimeEnvironment.getApplication(), AnonycallActivity.class).putExtra("is_background_call", true);
    }

    private static boolean showing(AnonycallActivity activity, String tag) {
        // The tag is the one the activity used to add the dialog; a missing fragment yields null
        // here.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // True only when the fragment exists, its Dialog has been created and is on screen; a
        // dismissed or not yet created dialog counts as not showing.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /**
     * Over the signalling server: a match shows the partner under a nickname with their labels; their light shows the
     * light dialog, liking them back lights them and makes friends (their name, the friend dialog),
     * a change of partner goes back to matching through the label prompt, leaving a record, and a
     * report ends the next match.
     */
    @Test
    public void matchLightLikeChangeAndReport() throws Exception {
        // signIn returns the store's own user object, so the properties added below change what
        // the server serves for 10402.
        JsonObject her = signIn(10402, "小红");
        her.addProperty("gender", 2);
        her.addProperty("birthday", "2000-01-01");
        her.addProperty("city", "北京");
        // Signed in last, so the session, and with it the app under test, is 10401; 10402 exists
        // only in the store and as the peer.
        signIn(10401, "小明");
        // computeIfAbsent keeps any set left by earlier tests; the entry records that 10402
        // follows 10401.
        server.store.follows.computeIfAbsent("10402", k -> ConcurrentHashMap.newKeySet()).add("10401");
        // Group 95 holds label 951, and 10402 has that label under key "1"; the screen is expected
        // to show it as "#爬山".
        server.store.load("{\"labelGroups\":[{\"groupId\":95,\"name\":\"爱好\",\"kind\":1,\"labels\":[{\"labelId\":951,\"name\":\"爬山\"}]}],"
                + "\"userLabels\":{\"10402\":{\"1\":[951]}}}");
        // Waits up to 5 s for the core service to connect, throwing an AssertionError if it does
        // not.
        ServiceController<CoreService> core = AppTestSupport.connectSignalling();
        AnonycallService service = boundService();
        Intent intent = backgroundCall();
        ActivityController<AnonycallActivity> controller = Robolectric.buildActivity(AnonycallActivity.class, intent).setup();
        AnonycallActivity activity = controller.get();
        // Opens a raw socket as 10402, authenticates, and blocks until the reply packet arrives,
        // so the peer is known to the server before any call starts.
        Peer peer = new Peer(10402);
        // Sent before the call begins; the match asserted below depends on this packet being on
        // the server first.
        peer.send("{\"msgType\":5121,\"csn\":\"p1\"}");
        PWUser self = new PWUser();
        self.setUserId(10401);
        // startCall and then beginCall are called in this order on the service bound above.
        service.startCall(activity, self);
        service.beginCall();
        assertTrue(waitFor(() -> "神秘女生".equals(text(activity, R.id.tv_remote_name)), 5000));
        assertEquals("#爬山", text(activity, R.id.tv_interests));
        server.store.labelGroups.remove(server.store.labelGroups.size() - 1); // the label screens of later tests list only theirs
        // read skips packets of other types until a 5123 arrives; its callId is needed for the
        // packet sent by the peer further down.
        long callId = peer.read(5123).get("callId").getAsLong();
        assertEquals("00:00", text(activity, R.id.tv_call_duration));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_matching).getVisibility());
        // The expected age is the current year minus the birth year 2000, followed by three spaces
        // and the city from her profile.
        String subtitle = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2000) + "岁   北京";
        assertEquals(subtitle, text(activity, R.id.tv_subtitle));
        // Delivers the same intent again to the running activity; the subtitle must survive this
        // re-entry.
        controller.newIntent(intent); // back to the call, as from its floating window
        assertEquals(subtitle, text(activity, R.id.tv_subtitle));

        // Uses the callId read earlier, so the packet refers to the current call.
        peer.send("{\"msgType\":5128,\"callId\":" + callId + "}");
        assertTrue(waitFor(() -> showing(activity, "light"), 5000));
        activity.findViewById(R.id.tv_like).performClick();
        // Both conditions must hold together: the nickname has been replaced by her stored name
        // and the dialog tagged "friend" is showing.
        assertTrue(waitFor(() -> "小红".equals(text(activity, R.id.tv_remote_name)) && showing(activity, "friend"), 5000));
        // Consumes the packet the app sent after the like, so later reads start past it.
        peer.read(5130);

        activity.findViewById(R.id.tv_change).performClick();
        assertTrue(waitFor(() -> showing(activity, "edit_label"), 5000));
        assertEquals("正在匹配…", text(activity, R.id.tv_call_duration));
        peer.read(5127);
        // Records are kept under the partner's id; the first one is the call that the change just
        // ended.
        JsonObject record = server.store.callRecords.get("10402").get(0);
        assertEquals(1, record.get("isLight").getAsInt());
        // startTime is in seconds, so the current time is divided by 1000 before the difference is
        // taken.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - record.get("startTime").getAsLong()) < 60);

        // Matching goes on; the next partner is reported, which ends the call with the reason.
        AppState.INSTANCE.setReportReasons(new ArrayList<>(Collections.singletonList(new Reason("骚扰", 3, true))));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_label")).dismiss();
        // A second match, with its own csn, arrives while the label prompt has been dismissed and
        // matching continues.
        peer.send("{\"msgType\":5121,\"csn\":\"p2\"}");
        assertTrue(waitFor(() -> "神秘女生".equals(text(activity, R.id.tv_remote_name)), 5000));
        activity.findViewById(R.id.tv_report).performClick();
        assertTrue(waitFor(() -> showing(activity, "anonycall_spam"), 5000));
        RecyclerView reasons = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("anonycall_spam"))
                .getDialog().findViewById(R.id.recycler_reason);
        // The list must hold exactly the one reason set above before its only row is tapped.
        assertTrue(waitFor(() -> reasons.getChildCount() == 1, 5000));
        reasons.getChildAt(0).performClick();
        assertTrue(waitFor(activity::isFinishing, 5000));
        // The report packet carries the chosen reason's name as its content.
        assertEquals("骚扰", peer.read(5119).get("content").getAsString());
        // Ends the call and restores the local login state, which outlives the test.
        service.hangUp();
        AppTestSupport.disconnectSignalling(core);
    }

    /** The label prompt's 编辑 opens the label editor and does not match again behind it. */
    @Test
    public void theLabelPromptsEditOpensTheEditorWithoutMatchingAgain() throws Exception {
        signIn(10407, "小明");
        boundService();
        Intent intent = backgroundCall();
        AnonycallActivity activity = Robolectric.buildActivity(AnonycallActivity.class, intent).setup().get();
        // Sets the call business to IDLE before the prompt shows, so the final assertion detects
        // any new matching started by the tap.
        CallState.INSTANCE.setCallState(false, CallBusiness.IDLE, null);
        activity.showDialog(EditLabelDialog.Factory.newInstance(), "edit_label");
        // Runs the main looper so the dialog fragment creates its Dialog before the test reaches
        // into it.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_label")).getDialog().findViewById(R.id.tv_edit_label).performClick();
        assertEquals(EditLabelsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CallBusiness.IDLE, CallState.INSTANCE.getCallBusiness());
    }

    /** Back asks Android for drawing over other apps; allowed, back leaves the call to its floating window. */
    @Test
    public void backLeavesTheCallToItsFloatingWindowOnceOverlaysAreAllowed() throws Exception {
        signIn(10406, "小明");
        AnonycallService service = boundService();
        Intent intent = backgroundCall();
        AnonycallActivity activity = Robolectric.buildActivity(AnonycallActivity.class, intent).setup().get();
        // Overlays are not yet allowed, so this back press starts the settings screen for a result
        // instead of leaving.
        activity.onBackPressed();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // The result comes back cancelled; the next back press still leaves, so the permission
        // state rather than the result code decides.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        Intent command = null;
        // Drains every started service, keeping only the last command, which is the one the back
        // press sent.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            command = next;
        }
        // Robolectric records started services without running them, so the command is handed to
        // the bound service by hand.
        service.onStartCommand(command, 0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // The float ball must be among the views added to the window manager.
        assertTrue(windows.getViews().stream().anyMatch(v -> v instanceof FloatBallView));
        service.hangUp();
    }

    /** The microphone granted, the anonymous call still waits for the signalling link, as a tap does. */
    @Test
    public void grantedMicrophoneStillNeedsTheSignallingLink() throws Exception {
        signIn(10403, "小明");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment discovery = null;
        // Keeps the last DiscoveryFragment in the list; with none the variable stays null and the
        // call below throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            discovery = f instanceof DiscoveryFragment ? f : discovery;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is delivered to the fragment directly, with the permission already granted on
        // the application.
        discovery.onRequestPermissionsResult(2307, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // No signalling connection was made in this test, so the limit toast is expected instead
        // of a call.
        assertEquals(main.getString(R.string.anonycall_limit), ShadowToast.getTextOfLatestToast());
        Intent next;
        // Every started activity is checked, and none may target the dispatch screen.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(String.valueOf(next.getComponent()).contains(AnonycallDispatchActivity.class.getName()));
        }
    }

    /** The call history: the start time, a like of a revealed partner, a report through the report screen. */
    @Test
    public void callHistoryLikesAndReportsAPartner() throws Exception {
        signIn(10405, "小红");
        signIn(10404, "小明");
        // A start ten minutes in the past, in seconds.
        long start = System.currentTimeMillis() / 1000 - 600;
        JsonObject record = new JsonObject();
        record.addProperty("userId", 10405);
        record.addProperty("startTime", start);
        record.addProperty("isLight", 1);
        record.addProperty("duration", "1:05");
        // Records are read for the signed-in user, 10404, since that sign-in came last.
        server.store.callRecords.put("10404", new ArrayList<>(Collections.singletonList(record)));
        CallHistoryActivity history = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        assertTrue(waitFor(() -> history.findViewById(R.id.remote_start) != null, 5000));
        // TimeFormatter takes milliseconds, so the stored seconds are multiplied by 1000.
        assertEquals(TimeFormatter.format(start * 1000), text(history, R.id.remote_start));

        history.findViewById(R.id.remote_fav).performClick();
        assertTrue(waitFor(() -> "已喜欢".equals(text(history, R.id.remote_fav)), 5000));
        // The like must reach the server as 10404 following 10405.
        assertTrue(server.store.isFollowing("10404", "10405"));

        history.findViewById(R.id.remote_report).performClick();
        Intent report = shadowOf(history).getNextStartedActivity();
        // The report screen is built from the intent the history started, since Robolectric does
        // not launch it.
        SpamActivity spam = Robolectric.buildActivity(SpamActivity.class, report).setup().get();
        spam.findViewById(R.id.iv_report_user_theme).performClick();
        spam.findViewById(R.id.switch_block).performClick();
        spam.findViewById(R.id.tv_commit).performClick();
        assertTrue(waitFor(spam::isFinishing, 5000));
        assertTrue(server.store.blocks.get("10404").containsKey("10405"));
        // Hands the report screen's result back to the history, which then marks the row as
        // reported.
        shadowOf(history).receiveResult(report, shadowOf(spam).getResultCode(), shadowOf(spam).getResultIntent());
        assertTrue(waitFor(() -> "已举报".equals(text(history, R.id.remote_report)), 5000));
    }
}
