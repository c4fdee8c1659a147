/*
 * Drives the launch screen under Robolectric against a shared test API server, answering its
 * permission requests one by one through the activity-result path. A cold start must fetch report
 * reasons, backup hosts, the service contact and the ad list into local storage and then hand over
 * to the welcome screen. The next start must show the stored ad and pass it on when tapped. A
 * storage denial must raise a permission dialog, and a start with a cached signed-in user must
 * touch that user on the server and open the main screen, whose five tabs are then switched. The
 * server and its store live for the whole class, so each test resets or adds only the data it
 * depends on.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import androidx.fragment.app.Fragment;
import app.cache.user.AccountCache;
import app.cache.user.UserDao;
import app.call.common.UserSession;
import app.download.PreferenceStore;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import me.obvenia.obvenia.main.activity.LaunchActivity;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.obvenia.obvenia.main.activity.WelcomeActivity;
import me.zennerel.core.service.CoreService;
import me.zennerel.model.data.main.ADs;
import me.zennerel.model.data.user.PWUser;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Built once in startServer and shared by every test; its store keeps what earlier tests
     * added, which is why the ad test clears the ad list before adding its own.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
    }

    /** Answers the permission screen the activity opened, as Android does, through its result. */
    private static void answer(LaunchActivity activity, int code, String permission, boolean grant) {
        // Takes the next activity started for a result off the shadow's queue, so calls must
        // follow the order in which the launch screen asks; a question answered out of turn fails
        // on the request code check below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(permission, names[0]);
        if (grant) {
            // The shadow application's permission state is set before the result arrives, so a
            // permission check made while the result is handled sees the same answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        }
        // The result intent carries the names and a parallel one-element results array, the form
        // the platform's permission request returns.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the AppCompat alert title view of the dialog shown last, so only an AppCompat
        // alert dialog fits here.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return String.valueOf(title.getText());
    }

    /** Storage, phone and location steps, then domains, service contacts and ads from the server. */
    private static LaunchActivity passPermissions() throws Exception {
        // setup runs the launch screen through create, start and resume, where it makes its first
        // request; the three answers follow the order storage, phone state, location, each granted
        // so that the next request is made.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        answer(activity, 2305, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(activity, 2306, Manifest.permission.READ_PHONE_STATE, true);
        answer(activity, 2308, Manifest.permission.ACCESS_FINE_LOCATION, true);
        return activity;
    }

    @Test
    public void coldStartFetchesSettingsAndShowsTheStoredAdOnTheNextStart() throws Exception {
        // Only ad 7 is on the server, so the ad stored for the second start can only be that one.
        server.store.ads.clear();
        server.store.addAd(7, 1, "files/ad7.png", "https://ads.example/p");
        server.store.textSettings = com.google.gson.JsonParser.parseString(
                "{\"report\":[{\"desc\":\"广告\",\"textId\":1,\"isReport\":true}]}").getAsJsonObject();
        LaunchActivity first = passPermissions();
        // The report reasons the screens list (an anonymous call's report among them).
        assertTrue(waitFor(() -> !app.call.common.AppState.INSTANCE.getReportReasons().isEmpty()
                && "广告".equals(app.call.common.AppState.INSTANCE.getReportReasons().get(0).getDesc()), 5000));
        // No ad stored yet: the start goes straight on to the welcome screen.
        assertTrue(waitFor(() -> !PreferenceStore.getString(first, "ads", "").isEmpty(), 5000));
        // Both values come from the server and are kept as preferences; the wait ends only when
        // both are non-empty.
        assertTrue(waitFor(() -> !PreferenceStore.getString(first, "backupHosts", "").isEmpty()
                && !PreferenceStore.getString(first, "serviceContact", "").isEmpty(), 5000));
        // Finishing, together with the welcome intent checked next, shows the launch screen handed
        // over rather than stopping on an ad.
        assertTrue(waitFor(first::isFinishing, 5000));
        Intent welcome = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // The next start (permissions held) shows the stored ad; a tap goes on with it.
        LaunchActivity second = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The second instance asks for no permissions because the shadow application still holds
        // all three granted above; the ad view gets its click listener only once the stored ad is
        // shown, so the wait is on that listener.
        assertTrue(waitFor(() -> second.findViewById(R.id.iv_ad).hasOnClickListeners(), 5000));
        second.findViewById(R.id.iv_ad).performClick();
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The welcome intent carries the tapped ad as a parcelable extra, and its id must be the 7
        // added at the start.
        ADs.AD ad = next.getParcelableExtra("ad");
        assertNotNull(ad);
        assertEquals(7, ad.getAdsId());
    }

    @Test
    public void storageDeniedShowsItsDialog() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Only the first request is answered, with a denial; the latest dialog's title must then
        // hold the permission hint.
        answer(activity, 2305, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertTrue(dialogTitle().contains("开启权限以正常使用"));
    }

    @Test
    public void signedInStartTouchesAndFetchesTheSignedInUser() throws Exception {
        // The server-side user 20001 and the token mapping let the Bearer token set below resolve
        // to that user.
        com.google.gson.JsonObject stored = new com.google.gson.JsonObject();
        stored.addProperty("userId", 20001);
        stored.addProperty("name", "小红");
        server.store.addUser(stored);
        server.store.tokens.put("tok20001", "20001");
        // Count of touch records before the start, so exactly one more must appear from this start
        // however many earlier tests left.
        int touches = server.store.touches.size();
        PWUser user = new PWUser();
        user.setUserId(20001);
        user.setState(1);
        // The user goes into the local DAO and the account cache and the session gets id and
        // token, so the launch screen finds a signed-in user; blockingFirst waits for each write
        // before the activity is built.
        UserDao.INSTANCE.saveUser(user).blockingFirst();
        AccountCache.INSTANCE.saveAccount(user, false, false).blockingFirst();
        UserSession.setUserId(20001);
        UserSession.setAccessToken("Bearer tok20001");

        LaunchActivity activity = passPermissions();
        assertTrue(waitFor(activity::isFinishing, 5000));
        assertEquals(touches + 1, server.store.touches.size());
        assertTrue(server.store.user("20001").has("lastSource"));
        // The touch stores a lastSource string that must begin with the platform and app version
        // fields shown.
        assertTrue(server.store.user("20001").get("lastSource").getAsString().startsWith("platform=1;appVersion=300104;"));

        // AppRouter opens the main screen through the registered MainService; its five tabs switch.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the routed intent itself so it gets the same extras;
        // building it also starts the CoreService sync checked next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CoreService.class.getName(), sync.getComponent().getClassName());
        BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
        String[] tags = {"TabLiveIndexFragment", "TabDiscoveryFragment", "TabMomentsFragment",
                "TabConversationFragment", "TabMineFragment"};
        // Tabs are selected from the last to the first; after each selection all five fragments
        // must exist with views and only the selected one is unhidden, so after selectTab(2) only
        // TabMomentsFragment is shown.
        for (int i = tags.length - 1; i >= 0; i--) {
            bar.selectTab(i);
            // Its condition never holds and its result is ignored, so the call serves only as a
            // pause for the tab switch to take effect.
            waitFor(() -> false, 100);
            for (int j = 0; j < tags.length; j++) {
                Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tags[j]);
                // The tag is the assertion message, so a failure names the fragment that was
                // hidden or shown wrongly.
                assertEquals(tags[j], j != i, fragment.isHidden());
                assertNotNull(tags[j], fragment.getView());
            }
        }
    }
}
