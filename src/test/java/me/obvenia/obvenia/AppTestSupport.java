package me.obvenia.obvenia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.call.common.UserSession;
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

    /**
     * Signs the user in with the token "tok" + id. The user is not cached: the cache database
     * outlives a test, and a cached user would make later cold starts signed-in ones.
     */
    public static void signIn(int userId) {
        UserSession.setUserId(userId);
        UserSession.setAccessToken("Bearer tok" + userId);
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
