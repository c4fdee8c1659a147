package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.main.fragment.DiscoveryFragment;
import app.rx.RxBus;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.call.activity.AnonycallDispatchActivity;
import me.zennerel.call.activity.AnonycallActivity;
import me.zennerel.call.service.AnonycallService;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.model.event.call.AnonycallChangeResponse;
import me.zennerel.model.event.call.AnonycallCreatedNotify;
import me.zennerel.model.event.call.AnonycallLightNotify;
import me.zennerel.model.event.call.AnonycallLightResponse;
import me.zennerel.model.event.call.AnonycallUser;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AnonycallActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
    }

    private static String text(AnonycallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean showing(AnonycallActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /**
     * A match shows the partner under a nickname; their light shows the light dialog, liking them
     * back makes friends (their name and the friend dialog), and a change of partner goes back to
     * matching through the label prompt. Packets arrive as CoreService posts them.
     */
    @Test
    public void matchLightLikeAndChange() throws Exception {
        signIn(10402, "小红");
        signIn(10401, "小明");
        server.store.follows.computeIfAbsent("10402", k -> ConcurrentHashMap.newKeySet()).add("10401");
        AnonycallService service = Robolectric.setupService(AnonycallService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AnonycallService.class), service.onBind(new Intent()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnonycallActivity.class).putExtra("is_background_call", true);
        AnonycallActivity activity = Robolectric.buildActivity(AnonycallActivity.class, intent).setup().get();
        PWUser self = new PWUser();
        self.setUserId(10401);
        service.startCall(activity, self);
        service.beginCall();

        AnonycallCreatedNotify created = new AnonycallCreatedNotify();
        created.callId = 77;
        created.channelId = "anonycall_77";
        created.isShowEditTagAlert = true;
        created.user = new AnonycallUser();
        created.user.userId = 10402;
        created.user.name = "小红";
        created.user.nickname = "神秘女生";
        RxBus.INSTANCE.post(created);
        assertTrue(waitFor(() -> "神秘女生".equals(text(activity, R.id.tv_remote_name)), 5000));
        assertEquals("00:00", text(activity, R.id.tv_call_duration));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_matching).getVisibility());

        AnonycallLightNotify lit = new AnonycallLightNotify();
        lit.callId = 77;
        RxBus.INSTANCE.post(lit);
        assertTrue(waitFor(() -> showing(activity, "light"), 5000));

        activity.findViewById(R.id.tv_like).performClick();
        assertTrue(waitFor(() -> "小红".equals(text(activity, R.id.tv_remote_name)), 5000));
        RxBus.INSTANCE.post(new AnonycallLightResponse() {{ callId = 77; }});
        assertTrue(waitFor(() -> showing(activity, "friend"), 5000));

        RxBus.INSTANCE.post(new AnonycallChangeResponse() {{ callId = 77; }});
        assertTrue(waitFor(() -> showing(activity, "edit_label"), 5000));
        assertEquals("正在匹配…", text(activity, R.id.tv_call_duration));
        assertTrue(service.isIdle());
        service.hangUp();
    }

    /** The microphone granted, the anonymous call still waits for the signalling link, as a tap does. */
    @Test
    public void grantedMicrophoneStillNeedsTheSignallingLink() throws Exception {
        signIn(10403, "小明");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment discovery = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            discovery = f instanceof DiscoveryFragment ? f : discovery;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        discovery.onRequestPermissionsResult(2307, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.anonycall_limit), ShadowToast.getTextOfLatestToast());
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(String.valueOf(next.getComponent()).contains(AnonycallDispatchActivity.class.getName()));
        }
    }
}
