/*
 * Robolectric tests that drive the account screens against an in-process ApiServer, whose store
 * holds users, tokens, SMS codes and encoded passwords. One static server is loaded with user
 * 30401 before all tests. signedInLocally puts the same user into the local cache and session, so
 * the app's requests are answered for that user. Each test taps through the screens, waits up to
 * 5000 ms for the asynchronous result and asserts on the server store, the local cache or the
 * preference store.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.cache.user.UserDao;
import app.call.common.UserSession;
import app.download.FileNames;
import app.download.PreferenceStore;
import me.obvenia.obvenia.setting.activity.AccountInfoActivity;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.user.account.activity.ModifyPasswordActivity;
import me.zennerel.user.account.activity.SetPasswordActivity;
import me.zennerel.user.account.activity.VerifyCaptchaActivity;
import standin.server.ApiServer;

/** 账号与绑定: binding a phone, setting a password with the phone's code, and the modify-password screen it opens (a new password, 找回密码). */
@RunWith(RobolectricTestRunner.class)
public class AccountBindTest {

    /**
     * Shared by every test, so passwords and mobiles changed in one test remain for the next; the
     * password tests reset theirs first.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // The token table maps tok30401 to user 30401, the token that signedInLocally sends.
        server.store.load("{\"users\":[{\"userId\":30401,\"name\":\"阿绑\",\"gender\":1,\"state\":1}],\"tokens\":{\"tok30401\":\"30401\"}}");
    }

    private static void signedInLocally(String mobile) {
        PWUser user = new PWUser();
        user.setUserId(30401);
        user.setState(1);
        user.setMobile(mobile);
        // blockingFirst waits until the local user is written, before any screen reads it.
        UserDao.INSTANCE.replaceUser(user).blockingFirst();
        UserSession.setUserId(30401);
        // Must match the token loaded into the server store, with the Bearer prefix.
        UserSession.setAccessToken("Bearer tok30401");
    }

    @Test
    public void aBoundPhoneShowsOnTheAccountScreen() throws Exception {
        // No local mobile, so the account screen starts with the unbound text.
        signedInLocally(null);
        ActivityController<AccountInfoActivity> controller = Robolectric.buildActivity(AccountInfoActivity.class).setup();
        TextView phone = controller.get().findViewById(R.id.tv_phone_state);
        assertTrue(waitFor(() -> "未绑定".contentEquals(phone.getText()), 5000));
        // The bind screens cover it while the code is checked.
        controller.pause().saveInstanceState(new Bundle()).stop();

        // The server issues a code for the prefixed number and returns it, so the test can type
        // it.
        String code = server.store.newSmsCode("86:13800030401");
        // what_intent 3 is the scene this test uses to bind the number.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), VerifyCaptchaActivity.class)
                .putExtra("what_intent", 3).putExtra("intentPhoneNumber", "86:13800030401");
        VerifyCaptchaActivity verify = Robolectric.buildActivity(VerifyCaptchaActivity.class, bind).setup().get();
        ((EditText) verify.findViewById(R.id.et_verify_code)).setText(code);
        verify.findViewById(R.id.tv_next).performClick();
        assertTrue(waitFor(verify::isFinishing, 5000));
        // The local cache keeps the 86: prefix, while the screen masks the middle four digits:
        // 13800030401 shows as 138****0401.
        assertEquals("86:13800030401", UserDao.INSTANCE.getUser().blockingFirst().getMobile());
        assertTrue(waitFor(() -> "138****0401".contentEquals(phone.getText()), 5000));
    }

    @Test
    public void findPasswordOnModifyPasswordSendsACodeToTheBoundPhone() throws Exception {
        signedInLocally("86:13800030401");
        // With the password flag set for user 30401, the password row opens the modify screen
        // rather than code verification.
        PreferenceStore.putBoolean(RuntimeEnvironment.getApplication(), 30401, "isSetedPWD", true);
        AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        assertTrue(waitFor(() -> "138****0401".contentEquals(((TextView) account.findViewById(R.id.tv_phone_state)).getText()), 5000));
        account.findViewById(R.id.fl_password).performClick();
        Intent modify = shadowOf(account).getNextStartedActivity();
        assertEquals(ModifyPasswordActivity.class.getName(), modify.getComponent().getClassName());

        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class, modify).setup().get();
        activity.findViewById(R.id.tv_forget_old_password).performClick();
        // The verify screen starts asynchronously. peek waits without consuming the intent, which
        // getNextStartedActivity then takes.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyCaptchaActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("86:13800030401", verify.getStringExtra("intentPhoneNumber"));
        // The server's code table is keyed by the bare number, without the 86: prefix.
        assertTrue(server.store.smsCodes.containsKey("13800030401"));
    }

    /** The modify-password screen of an account whose password is 123456, given the old password and abc12345 twice. */
    private static void changePassword(String oldPassword) {
        signedInLocally("86:13800030401");
        // Stored in the same encoded form that the assertions compare against.
        server.store.passwords.put("30401", FileNames.INSTANCE.encodePassword("123456"));
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        String[] typed = {oldPassword, "abc12345", "abc12345"};
        int[] fields = {R.id.dv_et_old_pwd, R.id.dv_et_new_pwd, R.id.dv_et_repeat_pwd};
        // Each field is a password widget, reached by the et_password id of the widget's layout;
        // typed[i] goes into fields[i].
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i]).findViewById(R.id.et_password)).setText(typed[i]);
        }
        // No wait here; each caller waits on its own outcome.
        activity.findViewById(R.id.tv_complete).performClick();
    }

    @Test
    public void modifyPasswordReplacesTheOldOne() throws Exception {
        changePassword("123456");
        assertTrue(waitFor(() -> FileNames.INSTANCE.encodePassword("abc12345").equals(server.store.passwords.get("30401")), 5000));
    }

    /** A wrong old password is refused, and the screen, which only hides its loading, shows the server's message. */
    @Test
    public void aWrongOldPasswordIsRefusedWithTheServersMessage() throws Exception {
        changePassword("111111");
        assertTrue(waitFor(() -> "旧密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(FileNames.INSTANCE.encodePassword("123456"), server.store.passwords.get("30401"));
    }

    @Test
    public void aPasswordIsSetAfterTheBoundPhonesCode() throws Exception {
        // This account has a bare number, both locally and on the server.
        signedInLocally("13800030402");
        server.store.setMobile(server.store.user("30401"), "13800030402");
        // No password flag, so the password row goes to code verification first.
        PreferenceStore.putBoolean(RuntimeEnvironment.getApplication(), 30401, "isSetedPWD", false);
        AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        assertTrue(waitFor(() -> "138****0402".contentEquals(((TextView) account.findViewById(R.id.tv_phone_state)).getText()), 5000));
        account.findViewById(R.id.fl_password).performClick();
        assertTrue(waitFor(() -> shadowOf(account).peekNextStartedActivity() != null, 5000));
        Intent check = shadowOf(account).getNextStartedActivity();
        // Default 0 makes a missing extra fail; 6 is the scene this set-password flow uses.
        assertEquals(6, check.getIntExtra("what_intent", 0));

        // The code must already be in the store once the verify screen is set up.
        VerifyCaptchaActivity verify = Robolectric.buildActivity(VerifyCaptchaActivity.class, check).setup().get();
        ((EditText) verify.findViewById(R.id.et_verify_code)).setText(server.store.smsCodes.get("13800030402"));
        verify.findViewById(R.id.tv_next).performClick();
        assertTrue(waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null, 5000));
        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class, shadowOf(verify).getNextStartedActivity()).setup().get();
        ((EditText) password.findViewById(R.id.dv_et_pwd).findViewById(R.id.et_password)).setText("abc123");
        password.findViewById(R.id.btn_set_pwd_next).performClick();
        assertTrue(waitFor(password::isFinishing, 5000));
        assertEquals(FileNames.INSTANCE.encodePassword("abc123"), server.store.passwords.get("30401"));
        // Default false, so only a stored true passes once the password is set.
        assertTrue(PreferenceStore.getBoolean(RuntimeEnvironment.getApplication(), 30401, "isSetedPWD", false));
    }
}
