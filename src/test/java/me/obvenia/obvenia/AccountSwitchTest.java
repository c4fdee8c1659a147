/*
 * Robolectric tests of the settings screen and the switch-account screen, run against the
 * ApiServer shared through AppTestSupport. The class setup loads two users with phone accounts
 * into the server's store. signIn drives the login screen for one of them and waits until
 * UserSession holds that id and a token. accountRow and shownDialog poll the main looper through
 * waitFor before handing back a view. signOut clears the cached login state after every test, so
 * each test starts signed out.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.cache.user.AccountCache;
import app.cache.user.UserDao;
import app.call.common.UserSession;
import app.download.PreferenceStore;
import me.obvenia.obvenia.setting.activity.SettingActivity;
import me.zennerel.core.service.CoreService;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.user.account.activity.LoginActivity;
import me.zennerel.user.account.activity.SwitchAccountActivity;
import standin.server.ApiServer;

/** Settings' logout and feedback, and the saved accounts: adding one, switching back, deleting one. */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchTest {

    /**
     * Comes from AppTestSupport.server(), so this server and its store are the same ones the other
     * test classes use, and data written here stays between tests.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Adds two users and their phone accounts. The ids 30301 and 30302 differ from the ids the
        // other classes add to the shared store, and signIn and the tests wait for exactly these
        // ids and phone numbers.
        server.store.load("{\"users\":[{\"userId\":30301,\"name\":\"小甲\",\"gender\":1,\"state\":1},"
                + "{\"userId\":30302,\"name\":\"小乙\",\"gender\":2,\"state\":1}],"
                + "\"accounts\":[{\"userId\":30301,\"mobile\":\"13800030301\",\"password\":\"e14fcd72fc01736928c70c08a0328de5\"},"
                + "{\"userId\":30302,\"mobile\":\"13800030302\",\"password\":\"e14fcd72fc01736928c70c08a0328de5\"}]}");
    }

    /**
     * Waits up to 5 s for the latest dialog to be a showing AlertDialog, then checks both button
     * labels, so a test clicks the confirm dialog it expects and not some other dialog. It fails
     * the test on timeout.
     */
    private static AlertDialog shownDialog() throws Exception {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    /**
     * Searches depth-first, the view itself before its children in child order, and returns the
     * first TextView whose whole text equals text. It returns null when nothing matches, and also
     * when view is null.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition also does the type check: for a view that is not a ViewGroup the body
        // never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the saved account with that name, once the list shows it. */
    private static View accountRow(SwitchAccountActivity activity, String name) throws Exception {
        // The list fills asynchronously, so the search is retried on the main looper for up to 5 s
        // before the test fails.
        assertTrue(waitFor(() -> withText(activity.findViewById(R.id.rv_switch_account), name) != null, 5000));
        View row = withText(activity.findViewById(R.id.rv_switch_account), name);
        // Climbs from the matched TextView up to the list's direct child, which is the row view
        // the tests click or long-click.
        while (row.getParent() != activity.findViewById(R.id.rv_switch_account)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * start is handed to SignInJobsTest.loginScreen. The second account's sign-in puts from=1 in
     * it. The method waits until the session holds userId and a non-empty token, and fails after 5
     * s.
     */
    private static void signIn(Intent start, String phone, int userId) throws Exception {
        LoginActivity login = SignInJobsTest.loginScreen(start);
        ((EditText) login.findViewById(R.id.et_phone).findViewById(R.id.et_content)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(() -> UserSession.getUserId() == userId && !UserSession.getAccessToken().isEmpty(), 5000));
    }

    /** The next start opens the welcome screen: none is signed in (the cache outlives a test). */
    @After
    public void signOut() {
        // Uses whatever user id the session holds when the test ends. blockingFirst makes the
        // cache write complete before the next test starts.
        AccountCache.INSTANCE.setLoginState(UserSession.getUserId(), 0).blockingFirst();
    }

    @Test
    public void logoutIsConfirmedAndRevokesTheToken() throws Exception {
        // Signs in through the login screen, so the server's store holds the issued token that
        // logout is expected to remove.
        signIn(new Intent(), "13800030301", 30301);
        String token = UserSession.getAccessToken();
        assertTrue(UserDao.INSTANCE.isUserLoggedIn());
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.tv_logout).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The session token has the form "Bearer <value>", and the text after the last space is
        // the key in server.store.tokens. For example, "Bearer abc" gives "abc".
        assertTrue(waitFor(() -> !server.store.tokens.containsKey(token.substring(token.lastIndexOf(' ') + 1)), 5000));
        // The session ends, and the next start goes to the welcome screen.
        assertTrue(waitFor(() -> UserSession.getUserId() == 0 && !UserDao.INSTANCE.isUserLoggedIn(), 5000));
        // The account's long connection ends with it.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        // getNextStoppedService takes the oldest unread stop request, so CoreService must be the
        // first service stopped in this test.
        assertEquals(CoreService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void feedbackAsksForTheCamera() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.fl_feedback).performClick();
        // The feedback click starts a permission-request screen. Its intent carries the requested
        // permission names under SignInJobsTest.PERMISSION_NAMES.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra(SignInJobsTest.PERMISSION_NAMES));
    }

    @Test
    public void anAddedAccountSwitchesBackToTheFirst() throws Exception {
        signIn(new Intent(), "13800030301", 30301);
        // Reads the first account's token from its per-user preferences before the second sign-in
        // replaces the session token.
        String first = PreferenceStore.getString(RuntimeEnvironment.getApplication(), 30301, "accessToken", "");
        // The second sign-in starts the login screen with from set to 1, the add-account path
        // under test.
        signIn(new Intent().putExtra("from", 1), "13800030302", 30302);
        // The app logged the first account out to switch: its token still signs it in.
        assertTrue(server.store.tokens.containsKey(first.substring(first.lastIndexOf(' ') + 1)));

        SwitchAccountActivity activity = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        // Tapping the first account's row must restore the token saved for it, exactly as it was,
        // rather than a new one.
        accountRow(activity, "小甲").performClick();
        assertTrue(waitFor(() -> UserSession.getUserId() == 30301, 5000));
        assertEquals(first, UserSession.getAccessToken());
    }

    @Test
    public void deletingASavedAccountIsConfirmed() throws Exception {
        // Saves two accounts straight into the local cache and not the server's store;
        // blockingFirst waits for each write.
        for (int id : new int[]{30303, 30304}) {
            PWUser user = new PWUser();
            user.setUserId(id);
            user.setName("帐号" + id);
            AccountCache.INSTANCE.saveAccount(user, false, false).blockingFirst();
        }
        // Making 30303 the current user leaves 30304 as a saved account other than the current
        // one.
        UserSession.setUserId(30303);
        SwitchAccountActivity activity = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        accountRow(activity, "帐号30304").performLongClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the confirm click before polling the cache.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls the cache's account list until 30304 is gone. Only the deleted account is checked.
        assertTrue(waitFor(() -> AccountCache.INSTANCE.getAccountListUsers().blockingFirst().stream()
                .noneMatch(user -> user.getUserId() == 30304), 5000));
    }
}
