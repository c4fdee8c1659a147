/*
 * Robolectric tests of the main screen. The first test starts MainActivity with a push bundle
 * under the "mb" extra, then sends a second one through a new intent. After each, it checks which
 * tab fragment is visible, that the live tab receives the bundle in its arguments, and that the
 * activity's intent no longer holds it. The second test stores a signed-in user in the local user
 * cache and switches to bottom tab 4. It checks that the name appears there and that tapping the
 * avatar opens that user's own page. Both tests use the API server set up once for the class.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.cache.user.UserDao;
import app.call.common.UserSession;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.model.data.main.MainBundle;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.user.userinfo.activity.UserInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class: the server maps the token "tok10001" to user 10001, which the
        // first test puts on UserSession as "Bearer tok10001".
        AppTestSupport.server().store.tokens.put("tok10001", "10001");
    }

    /**
     * Tabs are found by their fragment tag in the support FragmentManager; a tag never added gives
     * null, so the isHidden checks below need both tabs to exist after setup.
     */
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
        // The condition never holds, so this is a fixed 100 ms pause that lets work posted during
        // setup run before the tabs are checked.
        waitFor(() -> false, 100);
        assertFalse(tab(activity, "TabConversationFragment").isHidden());
        assertTrue(tab(activity, "TabLiveIndexFragment").isHidden());

        // newIntent hands the intent to the running activity, so the same fragment instances are
        // checked afterwards instead of a fresh screen.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("mb", new MainBundle(MainBundle.PUSH_TYPE_LIVE, "30002", "{}")));
        waitFor(() -> false, 100);
        assertFalse(tab(activity, "TabLiveIndexFragment").isHidden());
        // The live tab receives the forwarded bundle in its arguments under the same "mb" key the
        // intent used.
        MainBundle forwarded = tab(activity, "TabLiveIndexFragment").getArguments().getParcelable("mb");
        assertEquals("30002", forwarded.getUserId());
        // Once handled, the extra is gone from the activity's intent, so the same push is not
        // applied a second time.
        assertFalse(activity.getIntent().hasExtra("mb"));
    }

    /** The Me tab shows the signed-in user; the avatar opens their own page. */
    @Test
    public void meTabShowsTheUserAndOpensTheirOwnPage() throws Exception {
        AppTestSupport.signIn(30701, "阿我");
        PWUser user = new PWUser();
        user.setUserId(30701);
        user.setName("阿我");
        user.setState(1);
        // blockingFirst waits for the cache write to emit, so the user row exists before the
        // activity reads it.
        UserDao.INSTANCE.replaceUser(user).blockingFirst();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) activity.findViewById(R.id.bottom_navigation_bar)).selectTab(4);
        // The Me tab's fragment is looked up only after index 4 has been selected, and its view
        // holds the drawer name and the avatar.
        View mine = tab(activity, "TabMineFragment").getView();
        // The name is filled asynchronously, so the check polls for up to 5 s rather than reading
        // the text once.
        assertTrue(waitFor(() -> "阿我".contentEquals(((TextView) mine.findViewById(R.id.tv_drawer_name)).getText()), 5000));
        mine.findViewById(R.id.fl_avatar).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        // The profile page is chosen by the "tuid" extra; the default of 0 would mean the id was
        // never passed.
        assertEquals(30701, page.getIntExtra("tuid", 0));
    }
}
