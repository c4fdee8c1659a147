/*
 * Robolectric tests of the chat features: one-to-one and group conversations, bubbles, pictures,
 * burn-after-reading, voice rows, red envelopes, searches, settings and the greeting box, run
 * against the shared API server and the IM SDK as the tests use it. All tests share users 10001,
 * 20011 and 20012 made once in @BeforeClass, and before each test the app signs in as 10001 to the
 * API and to IM. Incoming IM traffic is produced with TIMManager.receive, and outgoing requests by
 * other users with AppTestSupport.act. Screens are checked by walking the view tree with views and
 * tapRow, polling with waitFor, which runs the main looper. The server's store is static, so tests
 * that add follows or rooms remove some of them again, and room() rewrites its group each time it
 * is called.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.views;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.user.UserDao;
import app.call.common.UserSession;
import app.im.ImManager;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.common.activity.ImagePagerActivity;
import me.zennerel.im.activity.ChatActivity;
import me.zennerel.im.activity.ChatRedEnvelopeActivity;
import me.zennerel.im.activity.ChatRoomActivity;
import me.zennerel.im.activity.ChatRoomCreateActivity;
import me.zennerel.im.activity.ChatRoomMemberListActivity;
import me.zennerel.im.activity.ChatRoomSettingActivity;
import me.zennerel.im.activity.ChatSettingActivity;
import me.zennerel.model.data.im.ChatRoomInfo;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.user.search.activity.SearchFriendActivity;
import me.zennerel.user.search.activity.SearchRelationActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Shared by every test; its store keeps changes from earlier tests.
     */
    private static ApiServer server;

    private static JsonObject user(String id, String name) {
        // Each user gets an empty avatar; the object is stored through addUser and its result
        // returned.
        JsonObject user = new JsonObject();
        user.addProperty("userId", Integer.parseInt(id));
        user.addProperty("name", name);
        user.addProperty("avatar", "");
        return server.store.addUser(user);
    }

    /** 10001 and 阿青 (20011) like each other; 阿白 (20012) is in a group with 10001. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Requests sent with "Bearer tok10001" are mapped to user 10001 by this token entry.
        server.store.tokens.put("tok10001", "10001");
        user("10001", "小明");
        user("20011", "阿青");
        user("20012", "阿白");
        // Follows in both directions make 10001 and 阿青 friends, which the profile and chat tests
        // rely on.
        server.store.follows.computeIfAbsent("10001", k -> new java.util.HashSet<>()).add("20011");
        server.store.follows.computeIfAbsent("20011", k -> new java.util.HashSet<>()).add("10001");
    }

    /** Signed in as 10001, to the API server and to IM. */
    @Before
    public void signIn() throws Exception {
        UserSession.setUserId(10001);
        UserSession.setAccessToken("Bearer tok10001");
        PWUser me = new PWUser();
        me.setUserId(10001);
        // blockingFirst waits until the user is saved locally before IM connects.
        UserDao.INSTANCE.saveUser(me).blockingFirst();
        ImManager.INSTANCE.connect(0, null);
        // Waits up to 5 s for the IM login user to be 10001, failing the test otherwise.
        assertTrue(waitFor(() -> "10001".equals(TIMManager.getInstance().getLoginUser()), 5000));
    }

    private static Intent chatWith(String id) {
        PWUser contact = new PWUser();
        // The contact carries only a user id; ChatActivity reads it from the "contact" extra.
        contact.setUserId(Integer.parseInt(id));
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact", contact);
    }

    @Test
    public void aFriendsProfileOpensTheChatWithThem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("tuid", 20011);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        TextView relation = profile.findViewById(R.id.tv_profile_relation);
        // The relation button reads "发消息" for a friend once the profile has loaded.
        assertTrue(waitFor(() -> "发消息".contentEquals(relation.getText()), 5000));
        profile.findViewById(R.id.fl_profile_relation).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The started chat must carry the friend's id in its contact extra.
        assertEquals(20011, ((PWUser) chat.getParcelableExtra("contact")).getUserId());
    }

    /** A message sent while another tab shows is in the list when the chat tab shows, under the sender's server name. */
    @Test
    public void theChatTabShowsMessagesSentMeanwhileWithNames() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
        // Showing the chat tab once and then another tab means the list already exists but is
        // hidden when the message is sent.
        bar.selectTab(3);
        // A condition that never holds turns waitFor into a plain 300 ms pause that keeps the main
        // looper running.
        waitFor(() -> false, 300);
        bar.selectTab(0);
        TIMMessage message = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText("在吗");
        message.addElement(text);
        // The callbacks are left empty; the outcome is checked on the chat tab instead.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, "20011").sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(TIMMessage sent) {
            }
        });
        bar.selectTab(3);
        View list = main.findViewById(R.id.rv_conversation);
        // The row must show the sender under the name from the server together with the message
        // text.
        assertTrue(waitFor(() -> views(list, R.id.nickname).stream().anyMatch(v -> "阿青".contentEquals(((TextView) v).getText()))
                && views(list, R.id.message_content).stream().anyMatch(v -> "在吗".contentEquals(((TextView) v).getText())), 5000));
    }

    private static void textFrom(String id, String content) {
        TIMMessage message = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText(content);
        message.addElement(text);
        // The peer and the sender are both the given id, as for a message in a one-to-one
        // conversation.
        TIMManager.getInstance().receive(TIMConversationType.C2C, id, id, message);
    }

    /** Waits for the view with the id showing the text under root, and taps the clickable row holding it. */
    private static void tapRow(View root, int id, String text) throws InterruptedException {
        // Waits for the text to appear, then looks the view up again to act on a current instance.
        assertTrue(waitFor(() -> views(root, id).stream().anyMatch(v -> text.contentEquals(((TextView) v).getText())), 5000));
        View row = views(root, id).stream().filter(v -> text.contentEquals(((TextView) v).getText())).findFirst().get();
        // Climbs the parents until one has a click listener; if none does, the walk runs off the
        // top of the tree and the test fails.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** 阿青's row in the chat tab opens the chat with them, where their next message arrives while it shows. */
    @Test
    public void aConversationRowOpensTheChatWhereMessagesArrive() throws Exception {
        // Received before the main screen exists, so the conversation list must load it rather
        // than get it live.
        textFrom("20011", "早");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        View list = main.findViewById(R.id.rv_conversation);
        tapRow(list, R.id.nickname, "阿青");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Tapping the row must start the chat with 阿青's id as contact.
        assertEquals(20011, ((PWUser) intent.getParcelableExtra("contact")).getUserId());
        View root = Robolectric.buildActivity(ChatActivity.class, intent).setup().get().getWindow().getDecorView();
        // Arrives while the chat built from that intent is showing.
        textFrom("20011", "还在吗");
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(v -> "还在吗".contentEquals(((TextView) v).getText())), 5000));
    }

    /** My text with an emoji: on the right of my avatar's row, the emoji drawn as its sticker. */
    @Test
    public void myBubbleIsOnTheRightWithItsEmojiDrawn() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("20011")).setup().get();
        // Runs the looper for 500 ms before typing.
        waitFor(() -> false, 500);
        ((EditText) chat.findViewById(R.id.et_text_input)).setText("[e1]");
        chat.findViewById(R.id.tv_send_text).performClick();
        View root = chat.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(v -> "[e1]".contentEquals(((TextView) v).getText())), 5000));
        TextView bubble = (TextView) views(root, R.id.tv_chat_content).stream().filter(v -> "[e1]".contentEquals(((TextView) v).getText())).findFirst().get();
        Spanned shown = (Spanned) bubble.getText();
        // The text stays "[e1]" while exactly one image span draws the emoji over it.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        // The bubble's grandparent is taken as the row, and the avatar is looked up inside it.
        View avatar = ((View) bubble.getParent().getParent()).findViewById(R.id.iv_chat_avatar);
        int[] at = new int[2];
        int[] avatarAt = new int[2];
        bubble.getLocationOnScreen(at);
        avatar.getLocationOnScreen(avatarAt);
        // A larger screen x for the avatar puts the bubble left of it, that is, on the right side
        // of the chat as my message.
        assertTrue(avatarAt[0] > at[0]);
    }

    /** A picture picked in the album from the chat is sent, and shows as my image bubble. */
    @Test
    public void aPicturePickedInTheAlbumIsSent() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("20011")).setup().get();
        chat.onAlbumClick();
        // The album picker is started for a result; its intent is needed to deliver the pick back.
        org.robolectric.shadows.ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
        java.io.File picture = java.io.File.createTempFile("pick", ".jpg");
        // An 8×8 JPEG is written to a temporary file so the picked path points at a real image.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(picture));
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        paths.add(picture.getPath());
        // The picked paths are returned under the "album_result" key with RESULT_OK.
        shadowOf(chat).receiveResult(album.intent, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", paths));
        View root = chat.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.iv_chat_image).stream().anyMatch(View::isShown), 5000));
    }

    /** 阿白's burn-after-reading picture opens blurred in the pager; held, it shows, and the chat then shows it destroyed. */
    @Test
    public void aBurnAfterReadingPictureIsOpenedOnceAndThenDestroyed() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("20012")).setup().get();
        waitFor(() -> false, 500);
        java.io.File picture = java.io.File.createTempFile("flash", ".jpg");
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(picture));
        TIMMessage message = new TIMMessage();
        TIMCustomElem mark = new TIMCustomElem();
        // The custom element comes first and marks the message; the image element follows it in
        // the same message.
        mark.setData("{\"msgType\":38}".getBytes(StandardCharsets.UTF_8));
        message.addElement(mark);
        com.tencent.imsdk.TIMImageElem image = new com.tencent.imsdk.TIMImageElem();
        image.setPath(picture.getPath());
        message.addElement(image);
        TIMManager.getInstance().receive(TIMConversationType.C2C, "20012", "20012", message);
        View root = chat.getWindow().getDecorView();
        tapRow(root, R.id.tv_chat_content, "[阅后即焚图片]点击查看");
        // The pager is opened for a result, which later tells the chat the picture was viewed.
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, opened.intent).setup().get();
        // Before the hold, the shade text covers the picture.
        assertTrue(waitFor(() -> "长按显示内容".contentEquals(((TextView) pager.findViewById(R.id.tv_shade)).getText()), 5000));
        View shown = pager.findViewById(R.id.image);
        // Down, a 700 ms pause, then up makes a long press on the picture.
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> false, 700);
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 1, 1, 0));
        // Releasing the press must finish the pager.
        assertTrue(pager.isFinishing());
        // The pager's result goes back to the chat, which then shows the picture as destroyed.
        shadowOf(chat).receiveResult(opened.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(v -> "[阅后即焚图片]已销毁".contentEquals(((TextView) v).getText())), 5000));
    }

    /** 阿青's voice message shows as a voice row with its length. */
    @Test
    public void aVoiceMessageShowsItsLength() throws Exception {
        TIMMessage message = new TIMMessage();
        TIMSoundElem sound = new TIMSoundElem();
        // A two-unit sound is received before the chat opens, so the row comes from loaded
        // history.
        sound.setDuration(2);
        message.addElement(sound);
        TIMManager.getInstance().receive(TIMConversationType.C2C, "20011", "20011", message);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("20011")).setup().get();
        View root = chat.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_sound_duration).stream().anyMatch(View::isShown), 5000));
    }

    @Test
    public void anAmountOverTheLimitShowsTheWarning() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRedEnvelopeActivity.class).putExtra("contactId", 20011);
        ChatRedEnvelopeActivity activity = Robolectric.buildActivity(ChatRedEnvelopeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_money_total)).setText("1000000");
        TextView alert = activity.findViewById(R.id.tv_alert);
        assertTrue(alert.isShown());
        assertEquals("红包金额不可超过999999口粮", alert.getText().toString());
    }

    /** A one-packet envelope from the sender, stored by the server, and its message received in the conversation. */
    private static JsonObject receiveEnvelope(int rpId, String sender, TIMConversationType type, String peer) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("rpId", rpId);
        envelope.addProperty("senderId", sender);
        // For a one-to-one envelope the receiver is 10001, the signed-in user; for a group the
        // room id is the peer.
        envelope.addProperty(type == TIMConversationType.C2C ? "receiverId" : "roomId", type == TIMConversationType.C2C ? "10001" : peer);
        JsonArray packets = new JsonArray();
        // A single packet of 5 makes a one-packet envelope.
        packets.add(5);
        envelope.add("packets", packets);
        envelope.add("receivers", new JsonObject());
        // The store holds this same object, so the returned reference shows the claim once the
        // server records it.
        server.store.redEnvelopes.put(rpId, envelope);
        TIMMessage message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        // The message points at the envelope by its rpId, the key the claim uses.
        elem.setData(("{\"msgType\":5,\"packet\":{\"rpId\":" + rpId + ",\"content\":\"红包\"}}").getBytes(StandardCharsets.UTF_8));
        message.addElement(elem);
        TIMManager.getInstance().receive(type, peer, sender, message);
        return envelope;
    }

    /** I send 阿青 an envelope from my balance; the one 阿青 sent me after a text is claimed by its rpId when tapped, and its row shows it claimed. */
    @Test
    public void aRedEnvelopeIsSentAndOneReceivedIsClaimed() throws Exception {
        // A balance of 100 is set on the stored user so the 5 sent below can be checked as 100 − 5
        // = 95.
        server.store.user("10001").addProperty("balance", 100);
        JsonObject style = new JsonObject();
        style.addProperty("desc", "恭喜发财");
        style.add("icons", new JsonArray());
        // A style with a description and no icons is added so the send screen has a style to load.
        server.store.rpIconGroups.add(style);
        Intent send = new Intent(RuntimeEnvironment.getApplication(), ChatRedEnvelopeActivity.class).putExtra("contactId", 20011);
        ChatRedEnvelopeActivity activity = Robolectric.buildActivity(ChatRedEnvelopeActivity.class, send).setup().get();
        // The styles are loaded
        assertTrue(waitFor(() -> ((TextView) activity.findViewById(R.id.tv_redbag_img_provider)).length() > 0, 5000));
        ((EditText) activity.findViewById(R.id.et_money_total)).setText("5");
        activity.findViewById(R.id.v_send_redbag).performClick();
        // Waits until an envelope addressed to 20011 is in the store.
        assertTrue(waitFor(() -> server.store.redEnvelopes.values().stream().anyMatch(e -> "20011".equals(e.get("receiverId").getAsString())), 5000));
        assertEquals(95, server.store.user("10001").get("balance").getAsInt());

        // A text precedes the envelope, so the chat holds more than one content row.
        textFrom("20011", "在吗");
        JsonObject envelope = receiveEnvelope(9002, "20011", TIMConversationType.C2C, "20011");
        View root = Robolectric.buildActivity(ChatActivity.class, chatWith("20011")).setup().get().getWindow().getDecorView();
        // The first content view with a click listener is taken as the envelope; the preceding
        // text must not have one.
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(View::hasOnClickListeners), 5000));
        views(root, R.id.tv_chat_content).stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
        // The claim adds 10001 to the envelope's receivers.
        assertTrue(waitFor(() -> envelope.getAsJsonObject("receivers").has("10001"), 5000));
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(v -> "[红包已领取]红包".equals(((TextView) v).getText().toString())), 5000));
    }

    /** 阿白's group 阿白的山友群 (300001), 10001 a member. */
    private static ChatRoomInfo room() {
        JsonObject room = new JsonObject();
        room.addProperty("roomId", "300001");
        room.addProperty("name", "阿白的山友群");
        room.addProperty("ownerId", 20012);
        // A LinkedHashMap keeps the owner first and 10001 second.
        Map<String, JsonObject> members = new LinkedHashMap<>();
        for (String id : new String[]{"20012", "10001"}) {
            JsonObject member = new JsonObject();
            member.addProperty("userId", Integer.parseInt(id));
            // The owner 20012 gets memberType 2 and 10001 gets 0.
            member.addProperty("memberType", id.equals("20012") ? 2 : 0);
            // Member nicknames come from the users' stored names, so the member list shows 阿白 and
            // 小明.
            member.addProperty("nickname", server.store.user(id).get("name").getAsString());
            members.put(id, member);
        }
        // put replaces the room and its members each call, so membership changed by an earlier
        // test is restored.
        server.store.chatrooms.put("300001", room);
        server.store.roomMembers.put("300001", members);
        // The same members are registered with IM so the group conversation knows them.
        TIMGroupManager.getInstance().importGroupMembers("300001", members.keySet());
        // Only the id and name are filled; screens receive this object as their "roomModel" extra.
        ChatRoomInfo info = new ChatRoomInfo();
        info.setRoomId("300001");
        info.setName("阿白的山友群");
        return info;
    }

    /** Searching my relations by a name finds the friend 阿青 and the group 阿白的山友群. */
    @Test
    public void aRelationSearchFindsAFriendAndAGroup() throws Exception {
        // The group must exist before searching so it can be found.
        room();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchRelationActivity.class).putExtra("searchContent", "阿");
        View root = Robolectric.buildActivity(SearchRelationActivity.class, intent).setup().get().getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.tv_search_relation_first_name).stream().anyMatch(v -> "阿青".contentEquals(((TextView) v).getText())), 5000));
        ((androidx.recyclerview.widget.RecyclerView) root.findViewById(R.id.rlv_search_relation)).scrollToPosition(3);
        assertTrue(waitFor(() -> views(root, R.id.tv_search_relation_first_name).stream().anyMatch(v -> "阿白的山友群".contentEquals(((TextView) v).getText())), 5000));
    }

    /** Searching users by name lists the stranger 阿白. */
    @Test
    public void aUserSearchListsAStranger() throws Exception {
        SearchFriendActivity activity = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_search_friend)).setText("阿白");
        activity.findViewById(R.id.tv_search_friend).performClick();
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.tv_user_name).stream().anyMatch(v -> "阿白".contentEquals(((TextView) v).getText())), 5000));
    }

    /** The group's settings show its name in the 群名称 row, whose label stays. */
    @Test
    public void groupSettingsKeepTheNameLabel() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomSettingActivity.class).putExtra("roomModel", room());
        ChatRoomSettingActivity activity = Robolectric.buildActivity(ChatRoomSettingActivity.class, intent).setup().get();
        android.view.ViewGroup row = activity.findViewById(R.id.ll_chatroom_name);
        assertTrue(waitFor(() -> "阿白的山友群".contentEquals(((TextView) activity.findViewById(R.id.tv_chatroom_name)).getText()), 5000));
        // The first child of the name row is its label, which must not be replaced by the group
        // name.
        assertEquals("群名称", ((TextView) row.getChildAt(0)).getText().toString());
    }

    /** The block switch in 阿青's chat settings, its confirmation backed out of (Back cancels it): the switch is off again and 阿青 is not blocked. */
    @Test
    public void aBlockWhoseConfirmationIsCancelledLeavesTheSwitchOff() throws Exception {
        PWUser peer = new PWUser();
        peer.setUserId(20011);
        // Relationship 3 is set on the contact passed to the settings screen.
        peer.setRelationship(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSettingActivity.class).putExtra("contact", peer);
        ChatSettingActivity activity = Robolectric.buildActivity(ChatSettingActivity.class, intent).setup().get();
        android.widget.CompoundButton block = activity.findViewById(R.id.switch_block);
        block.performClick();
        // The switch turns on at once, before the confirmation is answered.
        assertTrue(block.isChecked());
        // Cancelling the latest dialog stands for Back on the confirmation.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        assertTrue(waitFor(() -> !block.isChecked(), 2000));
        // Cancelling must not send a block to the server.
        assertTrue(!server.store.isBlocking("10001", "20011"));
    }

    /** 阿白's envelope in the group, after a text of his, is claimed by its rpId, and its row shows it claimed. */
    @Test
    public void aGroupRedEnvelopeIsClaimedByItsId() throws Exception {
        ChatRoomInfo info = room();
        TIMMessage message = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText("大家好");
        message.addElement(text);
        // A text from 阿白 comes before the envelope, as in the one-to-one case.
        TIMManager.getInstance().receive(TIMConversationType.Group, "300001", "20012", message);
        JsonObject envelope = receiveEnvelope(9001, "20012", TIMConversationType.Group, "300001");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class).putExtra("roomModel", info);
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // As in the one-to-one test, the envelope is the first content row with a click listener.
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(v -> v.hasOnClickListeners()), 5000));
        views(root, R.id.tv_chat_content).stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
        assertTrue(waitFor(() -> envelope.getAsJsonObject("receivers").has("10001"), 5000));
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(v -> "[红包已领取]红包".equals(((TextView) v).getText().toString())), 5000));
    }

    /** From the chat with 阿青, 发起群聊 lists my friends from the server; with 小兰 picked too, the group is created and opens. */
    @Test
    public void aGroupOfTwoFriendsIsCreatedAndOpens() throws Exception {
        user("20013", "小兰");
        // 小兰 is made a friend in both directions like 阿青.
        server.store.follows.get("10001").add("20013");
        server.store.follows.computeIfAbsent("20013", k -> new java.util.HashSet<>()).add("10001");
        // Emptying the local contact table makes the friend list come from the server.
        app.db.CacheDatabase.getInstance().secondaryDb().execute("delete from contact");
        PWUser peer = new PWUser();
        peer.setUserId(20011);
        // The chat's contact 20011 is passed in, so only 小兰 needs to be picked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomCreateActivity.class).putExtra("contact", peer).putExtra("action", 1);
        // visible() attaches the window so the menu item can be clicked.
        ChatRoomCreateActivity activity = Robolectric.buildActivity(ChatRoomCreateActivity.class, intent).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        tapRow(root, R.id.tv_user_name, "小兰");
        shadowOf(activity).clickMenuItem(R.id.menu_complete);
        assertTrue(waitFor(() -> activity.isFinishing(), 5000));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        String roomId = ((ChatRoomInfo) opened.getParcelableExtra("roomModel")).getRoomId();
        // The new room must hold me, the contact from the chat and 小兰.
        assertEquals(java.util.Set.of("10001", "20011", "20013"), server.store.roomMembers.get(roomId).keySet());
        // The new room is removed from the store's rooms, so later tests do not see it.
        server.store.chatrooms.remove(roomId);
    }

    /** My message in the group shows in its chat, and the group's row in the chat tab shows it. */
    @Test
    public void aGroupMessageShowsInTheChatAndTheChatTab() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class).putExtra("roomModel", room());
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.et_text_input)).setText("山上见");
        chat.findViewById(R.id.tv_send_text).performClick();
        View root = chat.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.tv_chat_content).stream().anyMatch(v -> "山上见".contentEquals(((TextView) v).getText())), 5000));
        // A fresh main screen reads the conversation list after the message was sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        View list = main.findViewById(R.id.rv_conversation);
        assertTrue(waitFor(() -> views(list, R.id.message_content).stream().anyMatch(v -> "山上见".contentEquals(((TextView) v).getText())), 5000));
    }

    /** The group's member list shows its members by name. */
    @Test
    public void theMemberListShowsTheMembers() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomMemberListActivity.class).putExtra("roomModel", room());
        View root = Robolectric.buildActivity(ChatRoomMemberListActivity.class, intent).setup().get().getWindow().getDecorView();
        // Collects all shown names as a set, so both members pass regardless of order.
        assertTrue(waitFor(() -> views(root, R.id.tv_name).stream().map(v -> ((TextView) v).getText().toString()).collect(java.util.stream.Collectors.toSet())
                .containsAll(java.util.Set.of("阿白", "小明")), 5000));
    }

    /** Quitting the group, confirmed, leaves it on the server and drops its conversation. */
    @Test
    public void quittingTheGroupLeavesItAndDropsItsConversation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomSettingActivity.class).putExtra("roomModel", room());
        // Makes sure the group has a conversation before quitting, so its removal can be checked.
        TIMManager.getInstance().getConversation(TIMConversationType.Group, "300001");
        ChatRoomSettingActivity activity = Robolectric.buildActivity(ChatRoomSettingActivity.class, intent).setup().get();
        activity.findViewById(R.id.tv_quit_chatroom).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(activity::isFinishing, 5000));
        assertTrue(!server.store.roomMembers.get("300001").containsKey("10001"));
        // No conversation with the room as peer may be left.
        assertTrue(TIMManager.getInstance().getConversationList().stream().noneMatch(c -> "300001".equals(c.getPeer())));
    }

    /** 阿白, a stranger, likes me with a voice greeting: the chat tab's greeting box shows it, opens on it, and its 喜欢 likes her back. */
    @Test
    public void aStrangersVoiceGreetingShowsInTheGreetingBoxAndIsLikedBack() throws Exception {
        org.robolectric.android.controller.ServiceController<me.zennerel.core.service.CoreService> core = AppTestSupport.connectSignalling();
        // Drops any earlier follow of 10001 by 20012; getOrDefault gives an empty set when 20012
        // has none, making the removal a no-op.
        server.store.follows.getOrDefault("20012", new java.util.HashSet<>()).remove("10001");
        // 20012 follows 10001 with a voice greeting through the API, as their app would.
        AppTestSupport.act("20012", "POST", "v1/users/follow/10001", "source=search&voice=hi.m4a&voiceLen=2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        View list = main.findViewById(R.id.rv_conversation);
        // The greeting box shows in the conversation list as its last greeting, "阿白:[语音]".
        tapRow(list, R.id.message_content, "阿白:[语音]");
        // The greeting box is built from the intent the row tap started.
        View box = Robolectric.buildActivity(me.zennerel.im.activity.GreetListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        tapRow(box, R.id.tv_nick_name, "阿白");
        box.findViewById(R.id.fl_greeting_like).performClick();
        assertTrue(waitFor(() -> box.findViewById(R.id.fl_greeting_send_msg).isShown(), 5000));
        // Liking back must make 10001 follow 20012 on the server.
        assertTrue(server.store.isFollowing("10001", "20012"));
        // Removes that follow again so later tests start with 10001 not following 20012.
        server.store.follows.get("10001").remove("20012");
        AppTestSupport.disconnectSignalling(core);
    }

    /** The view with that id in the greeting box row of that name. */
    private static View greetButton(View root, String name, int id) {
        // Starts from the first nickname view with the name.
        View row = views(root, R.id.tv_nick_name).stream().filter(v -> name.contentEquals(((TextView) v).getText())).findFirst().get();
        // Climbs parents until one holds a view with the id, so the button found belongs to that
        // name's row.
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    /** After a Diss drops 阿绿's greeting above hers, 喜欢 on 阿橙's row turns that row into 发消息. */
    @Test
    public void aLikeAfterADissMarksTheLikedRow() throws Exception {
        org.robolectric.android.controller.ServiceController<me.zennerel.core.service.CoreService> core = AppTestSupport.connectSignalling();
        user("20015", "阿橙");
        user("20016", "阿绿");
        // Both users greet 10001 with a voice greeting before the box opens.
        AppTestSupport.act("20015", "POST", "v1/users/follow/10001", "source=search&voice=hi.m4a&voiceLen=2");
        AppTestSupport.act("20016", "POST", "v1/users/follow/10001", "source=search&voice=hi.m4a&voiceLen=2");
        me.zennerel.im.activity.GreetListActivity box = Robolectric.buildActivity(me.zennerel.im.activity.GreetListActivity.class).setup().get();
        View root = box.getWindow().getDecorView();
        tapRow(root, R.id.tv_nick_name, "阿绿");
        // What the Diss dialog does with its first reason.
        box.sendGreeting(0, "", 20016, false, "search");
        // The Diss must drop 阿绿's row before 阿橙's row is used, so 阿橙 is found again after the list
        // changes.
        assertTrue(waitFor(() -> views(root, R.id.tv_nick_name).stream().noneMatch(v -> "阿绿".contentEquals(((TextView) v).getText())), 5000));
        tapRow(root, R.id.tv_nick_name, "阿橙");
        // The button is looked up by name in the current list, not by position, since the removal
        // shifts rows.
        greetButton(root, "阿橙", R.id.fl_greeting_like).performClick();
        assertTrue(waitFor(() -> greetButton(root, "阿橙", R.id.fl_greeting_send_msg).isShown(), 5000));
        AppTestSupport.disconnectSignalling(core);
    }

    /** 阿紫's voice greeting shows in the chat tab's greeting box row until she takes her like back. */
    @Test
    public void aWithdrawnLikeLeavesTheGreetingBox() throws Exception {
        org.robolectric.android.controller.ServiceController<me.zennerel.core.service.CoreService> core = AppTestSupport.connectSignalling();
        user("20014", "阿紫");
        AppTestSupport.act("20014", "POST", "v1/users/follow/10001", "source=search&voice=hi.m4a&voiceLen=2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        View list = main.findViewById(R.id.rv_conversation);
        // The greeting shows in the chat tab while 阿紫 still follows 10001.
        assertTrue(waitFor(() -> views(list, R.id.message_content).stream().anyMatch(v -> "阿紫:[语音]".contentEquals(((TextView) v).getText())), 5000));
        // 阿紫 withdraws the follow with a DELETE and no form body.
        AppTestSupport.act("20014", "DELETE", "v1/users/follow/10001", null);
        // The row must go away without reopening the tab.
        assertTrue(waitFor(() -> views(list, R.id.message_content).stream().noneMatch(v -> "阿紫:[语音]".contentEquals(((TextView) v).getText())), 5000));
        AppTestSupport.disconnectSignalling(core);
    }
}
