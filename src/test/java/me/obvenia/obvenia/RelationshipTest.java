/*
 * Drives the relationship screens under Robolectric against an in-process API server, with user
 * 30601 as the signed-in account. Each test opens a relationship list tab, a profile, the relation
 * search or the medal screen. It acts on the views and then polls with waitFor until the view text
 * or the server store shows the effect. The store is seeded once for the class and held in a
 * static field, and nothing here resets it between tests. A follow made in one test therefore
 * stays visible to the tests after it.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.views;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.util.List;

import me.zennerel.user.search.activity.SearchRelationActivity;
import me.zennerel.user.userinfo.activity.RelationshipListActivity;
import me.zennerel.user.userinfo.activity.UserAchievementActivity;
import me.zennerel.user.userinfo.activity.UserInfoActivity;
import standin.server.ApiServer;

/** The relationship lists: a fan liked back from the list and from their page, search. */
@RunWith(RobolectricTestRunner.class)
public class RelationshipTest {

    /**
     * Set once in startServer; tests read and change its store directly, through isFollowing and
     * load.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Each follows entry lists whom the key user likes. 30602 and 30603 like 30601 without
        // being liked back, so they are the two fans. 30604 and 30605 like 30601 and are liked
        // back, so they are friends. 30606 and 30608 are liked by 30601 only. 甲友 has the later
        // loginTime and 乙友 the only call record, so the two friend orders start with different
        // names. 小丝 carries the medal 歌王, and the token entry maps tok30601 to 30601.
        server.store.load("{\"users\":[{\"userId\":30601,\"name\":\"阿关\",\"state\":1},{\"userId\":30602,\"name\":\"小粉\",\"state\":1},"
                + "{\"userId\":30603,\"name\":\"小丝\",\"state\":1,\"medal\":[{\"name\":\"歌王\",\"url\":\"\"}]},{\"userId\":30604,\"name\":\"甲友\",\"loginTime\":\"2026-12-01\"},"
                + "{\"userId\":30605,\"name\":\"乙友\",\"loginTime\":\"2026-01-01\"},{\"userId\":30606,\"name\":\"心上人\"},{\"userId\":30607,\"name\":\"路人\",\"state\":1},{\"userId\":30608,\"name\":\"回心\"}],"
                + "\"follows\":{\"30602\":[\"30601\"],\"30603\":[\"30601\"],\"30601\":[\"30604\",\"30605\",\"30606\",\"30608\"],\"30604\":[\"30601\"],\"30605\":[\"30601\"]},"
                + "\"callRecords\":{\"30601\":[{\"userId\":30605,\"seconds\":99}]},\"tokens\":{\"tok30601\":\"30601\"}}");
    }

    @Before
    public void signIn() {
        // Every test acts as 30601, whose token is seeded in startServer.
        AppTestSupport.signIn(30601);
    }

    @Test
    public void aFanWithoutStarSignIsListedPlainlyAndLikedBackFromTheList() throws Exception {
        // Tab index 2 is the tab whose rows carry the tv_fan_* ids. Waiting for exactly two names
        // means the load has finished with both fans.
        View root = relationshipList(2).getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.tv_fan_nick_name).size() == 2, 5000));
        List<View> names = views(root, R.id.tv_fan_nick_name);
        // The order of the two fans is not assumed. 小粉's row index is taken from the first name,
        // and the same index picks her views in the other id lists, relying on views listing each
        // id in the same row order.
        int row = "小粉".contentEquals(((TextView) names.get(0)).getText()) ? 0 : 1;
        // 小粉 has no star sign in the seeded data, so her constellation text is empty.
        assertEquals("", ((TextView) views(root, R.id.tv_fan_constellation).get(row)).getText().toString());
        views(root, R.id.iv_fan_add).get(row).performClick();
        // The click only starts the like-back request, so the store is polled until 30601 follows
        // 30602.
        assertTrue(waitFor(() -> server.store.isFollowing("30601", "30602"), 5000));
    }

    /** A fan's page opened from the fan list: the like back makes a friend, who leaves the fan list and is among the friends when the lists open again. */
    @Test
    public void likeOnAFansPageMakesAFriend() throws Exception {
        Activity list = relationshipList(2);
        View root = list.getWindow().getDecorView();
        // Waits for 小丝 to load, then takes her name view from views at the index her name has in
        // names.
        assertTrue(waitFor(() -> names(root, R.id.tv_fan_nick_name).contains("小丝"), 5000));
        View row = views(root, R.id.tv_fan_nick_name).get(names(root, R.id.tv_fan_nick_name).indexOf("小丝"));
        // The click listener sits on a row container rather than the name text, so the loop climbs
        // parents until it reaches the view that handles clicks.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The list starts the profile for a result, which the runner records but does not launch.
        // The intent is taken from the for-result queue and the profile is built from it.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity page = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        TextView relation = page.findViewById(R.id.tv_profile_relation);
        // 喜欢 shows the profile has loaded 小丝 as a fan not yet liked back. After the click the
        // label becomes 发消息, and the store confirms the follow.
        assertTrue(waitFor(() -> "喜欢".contentEquals(relation.getText()), 5000));
        page.findViewById(R.id.fl_profile_relation).performClick();
        assertTrue(waitFor(() -> "发消息".contentEquals(relation.getText()), 5000));
        assertTrue(server.store.isFollowing("30601", "30603"));
        page.finish();
        // Passing the profile's result back is what lets the fan list drop 小丝. Opening tab 0
        // afterwards checks that the friends list loads her.
        shadowOf(list).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(waitFor(() -> !names(root, R.id.tv_fan_nick_name).contains("小丝"), 5000));
        View friends = relationshipList(0).getWindow().getDecorView();
        assertTrue(waitFor(() -> names(friends, R.id.tv_buddy_nick_name).contains("小丝"), 5000));
    }

