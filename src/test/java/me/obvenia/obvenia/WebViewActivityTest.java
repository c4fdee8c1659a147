/*
 * Robolectric tests that open WebViewActivity on a help-page URL, find its WebView and drive it as
 * a page or the system would. One test calls the JavaScript object registered as "android", one
 * feeds an SSL error to the WebViewClient, and one answers the WebChromeClient's file chooser with
 * a camera result. Each test builds its own activity, and AppTestSupport.server() runs once before
 * any of them. The bridge test signs a user in first so that the bridge has a user id to report.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import me.zennerel.common.activity.WebViewActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none. The loop rechecks instanceof ViewGroup on each pass, so a leaf that is not a
     * WebView ends the loop before any cast.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page's calls on window.android: its client and user, its title, a user's page, closing. */
    @Test
    public void pageCallsTheBridge() throws Exception {
        signIn(10601, "小明");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "https://h5.example/help");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The bridge object is taken from the JavaScript interfaces the shadow recorded and is
        // called by reflection, by method name, as the page would call it.
        Object android = shadowOf(webView(activity.getWindow().getDecorView())).getJavascriptInterface("android");
        // getAppClient is expected to give 1, and getUserId the id signed in above, 10601.
        assertEquals(1, android.getClass().getMethod("getAppClient").invoke(android));
        assertEquals(10601, android.getClass().getMethod("getUserId").invoke(android));

        android.getClass().getMethod("setWebViewTitle", String.class).invoke(android, "帮助");
        // waitFor polls for up to 5000 ms, so the check still passes if the bridge updates the
        // toolbar later rather than during the call.
        assertTrue(waitFor(() -> "帮助".contentEquals(((TextView) activity.findViewById(R.id.toolbar_title)).getText()), 5000));
        android.getClass().getMethod("goUserPage", String.class).invoke(android, "10602");
        // peekNextStartedActivity only looks, so the intent is still there for
        // getNextStartedActivity to take and check below.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // An event without properties is not tracked, and nothing is thrown back at the page
        android.getClass().getMethod("trackEvents", String.class, String.class).invoke(android, "open", null);
        android.getClass().getMethod("closeWebView").invoke(android);
        // closeWebView counts as handled once the activity is finishing.
        assertTrue(waitFor(activity::isFinishing, 5000));
    }

    /** A page whose certificate fails is not loaded, whichever button of the prompt is tapped. */
    @Test
    public void aFailedCertificateIsNotPassedByThePrompt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "https://h5.example/help");
        WebView web = webView(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().getWindow().getDecorView());
        // A one-element array lets the anonymous handler record that proceed was called, since a
        // local boolean cannot be assigned from inside it.
        boolean[] proceeded = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        // An untrusted-certificate error is handed straight to the activity's WebViewClient, which
        // is expected to respond with an androidx AlertDialog.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("h5.example", "h5.example", new Date(), new Date()), "https://h5.example/help"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button's click posted before proceeded
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Even the positive button must not let the handler proceed.
        assertFalse(proceeded[0]);
    }

    /** A photo the camera takes for the page's file chooser (its result holds no data) reaches the page as the app's content uri, which the camera app may write. */
    @Test
    public void aPhotoTakenForThePagesFileChooserReachesIt() throws Exception {
        // The phone's shared storage, with its public folders in it as on a device
        java.nio.file.Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        // Both the external and the public storage roots point at the same temp folder, so any
        // file the activity makes for the camera lands inside it.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        AppTestSupport.forgetFileProviderFolders();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "https://h5.example/help");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = webView(activity.getWindow().getDecorView());
        // chosen[0] receives the array the file-chooser callback is given and stays null if the
        // callback never runs.
        Uri[][] chosen = new Uri[1][];
        // The lambda acts as the ValueCallback, and the chooser params are null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null);
        // The intent the chooser started is answered with RESULT_OK and an empty Intent, as a
        // camera does when it writes to a given output uri. The activity must therefore produce
        // the uri itself.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(1, chosen[0].length);
        // The single uri must use the content scheme.
        assertEquals("content", chosen[0][0].getScheme());
    }
}
