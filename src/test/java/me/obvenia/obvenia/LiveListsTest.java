/*
 * Checks the live lists the index and related screens load from the server, whose store is seeded
 * with three users, one token and one parent label with two children. Tests add lives through
 * newLive and set user fields such as isFresh or city directly in the store, then build the screen
 * and poll its list adapters or views with waitFor. find walks the fragment tree to reach tab
 * fragments held in child fragment managers, and listsTopic builds on it to read a tab's titles,
 * while rows counts a list's adapter items. The store is static, so lives and follows left by one
 * test stay visible to the tests after it.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import app.cache.user.UserDao;
import app.net.api.ApiManager;
import app.net.api.WebUrlConfig;
import me.zennerel.core.service.CoreService;
import org.robolectric.android.controller.ServiceController;

import live.dialog.CoupleListFragment;
import live.dialog.NearbyLiveFragment;
import live.dialog.RecommendLiveFragment;
import me.obvenia.obvenia.main.activity.MainActivity;
import me.zennerel.live.activity.LiveBillboardActivity;
import me.zennerel.live.activity.LiveEndedActivity;
import me.zennerel.live.activity.LiveLabelActivity;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.larkmodule.activity.LarkMatchActivity;
import standin.server.ApiServer;

/** The live lists: the index's 萌新 tab, followed lives and lark tile, the billboard, one label's lives, the ended screen's picks. */
@RunWith(RobolectricTestRunner.class)
public class LiveListsTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Only 31001 gets a token, as the signed-in listener; 31002 and 31003 only own lives.
        server.store.addUser(JsonParser.parseString("{\"userId\":31001,\"name\":\"听众\"}").getAsJsonObject());
        server.store.addUser(JsonParser.parseString("{\"userId\":31002,\"name\":\"新主播\"}").getAsJsonObject());
        server.store.addUser(JsonParser.parseString("{\"userId\":31003,\"name\":\"邻居\"}").getAsJsonObject());
        server.store.tokens.put("tok31001", "31001");
        // Label 2 with children 3 and 4; the label screen expects these two children plus one more
        // title.
        server.store.liveLabels.add(JsonParser.parseString("{\"labelId\":2,\"name\":\"情感\",\"children\":"
                + "[{\"labelId\":3,\"name\":\"树洞\"},{\"labelId\":4,\"name\":\"晚安\"}]}"));
    }

    /**
     * Each new live's topic is 话题 plus the store's current live count, so with two lives stored
     * the next is 话题2, and topics stay distinct while lives are only added.
     */
    private static JsonObject newLive(String ownerId, String label) {
        JsonObject fields = new JsonObject();
        fields.addProperty("topic", "话题" + server.store.lives.size());
        // A null label leaves the live without one; otherwise the label JSON text is parsed.
        if (label != null) {
            fields.add("label", JsonParser.parseString(label));
        }
        return server.store.addLive(ownerId, fields);
    }

    /**
     * Depth-first: each fragment is matched before its children, and returns the first match or
     * null.
     */
    static <T extends Fragment> T find(FragmentManager manager, Class<T> kind) {
        for (Fragment f : manager.getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
            // Child managers are read only from added fragments, since reading one from a fragment
            // not attached throws.
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), kind) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static int rows(View list) {
        // Counts adapter items, not child views, so rows off screen count too.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list).getAdapter();
        // No adapter yet counts as zero rows, so polling callers just retry.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void freshTabShowsTheEmptyHintOnlyWithoutFreshLives() throws Exception {
        signIn(31001);
        // 31002 not fresh, so its lives stay out of the 萌新 tab for now.
        server.store.user("31002").addProperty("isFresh", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab fragment may be nested and created late, so the test waits for it and its view.
        assertTrue(waitFor(() -> find(main.getSupportFragmentManager(), CoupleListFragment.class) != null
                && find(main.getSupportFragmentManager(), CoupleListFragment.class).getView() != null, 5000));
        CoupleListFragment fresh = find(main.getSupportFragmentManager(), CoupleListFragment.class);
        View empty = fresh.requireView().findViewById(R.id.ll_empty);
        View list = fresh.requireView().findViewById(R.id.live_broadcast_lovely_couple_list);
        // Waiting for the refresh to end makes the hint reflect a finished load, not the starting
        // state.
        assertTrue(waitFor(() -> !fresh.isRefreshing() && empty.getVisibility() == View.VISIBLE, 5000));

        // 31002 becomes fresh and gets a live, then the presenter's load is called directly
        // instead of refreshing through the screen.
        server.store.user("31002").addProperty("isFresh", true);
        newLive("31002", null);
        fresh.getPresenter().loadLives(true);
        // The list now has rows and the empty hint is gone again.
        assertTrue(waitFor(() -> rows(list) > 0 && empty.getVisibility() == View.GONE, 5000));
    }

    /** Whether the tab's list shows a live with that topic. */
    static boolean listsTopic(FragmentManager manager, Class<? extends Fragment> tab, String topic) {
        Fragment page = find(manager, tab);
        // Null when the tab is missing or has no view yet, so polling callers just retry.
        View root = page == null ? null : page.getView();
        // Titles are matched exactly with contentEquals.
        return root != null && AppTestSupport.views(root, R.id.tv_broadcast_detail_title).stream()
                .anyMatch(v -> topic.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void recommendAndNearbyTabsListALiveOfTheListenersCity() throws Exception {
        signIn(31001);
        // Listener and owner share a city, so the live must show in both the recommend and nearby
        // tabs.
        server.store.user("31001").addProperty("city", "杭州");
        server.store.user("31003").addProperty("city", "杭州");
        // newLive returns the stored live; its topic is what the tabs are searched for.
        String topic = newLive("31003", null).get("topic").getAsString();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager tabs = main.getSupportFragmentManager();
        assertTrue(waitFor(() -> listsTopic(tabs, RecommendLiveFragment.class, topic) && listsTopic(tabs, NearbyLiveFragment.class, topic), 5000));
    }

    @Test
    public void followedLivesOnAirAreCountedOnTheIndex() throws Exception {
        signIn(31001);
        newLive("31002", null);
        // The follow is added after the live goes on air; the index counts followed users who are
        // live.
        server.store.follows.computeIfAbsent("31001", k -> new HashSet<>()).add("31002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView likers = main.findViewById(R.id.tv_likers_num);
        assertTrue(waitFor(() -> likers.getText().length() > 0, 5000));
        // One followed live gives a count of 1 followed by the suffix.
        assertEquals("1\u4f4d\u53cb\u9005", likers.getText().toString());
    }

    @Test
    public void theLarkTileOnTheIndexOpensANewTeamRoom() throws Exception {
        signIn(31001);
        newLive("31002", null);
        // The index tile's title is taken from larkSettings under index.total.
        server.store.larkSettings.add("index", JsonParser.parseString("{\"total\":\"组队抢唱\"}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The signalling service is connected for the team room and disconnected in finally, so a
        // failed assertion still closes it.
        ServiceController<CoreService> core = AppTestSupport.connectSignalling();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View[] tile = new View[1];
            assertTrue(waitFor(() -> {
                // Keeps the last view in the window titled 组队抢唱.
                for (View title : AppTestSupport.views(main.getWindow().getDecorView(), R.id.tv_broadcast_detail_title)) {
                    tile[0] = "组队抢唱".contentEquals(((TextView) title).getText()) ? title : tile[0];
                }
                return tile[0] != null;
            }, 5000));
            // Climbs from the title to the view whose parent is the RecyclerView, the whole tile.
            while (!(tile[0].getParent() instanceof RecyclerView)) {
                tile[0] = (View) tile[0].getParent();
            }
            tile[0].performClick();
            Intent[] room = new Intent[1];
            // The main screen may ask for the location permission first (an intent with no component).
            assertTrue(waitFor(() -> {
                Intent next = shadowOf(main).getNextStartedActivity();
                // Intents without a component are skipped; the last one that has a component is
                // kept.
                room[0] = next != null && next.getComponent() != null ? next : room[0];
                return room[0] != null;
            }, 5000));
            assertEquals(LarkMatchActivity.class.getName(), room[0].getComponent().getClassName());
            // Member 0 is 31001, so tapping the tile created a new team owned by the listener.
            assertEquals(31001, ApiManager.INSTANCE.getApiService().getLarkTeamMembers(room[0].getStringExtra("team_id"))
                    .blockingFirst().getMembers().get(0).getUserId());
        } finally {
            AppTestSupport.disconnectSignalling(core);
        }
    }

    @Test
    public void billboardOpensTheHourlyRankPage() throws Exception {
        signIn(31001);
        // The pages load once the signed-in user is read from the cache, where the app keeps it
        PWUser self = new PWUser();
        self.setUserId(31001);
        UserDao.INSTANCE.saveUser(self).blockingFirst();
        LiveBillboardActivity board = Robolectric.buildActivity(LiveBillboardActivity.class).setup().get();
        // The first tab's page (时) shows the hourly rank
        ViewGroup first = (ViewGroup) AppTestSupport.views(board.getWindow().getDecorView(), R.id.fl_content).get(0);
        WebView[] page = new WebView[1];
        for (int i = 0; i < first.getChildCount(); i++) {
            page[0] = first.getChildAt(i) instanceof WebView ? (WebView) first.getChildAt(i) : page[0];
        }
        // Waits until the WebView has loaded any URL at all.
        assertTrue(waitFor(() -> shadowOf(page[0]).getLastLoadedUrl() != null, 5000));
        // The loaded URL must equal the configured web base URL plus this path, exactly.
        assertEquals(WebUrlConfig.DEFAULT.getWEB_BASE_URL() + "/live/newranklist.html?kind=9", shadowOf(page[0]).getLastLoadedUrl());
    }

    @Test
    public void labelScreenListsTheLivesOfTheTappedLabel() throws Exception {
        signIn(31001);
        // The live is tagged with main label 2 and sub label 3, both seeded in startServer.
        newLive("31002", "{\"mainId\":2,\"mainName\":\"情感\",\"subId\":3,\"subName\":\"树洞\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveLabelActivity.class)
                .putExtra("mainLabelId", 2).putExtra("mainLabelName", "情感");
        LiveLabelActivity screen = Robolectric.buildActivity(LiveLabelActivity.class, intent).setup().get();
        View titles = screen.findViewById(R.id.rlv_live_category_titles);
        View lives = screen.findViewById(R.id.rlv_live_sub_label);
        // "全部" and the two children of label 2, and its lives.
        assertTrue(waitFor(() -> rows(titles) == 3 && rows(lives) > 0, 5000));
    }

    @Test
    public void endedScreenRecommendsOtherLives() throws Exception {
        signIn(31001);
        // The recommendations need at least one live in the store besides the ended one.
        newLive("31002", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveEndedActivity.class)
                .putExtra("ownerId", 31002).putExtra("ownerName", "新主播");
        LiveEndedActivity ended = Robolectric.buildActivity(LiveEndedActivity.class, intent).setup().get();
        View recommends = ended.findViewById(R.id.rlv_live_end_recommend);
        assertTrue(waitFor(() -> rows(recommends) > 0, 5000));
    }

    @Test
    public void endedScreenLikesTheOwnerWithAVoiceGreeting() throws Exception {
        signIn(31001);
        // 31004 has no live, so only the like path is exercised.
        server.store.addUser(JsonParser.parseString("{\"userId\":31004,\"name\":\"歌手\"}").getAsJsonObject());
        // Both permissions are granted up front, so the greeting flow meets no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveEndedActivity.class)
                .putExtra("ownerId", 31004).putExtra("ownerName", "歌手");
        LiveEndedActivity ended = Robolectric.buildActivity(LiveEndedActivity.class, intent).setup().get();
        TextView like = ended.findViewById(R.id.tv_like_or_not);
        // The button is tapped only once it reads 喜欢 and its listener is set.
        assertTrue(waitFor(() -> "喜欢".contentEquals(like.getText()) && like.hasOnClickListeners(), 5000));
        like.performClick();
        AppTestSupport.sendVoiceGreeting(ended);
        // The follow on the server and the label turning to 查看主页 both show the like went through.
        assertTrue(waitFor(() -> server.store.isFollowing("31001", "31004") && "查看主页".contentEquals(like.getText()), 5000));
    }

    /** A list's footer, hidden once it has nothing to say, shows its text again when it next says it is loading. */
    @Test
    public void aHiddenFooterShowsItsTextAgain() {
        // Inflated with no parent; the holder is driven directly, without any list.
        View footer = android.view.LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.layout_load_more, null);
        app.imageurl.FooterViewHolder holder = new app.imageurl.FooterViewHolder(footer);
        // The counts 5, 5 stay the same in both calls, so only the flag differs: false hides the
        // text, true must bring it back.
        holder.updateFooter(false, 5, 5);
        holder.updateFooter(true, 5, 5);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_describe).getVisibility());
    }
}
