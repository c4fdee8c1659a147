package me.obvenia.obvenia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.call.common.UserSession;
import com.google.gson.JsonObject;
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
            System.setProperty("obvenia.api.host", server.baseUrl());
        }
        return server;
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
}
