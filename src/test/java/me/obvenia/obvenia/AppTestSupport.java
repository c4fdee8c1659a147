package me.obvenia.obvenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import app.cache.user.AccountCache;
import app.cache.user.UserDao;
import app.call.common.UserSession;
import app.timer.CountdownTimer.LocalDataManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import me.zennerel.core.service.CoreService;
import me.zennerel.model.data.user.PWUser;
import standin.server.ApiServer;

/** Starts the API server stand-in once and points the app at it; waits on the app's threads. */
public final class AppTestSupport {

    private static ApiServer server;

    private AppTestSupport() {
    }

    /** Call from @BeforeClass: the Application reads the setting when it is created. */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer().start(0);
        }
        // A test of another graphics mode runs in a sandbox of its own, with its own servers: the app
        // is pointed at this sandbox's.
        System.setProperty("obvenia.api.host", server.baseUrl());
        System.setProperty("obvenia.tcp.host", server.store.tcpServers.get(0));
        return server;
    }

    /**
     * Signs the user in with the token "tok" + id. The user is not cached: the cache database
     * outlives a test, and a cached user would make later cold starts signed-in ones.
     */
    public static void signIn(int userId) {
        UserSession.setUserId(userId);
        UserSession.setAccessToken("Bearer tok" + userId);
    }

    /** Signs the app in as the store's user userId (made with that name when missing); returns the user. */
    public static JsonObject signIn(int userId, String name) throws Exception {
        String id = String.valueOf(userId);
        JsonObject user = server().store.user(id);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("userId", userId);
            user.addProperty("name", name);
            server().store.addUser(user);
        }
        server().store.tokens.put("tok" + id, id);
        UserSession.setUserId(userId);
        UserSession.setAccessToken("Bearer tok" + id);
        return user;
    }

    /** The signed-in user's core service, signed in to the signalling stand-in. */
    public static ServiceController<CoreService> connectSignalling() throws Exception {
        PWUser self = new PWUser();
        self.setUserId(UserSession.getUserId());
        self.setState(1);
        UserDao.INSTANCE.saveUser(self).blockingFirst();
        AccountCache.INSTANCE.saveAccount(self, false, false).blockingFirst();
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class).create();
        if (!waitFor(LocalDataManager::isConnected, 5000)) {
            throw new AssertionError("the core service did not sign in");
        }
        return core;
    }

    /** Stops the core service and signs the user out of the local store, which outlives a test. */
    public static void disconnectSignalling(ServiceController<CoreService> core) {
        core.destroy();
        PWUser self = new PWUser();
        self.setUserId(UserSession.getUserId());
        UserDao.INSTANCE.saveUser(self).blockingFirst();
        AccountCache.INSTANCE.setLoginState(self.getUserId(), 0).blockingFirst();
    }

    /** Another user's app on the signalling stand-in: a plain client (4-byte length + JSON packets). */
    public static final class Peer {
        private final DataInputStream in;
        private final DataOutputStream out;

        public Peer(int userId) throws Exception {
            String[] hostPort = server().store.tcpServers.get(0).split(":");
            Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            send("{\"msgType\":4353,\"token\":\"Bearer tok" + userId + "\"}");
            read(4354);
        }

        public void send(String json) throws Exception {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        /** The next packet of that type (others are passed over). */
        public JsonObject read(int msgType) throws Exception {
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

    /** Another user acts on the API server as their app would (a form body, none when null). */
    public static void act(String userId, String method, String path, String form) throws Exception {
        server().store.tokens.put("tok" + userId, userId);
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server().baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer tok" + userId);
        if (form != null) {
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setDoOutput(true);
            http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        org.junit.Assert.assertEquals(200, http.getResponseCode());
    }

    /** Records a voice take in the shown greeting dialog (two taps) and sends it. */
    public static void sendVoiceGreeting(androidx.fragment.app.FragmentActivity page) throws Exception {
        assertTrue(waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("greetLikeDialog") != null, 5000));
        View dialog = page.getSupportFragmentManager().findFragmentByTag("greetLikeDialog").getView();
        dialog.findViewById(R.id.iv_greet_record).performClick();
        waitFor(() -> false, 2300);
        dialog.findViewById(R.id.iv_greet_record).performClick();
        assertTrue(waitFor(() -> dialog.findViewById(R.id.ll_audio_restart_and_send).getVisibility() == View.VISIBLE, 5000));
        // The phone's recorder writes the take where the app asked (the host does so for ./start).
        java.nio.file.Files.write(new java.io.File(((me.zennerel.common.widget.GreetAudioRecordView) dialog.findViewById(R.id.irv_audio)).getRecordFilePath()).toPath(), new byte[64]);
        dialog.findViewById(R.id.tv_audio_send).performClick();
    }

    /** Signs the app in to IM as the user, as its core service does: the messages it sends go out as theirs. */
    public static void imSignIn(String userId) {
        com.tencent.imsdk.TIMManager.getInstance().login(userId, "sig", new com.tencent.imsdk.TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /** FileProvider keeps the folders of its first use, and each test has folders of its own: they are read again. */
    public static void forgetFileProviderFolders() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds; false when ms pass first. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The views under root (itself included) with the id, in drawing order. */
    public static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }
}
