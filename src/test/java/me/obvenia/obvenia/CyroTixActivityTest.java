package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.zennerel.cyrotix.activity.CyroTixActivity;

@RunWith(RobolectricTestRunner.class)
public class CyroTixActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyroTixActivity.class).putExtra("remoteId", 10301);
        CyroTixActivity activity = Robolectric.buildActivity(CyroTixActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> count(root, "添加歌单") == 2, 5000));
    }
}
