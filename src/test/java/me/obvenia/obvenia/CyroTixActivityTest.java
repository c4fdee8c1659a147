/*
 * Drives the CyroTix playlist screens under Robolectric against the shared test server. A user
 * opening their own music page sees one add entry per source list. A playlist submitted through
 * the upload screen shows on the owner's page when another user opens it, and that user sees no
 * add entries. Both tests find text by walking the window's view tree with count, and they poll
 * with waitFor because the screens fill in only after server calls return.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.zennerel.cyrotix.activity.CyroTixActivity;
import me.zennerel.cyrotix.activity.CyroTixUploadActivity;

@RunWith(RobolectricTestRunner.class)
public class CyroTixActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, and both tests send their requests to this same server.
        AppTestSupport.server();
    }

    /**
     * Counts the TextViews in the tree whose text equals text exactly, recursing depth-first
     * through ViewGroups. For example, a root holding two lists with one add row each gives 1 + 1
     * = 2. A matching view returns at once without looking further.
     */
    private static int count(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return 1;
        }
        int found = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found += count(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return found;
    }

    /** One's own playlists, none yet: each source's list offers its add entry. */
    @Test
    public void ownEmptyPlaylistsOfferTheAddEntry() throws Exception {
        signIn(10301, "小明");
        // remoteId equals the signed-in id, so the page opened is the user's own, and that is the
        // case in which add entries appear.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyroTixActivity.class).putExtra("remoteId", 10301);
        CyroTixActivity activity = Robolectric.buildActivity(CyroTixActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> count(root, "添加歌单") == 2, 5000));
    }

    /** A playlist added from its shared link is listed on the owner's music page, which another user sees without the add entry. */
    @Test
    public void anAddedPlaylistShowsToAnotherUser() throws Exception {
        signIn(10303, "小红");
        // Both accounts sign in here, and the upload below runs as 10302, the one signed in last.
        signIn(10302, "小明");
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), CyroTixUploadActivity.class).putExtra("upload_type", 3);
        CyroTixUploadActivity screen = Robolectric.buildActivity(CyroTixUploadActivity.class, upload).setup().get();
        ((EditText) screen.findViewById(R.id.et_text_input)).setText("我的夜曲 https://music.example.com/playlist/88");
        // The input is a title followed by the link, and the owner's page later lists the playlist
        // under that title.
        screen.findViewById(R.id.btn_submit).performClick();
        // Waiting for the screen to finish keeps the second user from looking before the submit
        // has completed.
        assertTrue(waitFor(screen::isFinishing, 5000));

        signIn(10303, "小红");
        // Now 10303 opens 10302's page, so remoteId differs from the signed-in user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyroTixActivity.class).putExtra("remoteId", 10302);
        View root = Robolectric.buildActivity(CyroTixActivity.class, intent).setup().get().getWindow().getDecorView();
        assertTrue(waitFor(() -> count(root, "我的夜曲") == 1, 5000));
        // Checked only after the playlist has shown up, so the page has loaded and zero means
        // there is no add entry at all.
        assertEquals(0, count(root, "添加歌单"));
    }
}
