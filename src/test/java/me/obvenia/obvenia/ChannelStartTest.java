/*
 * Runs the sign-in flow with the obvenia.channel system property set, against the shared
 * in-process API server from AppTestSupport. It checks two paths. An unregistered number falls
 * through to PhoneLoginActivity, which asks for SMS reading permission. A code sign-in from
 * PhoneLoginActivity lands on MainActivity, whose recommended-live list shows a live added to the
 * store. Users and one mobile account are seeded once per class, and the property is cleared after
 * the class. After each test the current user's login state is reset, so every test starts from
 * the login screen through the SignInJobsTest helpers.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.user.AccountCache;
import app.call.common.UserSession;
import live.dialog.RecommendLiveFragment;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.user.account.activity.LoginActivity;
import me.zennerel.user.account.activity.PhoneLoginActivity;
import standin.server.ApiServer;

/** A channel start (the setting obvenia.channel) signs in with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStartTest {

    /**
     * Shared across both tests; its store keeps whatever the seeding and the tests put into it.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Only 30281 has an account, with mobile 13800030281. 30282 has no account and hosts the
        // live in the second test. The first test's number, 13800030288, matches no account.
        server.store.load("{\"users\":[{\"userId\":30281,\"name\":\"短信\",\"gender\":2,\"state\":1},{\"userId\":30282,\"name\":\"台主\",\"state\":1}],"
                + "\"accounts\":[{\"userId\":30281,\"mobile\":\"13800030281\",\"password\":\"e14fcd72fc01736928c70c08a0328de5\"}]}");
        // Set before any activity is built, so every screen in this class reads the channel value.
        System.setProperty("obvenia.channel", "xiaomi");
    }

    /** The next start opens the welcome screen: none is signed in (the cache outlives a test). */
    @After
    public void signOut() {
        // blockingFirst waits for the cache write, so the next test's activities cannot read a
        // stale state.
        AccountCache.INSTANCE.setLoginState(UserSession.getUserId(), 0).blockingFirst();
    }

    @AfterClass
    public static void mainChannel() {
        // Cleared so test classes run later in the same JVM see no channel.
        System.clearProperty("obvenia.channel");
    }

    @Test
    public void anUnregisteredNumberGoesOnToTheSmsCodeSignIn() throws Exception {
        LoginActivity login = SignInJobsTest.loginScreen(new Intent());
        // The number is in no account, so the login screen moves on to the next activity instead
        // of signing in.
        SignInJobsTest.signInAndConfirm(login, "13800030288", "123456");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        // The expected extra is 1; an absent extra would read as the default 0 and fail.
        assertEquals(1, next.getIntExtra("what_intent", 0));

        // setup() runs the creation lifecycle; the permission screen it starts carries the
        // requested names under SignInJobsTest.PERMISSION_NAMES.
        PhoneLoginActivity phone = Robolectric.buildActivity(PhoneLoginActivity.class, next).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS},
                shadowOf(phone).getNextStartedActivity().getStringArrayExtra(SignInJobsTest.PERMISSION_NAMES));
    }

    /** A wrong password's 找回密码 opens the SMS code sign-in; its code signs in, and the live index lists the lives on air. */
    @Test
    public void theSmsCodeSignInOpensTheLiveIndexWithTheLives() throws Exception {
        // A unique topic, so the final assertion can tell this live from any other in the store.
        JsonObject fields = new JsonObject();
        fields.addProperty("topic", "短信登录后的电台");
        server.store.addLive("30282", fields);
        LoginActivity login = SignInJobsTest.loginScreen(new Intent());
        // 000000 does not match the stored password for 13800030281.
        SignInJobsTest.signInAndConfirm(login, "13800030281", "000000");
        PhoneLoginActivity phone = Robolectric.buildActivity(PhoneLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) phone.findViewById(R.id.det_phone_number).findViewById(R.id.et_content)).setText("13800030281");
        phone.findViewById(R.id.iv_user_agreement).performClick();
        ((EditText) phone.findViewById(R.id.det_code_number).findViewById(R.id.et_content)).setText(server.store.newSmsCode("86:13800030281"));
        // The code comes from newSmsCode with the key "86:" plus the number, so it is the store's
        // current code for that phone.
        phone.findViewById(R.id.tv_next).performClick();
        assertTrue(waitFor(phone::isFinishing, 5000));

        // MainActivity is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity index = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Polls for up to 5000 ms, because the list fills asynchronously after the main screen is
        // built.
        assertTrue(waitFor(() -> LiveListsTest.listsTopic(index.getSupportFragmentManager(), RecommendLiveFragment.class, "短信登录后的电台"), 5000));
    }
}
