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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import app.cache.user.UserDao;
import app.main.fragment.DiscoveryFragment;
import app.timer.CountdownTimer.LocalDataManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.call.activity.AnonycallDispatchActivity;
import me.zennerel.call.activity.AnonycallActivity;
import me.zennerel.call.service.AnonycallService;
import me.zennerel.core.service.CoreService;
import me.zennerel.model.data.user.PWUser;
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

    /** The partner: a plain client of the signalling server (4-byte length + JSON packets). */
    private static final class Peer {
        final DataInputStream in;
        final DataOutputStream out;

        Peer(String address, String token) throws Exception {
            String[] hostPort = address.split(":");
            Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            send("{\"msgType\":4353,\"token\":\"" + token + "\"}");
            read(4354);
        }

        void send(String json) throws Exception {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        JsonObject read(int msgType) throws Exception {
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                JsonObject packet = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (packet.get("msgType").getAsInt() == msgType) {
                    return packet;
                }
            }
        }
    }

    /**
     * Over the signalling server: a match shows the partner under a nickname; their light shows the
     * light dialog, liking them back lights them and makes friends (their name, the friend dialog),
     * and a change of partner goes back to matching through the label prompt, leaving a record.
     */
    @Test
    public void matchLightLikeAndChange() throws Exception {
        signIn(10402, "小红").addProperty("gender", 2);
        signIn(10401, "小明");
        server.store.follows.computeIfAbsent("10402", k -> ConcurrentHashMap.newKeySet()).add("10401");
        PWUser self = new PWUser();
        self.setUserId(10401);
        self.setState(1);
        UserDao.INSTANCE.saveUser(self).blockingFirst();
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        assertTrue(waitFor(LocalDataManager::isConnected, 5000));
        AnonycallService service = Robolectric.setupService(AnonycallService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AnonycallService.class), service.onBind(new Intent()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnonycallActivity.class).putExtra("is_background_call", true);
        AnonycallActivity activity = Robolectric.buildActivity(AnonycallActivity.class, intent).setup().get();
        Peer peer = new Peer(server.store.tcpServers.get(0), "Bearer tok10402");
        peer.send("{\"msgType\":5121,\"csn\":\"p1\"}");
        service.startCall(activity, self);
        service.beginCall();
        assertTrue(waitFor(() -> "神秘女生".equals(text(activity, R.id.tv_remote_name)), 5000));
        long callId = peer.read(5123).get("callId").getAsLong();
        assertEquals("00:00", text(activity, R.id.tv_call_duration));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_matching).getVisibility());

        peer.send("{\"msgType\":5128,\"callId\":" + callId + "}");
        assertTrue(waitFor(() -> showing(activity, "light"), 5000));
        activity.findViewById(R.id.tv_like).performClick();
        assertTrue(waitFor(() -> "小红".equals(text(activity, R.id.tv_remote_name)) && showing(activity, "friend"), 5000));
        peer.read(5130);

        activity.findViewById(R.id.tv_change).performClick();
        assertTrue(waitFor(() -> showing(activity, "edit_label"), 5000));
        assertEquals("正在匹配…", text(activity, R.id.tv_call_duration));
        peer.read(5127);
        JsonObject record = server.store.callRecords.get("10402").get(0);
        assertEquals(1, record.get("isLight").getAsInt());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - record.get("startTime").getAsLong()) < 60);
        service.hangUp();
        core.destroy();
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
