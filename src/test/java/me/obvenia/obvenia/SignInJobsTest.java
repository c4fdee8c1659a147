/*
 * Tests the sign-in, registration and password-reset screens against the shared API server, which
 * is seeded once with two users and their phone numbers and stored passwords. Screens are built
 * with Robolectric from hand-made intents that carry the what_intent mode plus phone and code
 * extras. SMS codes come from the store's newSmsCode, so SetPasswordActivity can be driven without
 * going through the captcha screens. After each test, signOut resets the session user's cached
 * login state.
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
import android.widget.EditText;
import android.widget.ExpandableListView;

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
import app.download.FileNames;
import app.call.common.UserSession;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.user.account.activity.CompleteUserProfileActivity;
import me.zennerel.user.account.activity.CountryCodeActivity;
import me.zennerel.user.account.activity.GetCaptchaActivity;
import me.zennerel.user.account.activity.LoginActivity;
import me.zennerel.user.account.activity.LoginProblemActivity;
import me.zennerel.user.account.activity.RegisterActivity;
import me.zennerel.user.account.activity.SetPasswordActivity;
import me.zennerel.user.account.activity.VerifyCaptchaActivity;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * The extra under which an Android permission request intent carries the permission names.
     * Robolectric records a permission request as a started activity holding this extra.
     */
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Both accounts store the same password value. The tests expect 123456 to sign 30101 in
        // and 654321 to be rejected.
        server.store.load("{\"users\":[{\"userId\":30101,\"name\":\"阿七\",\"gender\":1,\"state\":1},{\"userId\":30102,\"name\":\"阿八\",\"state\":1}],"
                + "\"accounts\":[{\"userId\":30101,\"mobile\":\"13800030101\",\"password\":\"e14fcd72fc01736928c70c08a0328de5\"},"
                + "{\"userId\":30102,\"mobile\":\"13800030102\",\"password\":\"e14fcd72fc01736928c70c08a0328de5\"}]}");
    }

    /** The password screen, once it has loaded the saved accounts (which clears the phone field). */
    static LoginActivity loginScreen(Intent start) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        // A waitFor whose condition never holds acts as a plain 300 ms pause for the saved
        // accounts to load, and its false result is ignored.
        waitFor(() -> false, 300);
        return activity;
    }

    /** Signs in on the password screen and answers the dialog that the error opens with its positive button. */
    static void signInAndConfirm(LoginActivity activity, String phone, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.et_phone).findViewById(R.id.et_content)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // Both the wrong-password case and the unknown-number case answer with an AlertDialog. The
        // wait requires the dialog to be showing before its positive button is pressed.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button, so the screen it starts has been recorded before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerAsksForSmsAndPhoneStateAndNextSendsTheCode() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("what_intent", 1);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
        // Building the screen requests permissions straight away. The request appears as a started
        // activity whose names must be SMS reading and then phone state, in that order.
        String[] asked = shadowOf(activity).getNextStartedActivity().getStringArrayExtra(PERMISSION_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE}, asked);

        ((EditText) activity.findViewById(R.id.det_phone_number).findViewById(R.id.et_content)).setText("13800030199");
        activity.findViewById(R.id.tv_next).performClick();
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyCaptchaActivity.class.getName(), verify.getComponent().getClassName());
        // The number is passed on with its country code: 86 and the typed digits joined by a
        // colon.
        assertEquals("86:13800030199", verify.getStringExtra("intentPhoneNumber"));
        // The server must have issued a code under the bare number.
        assertTrue(server.store.smsCodes.containsKey("13800030199"));
    }

    @Test
    public void wrongPasswordDialogOpensThePasswordReset() throws Exception {
        LoginActivity activity = loginScreen(new Intent());
        // 654321 is not 30101's password. The error dialog's positive button leads to the password
        // reset, GetCaptchaActivity with what_intent 2.
        signInAndConfirm(activity, "13800030101", "654321");
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetCaptchaActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals(2, reset.getIntExtra("what_intent", 0));
    }

    @Test
    public void rightPasswordSignsInAndOpensTheMainScreen() throws Exception {
        LoginActivity activity = loginScreen(new Intent());
        ((EditText) activity.findViewById(R.id.et_phone).findViewById(R.id.et_content)).setText("13800030101");
        ((EditText) activity.findViewById(R.id.et_password)).setText("123456");
        activity.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(activity::isFinishing, 5000));
        // The session must now hold the signed-in id 30101, and the main screen is started from
        // the application context.
        assertEquals(30101, UserSession.getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerSetsThePasswordThenTheProfileAndSignsIn() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class).putExtra("what_intent", 1)
                .putExtra("intentPhoneNumber", "86:13800030198").putExtra("intentVerifyCode", server.store.newSmsCode("86:13800030198"));
        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, start).setup().get();
        ((EditText) password.findViewById(R.id.et_password)).setText("abc12345");
        password.findViewById(R.id.btn_set_pwd_next).performClick();
        assertTrue(waitFor(() -> shadowOf(password).peekNextStartedActivity() != null, 5000));
        CompleteUserProfileActivity profile = Robolectric.buildActivity(CompleteUserProfileActivity.class, shadowOf(password).getNextStartedActivity()).setup().get();
        ((EditText) profile.findViewById(R.id.et_user_nickname)).setText("新人");
        profile.findViewById(R.id.rl_select_user_gender).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        profile.findViewById(R.id.btn_complete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(profile::isFinishing, 5000));
        // The new account is looked up on the server by its 86:-prefixed mobile and must carry the
        // nickname.
        assertEquals("新人", server.store.userByMobile("86:13800030198").get("name").getAsString());
    }

    @Test
    public void loginProblemsForgotPasswordResetsItWithTheCode() throws Exception {
        LoginProblemActivity problems = Robolectric.buildActivity(LoginProblemActivity.class).setup().get();
        problems.findViewById(R.id.rl_forget_pwd).performClick();
        Intent captcha = shadowOf(problems).getNextStartedActivity();
        assertEquals(GetCaptchaActivity.class.getName(), captcha.getComponent().getClassName());
        // what_intent is copied from the intent that the forgot-password row started, so the
        // password screen runs in the mode that row uses, here for 30102.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class).putExtra("what_intent", captcha.getIntExtra("what_intent", 0))
                .putExtra("intentPhoneNumber", "86:13800030102").putExtra("intentVerifyCode", server.store.newSmsCode("86:13800030102"));
        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, start).setup().get();
        ((EditText) password.findViewById(R.id.et_password)).setText("newpass1");
        password.findViewById(R.id.btn_set_pwd_next).performClick();
        // Passes once the server's stored password for 30102 equals the app's encoding of the new
        // password.
        assertTrue(waitFor(() -> FileNames.INSTANCE.encodePassword("newpass1").equals(server.store.passwords.get("30102")), 5000));
    }

    /** The country search shows the first country that matches: for guo, 德国 in D, not 中国 in Z. */
    @Test
    public void countrySearchShowsTheFirstMatch() throws Exception {
        CountryCodeActivity codes = Robolectric.buildActivity(CountryCodeActivity.class).setup().get();
        ExpandableListView list = codes.findViewById(R.id.lv_content);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null, 5000));
        ((EditText) codes.findViewById(R.id.et_search)).setText("guo");
        shadowOf(Looper.getMainLooper()).idle();
        // Converts the first visible flat position into a packed position, so the group shown at
        // the top can be read.
        long shown = list.getExpandableListPosition(list.getFirstVisiblePosition());
        // Group 3 is expected, the group that holds 德国, which comes before the group holding 中国.
        assertEquals(3, ExpandableListView.getPackedPositionGroup(shown));
    }

    @Test
    public void anUnregisteredNumberIsOfferedTheRegisterScreen() throws Exception {
        LoginActivity activity = loginScreen(new Intent());
        // 13800030188 has no account. The dialog's positive button opens the register screen with
        // the number carried over.
        signInAndConfirm(activity, "13800030188", "123456");
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        assertEquals("13800030188", ((EditText) screen.findViewById(R.id.det_phone_number).findViewById(R.id.et_content)).getText().toString());
    }

    /** The next start opens the welcome screen: none is signed in (the cache outlives a test). */
    @After
    public void signOut() {
        // Sets the session user's login state to 0 in the cache and waits for the write to finish.
        AccountCache.INSTANCE.setLoginState(UserSession.getUserId(), 0).blockingFirst();
    }
}
