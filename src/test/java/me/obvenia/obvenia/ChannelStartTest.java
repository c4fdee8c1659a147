package me.obvenia.obvenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.zennerel.user.account.activity.LoginActivity;
import me.zennerel.user.account.activity.PhoneLoginActivity;

/** A channel start (the setting obvenia.channel) signs in with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
        System.setProperty("obvenia.channel", "xiaomi");
    }

    @AfterClass
    public static void mainChannel() {
        System.clearProperty("obvenia.channel");
    }

    @Test
    public void anUnregisteredNumberGoesOnToTheSmsCodeSignIn() throws Exception {
        LoginActivity login = SignInJobsTest.loginScreen(new Intent());
        SignInJobsTest.signInAndConfirm(login, "13800030288", "123456");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("what_intent", 0));

        PhoneLoginActivity phone = Robolectric.buildActivity(PhoneLoginActivity.class, next).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS},
                shadowOf(phone).getNextStartedActivity().getStringArrayExtra(SignInJobsTest.PERMISSION_NAMES));
    }
}