    /** 回心, whom I like, likes me back while her page shows: the signalling server's relationship packet turns 已喜欢 into 发消息. */
    @Test
    public void aLikeBackArrivingOnTheirPageShowsTheChatButton() throws Exception {
        // The relationship packet that changes the label arrives only over this signalling
        // connection, which is closed again at the end of the test.
        org.robolectric.android.controller.ServiceController<me.zennerel.core.service.CoreService> core = AppTestSupport.connectSignalling();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("tuid", 30608);
        TextView relation = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get().findViewById(R.id.tv_profile_relation);
        // 已喜欢 shows 30601 likes 回心 while she does not like back yet.
        assertTrue(waitFor(() -> "已喜欢".contentEquals(relation.getText()), 5000));
        // The follow is made as 30608 directly on the server, so the open page can learn of it
        // only through the signalling push.
        AppTestSupport.act("30608", "POST", "v1/users/follow/30601", "");
        assertTrue(waitFor(() -> "发消息".contentEquals(relation.getText()), 5000));
        AppTestSupport.disconnectSignalling(core);
    }

    /** A profile draws no title over its user: neither the collapsing header nor the toolbar shows the app's name. */
    @Test
    public void aProfileShowsNoAppNameOverItsUser() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("tuid", 30608);
        Activity page = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        assertFalse(((CollapsingToolbarLayout) page.findViewById(R.id.collapsing_toolbar)).isTitleEnabled());
        assertTrue(TextUtils.isEmpty(((Toolbar) page.findViewById(R.id.toolbar)).getTitle()));
    }

    /** A pull on 友達 reloads it, once the spinner's animation ends as its window is drawn (as on a device): a friend made since it opened is listed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPullOnTheFriendsReloadsThem() throws Exception {
        // Native graphics with real draw traversals let the refresh spinner's animation end as the
        // window is drawn.
        ShadowView.setUseRealDrawTraversals(true);
        View root = relationshipList(0).getWindow().getDecorView();
        assertTrue(waitFor(() -> names(root, R.id.tv_buddy_nick_name).contains("甲友"), 5000));
        // 新友 becomes a mutual like only after the list has loaded, so she can appear only through
        // a reload.
        server.store.load("{\"users\":[{\"userId\":30609,\"name\":\"新友\"}],\"follows\":{\"30601\":[\"30609\"],\"30609\":[\"30601\"]}}");
        View list = root.findViewById(R.id.swipe_buddy_list);
        // Eleven touch events 20 ms apart: DOWN at i = 0, MOVE for 1 to 9, and UP at i = 10. The y
        // position runs from 10% of the list height to 0.1 + 0.08 × 10 = 90% at mid-width. This is
        // a downward drag over 80% of the list, the pull that starts the refresh.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, list.getWidth() / 2f, list.getHeight() * (0.1f + 0.08f * i), 0));
        }
        assertTrue(waitFor(() -> names(root, R.id.tv_buddy_nick_name).contains("新友"), 5000));
    }

    /**
     * Collects text in the order views returns the views, so an index here matches the same view's
     * index in views.
     */
    private static List<String> names(View root, int id) {
        List<String> out = new java.util.ArrayList<>();
        for (View v : views(root, id)) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    @Test
    public void aStrangerIsFollowedWithAVoiceGreeting() throws Exception {
        // The voice greeting flow needs these permissions, so they are granted before the page
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("tuid", 30607);
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        // 路人 has no follows in the seeded data, so the label reads 喜欢. The click starts the
        // greeting flow that sendVoiceGreeting completes, and only then does the follow reach the
        // store.
        assertTrue(waitFor(() -> "喜欢".contentEquals(((TextView) page.findViewById(R.id.tv_profile_relation)).getText()), 5000));
        page.findViewById(R.id.fl_profile_relation).performClick();
        AppTestSupport.sendVoiceGreeting(page);
        assertTrue(waitFor(() -> server.store.isFollowing("30601", "30607"), 5000));
    }

    @Test
    public void anotherUsersMedalsOpenFromTheirPage() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("tuid", 30603);
        Activity page = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        // The profile part shows once the user has loaded.
        assertTrue(waitFor(() -> page.findViewById(R.id.tv_achievement) != null && "歌王".contentEquals(((TextView) page.findViewById(R.id.tv_achievement)).getText()), 5000));
        page.findViewById(R.id.ll_achievement).performClick();
        // The medal screen is built from the intent the profile started, so it shows the user the
        // profile passed on.
        Activity medals = Robolectric.buildActivity(UserAchievementActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("成就", ((TextView) medals.findViewById(R.id.tv_title_nickname)).getText().toString());
        // The first medal name is shown wrapped in dashes. firstText returns an empty string until
        // a row exists, so the poll keeps waiting instead of failing.
        assertTrue(waitFor(() -> "-歌王-".equals(firstText(medals.getWindow().getDecorView(), R.id.name)), 5000));
    }

    @Test
    public void searchFindsAFanAmongTheRelationships() throws Exception {
        // Among the seeded names only 小丝 contains 丝, so the search must find her through the
        // relationships.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SearchRelationActivity.class).putExtra("searchContent", "丝");
        Activity results = Robolectric.buildActivity(SearchRelationActivity.class, open).setup().get();
        View root = results.getWindow().getDecorView();
        assertTrue(waitFor(() -> views(root, R.id.tv_search_relation_first_name).stream()
                .anyMatch(v -> "小丝".contentEquals(((TextView) v).getText())), 5000));
    }

    /**
     * The tests pair tab 0 with the tv_buddy_* friend rows, tab 1 with the tv_favorite_* rows of
     * those liked, and tab 2 with the tv_fan_* rows.
     */
    private static Activity relationshipList(int tabIndex) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RelationshipListActivity.class).putExtra("tabIndex", tabIndex);
        return Robolectric.buildActivity(RelationshipListActivity.class, open).setup().get();
    }

    /**
     * Returns an empty string when no view has the id, so waitFor conditions can call it before
     * the list has rows.
     */
    private static String firstText(View root, int id) {
        List<View> found = views(root, id);
        return found.isEmpty() ? "" : ((TextView) found.get(0)).getText().toString();
    }

    @Test
    public void friendsAreSortedByTheChosenOrder() throws Exception {
        // The cache database outlives a test: friends synced by earlier tests would hold back this sync.
        app.db.CacheDatabase.getInstance().secondaryDb().execute("delete from contact");
        View root = relationshipList(0).getWindow().getDecorView();
        assertTrue(waitFor(() -> "甲友".equals(firstText(root, R.id.tv_buddy_nick_name)), 5000));
        // The sort button opens a list dialog; position 1, its second order, puts 乙友 first instead
        // of 甲友.
        root.findViewById(R.id.iv_buddy_sort).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(waitFor(() -> "乙友".equals(firstText(root, R.id.tv_buddy_nick_name)), 5000));
    }

    @Test
    public void aLikeIsCancelledFromTheLikedListOnceConfirmed() throws Exception {
        View root = relationshipList(1).getWindow().getDecorView();
        assertTrue(waitFor(() -> "心上人".equals(firstText(root, R.id.tv_favorite_nick_name)), 5000));
        View row = views(root, R.id.tv_favorite_nick_name).get(0);
        // The long-press handler sits on a row container, so the loop climbs to the first
        // long-clickable ancestor, whose long press opens the confirmation dialog.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The like is removed only after the positive button, and the store is polled until 30601
        // no longer follows 心上人.
        assertTrue(waitFor(() -> !server.store.isFollowing("30601", "30606"), 5000));
    }
}
