/*
 * Exercises LiveActivity as listener 30001 and as owner 30002 against the server store, seeded
 * with both users, their tokens and one gift priced 10. newLive makes a live owned by 30002 under
 * the store lock, enter fetches its LiveInfo and opens the room, and the @After hook closes that
 * room so the next test starts outside any live. IM traffic goes through TIMManager: fromUser and
 * fromGuest inject messages into the live's group, named "live" plus its id, and othersSee records
 * what the app sends there. findText, shows, tap and cardText locate views by their text, and
 * dialog finds a shown DialogFragment of a given class.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static me.obvenia.obvenia.AppTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.net.api.ApiManager;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.yalantis.ucrop.UCropActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import live.dialog.ChatInputDialog;
import live.dialog.ShareDialog;
import android.content.ClipboardManager;
import android.content.Context;
import live.dialog.KickDurationDialog;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.live.activity.LiveSettingBackgroundActivity;
import org.robolectric.shadows.ShadowActivity;
import live.dialog.BanwordInputDialog;
import live.dialog.ChatFragment;
import live.dialog.LiveGuestDialog;
import live.dialog.LiveQuitDialog;
import me.zennerel.common.activity.WalletActivity;
import me.zennerel.live.activity.LiveActivity;
import me.zennerel.live.activity.LiveCreateActivity;
import me.zennerel.model.data.live.LiveSettings;
import me.zennerel.live.activity.LiveStatisticActivity;
import me.zennerel.model.data.live.LiveInfo;
import standin.server.ApiServer;

/** A live room as a listener (follow, gifts, the mic) and as its owner (a guest's card, ending it). */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    private static ApiServer server;
    /**
     * The room the current test opened, kept so leaveRoom can close it; a test that closes it
     * itself sets this to null.
     */
    private ActivityController<LiveActivity> room;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        server.store.addUser(JsonParser.parseString("{\"userId\":30001,\"name\":\"阿乐\"}").getAsJsonObject());
        server.store.addUser(JsonParser.parseString("{\"userId\":30002,\"name\":\"老周\"}").getAsJsonObject());
        server.store.tokens.put("tok30001", "30001");
        server.store.tokens.put("tok30002", "30002");
        server.store.gifts.add(JsonParser.parseString("{\"giftId\":2,\"name\":\"棒棒糖\",\"price\":10,\"tab\":0}"));
    }

    /** A live of 老周's that began [secondsAgo] ago, with the given guests in it. */
    private static JsonObject newLive(long secondsAgo, String... guestIds) {
        // Built under the store's lock, so no server request sees the live before its time and
        // guests are set.
        synchronized (server.store) {
            JsonObject live = server.store.addLive("30002", JsonParser.parseString("{\"platform\":0}").getAsJsonObject());
            // createdTime is in seconds: secondsAgo 90 puts it a minute and a half back, which the
            // statistics page shows as 01:3x.
            live.addProperty("createdTime", System.currentTimeMillis() / 1000 - secondsAgo);
            JsonObject guests = new JsonObject();
            for (String id : guestIds) {
                // Each guest starts as an empty object; flags such as isLink or isMute are added
                // later by the server or the test.
                guests.add(id, new JsonObject());
            }
            live.add("guests", guests);
            return live;
        }
    }

    /** Enters the room as the lists do: the live's info from the server, handed to the room. */
    private LiveActivity enter(JsonObject live) {
        // Fetched through the API as the current session, so whoever is signed in is the one
        // entering.
        LiveInfo info = ApiManager.INSTANCE.getApiService().getLiveInfo(live.get("liveId").getAsString()).blockingFirst();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("liveInfo", info);
        // Kept in the field so leaveRoom closes it after the test.
        room = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        return room.get();
    }

    /** The room is closed as Android closes it, so it leaves the live (the call state) for the next tests. */
    @After
    public void leaveRoom() {
        // Null when the test entered no room or already closed it itself.
        if (room != null) {
            room.pause().stop().destroy();
        }
    }

    private static JsonObject guest(JsonObject live, String userId) {
        // Null when the user is not among the live's guests.
        return live.getAsJsonObject("guests").getAsJsonObject(userId);
    }

    private static boolean flag(JsonObject o, String name) {
        // An absent object or field counts as false.
        return o != null && o.has(name) && o.get(name).getAsBoolean();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly;
     * String.valueOf keeps a null text from throwing.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the text as a finger would: the nearest view around it that takes clicks. */
    private static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        // Climbs parents until one takes clicks, so the text must have some clickable ancestor.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The room's dialog of that kind once it shows, else null. */
    private static DialogFragment dialog(LiveActivity room, Class<? extends DialogFragment> kind) {
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            // Only fragments with a view count, so a dialog still being created reads as not
            // shown.
            if (kind.isInstance(f) && f.getView() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** The option of the guest's card showing that text, once the card has loaded. */
    private static TextView cardText(LiveActivity room, String text) {
        DialogFragment card = dialog(room, LiveGuestDialog.class);
        // Null until the card exists, holds the text and shows it, which is how callers wait for
        // the card to load.
        TextView option = card == null ? null : findText(card.requireView(), text);
        return option != null && option.isShown() ? option : null;
    }

    @Test
    public void listenerFollowsTheOwnerAndSendsGiftsUntilTheBalanceRunsOut() throws Exception {
        signIn(30001);
        // Balance 15 against the price 10: one gift goes through and leaves 5, the second finds
        // too little.
        server.store.user("30001").addProperty("balance", 15);
        JsonObject live = newLive(60);
        LiveActivity room = enter(live);
        // The presenter learns the listener's name asynchronously; waiting on it means the room
        // has loaded its user.
        assertTrue(waitFor(() -> "阿乐".equals(room.presenter.selfName()), 5000));

        room.findViewById(R.id.iv_like_owner).performClick();
        assertTrue(waitFor(() -> shows(room, "阿乐 关注了主播"), 5000));
        assertTrue(server.store.isFollowing("30001", "30002"));

        // Opens the gift panel, whose gift is then tapped by its name.
        room.findViewById(R.id.v_guest_send_gift).performClick();
        assertTrue(waitFor(() -> shows(room, "棒棒糖"), 5000));
        tap(room, "棒棒糖");
        TextView balance = room.findViewById(R.id.tv_balance);
        assertTrue(waitFor(() -> "5".contentEquals(balance.getText()), 5000));
        assertEquals(5, server.store.user("30001").get("balance").getAsInt());
        // The live's giftValue rises by the gift's price, 10.
        assertEquals(10, live.get("giftValue").getAsInt());

        // Too little left for another: the recharge prompt leads to the wallet.
        tap(room, "棒棒糖");
        // The latest dialog must be an AlertDialog that is showing, before its button is pressed.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(room).getNextStartedActivity()) != null, 2000));
        assertEquals(WalletActivity.class.getName(), next[0].getComponent().getClassName());
        // The balance is still 5: the refused gift charged nothing.
        assertEquals(5, server.store.user("30001").get("balance").getAsInt());
    }

    @Test
    public void listenerAsksForTheMic() throws Exception {
        signIn(30001);
        // The mic permission is granted before entering, so the request to go on the mic meets no
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JsonObject live = newLive(60);
        LiveActivity room = enter(live);
        // Entering makes 30001 a guest of the live on the server.
        assertTrue(waitFor(() -> guest(live, "30001") != null, 5000));
        room.findViewById(R.id.iv_upper_wheat).performClick();
        // The server marks the guest as applying; the toast confirms it on screen.
        assertTrue(waitFor(() -> flag(guest(live, "30001"), "applying"), 5000));
        assertTrue(waitFor(() -> ShadowToast.showedToast("已申请上麦，等待主播同意"), 5000));
    }

    @Test
    public void listenerCopiesTheRoomsLink() throws Exception {
        signIn(30001);
        JsonObject live = newLive(60);
        LiveActivity room = enter(live);
        room.findViewById(R.id.iv_live_share).performClick();
        assertTrue(waitFor(() -> dialog(room, ShareDialog.class) != null, 5000));
        dialog(room, ShareDialog.class).requireView().findViewById(R.id.tv_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link contains the live's id.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(live.get("liveId").getAsString()));
        assertTrue(ShadowToast.showedToast("链接已复制"));
    }

    /** A take of at least three seconds, once the capture is allowed, opens the video share screen. */
    @Test
    @org.robolectric.annotation.Config(shadows = {me.obvenia.host.Phone.Projections.class, me.obvenia.host.Phone.Projection.class,
            me.obvenia.host.Phone.Muxer.class})
    public void aRecordedTakeOfTheRoomOpensTheVideoShare() throws Exception {
        signIn(30001);
        LiveActivity room = enter(newLive(60));
        View button = recordButton(room);
        // Pressing starts a take and asks to capture the screen, a request answered below with
        // RESULT_OK.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity shadow = shadowOf(room);
        // Replies to the activity the press started for a result, allowing the capture.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The take lasts 3.3 s with the looper left alone (the dialog's 30-s progress bar, idled here, ends on its first frame:
        // Robolectric's choreographer, left running, moves the clock on a frame at each frame).
        Thread.sleep(3300);
        // Lifting after 3.3 s ends a take longer than the three-second minimum.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(waitFor(() -> startedVideoShare(shadow), 5000));
    }

    /** After a take too short (lifted before the capture was allowed), the next take ends at the bar's 30 s and is shared. */
    @Test
    @org.robolectric.annotation.Config(shadows = {me.obvenia.host.Phone.Projections.class, me.obvenia.host.Phone.Projection.class,
            me.obvenia.host.Phone.Muxer.class})
    public void aTakeAfterATooShortOneEndsAtThirtySecondsAndIsShared() throws Exception {
        // Frames come as the clock passes, as on a device (the start command's host does the same).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        signIn(30001);
        LiveActivity room = enter(newLive(60));
        View button = recordButton(room);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Down and up at once: the take is under three seconds and is refused with the toast.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(ShadowToast.showedToast("录屏时间不可小于3秒"));
        ShadowActivity shadow = shadowOf(room);
        // The capture is allowed only after the short take, so the next take runs on it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The take's length is checked on the wall clock, the bar's frames come as the looper's clock passes.
        Thread.sleep(3300);
        // 29000 ms then 1000 ms, that is 580 and then 20 steps of 50 ms, bracketing the bar's 30-s
        // end: nothing after the first, the share screen after the second.
        idleInFrames(29000);
        assertFalse(startedVideoShare(shadow));
        idleInFrames(1000);
        assertTrue(waitFor(() -> startedVideoShare(shadow), 5000));
    }

    /** Runs the main looper for ms, 50 ms at a time, so that a frame comes at each step. */
    private static void idleInFrames(long ms) {
        // ms is covered in 50-ms steps, rounded up: 1000 gives 20 steps, 1010 would give 21.
        for (long step = 0; step < ms; step += 50) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** The record dialog's button, the dialog opened from the room's share dialog. */
    private static View recordButton(LiveActivity room) throws InterruptedException {
        room.findViewById(R.id.iv_live_share).performClick();
        // Each dialog is shown asynchronously, so each is waited for before its button is tapped.
        assertTrue(waitFor(() -> dialog(room, ShareDialog.class) != null, 5000));
        dialog(room, ShareDialog.class).requireView().findViewById(R.id.tv_record).performClick();
        assertTrue(waitFor(() -> dialog(room, live.dialog.RecordDialog.class) != null, 5000));
        return dialog(room, live.dialog.RecordDialog.class).requireView().findViewById(R.id.iv_record_button);
    }

    private static boolean startedVideoShare(ShadowActivity shadow) {
        // Consumes one started intent per call, so repeated calls walk the queue, and a false
        // result may still have used one up.
        Intent next = shadow.getNextStartedActivity();
        return next != null && me.zennerel.live.activity.LiveVideoShareActivity.class.getName().equals(next.getComponent().getClassName());
    }

    /** A message of user 30001's app in the live's chat group, as IM hands it on. */
    private static void fromGuest(JsonObject live, String json) {
        fromUser(live, "30001", json);
    }

    private static void fromUser(JsonObject live, String userId, String json) {
        TIMMessage message = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText(json);
        message.addElement(text);
        // Delivered to the group "live" plus the live id as if userId sent it; only a room in that
        // group shows it.
        TIMManager.getInstance().receive(TIMConversationType.Group, "live" + live.get("liveId").getAsString(), userId, message);
    }

    /** The texts the room's app sends to the live's group, as the others in it see them. */
    private static List<String> othersSee(JsonObject live) {
        List<String> seen = new ArrayList<>();
        // Each delivery's first element's text is added, so the list fills as the app sends and
        // callers poll it with waitFor.
        TIMManager.getInstance().watchGroup("live" + live.get("liveId").getAsString(), messages -> {
            seen.add(((TIMTextElem) messages.get(0).getElement(0)).getText());
            return false;
        });
        return seen;
    }

    @Test
    public void chatRefusesEmptyAndBlockedTextAndGoesBothWays() throws Exception {
        signIn(30002);
        // The owner is signed in to IM, so what the room sends reaches the watched group.
        AppTestSupport.imSignIn("30002");
        JsonObject live = newLive(60);
        // 广告 is this live's blocked word before the room is entered.
        live.addProperty("banWords", "广告");
        List<String> othersSee = othersSee(live);
        LiveActivity room = enter(live);
        room.findViewById(R.id.tv_input).performClick();
        assertTrue(waitFor(() -> dialog(room, ChatInputDialog.class) != null, 5000));
        View input = dialog(room, ChatInputDialog.class).requireView();
        // Sending with the field empty is refused with a toast.
        input.findViewById(R.id.v_send_message).performClick();
        assertTrue(ShadowToast.showedToast("不能发送空内容"));
        ((EditText) input.findViewById(R.id.et_input)).setText("有广告");
        input.findViewById(R.id.v_send_message).performClick();
        ((EditText) input.findViewById(R.id.et_input)).setText("大家好");
        input.findViewById(R.id.v_send_message).performClick();
        // 大家好 was sent after the blocked text, so once it arrives the blocked one had its chance
        // and was dropped.
        assertTrue(waitFor(() -> othersSee.stream().anyMatch(m -> m.contains("大家好")), 5000));
        assertFalse(othersSee.stream().anyMatch(m -> m.contains("广告")));

        // A message from 30001 shows in the room, the other direction.
        fromGuest(live, "{\"msgType\":1,\"content\":\"晚上好\",\"user\":{\"userId\":30001,\"name\":\"阿乐\"}}");
        assertTrue(waitFor(() -> shows(room, "晚上好"), 5000));
    }

    /** The room's chat reaches only those in the room: not before entering, and not after leaving. */
    @Test
    public void roomMessagesReachOnlyThoseInTheRoom() throws Exception {
        signIn(30002);
        JsonObject live = newLive(60);
        // The conversation is taken before entering, so its last message can be compared across
        // entering and leaving.
        TIMConversation chat = TIMManager.getInstance().getConversation(TIMConversationType.Group, "live" + live.get("liveId").getAsString());
        fromGuest(live, "{\"msgType\":1,\"content\":\"有人吗\",\"user\":{\"userId\":30001,\"name\":\"阿乐\"}}");
        // Before entering, the message is not kept: the conversation stays empty.
        assertNull(chat.getLastMsg());
        LiveActivity room = enter(live);
        fromGuest(live, "{\"msgType\":1,\"content\":\"晚上好\",\"user\":{\"userId\":30001,\"name\":\"阿乐\"}}");
        assertTrue(waitFor(() -> shows(room, "晚上好"), 5000));
        // The last message while in the room; after leaving it must stay the very same object.
        TIMMessage last = chat.getLastMsg();
        leaveRoom();
        // Cleared so the @After hook does not close the room twice.
        this.room = null;
        fromGuest(live, "{\"msgType\":1,\"content\":\"再见\",\"user\":{\"userId\":30001,\"name\":\"阿乐\"}}");
        assertSame(last, chat.getLastMsg());
        // Nor do they show in the chat tab, where 阿乐's own text does
        TIMMessage text = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText("走了");
        text.addElement(elem);
        // A one-to-one message from 30001, which the chat tab should list.
        TIMManager.getInstance().receive(TIMConversationType.C2C, "30001", "30001", text);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        View list = main.findViewById(R.id.rv_conversation);
        assertTrue(waitFor(() -> views(list, R.id.message_content).stream().anyMatch(v -> "走了".contentEquals(((TextView) v).getText())), 5000));
        // The room's message must not appear among the conversations.
        assertFalse(views(list, R.id.message_content).stream().anyMatch(v -> ((TextView) v).getText().toString().contains("晚上好")));
    }

    @Test
    public void aMinimisedRoomGoesOnAndTheDispatcherBringsItBack() throws Exception {
        signIn(30002);
        JsonObject live = newLive(60);
        LiveActivity room = enter(live);
        // Back does not finish the room; it moves the task to the back.
        room.onBackPressed();
        assertTrue(shadowOf(room).isTaskMovedToBack());
        assertFalse(room.isFinishing());
        // Paused and stopped as a room behind other apps would be; a message then arrives while it
        // is in the background.
        this.room.pause().stop();
        fromGuest(live, "{\"msgType\":1,\"content\":\"还在吗\",\"user\":{\"userId\":30001,\"name\":\"阿乐\"}}");
        // A notification's tap goes through the dispatcher, which brings the running room to the front.
        Activity dispatch = Robolectric.buildActivity(me.obvenia.obvenia.main.activity.MainDispatchActivity.class).setup().get();
        // The dispatcher starts the running room at once, without a tap.
        Intent back = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), back.getComponent().getClassName());
        // The room receives the dispatcher's intent and comes back to the front, then must show
        // the message received while stopped.
        this.room.newIntent(back).restart().resume();
        assertTrue(waitFor(() -> shows(room, "还在吗"), 5000));
    }

    /** The room reloads its guests on entering and at once again for the guest's own 来了: the only guest counts once. */
    @Test
    public void theOnlyGuestCountsOnce() throws Exception {
        signIn(30001);
        // 30001 is already a guest of the live.
        JsonObject live = newLive(60, "30001");
        LiveActivity room = enter(live);
        // Two reloads on top of the one on entering; the count must not add up.
        room.presenter.reload();
        room.presenter.reload();
        TextView number = room.findViewById(R.id.tv_guest_number);
        assertTrue(waitFor(() -> "1".contentEquals(number.getText()), 5000));
        // For 2 s the count must never leave 1; waitFor returning false means it did not change.
        assertFalse(waitFor(() -> !"1".contentEquals(number.getText()), 2000));
    }

    @Test
    public void ownerSeesAGuestComeInPutsThemOnTheMicMutesAndKicksThem() throws Exception {
        signIn(30002);
        JsonObject live = newLive(60);
        LiveActivity room = enter(live);
        // The guest's app enters the room and tells it so
        signIn(30001);
        // Fetching the guests as 30001 makes 30001 a guest on the server.
        ApiManager.INSTANCE.getApiService().getLiveGuests(live.get("liveId").getAsString()).blockingFirst();
        signIn(30002);
        // Then the arrival message, as the guest's app sends it to the group.
        fromGuest(live, "{\"msgType\":14,\"content\":\"阿乐 来了\",\"user\":{\"userId\":30001,\"name\":\"阿乐\"}}");
        RecyclerView guests = room.findViewById(R.id.table_view_guest_list);
        assertTrue(waitFor(() -> guests.getChildCount() > 0, 5000));
        assertEquals("1", ((TextView) room.findViewById(R.id.tv_guest_number)).getText().toString());
        // Tapping the guest row opens their card.
        guests.getChildAt(0).performClick();
        assertTrue(waitFor(() -> cardText(room, "上麦") != null, 5000));
        cardText(room, "上麦").performClick();
        // The server's isLink flag and the room's line 阿乐 上麦了 both confirm the move.
        assertTrue(waitFor(() -> flag(guest(live, "30001"), "isLink") && shows(room, "阿乐 上麦了"), 5000));
        // Closed with back; the next step waits until the dialog is gone before tapping again.
        dialog(room, LiveGuestDialog.class).requireDialog().onBackPressed();

        assertTrue(waitFor(() -> dialog(room, LiveGuestDialog.class) == null && guests.getChildCount() > 0, 5000));
        guests.getChildAt(0).performClick();
        // The card now offers 下麦, showing the guest is on the mic, before mute is tapped.
        assertTrue(waitFor(() -> cardText(room, "下麦") != null, 5000));
        cardText(room, "禁言").performClick();
        assertTrue(waitFor(() -> flag(guest(live, "30001"), "isMute"), 5000));
        assertTrue(waitFor(() -> ShadowToast.showedToast("已禁言"), 5000));

        assertTrue(waitFor(() -> dialog(room, LiveGuestDialog.class) == null && guests.getChildCount() > 0, 5000));
        guests.getChildAt(0).performClick();
        assertTrue(waitFor(() -> cardText(room, "踢出") != null, 5000));
        cardText(room, "踢出").performClick();
        assertTrue(waitFor(() -> dialog(room, KickDurationDialog.class) != null, 5000));
        // Picks 5分钟 in the kick duration dialog; the server then records kickedUntil.
        findText(dialog(room, KickDurationDialog.class).requireView(), "5分钟").performClick();
        assertTrue(waitFor(() -> guest(live, "30001").has("kickedUntil") && shows(room, "阿乐 被踢出了电台"), 5000));
    }

    @Test
    public void ownerMakesAGuestTheManagerAndRemovesThem() throws Exception {
        signIn(30002);
        JsonObject live = newLive(60, "30001");
        // Put on the mic in the store before entering, so the room lists 30001 among the mic
        // guests.
        guest(live, "30001").addProperty("isLink", true);
        LiveActivity room = enter(live);
        RecyclerView guests = room.findViewById(R.id.table_view_guest_list);
        RecyclerView mics = room.findViewById(R.id.table_view_link_guest_list);
        assertTrue(waitFor(() -> guests.getChildCount() > 0, 5000));
        guests.getChildAt(0).performClick();
        assertTrue(waitFor(() -> cardText(room, "场控") != null, 5000));
        cardText(room, "场控").performClick();
        // The mic list marks the manager.
        assertTrue(waitFor(() -> flag(guest(live, "30001"), "isManager") && mics.getChildCount() > 0
                && mics.getChildAt(0).findViewById(R.id.iv_field_control).getVisibility() == View.VISIBLE, 5000));
        // The room's chat records the appointment.
        assertTrue(shows(room, "声优任命了 阿乐 成为场控"));
        assertTrue(waitFor(() -> dialog(room, LiveGuestDialog.class) == null, 5000));
        guests.getChildAt(0).performClick();
        assertTrue(waitFor(() -> cardText(room, "开除") != null, 5000));
        cardText(room, "开除").performClick();
        // Removing the manager hides the mic row's mark again.
        assertTrue(waitFor(() -> !flag(guest(live, "30001"), "isManager") && mics.getChildCount() > 0
                && mics.getChildAt(0).findViewById(R.id.iv_field_control).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void ownerTakesANewBackgroundFromTheAlbum() throws Exception {
        signIn(30002);
        LiveActivity room = enter(newLive(60));
        room.findViewById(R.id.iv_unfold).performClick();
        // The unfold popup's change background item starts the settings page.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_change_bg).performClick();
        ActivityController<LiveSettingBackgroundActivity> settings = Robolectric.buildActivity(LiveSettingBackgroundActivity.class,
                shadowOf(room).getNextStartedActivity()).setup();
        LiveSettingBackgroundActivity page = settings.get();
        page.findViewById(R.id.iv_live_change_background).performClick();
        ShadowActivity.IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(AlbumCompatActivity.class.getName(), album.intent.getComponent().getClassName());
        // A small file in the cache dir gives the album result a path that exists.
        File picture = new File(page.getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        // album_result carries the picked paths, in the form the album screen returns them.
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        // The crop screen gives the picture back, it is uploaded, and the page is left with it saved
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        UCropActivity cropped = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // The crop screen's own result code and intent are handed back to the page.
        shadowOf(page).receiveResult(crop.intent, shadowOf(cropped).getResultCode(), shadowOf(cropped).getResultIntent());
        assertTrue(waitFor(() -> page.findViewById(R.id.iv_live_change_background).isEnabled(), 5000));
        // Leaving prompts a confirm dialog; its positive button saves the settings, stored under
        // the owner's id.
        page.onBackPressed();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> server.store.liveSettings.containsKey("30002")
                && server.store.liveSettings.get("30002").has("background"), 5000));
    }

    @Test
    public void ownerBlocksAWordFromTheBlockedWordsList() throws Exception {
        signIn(30002);
        JsonObject live = newLive(60);
        LiveActivity room = enter(live);
        // Opens the blocked-words list directly, starting from an empty list.
        room.showBanWordsDialog(live.get("liveId").getAsString(), new java.util.ArrayList<>());
        assertTrue(waitFor(() -> dialog(room, ChatFragment.class) != null, 5000));
        dialog(room, ChatFragment.class).requireView().findViewById(R.id.tv_add_ban_word).performClick();
        assertTrue(waitFor(() -> dialog(room, BanwordInputDialog.class) != null, 5000));
        EditText word = dialog(room, BanwordInputDialog.class).requireView().findViewById(R.id.et_input);
        word.setText("广告");
        // IME_ACTION_SEND submits the word as the keyboard's send key does.
        word.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(waitFor(() -> ShadowToast.showedToast("已屏蔽 广告"), 5000));
        // The live's banWords holds exactly the one word added.
        assertEquals("广告", live.get("banWords").getAsString());
    }

    @Test
    public void aNewLiveWithItsTopicAndLabelOpensItsRoom() throws Exception {
        // 30009 is a new user, named here and not seeded in startServer.
        AppTestSupport.signIn(30009, "新主播");
        // The settings of a previous live with main label 1, handed in as the create screen
        // receives them.
        LiveSettings last = new LiveSettings();
        last.setMainLabelId(1);
        last.setMainLabelName("尬播");
        LiveCreateActivity create = Robolectric.buildActivity(LiveCreateActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LiveCreateActivity.class).putExtra("liveSettings", last)).setup().get();
        ((EditText) create.findViewById(R.id.et_live_topic)).setText("一起聊天");
        create.findViewById(R.id.tv_start_live).performClick();
        Intent[] room = new Intent[1];
        assertTrue(waitFor(() -> (room[0] = shadowOf(create).getNextStartedActivity()) != null, 5000));
        assertEquals(LiveActivity.class.getName(), room[0].getComponent().getClassName());
        // The server now holds a running live for 30009 with that topic.
        assertEquals("一起聊天", server.store.runningLiveOf("30009").get("topic").getAsString());
    }

    @Test
    public void endingTheLiveShowsItsStatistics() throws Exception {
        signIn(30001);
        // Begun 90 s ago, so the duration reads 01:30 or a little more.
        JsonObject live = newLive(90);
        // 30001 becomes a guest first, so the statistics count one listener.
        ApiManager.INSTANCE.getApiService().getLiveGuests(live.get("liveId").getAsString()).blockingFirst();
        signIn(30002);
        AppTestSupport.imSignIn("30002");
        List<String> othersSee = othersSee(live);
        LiveActivity room = enter(live);
        room.findViewById(R.id.v_quit_room).performClick();
        assertTrue(waitFor(() -> dialog(room, LiveQuitDialog.class) != null, 5000));
        // 结束 in the quit dialog ends the live, which starts the statistics page.
        findText(dialog(room, LiveQuitDialog.class).requireView(), "结束").performClick();
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(LiveStatisticActivity.class.getName(), next.getComponent().getClassName());
        LiveStatisticActivity statistics = Robolectric.buildActivity(LiveStatisticActivity.class, next).setup().get();
        TextView duration = statistics.findViewById(R.id.tv_duration_count);
        assertTrue(waitFor(() -> duration.getText().toString().startsWith("01:3"), 5000));
        assertEquals("老周", ((TextView) statistics.findViewById(R.id.tv_statistic_owner_name)).getText().toString());
        assertEquals("1\n收听", ((TextView) statistics.findViewById(R.id.tv_guest_count)).getText().toString());
        assertEquals(2, live.get("state").getAsInt());
        // The guests are told to reload, and find the live ended
        assertTrue(waitFor(() -> othersSee.stream().anyMatch(m -> m.contains("\"msgType\":16")), 5000));
    }

    /** A guest the owner puts on the mic is heard in the channel once the room reloads. */
    @Test
    public void aGuestPutOnTheMicIsHeard() throws Exception {
        signIn(30001);
        JsonObject live = newLive(60);
        // Boxed, so null means no mute event for 30001 has arrived yet.
        Boolean[] muted = new Boolean[1];
        // A second engine acting as the owner, recording 30001's mute changes in the channel.
        RtcEngine owner = RtcEngine.create(RuntimeEnvironment.getApplication(), "", new IRtcEngineEventHandler() {
            @Override
            public void onUserMuteAudio(int uid, boolean mute) {
                if (uid == 30001) {
                    muted[0] = mute;
                }
            }
        });
        // The channel is named by the live id; the owner joins as uid 30002.
        owner.joinChannel(null, live.get("liveId").getAsString(), "", 30002);
        try {
            enter(live);
            // Entering as a plain guest leaves 30001 muted in the channel.
            assertTrue(waitFor(() -> Boolean.TRUE.equals(muted[0]) && guest(live, "30001") != null, 5000));
            // The store puts 30001 on the mic, then the owner's msgType 16 makes the room reload
            // and find it.
            guest(live, "30001").addProperty("isLink", true);
            fromUser(live, "30002", "{\"msgType\":16}");
            assertTrue(waitFor(() -> Boolean.FALSE.equals(muted[0]), 5000));
        } finally {
            // Left in finally, so the owner's engine is not left in the channel for other tests.
            owner.leaveChannel();
        }
    }
}
