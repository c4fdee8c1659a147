package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.call.common.UserSession;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.model.data.main.MainBundle;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server().store.tokens.put("tok10001", "10001");
    }

    private static Fragment tab(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A push's bundle ("mb") goes to the tab that opens it: live ones to the index, chats to the chat tab. */
    @Test
    public void handedOnBundlesSelectTheTabThatOpensThem() throws Exception {
        UserSession.setUserId(10001);
        UserSession.setAccessToken("Bearer tok10001");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("mb", new MainBundle(MainBundle.PUSH_TYPE_CHAT, "30001", null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        MainActivity activity = controller.get();
        waitFor(() -> false, 100);
        assertFalse(tab(activity, "TabConversationFragment").isHidden());
        assertTrue(tab(activity, "TabLiveIndexFragment").isHidden());

        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("mb", new MainBundle(MainBundle.PUSH_TYPE_LIVE, "30002", "{}")));
        waitFor(() -> false, 100);
        assertFalse(tab(activity, "TabLiveIndexFragment").isHidden());
        MainBundle forwarded = tab(activity, "TabLiveIndexFragment").getArguments().getParcelable("mb");
        assertEquals("30002", forwarded.getUserId());
        assertFalse(activity.getIntent().hasExtra("mb"));
    }
}
