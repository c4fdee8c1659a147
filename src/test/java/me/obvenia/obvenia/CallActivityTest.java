/*
 * Robolectric tests of paid outgoing calls and of incoming calls that are not taken. CoreService
 * is connected to the ApiServer's signalling socket, and a Peer plays the other user. Call
 * services are bound in-process through bindable, and screens the app starts are rebuilt from the
 * recorded intents that nextStarted finds. The other side's voice join goes through
 * RtcEngine.joinChannel under the peer's id. Charges and call records are checked in the server's
 * store, and a TestScheduler replaces the computation scheduler when 40 s of ringing must pass.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import io.agora.rtc.IRtcEngineEventHandler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import java.util.concurrent.TimeUnit;
import app.call.common.AppState;
import app.timer.CountdownTimer.LocalDataManager;
import io.agora.rtc.RtcEngine;
import me.obvenia.obvenia.AppTestSupport.Peer;
import me.zennerel.call.activity.CallDispatchActivity;
import me.zennerel.call.activity.CallHistoryActivity;
import me.zennerel.call.activity.CallInActivity;
import me.zennerel.call.activity.CallOutActivity;
import me.zennerel.call.service.CallInService;
import me.zennerel.call.service.CallOutService;
import me.zennerel.core.service.CoreService;
import me.zennerel.im.activity.ChatActivity;
import me.zennerel.model.data.user.PWUser;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
    }

    /** The call service the screen binds runs here, as Android would bind it. */
    private static <T extends Service> void bindable(Class<T> type, android.os.IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric returns this binder for every bindService to the component, so the screen
        // and the test share the service set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
    }

    /**
     * Polls the started-activity queue for an intent of that class. Each poll removes one intent,
     * so other intents started in the meantime are discarded. Fails after 5 s.
     */
    private static Intent nextStarted(Class<?> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda hand the found intent out.
        Intent[] found = new Intent[1];
        assertTrue(waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        }, 5000));
        return found[0];
    }

    private static String duration(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_call_duration)).getText().toString();
    }

    /** A paid call to a friend: the price is agreed, the friend answers in the voice channel, the call is timed and hung up. */
    @Test
    public void paidCallIsAnsweredTimedAndHungUp() throws Exception {
        // callPrice goes on the callee 10502 and balance on the caller 10501, who stays the
        // session user because he signs in last.
        signIn(10502, "小红").addProperty("callPrice", 5);
        signIn(10501, "小明").addProperty("balance", 12);
        ServiceController<CoreService> core = AppTestSupport.connectSignalling();
        Peer friend = new Peer(10502);
        bindable(CallOutService.class, Robolectric.setupService(CallOutService.class).onBind(new Intent()));
        Intent call = new Intent(RuntimeEnvironment.getApplication(), CallDispatchActivity.class).putExtra("remoteId", 10502);
        Robolectric.buildActivity(CallDispatchActivity.class, call).setup();
        // The dispatch screen first shows a dialog, and its positive button agrees to the price.
        // CallOutActivity is started after that.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Rebuilt from the started intent, since Robolectric does not launch it.
        CallOutActivity activity = Robolectric.buildActivity(CallOutActivity.class, nextStarted(CallOutActivity.class)).setup().get();
        assertTrue(waitFor(() -> "正在呼叫…".equals(duration(activity)), 5000));

        // The friend reads the 4867 packet for the callId and answers with a 4868 packet quoting
        // it. A 4869 packet then brings the voice channel id.
        long callId = friend.read(4867).get("callId").getAsLong();
        friend.send("{\"msgType\":4868,\"callId\":" + callId + "}");
        // Joins that channel as uid 10502, with an empty app id and token; the call timer should
        // then start running.
        RtcEngine.create(RuntimeEnvironment.getApplication(), "", new IRtcEngineEventHandler() {
        }).joinChannel(null, friend.read(4869).get("channelId").getAsString(), "", 10502);
        // The pattern accepts 00:01 through 00:09, which shows the timer has run at least one
        // second without waiting longer.
        assertTrue(waitFor(() -> duration(activity).matches("00:0[1-9]"), 5000));
        // A callPrice of 5 halves to 2 in whole units, so the balance goes from 12 to 10.
        assertTrue(waitFor(() -> server.store.user("10501").get("balance").getAsInt() == 10, 5000)); // half the price, on connecting

        activity.findViewById(R.id.iv_hangup).performClick();
        assertTrue(waitFor(activity::isFinishing, 5000));
        // Hanging up gives the friend a 4872 packet for the same callId.
        assertEquals(callId, friend.read(4872).get("callId").getAsLong());
        AppTestSupport.disconnectSignalling(core);
    }

    /** A balance that can't pay the charge due on connecting (half the price a minute) ends the call at the server: 4872 to both. */
    @Test
    public void paidCallEndsWhenTheBalanceCannotPay() throws Exception {
        // A price of 10 makes the charge due on connecting 5, which is more than the balance of 4.
        signIn(10506, "小红").addProperty("callPrice", 10);
        signIn(10505, "小明").addProperty("balance", 4);
        ServiceController<CoreService> core = AppTestSupport.connectSignalling();
        Peer friend = new Peer(10506);
        bindable(CallOutService.class, Robolectric.setupService(CallOutService.class).onBind(new Intent()));
        // Starts CallOutActivity directly with calleeId, skipping the dispatch screen and its
        // price dialog.
        Intent call = new Intent(RuntimeEnvironment.getApplication(), CallOutActivity.class).putExtra("calleeId", 10506);
        CallOutActivity activity = Robolectric.buildActivity(CallOutActivity.class, call).setup().get();
        friend.send("{\"msgType\":4868,\"callId\":" + friend.read(4867).get("callId").getAsLong() + "}");
        RtcEngine.create(RuntimeEnvironment.getApplication(), "", new IRtcEngineEventHandler() {
        }).joinChannel(null, friend.read(4869).get("channelId").getAsString(), "", 10506);
        assertTrue(waitFor(activity::isFinishing, 5000));
        // The friend receives the 4872 packet as well.
        friend.read(4872);
        AppTestSupport.disconnectSignalling(core);
    }

    /** Peer's call to calleeId rings here: its screen, bound to the call's service, waits for an answer. */
    private static CallInActivity ring(Peer caller, int calleeId) throws Exception {
        bindable(CallInService.class, Robolectric.setupService(CallInService.class).onBind(new Intent()));
        // csn is built from System.nanoTime, so two rings in one test carry different values.
        caller.send("{\"msgType\":4865,\"calleeId\":" + calleeId + ",\"csn\":\"c" + System.nanoTime() + "\"}");
        CallInActivity activity = Robolectric.buildActivity(CallInActivity.class, nextStarted(CallInActivity.class)).setup().get();
        assertTrue(waitFor(() -> "等待接听…".equals(duration(activity)), 5000));
        return activity;
    }

    /**
     * Calls not taken: one ringing here turned away with a reply (the caller gets the reply text), one
     * left ringing for 40 s, which is turned away at the server; the history lists both with no
     * duration. A call of mine turned away shows in our chat as not connected.
     */
    @Test
    public void callsNotTakenAreListedWithoutADurationAndShowInTheChat() throws Exception {
        // 10503 places the calls; 10504, signed in last, receives them.
        signIn(10503, "小红");
        signIn(10504, "小明");
        ServiceController<CoreService> core = AppTestSupport.connectSignalling();
        Peer caller = new Peer(10503);
        AppState.INSTANCE.setForeground(true); // the app shows: a call's screen opens at once
        CallInActivity activity = ring(caller, 10504);
        activity.findViewById(R.id.iv_hangup).performClick();
        // The hang-up opens a list of replies. Item 1 is the one whose text the caller then
        // receives in a 5119 packet.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertTrue(waitFor(activity::isFinishing, 5000));
        assertEquals("我在忙，晚点联系", caller.read(5119).get("content").getAsString());

        // Timers on the computation scheduler now run on the TestScheduler, so 40 s of ringing
        // pass at once. The handler is reset in finally, so later tests get the usual scheduler
        // back.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            CallInActivity unanswered = ring(caller, 10504);
            clock.advanceTimeBy(40, TimeUnit.SECONDS);
            assertTrue(waitFor(unanswered::isFinishing, 5000));
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        // The caller gets a 5119 packet for the second, unanswered call too.
        caller.read(5119);
        View rows = Robolectric.buildActivity(CallHistoryActivity.class).setup().get().getWindow().getDecorView();
        // Two rows are expected, one per call, and both must have empty duration text.
        assertTrue(waitFor(() -> AppTestSupport.views(rows, R.id.remote_duration).size() == 2, 5000));
        for (View duration : AppTestSupport.views(rows, R.id.remote_duration)) {
            assertEquals("", ((TextView) duration).getText().toString());
        }

        PWUser contact = new PWUser();
        contact.setUserId(10503);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact", contact);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // After markCallStarted(10503) the peer receives a 4867 packet and turns the call down
        // with a 5118 packet with empty content. The chat must then show the missed-call text.
        LocalDataManager.markCallStarted(10503);
        // Runs the main looper, so the call start is handled before the peer reads.
        shadowOf(Looper.getMainLooper()).idle();
        caller.send("{\"msgType\":5118,\"callId\":" + caller.read(4867).get("callId").getAsLong() + ",\"content\":\"\"}");
        String missed = chat.getString(R.string.im_call_missed);
        assertTrue(waitFor(() -> AppTestSupport.views(chat.getWindow().getDecorView(), R.id.tv_chat_content).stream()
                .anyMatch(v -> missed.contentEquals(((TextView) v).getText())), 5000));
        AppTestSupport.disconnectSignalling(core);
    }
}
