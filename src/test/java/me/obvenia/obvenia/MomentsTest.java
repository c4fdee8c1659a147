package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.views;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.call.common.UserSession;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.common.activity.ImagePagerActivity;
import me.zennerel.moments.activity.MomentsDetailActivity;
import me.zennerel.moments.activity.MomentsPostActivity;
import moments.fragment.MomentsFragment;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        server.store.tokens.put("tok10001", "10001");
    }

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
        UserSession.setUserId(10001);
        UserSession.setAccessToken("Bearer tok10001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationBar) main.get().findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        waitFor(() -> false, 500);
        MomentsFragment feed = ((app.index.fragment.MomentsFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("TabMomentsFragment")).getCurrentMomentsTab();
        main.pause();

        MomentsPostActivity post = Robolectric.buildActivity(MomentsPostActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.et_moment_content)).setText("雨后的彩虹");
        post.findViewById(R.id.tv_publish).performClick();
        assertTrue(waitFor(post::isFinishing, 5000));
        main.resume();
        assertEquals("雨后的彩虹", feed.getPresenter().getAdapter().getData().get(0).getContent());
    }

    /** On my moment: another's comment offers Diss, 删除 and 取消; my own 删除 and 取消, and 删除 removes it. */
    @Test
    public void commentMenusNameTheirItemsAndDeleteRemovesTheComment() throws Exception {
        UserSession.setUserId(10001);
        UserSession.setAccessToken("Bearer tok10001");
        JsonObject moment = new JsonObject();
        moment.addProperty("userId", "10001");
        moment.addProperty("content", "我的小事");
        JsonArray comments = new JsonArray();
        for (String author : new String[]{"20002", "10001"}) {
            JsonObject c = new JsonObject();
            c.addProperty("commentId", String.valueOf(comments.size() + 1));
            c.addProperty("floor", comments.size() + 1);
            c.addProperty("userId", author);
            c.addProperty("content", "评论" + author);
            c.addProperty("createdTime", 1765700000L);
            c.add("likers", new JsonObject());
            c.add("dissers", new JsonObject());
            comments.add(c);
        }
        moment.add("comments", comments);
        String momentId = server.store.addMoment(moment).get("momentId").getAsString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsDetailActivity.class).putExtra("moments_id", momentId);
        MomentsDetailActivity activity = Robolectric.buildActivity(MomentsDetailActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.iv_comment_more).size() == 2, 5000));
        List<View> more = views(root, R.id.iv_comment_more);

        more.get(0).performClick();
        assertArrayEquals(new String[]{"Diss", "删除", "取消"}, items((AlertDialog) ShadowDialog.getLatestDialog()));
        more.get(1).performClick();
        AlertDialog own = (AlertDialog) ShadowDialog.getLatestDialog();
        assertArrayEquals(new String[]{"删除", "取消"}, items(own));
        ListView list = own.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> comments.size() == 1, 5000));
        assertEquals("20002", comments.get(0).getAsJsonObject().get("userId").getAsString());
    }

    /** The image pager: the page asked for shows with its place, and the shown picture is saved. */
    @Test
    public void imagePagerShowsThePageAndSavesItsPicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.store.files.put("pager1", jpeg.toByteArray());
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(server.baseUrl() + "files/pager0", server.baseUrl() + "files/pager1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putStringArrayListExtra("urls", urls).putExtra("position", 1);
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.tv_indicator)).getText().toString());
        pager.findViewById(R.id.iv_save_image).performClick();
        assertTrue(waitFor(() -> "成功保存到相册".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
