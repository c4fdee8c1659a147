package me.obvenia.obvenia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.cache.user.UserDao;
import app.call.common.UserSession;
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
            System.setProperty("obvenia.api.host", server.baseUrl());
        }
        return server;
    }

    /** Signs the user in as the sign-in leaves it: the cached user, its id and its token ("tok" + id). */
    public static void signIn(int userId, String name) {
        PWUser user = new PWUser();
        user.setUserId(userId);
        user.setName(name);
        user.setState(1);
        UserDao.INSTANCE.saveUser(user).blockingFirst();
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
}
