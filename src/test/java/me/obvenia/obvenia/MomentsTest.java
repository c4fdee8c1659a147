/*
 * Robolectric tests that drive the moments screens (feed, post editor, detail, like list, profile
 * feed, message box, image pager and topic feed) against one in-process API server. The server
 * comes from AppTestSupport once per class and is kept in a static field, so its store collects
 * moments from every test; that is why tests read the newest one at `moments.size() - 1`. Helpers
 * build Gson moment and comment objects, store them and open a detail screen on them. Each test
 * taps views, polls with `waitFor` until a screen or store state appears, then asserts on the
 * views or on the JSON objects the server edits. `act` plays a second user over raw HTTP, then
 * signs the first user back in.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.views;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.call.common.AppState;
import app.call.common.UserSession;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.common.activity.ImagePagerActivity;
import me.zennerel.common.widget.SwipeRefreshTableView;
import me.zennerel.model.data.setting.Reason;
import me.zennerel.moments.activity.MomentsDetailActivity;
import me.zennerel.moments.activity.MomentsLikeListActivity;
import me.zennerel.moments.activity.MomentsPostActivity;
import moments.fragment.MomentsFragment;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    /**
     * Shared by every test and helper here; set once in `startServer` before any test runs.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Maps the token `tok10001` to user 10001, so a session with access token `Bearer
        // tok10001` is served as that user. Tests that set `UserSession` directly depend on this
        // entry.
        server = AppTestSupport.server();
        server.store.tokens.put("tok10001", "10001");
    }

    /**
     * Only the author id and text are set; the server fills in the rest when the moment is stored,
     * such as `momentId`, which later code reads back.
     */
    private static JsonObject moment(String userId, String content) {
        JsonObject moment = new JsonObject();
        moment.addProperty("userId", userId);
        moment.addProperty("content", content);
        return moment;
    }

    /**
     * The floor number is used both as the string `commentId` and as `floor`, so comment(1,
     * "20002") has id "1" at floor 1. Its content is "评论" plus the author id, e.g. "评论20002",
     * which the drag test looks for. The time is fixed. `likers` and `dissers` start as empty
     * objects keyed by user id; a diss adds an entry such as "10001": 2.
     */
    private static JsonObject comment(int floor, String author) {
        JsonObject c = new JsonObject();
        c.addProperty("commentId", String.valueOf(floor));
        c.addProperty("floor", floor);
        c.addProperty("userId", author);
        c.addProperty("content", "评论" + author);
        c.addProperty("createdTime", 1765700000L);
        c.add("likers", new JsonObject());
        c.add("dissers", new JsonObject());
        return c;
    }

    /** The detail screen of the moment, stored first. */
    private static MomentsDetailActivity detail(JsonObject moment) {
        // Assertions below read the server's changes, such as new comments, likers and dissers,
        // from the very objects passed in here. The returned object supplies the id for the
        // screen's `moments_id` extra.
        String momentId = server.store.addMoment(moment).get("momentId").getAsString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsDetailActivity.class).putExtra("moments_id", momentId);
        // `setup()` runs the activity through create, start and resume, so it has begun loading
        // the moment when it is returned.
        return Robolectric.buildActivity(MomentsDetailActivity.class, intent).setup().get();
    }

    /**
     * Returns the dialog's list labels in adapter order, each turned into a string with
     * `String.valueOf`. An empty adapter gives an empty array, so `assertArrayEquals` then fails
     * on length rather than on content.
     */
    private static String[] items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        String[] out = new String[adapter.getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = String.valueOf(adapter.getItem(i));
        }
        return out;
    }

    /** The feed is paused while the post screen covers it; the posted moment is on top when it shows again. */
    @Test
    public void aMomentPostedWhileTheFeedIsCoveredIsOnTopOfIt() throws Exception {
        // The session is set directly instead of through `signIn`; the token matches the one
        // `startServer` registered.
        UserSession.setUserId(10001);
        UserSession.setAccessToken("Bearer tok10001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationBar) main.get().findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        waitFor(() -> false, 500);
        // The tab fragment is looked up by tag and asked for its current inner feed. That inner
        // feed is a different class of the same simple name, which is why the outer one is written
        // out with its package.
        MomentsFragment feed = ((app.index.fragment.MomentsFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("TabMomentsFragment")).getCurrentMomentsTab();
        // Pausing the main activity puts the feed in the state it has while another screen covers
        // it. The resume after posting is what the final assertion checks.
        main.pause();

        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.et_moment_content)).setText("雨后的彩虹");
        post.findViewById(R.id.tv_publish).performClick();
        // Publishing runs in the background; the test only goes on once the post screen has
        // finished itself.
        assertTrue(waitFor(post::isFinishing, 5000));
        main.resume();
        // Index 0 of the adapter data is the top of the feed.
        assertEquals("雨后的彩虹", feed.getPresenter().getAdapter().getData().get(0).getContent());
    }

    /** A moment posted with a topic picked in the editor and a picture from the album is stored with both, its picture uploaded. */
    @Test
    public void aMomentIsPostedWithATopicAndAPicture() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        // Granting storage read lets the photo slot tap reach the album pick that the test then
        // answers.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class).setup().get();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(post);
        // The topic tap starts a picker for result. Robolectric records that start but does not
        // run the picker, so the next line hands back a result carrying `topic_content` and
        // `topic_id`, as the picker would.
        post.findViewById(R.id.tv_moment_topic).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("topic_content", "深夜电台").putExtra("topic_id", 3));
        ((androidx.recyclerview.widget.RecyclerView) post.findViewById(R.id.recycler_moment_photo)).getChildAt(0).performClick();
        java.io.File picture = java.io.File.createTempFile("pick", ".jpg");
        // An 8×8 bitmap is encoded at quality 90 into the temp file, so the upload sends a real,
        // decodable JPEG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(picture));
        // `album_result` holds a list of file paths, here just the one temp picture.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(picture.getPath()))));
        ((EditText) post.findViewById(R.id.et_moment_content)).setText("睡前听一首");
        post.findViewById(R.id.tv_publish).performClick();
        assertTrue(waitFor(post::isFinishing, 5000));
        // The store appends moments, so the last entry is the one just posted.
        JsonObject posted = server.store.moments.get(server.store.moments.size() - 1);
        assertEquals("深夜电台", posted.getAsJsonObject("topic").get("content").getAsString());
        String image = posted.getAsJsonArray("images").get(0).getAsString();
        // Stored files are keyed by the last path segment of the image URL: for ".../files/abc"
        // the key is "abc". This proves the upload happened before the post.
        assertTrue(server.store.files.containsKey(image.substring(image.lastIndexOf('/') + 1)));
    }

    /** A voice clip recorded on the post screen is uploaded and posted with the moment. */
    @Test
    public void aMomentIsPostedWithAVoiceClip() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        // Recording needs the audio permission; without it the record tap would not start a take.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ActivityController<MomentsPostActivity> screen = Robolectric.buildActivity(MomentsPostActivity.class).setup();
        MomentsPostActivity post = screen.get();
        // The first tap starts recording and the second stops it; the wait between them sets the
        // take's length.
        post.findViewById(R.id.v_record_audio).performClick();
        // The condition never holds, so this call only lets about 3.3 seconds pass.
        waitFor(() -> false, 3300);
        post.findViewById(R.id.v_record_audio).performClick();
        TextView length = post.findViewById(R.id.tv_moment_voice_duration);
        // After about 3300 ms of recording, the duration label is expected to read `3"`, in whole
        // seconds.
        assertTrue(waitFor(() -> "3\"".contentEquals(length.getText()), 5000));
        // The phone's recorder writes the take where the app asked (the host does so for ./start).
        android.os.Bundle state = new android.os.Bundle();
        // Saving the instance state is the way to read which file path the screen chose for the
        // take, stored under `post_audio`.
        screen.saveInstanceState(state);
        // Writes 64 zero bytes to that path, so publishing finds a non-empty audio file to upload.
        java.nio.file.Files.write(new java.io.File(state.getString("post_audio")).toPath(), new byte[64]);
        post.findViewById(R.id.tv_publish).performClick();
        assertTrue(waitFor(post::isFinishing, 5000));
        JsonObject posted = server.store.moments.get(server.store.moments.size() - 1);
        // The posted moment's `audio.url` names the uploaded file. The key check below uses the
        // same last-segment rule as the picture test.
        String voice = posted.getAsJsonObject("audio").get("url").getAsString();
        assertTrue(server.store.files.containsKey(voice.substring(voice.lastIndexOf('/') + 1)));
    }

    /** On my moment: another's comment offers Diss, 删除 and 取消; my own 删除 and 取消, and 删除 removes it. */
    @Test
    public void commentMenusNameTheirItemsAndDeleteRemovesTheComment() throws Exception {
        UserSession.setUserId(10001);
        UserSession.setAccessToken("Bearer tok10001");
        // The moment is by the signed-in user (10001). The two comments are by 20002 and by 10001,
        // so the two menus differ only in whether Diss is offered.
        JsonObject moment = moment("10001", "我的小事");
        JsonArray comments = new JsonArray();
        comments.add(comment(1, "20002"));
        comments.add(comment(2, "10001"));
        moment.add("comments", comments);
        View root = detail(moment).getWindow().getDecorView();
        // One "more" icon is expected per comment; waiting for two makes sure both rows are bound
        // before they are indexed.
        assertTrue(waitFor(() -> views(root, R.id.iv_comment_more).size() == 2, 5000));
        List<View> more = views(root, R.id.iv_comment_more);

        // Icon 0 belongs to the comment at floor 1, by the other user.
        more.get(0).performClick();
        assertArrayEquals(new String[]{"Diss", "删除", "取消"}, items((AlertDialog) ShadowDialog.getLatestDialog()));
        more.get(1).performClick();
        AlertDialog own = (AlertDialog) ShadowDialog.getLatestDialog();
        assertArrayEquals(new String[]{"删除", "取消"}, items(own));
        ListView list = own.getListView();
        // Position 0 of the own-comment menu is "删除", so this asks for the delete.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The server removes the comment from the same `comments` array given to it, and the list
        // drops to one row with it.
        assertTrue(waitFor(() -> comments.size() == 1 && views(root, R.id.iv_comment_more).size() == 1, 5000));
        // The remaining comment is the other user's, which shows that only the chosen one was
        // deleted.
        assertEquals("20002", comments.get(0).getAsJsonObject().get("userId").getAsString());
    }
    /** Another's comment is dissed from its menu with the reason picked: I am among its dissers, for that reason. */
    @Test
    public void anotherUsersCommentIsDissedFromItsMenu() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        // One diss reason is set, carrying the value 2; that number is what the server records for
        // the disser below.
        AppState.INSTANCE.setMomentDissReasons(new ArrayList<>(Arrays.asList(new Reason("无聊", 2, false))));
        JsonObject moment = moment("20002", "失眠");
        JsonObject comment = comment(1, "20002");
        JsonArray comments = new JsonArray();
        comments.add(comment);
        moment.add("comments", comments);
        MomentsDetailActivity activity = detail(moment);
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.iv_comment_more).size() == 1, 5000));
        views(root, R.id.iv_comment_more).get(0).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 is taken to be Diss in this menu, the same place it has in the menu of
        // another user's comment above. The tap opens the reason picker under the tag
        // "commentFragment".
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("commentFragment") != null, 5000));
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("commentFragment").getView();
        assertTrue(waitFor(() -> !views(dialog, R.id.tv_diss_reason).isEmpty(), 5000));
        ((View) views(dialog, R.id.tv_diss_reason).get(0).getParent()).performClick();
        assertTrue(waitFor(() -> comment.getAsJsonObject("dissers").has("10001"), 5000));
        // The value stored for 10001 in `dissers` is the picked reason's 2.
        assertEquals(2, comment.getAsJsonObject("dissers").get("10001").getAsInt());
    }
    /** The private box checked, a text comment is sent as a secret one, which another user's page leaves out. */
    @Test
    public void aCheckedPrivateBoxSendsTheCommentAsSecret() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        JsonObject moment = moment("20002", "悄悄说");
        MomentsDetailActivity activity = detail(moment);
        waitFor(() -> false, 500);
        // This toggle switches the reply bar to text input; the private box and the text field are
        // used in that mode.
        activity.findViewById(R.id.iv_voice_or_text).performClick();
        activity.findViewById(R.id.cb_comment_private).performClick();
        ((EditText) activity.findViewById(R.id.et_text_reply)).setText("只给你看");
        activity.findViewById(R.id.tv_send).performClick();
        assertTrue(waitFor(() -> moment.has("comments") && moment.getAsJsonArray("comments").size() == 1, 5000));
        // A secret comment is stored with `secret` set to 1.
        assertEquals(1, moment.getAsJsonArray("comments").get(0).getAsJsonObject().get("secret").getAsInt());
        // The GET is made as user 20005 through `act`. Zero comments come back although the store
        // holds one, so the secret comment is left out for anyone but its author.
        assertEquals(0, act("GET", "v1/moments/" + moment.get("momentId").getAsString() + "/comments", null).getAsJsonArray("comments").size());
    }
    /** A moment liked from its detail lists me among its likers, liked today. */
    @Test
    public void aLikeFromTheDetailIsListedWithTodaysTime() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        JsonObject moment = moment("20002", "晚霞");
        View detail = detail(moment).getWindow().getDecorView();
        // The wait is for exactly one like row, since only the moment's own header carries
        // `rl_like`.
        assertTrue(waitFor(() -> views(detail, R.id.rl_like).size() == 1, 5000));
        views(detail, R.id.rl_like).get(0).performClick();
        assertTrue(waitFor(() -> moment.getAsJsonObject("likers").has("10001"), 5000));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsLikeListActivity.class).putExtra("moments_id", moment.get("momentId").getAsString());
        View likers = Robolectric.buildActivity(MomentsLikeListActivity.class, intent).setup().get().getWindow().getDecorView();
        assertTrue(waitFor(() -> views(likers, R.id.tv_like_time).size() == 1, 5000));
        // The like time is expected as hours and minutes only, like "21:05"; that is the form a
        // same-day time takes here.
        assertTrue(((TextView) views(likers, R.id.tv_like_time).get(0)).getText().toString().matches("\\d\\d:\\d\\d"));
    }
    /** A voice comment recorded by two taps is uploaded and posted with its audio. */
    @Test
    public void aVoiceCommentIsRecordedUploadedAndPosted() throws Exception {
        UserSession.setUserId(10001);
        UserSession.setAccessToken("Bearer tok10001");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        JsonObject moment = moment("20002", "唱首歌");
        MomentsDetailActivity activity = detail(moment);
        waitFor(() -> false, 500);
        activity.findViewById(R.id.v_record_audio).performClick();
        waitFor(() -> false, 3300);
        activity.findViewById(R.id.v_record_audio).performClick();
        View send = activity.findViewById(R.id.tv_send);
        // Send turns enabled only once the recorded clip is ready; tapping before that would not
        // post.
        assertTrue(waitFor(send::isEnabled, 5000));
        send.performClick();
        assertTrue(waitFor(() -> moment.has("comments") && moment.getAsJsonArray("comments").size() == 1, 5000));
        assertTrue(moment.getAsJsonArray("comments").get(0).getAsJsonObject().has("audio"));
    }
    /** An empty text comment is refused; a written one is posted. */
    @Test
    public void anEmptyTextCommentIsRefusedAndAWrittenOnePosted() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        JsonObject moment = moment("20002", "看海");
        MomentsDetailActivity activity = detail(moment);
        waitFor(() -> false, 500);
        activity.findViewById(R.id.iv_voice_or_text).performClick();
        activity.findViewById(R.id.tv_send).performClick();
        // An empty text send shows this toast, and no comment is posted.
        assertEquals("评论内容不可为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_text_reply)).setText("好听");
        // The short pause lets the typed text reach the screen before the second send.
        waitFor(() -> false, 300);
        activity.findViewById(R.id.tv_send).performClick();
        assertTrue(waitFor(() -> moment.has("comments") && moment.getAsJsonArray("comments").size() == 1, 5000));
        assertEquals("好听", moment.getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());
    }

    /** My moment opened from the moments tab and deleted from its detail's menu: the detail closes and the tab drops it. */
    @Test
    public void myMomentDeletedInItsDetailLeavesTheDetailAndTheFeed() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        // `addMoment` returns the stored object, so the `contains` check later tests this exact
        // instance.
        JsonObject moment = server.store.addMoment(moment("10001", "要删掉的"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        waitFor(() -> false, 500);
        MomentsFragment feed = ((app.index.fragment.MomentsFragment) main.getSupportFragmentManager()
                .findFragmentByTag("TabMomentsFragment")).getCurrentMomentsTab();
        List<String> shown = new ArrayList<>();
        // The feed loads in the background, so the shown texts are rebuilt on each poll until the
        // moment appears.
        assertTrue(waitFor(() -> {
            shown.clear();
            feed.getPresenter().getAdapter().getData().forEach(m -> shown.add(m.getContent()));
            return shown.contains("要删掉的");
        }, 5000));
        RecyclerView rows = ((SwipeRefreshTableView) feed.requireView().findViewById(R.id.rcv_moments)).getRecyclerView();
        // The row is found at the same index as the moment's text in the adapter data, because
        // rows and data share positions. Tapping its comment icon asks the main activity to open
        // the detail for a result.
        rows.getLayoutManager().findViewByPosition(shown.indexOf("要删掉的")).findViewById(R.id.tv_comment).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();

        // Robolectric only records the start, so the detail is built from the recorded intent to
        // get the same extras.
        MomentsDetailActivity detail = Robolectric.buildActivity(MomentsDetailActivity.class, opened.intent).setup().get();
        View root = detail.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.iv_item_more).size() == 1, 5000));
        views(root, R.id.iv_item_more).get(0).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 of the moment's menu is taken as delete; the detail then finishes once the
        // server has dropped the moment.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> detail.isFinishing() && !server.store.moments.contains(moment), 5000));
        ShadowActivity closed = shadowOf(detail);
        // Hands the detail's result code and intent back to the main activity, as the system would
        // on return. This is what makes the feed remove the row.
        shadowOf(main).receiveResult(opened.intent, closed.getResultCode(), closed.getResultIntent());
        assertTrue(feed.getPresenter().getAdapter().getData().stream().noneMatch(m -> "要删掉的".equals(m.getContent())));
    }

    /** On my own profile's feed, a moment posted meanwhile goes on top; an older one deleted from its "more" then leaves, the others stay. */
    @Test
    public void anOlderMomentDeletedAfterAPostLeavesMyProfileFeed() throws Exception {
        AppTestSupport.signIn(10061, "小慧");
        server.store.addMoment(moment("10061", "旧一"));
        server.store.addMoment(moment("10061", "旧二"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), me.zennerel.user.userinfo.activity.UserInfoActivity.class).putExtra("tuid", 10061);
        View root = Robolectric.buildActivity(me.zennerel.user.userinfo.activity.UserInfoActivity.class, open).setup().get().getWindow().getDecorView();
        // At least two "more" icons means both stored moments have rows; older moments of this
        // user from earlier tests can add more.
        assertTrue(waitFor(() -> root.findViewById(R.id.rcv_friend_feed) != null && views(root, R.id.iv_item_more).size() >= 2, 5000));
        RecyclerView rows = root.findViewById(R.id.rcv_friend_feed);
        // The adapter's live data list; later size checks see the additions and removals made to
        // it.
        List<me.zennerel.model.data.moments.Moment> data = ((app.buddy.list.adapter.MomentsAdapter) rows.getAdapter()).getData();
        // Row 0 is captured before the post. With newest first, it holds "旧二", the later of the
        // two moments stored above. It stays bound to that moment even after the new post shifts
        // the rows.
        View older = rows.getLayoutManager().findViewByPosition(0);
        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.et_moment_content)).setText("新的");
        post.findViewById(R.id.tv_publish).performClick();
        // Three items means the moment posted from another screen reached this feed while it
        // stayed open.
        assertTrue(waitFor(() -> post.isFinishing() && data.size() == 3, 5000));
        older.findViewById(R.id.iv_item_more).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> data.size() == 2, 5000));
        List<String> shown = new ArrayList<>();
        data.forEach(m -> shown.add(m.getContent()));
        // "旧二", the captured row, is gone. The new post stays on top and "旧一" keeps its place.
        assertEquals(Arrays.asList("新的", "旧一"), shown);
    }

    /** On my profile's feed, a moment's rtsp link opens as itself; once the moment is gone from the server, a pull empties the feed and shows the empty view. */
    @Test
    public void myProfileFeedOpensALinkAndAPullDropsAMomentGoneFromTheServer() throws Exception {
        AppTestSupport.signIn(10063, "小雨");
        JsonObject moment = server.store.addMoment(moment("10063", "看直播 rtsp://live.example.com/cam1"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), me.zennerel.user.userinfo.activity.UserInfoActivity.class).putExtra("tuid", 10063);
        android.app.Activity page = Robolectric.buildActivity(me.zennerel.user.userinfo.activity.UserInfoActivity.class, open).setup().get();
        View root = page.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.v_expandable_content).size() == 1, 5000));
        TextView text = ((me.zennerel.common.widget.ExpandableTextView) views(root, R.id.v_expandable_content).get(0)).getRichTextView();
        // The link text is shown as the 4-character label "网页链接" instead of the URL itself.
        assertTrue(waitFor(() -> text.getLayout() != null && text.getLayout().getText().toString().contains("网页链接"), 5000));
        android.text.Spanned shown = (android.text.Spanned) text.getLayout().getText();
        int link = shown.toString().indexOf("网页链接");
        // The span over those 4 characters is the link; calling its `onClick` does what a tap on
        // it would.
        shown.getSpans(link, link + 4, android.text.style.ClickableSpan.class)[0].onClick(text);
        // The started activity's data is the exact URL from the moment's text, scheme included.
        assertEquals("rtsp://live.example.com/cam1", shadowOf(page).getNextStartedActivity().getDataString());

        // Removing the moment from the store alone leaves the screen still showing it; only a
        // fresh load can drop it.
        server.store.moments.remove(moment);
        // SwipeRefreshLayout keeps its refresh listener in the private field `mListener`. Reading
        // it by reflection and calling `onRefresh` runs a pull-to-refresh without touch events.
        java.lang.reflect.Field pull = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(root.findViewById(R.id.swipe_friend_feed))).onRefresh();
        // After the refresh the feed has no rows, and the empty view is shown in their place.
        assertTrue(waitFor(() -> root.findViewById(R.id.ll_feed_empty).isShown() && views(root, R.id.v_expandable_content).isEmpty(), 5000));
    }

    /** Another user's like and comment on my moment arrive from the system account and show in my message box. */
    @Test
    public void aLikeAndACommentOnMyMomentShowInMyMessageBox() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        // Connects the messaging client for the signed-in user; the delivery rows below depend on
        // it.
        app.im.ImManager.INSTANCE.connect(0, null);
        // Waits until the messaging side reports user 10001 as logged in, so no notice is sent
        // before that.
        assertTrue(waitFor(() -> "10001".equals(com.tencent.imsdk.TIMManager.getInstance().getLoginUser()), 5000));
        String momentId = server.store.addMoment(moment("10001", "日出")).get("momentId").getAsString();
        act("POST", "v1/moments/" + momentId + "/like", "");
        // The body is a URL-encoded UTF-8 form with one `content` field.
        act("POST", "v1/moments/" + momentId + "/comments", "content=%E7%9C%9F%E7%BE%8E");
        // Rows are newest first: the comment, sent second, is row 0 and the like is row 1.
        assertEquals(Arrays.asList("真美", "like"), messageBoxRows().subList(0, 2));
    }

    /** 小红's reply to my comment and her like of it reach my message box: the like, and 回复 @小明 with her words. */
    @Test
    public void aReplyToMyCommentAndItsLikeShowInMyMessageBox() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        app.im.ImManager.INSTANCE.connect(0, null);
        assertTrue(waitFor(() -> "10001".equals(com.tencent.imsdk.TIMManager.getInstance().getLoginUser()), 5000));
        JsonObject moment = moment("20005", "晚霞");
        // The moment is by 20005 and holds a comment by 10001, so it is the comment, not the
        // moment, that belongs to the signed-in user.
        moment.add("comments", new com.google.gson.JsonArray());
        moment.getAsJsonArray("comments").add(comment(1, "10001"));
        String comments = "v1/moments/" + server.store.addMoment(moment).get("momentId").getAsString() + "/comments";
        // `commentId=1` makes 20005's text a reply to the comment at floor 1, the one by 10001.
        act("POST", comments, "commentId=1&content=%E8%B0%A2%E8%B0%A2");
        act("POST", comments + "/1/like", "");
        // The like came last, so it is row 0. The reply row shows "回复 @" with the parent author's
        // name, then the reply text.
        assertEquals(Arrays.asList("like", "回复 @小明 ：谢谢"), messageBoxRows().subList(0, 2));
    }

    /** The texts of my message box's rows, newest first (two at least). */
    private static List<String> messageBoxRows() throws InterruptedException {
        // Opening the delivery screen fresh each time shows the messages received so far.
        View box = Robolectric.buildActivity(me.zennerel.moments.activity.MomentsDeliveryActivity.class).setup().get().getWindow().getDecorView();
        // Fewer than two rows fails the assertion, so callers can always take `subList(0, 2)`.
        assertTrue(waitFor(() -> views(box, R.id.tv_comment_content).size() >= 2, 5000));
        List<String> rows = new ArrayList<>();
        for (View row : views(box, R.id.tv_comment_content)) {
            rows.add(((TextView) row).getText().toString());
        }
        return rows;
    }

    /** 小红 (20005) acts on the API server as her app would; its answer. */
    private static JsonObject act(String method, String path, String form) throws Exception {
        // The whole call runs as user 20005. The token below is sent as given and is not
        // registered by this class.
        AppTestSupport.signIn(20005, "小红");
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer tok20005");
        // Only POST sends a body, so `form` is read only then and may be null for a GET.
        if (method.equals("POST")) {
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setDoOutput(true);
            // Writing the body sends the request; for a GET, `getResponseCode` below sends it.
            http.getOutputStream().write(form.getBytes("UTF-8"));
        }
        assertEquals(200, http.getResponseCode());
        // The first user is signed back in right after the status check, so the caller's session
        // is as it was before the call.
        AppTestSupport.signIn(10001, "小明");
        return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(http.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    /** The image pager: the page asked for shows with its place, and the shown picture is saved. */
    @Test
    public void imagePagerShowsThePageAndSavesItsPicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Only `pager1` is stored; the page asked for is that one, so `pager0` is never fetched
        // for the check.
        server.store.files.put("pager1", jpeg.toByteArray());
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(server.baseUrl() + "files/pager0", server.baseUrl() + "files/pager1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putStringArrayListExtra("urls", urls).putExtra("position", 1);
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        // Position 1 shows as "2/2": the indicator counts from one over the two URLs.
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.tv_indicator)).getText().toString());
        pager.findViewById(R.id.iv_save_image).performClick();
        assertTrue(waitFor(() -> "成功保存到相册".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** A moment of the data file names its picture by a path of the server's; its detail shows it and opens it by its url. */
    @Test
    public void aDataFileMomentsPictureIsShownFromTheServer() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        // The moment's image is a path relative to the server, with no host.
        server.store.load("{\"moments\":[{\"userId\":\"20002\",\"content\":\"海边\",\"images\":[\"files/moment-sea\"]}]}");
        // `load` appends the parsed moment, so it is the last one in the store.
        String momentId = server.store.moments.get(server.store.moments.size() - 1).get("momentId").getAsString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsDetailActivity.class).putExtra("moments_id", momentId);
        MomentsDetailActivity detail = Robolectric.buildActivity(MomentsDetailActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> detail.findViewById(R.id.giv_moment_images) != null
                && detail.findViewById(R.id.giv_moment_images).getVisibility() == View.VISIBLE, 5000));
        // The image view's first child is the grid whose cells are the pictures.
        android.view.ViewGroup grid = (android.view.ViewGroup) ((android.view.ViewGroup) detail.findViewById(R.id.giv_moment_images)).getChildAt(0);
        assertTrue(waitFor(() -> grid.getChildCount() > 0, 5000));
        grid.getChildAt(0).performClick();
        Intent pager = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
        // The pager gets the full URL: the server base URL with the stored path "files/moment-sea"
        // added to it.
        assertEquals(server.baseUrl() + "files/moment-sea", pager.getStringArrayListExtra("urls").get(0));
    }

    /** Tapped in text mode, 20002's comment is the target: the reply is posted to it and shows it as its parent. */
    @Test
    public void aReplyToACommentIsPostedAndShowsItsParent() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        JsonObject moment = moment("20002", "睡不着");
        // The comment object starts from the moment helper to get `userId` and `content`; the rest
        // of the comment fields are added by hand. Its text "我也睡不着" is what the parent line must
        // show.
        JsonObject comment = moment("20002", "我也睡不着");
        comment.addProperty("commentId", "1");
        comment.addProperty("floor", 1);
        comment.addProperty("createdTime", 1765700000L);
        comment.add("likers", new JsonObject());
        comment.add("dissers", new JsonObject());
        JsonArray comments = new JsonArray();
        comments.add(comment);
        moment.add("comments", comments);
        MomentsDetailActivity activity = detail(moment);
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.v_expandable_comment_content).size() == 1, 5000));
        // Text mode comes first; tapping a comment in this mode makes it the reply's target.
        activity.findViewById(R.id.iv_voice_or_text).performClick();
        views(root, R.id.v_expandable_comment_content).get(0).performClick();
        ((EditText) activity.findViewById(R.id.et_text_reply)).setText("我也是");
        waitFor(() -> false, 300);
        activity.findViewById(R.id.tv_send).performClick();
        assertTrue(waitFor(() -> views(root, R.id.rtv_parent_comment_content).stream().anyMatch(v -> ((TextView) v).getText().toString().contains("我也睡不着")), 5000));
        // Index 1 is the new reply, appended after the existing comment, and its `parentId` is the
        // tapped comment's id "1".
        assertEquals("1", comments.get(1).getAsJsonObject().get("parentId").getAsString());
    }

    /** Text typed as a reply to 20002's comment stays that reply when the list is dragged before sending. */
    @Test
    public void aReplyToACommentStaysOneAfterTheListIsDragged() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        JsonObject moment = moment("20002", "下雨了");
        JsonArray comments = new JsonArray();
        comments.add(comment(1, "20002"));
        moment.add("comments", comments);
        MomentsDetailActivity activity = detail(moment);
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.v_expandable_comment_content).size() == 1, 5000));
        activity.findViewById(R.id.iv_voice_or_text).performClick();
        views(root, R.id.v_expandable_comment_content).get(0).performClick();
        ((EditText) activity.findViewById(R.id.et_text_reply)).setText("带伞了吗");
        View list = activity.findViewById(R.id.rcv_emotion_comment);
        long t = android.os.SystemClock.uptimeMillis();
        // Touch down at y 400 and up at y 200 makes a 200-pixel upward drag across the list
        // between typing and sending.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 100, 200, 0));
        activity.findViewById(R.id.tv_send).performClick();
        // "评论20002" is the text the `comment` helper gave the parent, so finding it on a parent
        // line shows the drag kept the target.
        assertTrue(waitFor(() -> views(root, R.id.rtv_parent_comment_content).stream().anyMatch(v -> String.valueOf(((TextView) v).getText()).contains("评论20002")), 5000));
        assertEquals("1", comments.get(1).getAsJsonObject().get("parentId").getAsString());
    }

    /** The #topic link in a moment's text opens that topic's feed, titled with it, listing the moment. */
    @Test
    public void aTopicLinkOpensTheTopicsFeed() throws Exception {
        AppTestSupport.signIn(10001, "小明");
        JsonObject moment = moment("20002", "夜里听歌");
        JsonObject topic = new JsonObject();
        topic.addProperty("topicId", 7);
        topic.addProperty("content", "夜曲");
        moment.add("topic", topic);
        MomentsDetailActivity activity = detail(moment);
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.v_expandable_content).size() == 1, 5000));
        TextView text = ((me.zennerel.common.widget.ExpandableTextView) views(root, R.id.v_expandable_content).get(0)).getRichTextView();
        // With a topic set, the moment's text begins with "#" and the topic name, here the 3
        // characters "#夜曲".
        assertTrue(waitFor(() -> text.getLayout() != null && text.getLayout().getText().toString().startsWith("#夜曲"), 5000));
        ((android.text.Spanned) text.getLayout().getText()).getSpans(0, 3, android.text.style.ClickableSpan.class)[0].onClick(text);
        Intent opened = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // The topic feed is built from the recorded intent, so it gets the topic extras set by the
        // tap.
        View feed = Robolectric.buildActivity(me.zennerel.moments.activity.MomentsTopicFilterActivity.class, opened).setup().get().getWindow().getDecorView();
        // The title wraps the topic name in "#" on both sides.
        assertEquals("#夜曲#", ((TextView) feed.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(waitFor(() -> views(feed, R.id.v_expandable_content).stream().anyMatch(v -> v.isShown()
                && ((me.zennerel.common.widget.ExpandableTextView) v).getRichTextView().getText().toString().contains("夜里听歌")), 5000));
    }
}
