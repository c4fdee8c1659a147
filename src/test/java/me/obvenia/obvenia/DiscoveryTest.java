/*
 * Robolectric tests drive the app's discovery tab against an in-process API server whose store,
 * for the whole class, holds only the users, follows and discovery settings of a shipped data
 * file, restored afterwards. Each test signs in as user 10001, builds the main activity, selects
 * the discovery tab, clicks card views and polls with waitFor until the store or a child fragment
 * shows the expected result. The store is static and shared, so tests undo what they add (moments,
 * likes, follows, avatar) in finally blocks.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import account.login.auth.AccountManager;
import app.call.common.AppState;
import app.call.common.UserSession;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.discovery.widget.SwipeCardLayout;
import me.zennerel.model.data.user.PWUser;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Set once in loadShippedData; every test reads and changes its store.
     */
    private static ApiServer server;
    /**
     * What the store held before this class replaced it, kept in insertion order so restore can
     * put it back as it was.
     */
    private static final Map<String, JsonObject> others = new LinkedHashMap<>();
    private static final Map<String, Set<String>> follows = new LinkedHashMap<>();

    /** The users, follows and discovery settings of the data file ./start loads, alone in the store. */
    @BeforeClass
    public static void loadShippedData() throws Exception {
        server = AppTestSupport.server();
        // The whole file is parsed as UTF-8, but only the three keys copied below reach the store.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/standin/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject part = new JsonObject();
        for (String key : new String[]{"users", "follows", "discoverySettings"}) {
            part.add(key, data.get(key));
        }
        others.putAll(server.store.users);
        follows.putAll(server.store.follows);
        // Clearing before load leaves only the file's users and follows, so the deck and its order
        // come from the file alone.
        server.store.users.clear();
        server.store.follows.clear();
        server.store.load(part.toString());
        // Maps the token that discoveryTab sends as "Bearer tok10001" to user 10001.
        server.store.tokens.put("tok10001", "10001");
    }

    @AfterClass
    public static void restore() {
        server.store.users.clear();
        server.store.users.putAll(others);
        server.store.follows.clear();
        server.store.follows.putAll(follows);
        // Discovery settings go back to an empty object, not to a saved value.
        server.store.discoverySettings = new JsonObject();
    }

    /**
     * Token and current user are set before the activity is built and set up; then tab index 1,
     * the second tab, is selected.
     */
    private static MainActivity discoveryTab() {
        UserSession.setAccessToken("Bearer tok10001");
        PWUser me = new PWUser();
        me.setUserId(10001);
        AccountManager.INSTANCE.setUpCurrentUser(me);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationBar) activity.findViewById(R.id.bottom_navigation_bar)).selectTab(1);
        return activity;
    }

    /**
     * Returns null until the tab has added a dialog with that tag, so callers poll it through
     * waitFor.
     */
    private static Fragment dialog(Fragment tab, String tag) {
        return tab.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Cards of the shipped users; a like back shows the match, five swipes the guide, the day's limit its dialog. */
    @Test
    public void shippedUsersAreCardsAndLikesBringTheMatchGuideAndLimitDialogs() throws Exception {
        MainActivity activity = discoveryTab();
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("TabDiscoveryFragment");
        SwipeCardLayout cards = activity.findViewById(R.id.swipe_card_layout);
        // waitFor polls the condition for up to 5000 ms and returns whether it came true.
        assertTrue(waitFor(() -> cards.topCard() != null, 5000));
        assertEquals("晓雨", ((TextView) cards.topCard().findViewById(R.id.tv_user_name)).getText().toString());

        // Six likes in turn; each waits until the likes summed over the store equal the loop
        // count, so a click is confirmed before the next.
        for (int likes = 1; likes <= 6; likes++) {
            cards.topCard().findViewById(R.id.iv_like).performClick();
            // A copy the lambda can capture, since likes changes.
            int sent = likes;
            assertTrue(waitFor(() -> server.store.discoveryLikes.values().stream().mapToInt(i -> i).sum() == sent, 5000));
            if (likes == 1) {
                assertTrue(waitFor(() -> dialog(tab, "friend_match") != null, 5000));
                ((DialogFragment) dialog(tab, "friend_match")).dismiss();
            } else if (likes == 5) {
                assertTrue(waitFor(() -> dialog(tab, "feed_guide") != null, 5000));
                ((DialogFragment) dialog(tab, "feed_guide")).dismiss();
                activity.findViewById(R.id.iv_feed_guide_close).performClick();
            }
            // The condition is never true, so this only pauses a full second before the next
            // click.
            waitFor(() -> false, 1000);
        }
        // After the sixth like the daily limit dialog must appear.
        assertTrue(waitFor(() -> dialog(tab, "limit") != null, 5000));
    }

    /** The top card's voice, a path of the data file, is fetched from the server and counts down as it plays. */
    @Test
    public void aCardsVoicePlaysFromTheServer() throws Exception {
        // Every media source reports 3000 ms and no preparation delay, so a few bytes are enough
        // as the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server.store.files.put("card-voice.m4a", new byte[]{1, 2, 3});
        // A moment of user 10003 whose audio is the file above, served at a path relative to the
        // server.
        JsonObject moment = JsonParser.parseString("{\"userId\":\"10003\",\"content\":\"听听\","
                + "\"audio\":{\"url\":\"files/card-voice.m4a\",\"length\":3}}").getAsJsonObject();
        server.store.addMoment(moment);
        try {
            MainActivity activity = discoveryTab();
            SwipeCardLayout cards = activity.findViewById(R.id.swipe_card_layout);
            assertTrue(waitFor(() -> cards.topCard() != null, 5000));
            TextView duration = cards.topCard().findViewById(R.id.tv_duration);
            // The label shows the length field, 3, in seconds; after a second of play it should
            // read 2".
            assertEquals("3\"", duration.getText().toString());
            cards.topCard().findViewById(R.id.fl_audio).performClick();
            assertTrue(waitFor(() -> "2\"".contentEquals(duration.getText()), 5000));
        } finally {
            server.store.moments.remove(moment);
        }
    }

    /** A liked card's view, dealt again to another user as the deck moves on, shows that user unliked and without the photo. */
    @Test
    public void aRecycledCardShowsTheNextUserUnliked() throws Exception {
        // A new day as in the first case: shipped follows only, no likes sent, no limit pending.
        Set<String> mine = server.store.follows.get("10001");
        // mine is the store's live set, so this drops follows that likes from the first test
        // added, keeping the file's 10004 and 10006.
        mine.retainAll(Arrays.asList("10004", "10006"));
        server.store.discoveryLikes.clear();
        AppState.INSTANCE.resetState();
        // Stored under the name the avatar URL below points to, so the card can load a photo.
        server.store.files.put("xiaoyu.png", android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
        server.store.user("10003").addProperty("avatar", server.store.baseUrl + "files/xiaoyu.png");
        try {
            SwipeCardLayout cards = discoveryTab().findViewById(R.id.swipe_card_layout);
            assertTrue(waitFor(() -> cards.topCard() != null, 5000));
            View liked = cards.topCard();
            ImageView photo = liked.findViewById(R.id.iv_avatar);
            // The photo must load first, so the null check at the end proves the view cleared it.
            assertTrue(waitFor(() -> photo.getDrawable() != null, 5000));
            liked.findViewById(R.id.iv_like).performClick();
            // Liking moves another view to the top; liking that brings the first view back, reused
            // for a different user.
            assertTrue(waitFor(() -> cards.topCard() != liked, 5000));
            cards.topCard().findViewById(R.id.iv_like).performClick();
            assertTrue(waitFor(() -> cards.topCard() == liked, 5000));
            assertNotEquals("晓雨", ((TextView) liked.findViewById(R.id.tv_user_name)).getText().toString());
            ImageView like = liked.findViewById(R.id.iv_like);
            // The like icon must be back to its unliked drawable.
            assertEquals(R.drawable.discovery_like, shadowOf(like.getDrawable()).getCreatedFromResId());
            assertNull(photo.getDrawable());
        } finally {
            server.store.user("10003").addProperty("avatar", "");
            // Undoes the follows these two likes may have added.
            mine.retainAll(Arrays.asList("10004", "10006"));
            server.store.discoveryLikes.clear();
        }
    }
}
