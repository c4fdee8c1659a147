/*
 * Robolectric tests of the welcome screen. Its login and register buttons and its agreement link
 * must start their screens. An ad handed to it in the intent must be reported to the server once
 * and opened in WebViewActivity without any click. Each getNextStartedActivity call takes one
 * intent off the shadow's queue, so every check sees only the intent from the step just before it.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.obvenia.obvenia.main.activity.WelcomeActivity;
import me.zennerel.common.activity.WebViewActivity;
import me.zennerel.model.data.main.ADs;
import me.zennerel.user.account.activity.LoginActivity;
import me.zennerel.user.account.activity.RegisterActivity;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Set once in startServer; the ad test resets and reads its ads and adClicks.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
    }

    @Test
    public void loginRegisterAndAgreementOpenTheirScreens() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_register).performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // The default 0 passed to getIntExtra makes a missing what_intent extra fail the check.
        assertEquals(1, register.getIntExtra("what_intent", 0));

        // The agreement text is the first child of fl_agreement; its laid-out text is cast to
        // Spanned to reach the link spans.
        TextView agreement = (TextView) ((ViewGroup) activity.findViewById(R.id.fl_agreement)).getChildAt(0);
        Spanned text = (Spanned) agreement.getLayout().getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one ClickableSpan must exist, and it must start at index 18 of the text.
        assertEquals(1, links.length);
        assertEquals(18, text.getSpanStart(links[0]));
        // Calling onClick on the span directly acts as a tap on the link.
        links[0].onClick(agreement);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/useragreement.html"));
    }

    @Test
    public void adHandedOnIsReportedAndOpened() throws Exception {
        // Clearing the ads first leaves ad 9 as the only one in the store.
        server.store.ads.clear();
        server.store.addAd(9, 1, "files/ad9.png", "https://ads.example/p?a=1");
        ADs.AD ad = new ADs.AD();
        ad.setAdsId(9);
        ad.setLink("https://ads.example/p?a=1");
        // The ad goes in as the "ad" extra, and the activity is built with that intent, so it has
        // the ad from onCreate on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("ad", ad);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The expected url is the ad's link with "&ads_id=9" appended after its existing "?a=1"
        // query.
        assertEquals("https://ads.example/p?a=1&ads_id=9", web.getStringExtra("url"));
        // adClicks must count exactly one report for ad 9.
        assertEquals(Integer.valueOf(1), server.store.adClicks.get(9));
    }
}
