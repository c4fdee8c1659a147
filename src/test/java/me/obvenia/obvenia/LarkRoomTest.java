/*
 * Drives the lark team room, game room and rank page under Robolectric. The server store is seeded
 * once in startServer with users 32001 and 32002, their tokens, one quick-chat phrase and one
 * song. Most tests call ownTeam to sign in as 32001, cache that user, sign in to IM, grant the mic
 * and create a team. mate switches the session to 32002 to post a join or ready, then switches
 * back to 32001, so later calls act as the owner again. The store is static, so users, follows and
 * teams added by one test stay visible to the tests after it.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import io.agora.rtc.IRtcEngineEventHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;

import app.agora.AgoraEngineHolder;
import app.agora.AgoraEventListener;
import app.cache.user.UserDao;
import app.lark.data.TeamRepository;
import app.lark.dialog.LarkInviteDialog2;
import app.lark.invite.LarkInviteManager;
import app.net.api.ApiManager;
import app.net.sign.RequestParams;
import me.zennerel.larkmodule.activity.LarkActivity;
import me.zennerel.larkmodule.activity.LarkInviteActivity;
import me.zennerel.larkmodule.activity.LarkMatchActivity;
import me.zennerel.larkmodule.activity.LarkRankActivity;
import me.zennerel.larkmodule.activity.LarkSearchBuddyActivity;
import me.zennerel.larkmodule.model.LarkInfoModel;
import me.zennerel.model.data.lark.LarkTeam;
import me.zennerel.model.data.user.PWUser;
import standin.server.ApiServer;

/** The lark team room (invites, search, token, matching), the game room with its quick chat, and the rank page. */
@RunWith(RobolectricTestRunner.class)
public class LarkRoomTest {

    /**
     * Set once in startServer and shared by every test of the class, so its store outlives each
     * test.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Each user is paired with a token entry in the store's tokens map, mapping the token to
        // that user's id.
        server.store.addUser(JsonParser.parseString("{\"userId\":32001,\"name\":\"歌手\"}").getAsJsonObject());
        server.store.tokens.put("tok32001", "32001");
        server.store.addUser(JsonParser.parseString("{\"userId\":32002,\"name\":\"和声\"}").getAsJsonObject());
        server.store.tokens.put("tok32002", "32002");
        // The game room's quick-chat list is read from these settings;
        // aQuickChatPhraseIsSentToTheRoomChat expects exactly this one phrase.
        server.store.larkSettings = JsonParser.parseString("{\"quickChats\":[\"这首我会唱\"]}").getAsJsonObject();
        // The only song in the store, so a matched game carries one song and its first round is
        // also its last.
        server.store.larkSongs.add(JsonParser.parseString("{\"audioId\":1,\"name\":\"小星星\",\"lyric\":\"一闪一闪\"}"));
    }


    /** The app signed in as 32001, to IM too (where the game server's messages reach it), with a new team of its own. */
    private static LarkTeam ownTeam() {
        signIn(32001);
        // The game room names me from the cached user, as the app keeps it after signing in
        PWUser self = new PWUser();
        // Only the id is set; that is all the cached user needs here.
        self.setUserId(32001);
        // blockingFirst waits for the save, so the user is cached before any screen is built.
        UserDao.INSTANCE.saveUser(self).blockingFirst();
        AppTestSupport.imSignIn("32001");
        // Granted before any room is built, so the rooms find RECORD_AUDIO already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Created while signed in as 32001, so 32001 owns the team and is its first member.
        return ApiManager.INSTANCE.getApiService().createLarkTeam().blockingFirst();
    }

    /** What user 32002's app sends to the team (join, get ready), through the same ApiManager.INSTANCE.getApiService(). */
    private static void mate(String teamId, String what) {
        signIn(32002);
        // Any value other than "join" posts the ready state (gameStatus 1), not only "ready".
        if (what.equals("join")) {
            ApiManager.INSTANCE.getApiService().postLarkTeamMembers(teamId, RequestParams.create().put("joinType", 0).buildBody()).blockingFirst();
        } else {
            ApiManager.INSTANCE.getApiService().postLarkTeamMemberReady(teamId, RequestParams.create().put("gameStatus", 1).buildBody()).blockingFirst();
        }
        // Back to the owner's session, so the test goes on as 32001.
        signIn(32001);
    }

    /** The team's room, as the team page opens it. */
    private static LarkMatchActivity teamRoom(LarkTeam team) {
        // Passes the extras the team page uses: the team id, its song label under "audio_store"
        // and the members as parcelables; setup() runs the activity on through resume.
        return Robolectric.buildActivity(LarkMatchActivity.class, new Intent(RuntimeEnvironment.getApplication(), LarkMatchActivity.class)
                .putExtra("team_id", team.getTeamId()).putExtra("audio_store", team.getSongLabel())
                .putParcelableArrayListExtra("members", team.getMembers())).setup().get();
    }

    /**
     * Polls for up to 20 s for the next activity the given one starts, and fails the test if none
     * comes.
     */
    private static Intent started(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a later call sees the next one;
        // the one-slot array lets the lambda hand back what it read.
        assertTrue(waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 20000));
        return next[0];
    }

    private static boolean shown(Activity activity, int id) {
        // A missing view counts as not shown, and isShown also needs every ancestor visible and
        // attached.
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void theOwnerStartsMatchingOnceTheMateIsReadyAndTheGameRoomOpens() throws Exception {
        LarkTeam team = ownTeam();
        LarkMatchActivity room = teamRoom(team);
        // The room is already open, so it has to pick up the join and the ready while running.
        mate(team.getTeamId(), "join");
        mate(team.getTeamId(), "ready");
        RecyclerView members = room.findViewById(R.id.rv_lark_match_members);
        // Two name rows means the room now lists both the owner and the mate.
        assertTrue(waitFor(() -> AppTestSupport.views(members, R.id.tv_lark_match_user_name).size() == 2, 5000));
        // With the mate ready, the owner's action button starts matching and the game room is
        // started.
        room.findViewById(R.id.tv_lark_match_action).performClick();
        Intent game = started(room);
        assertEquals(LarkActivity.class.getName(), game.getComponent().getClassName());
        // lark_info carries the match: both players and the single song from startServer.
        LarkInfoModel info = game.getParcelableExtra("lark_info");
        assertEquals(2, info.players.size());
        assertEquals("小星星", info.songs.get(0).name);
        // The room left, its match timer stops
        TextView timer = room.findViewById(R.id.tv_lark_match_timer);
        String stopped = timer.getText().toString();
        // A condition that never holds makes waitFor wait the full 2.5 s; the text is then
        // compared with the snapshot taken before.
        waitFor(() -> false, 2500);
        assertEquals(stopped, timer.getText().toString());
    }

    /** A muted mate gets no speaking mark from their volume, even after another member's mic event. */
    @Test
    public void aMutedMateStaysUnmarkedWhenAnotherMemberUnmutes() throws Exception {
        LarkTeam team = ownTeam();
        LarkMatchActivity room = teamRoom(team);
        mate(team.getTeamId(), "join");
        RecyclerView members = room.findViewById(R.id.rv_lark_match_members);
        assertTrue(waitFor(() -> AppTestSupport.views(members, R.id.tv_lark_match_user_name).size() == 2, 5000));
        // The team reloaded after the join settles
        waitFor(() -> false, 2000);
        // Calling the app's own Agora listener directly feeds it the events the engine delivers.
        AgoraEventListener engine = AgoraEngineHolder.Companion.getAgoraEventListener();
        // Order matters: 32002 is muted first, then a mute change for 32001 arrives, then 32002
        // reports volume 200, so the check covers 32002's muted state surviving another member's
        // event.
        engine.onUserMuteAudio(32002, true);
        engine.onUserMuteAudio(32001, false);
        engine.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{new IRtcEngineEventHandler.AudioVolumeInfo(32002, 200)}, 200);
        // Gives the listener's UI updates half a second before the check.
        waitFor(() -> false, 500);
        // Every speaking icon in the member list must be hidden, not only 32002's.
        assertTrue(AppTestSupport.views(members, R.id.iv_lark_match_saying).stream().noneMatch(View::isShown));
    }

    /** A mate's room, while the team matches, says so when the owner cancels matching. */
    @Test
    public void aMateIsToldWhenTheOwnerCancelsMatching() throws Exception {
        ownTeam(); // signs 32001 in to IM
        // Here 32002 creates and so owns the team, the reverse of the other tests.
        signIn(32002);
        LarkTeam team = ApiManager.INSTANCE.getApiService().createLarkTeam().blockingFirst();
        signIn(32001);
        // Back as 32001, who joins as the mate; the room opened next is the mate's.
        ApiManager.INSTANCE.getApiService().postLarkTeamMembers(team.getTeamId(), RequestParams.create().put("joinType", 0).buildBody()).blockingFirst();
        LarkMatchActivity room = teamRoom(team);
        // The mate readies first, while the team is not yet matching.
        ApiManager.INSTANCE.getApiService().postLarkTeamMemberReady(team.getTeamId(), RequestParams.create().put("gameStatus", 1).buildBody()).blockingFirst();
        signIn(32002);
        // The owner readies too; with everyone ready the team starts matching, which the mate's
        // action button shows as 匹配中.
        ApiManager.INSTANCE.getApiService().postLarkTeamMemberReady(team.getTeamId(), RequestParams.create().put("gameStatus", 1).buildBody()).blockingFirst();
        TextView action = room.findViewById(R.id.tv_lark_match_action);
        assertTrue(waitFor(() -> "匹配中".contentEquals(action.getText()), 5000));
        // gameStatus 0 from the owner cancels the matching.
        ApiManager.INSTANCE.getApiService().postLarkTeamMemberReady(team.getTeamId(), RequestParams.create().put("gameStatus", 0).buildBody()).blockingFirst();
        // The session returns to the mate, whose room is the one expected to show the cancel
        // toast.
        signIn(32001);
        // String.valueOf turns a missing toast into "null", so polling carries on rather than
        // throwing.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("取消"), 5000));
    }

    @Test
    public void aGrabbedRoundIsSungAndTheLastOneEndsOnTheRankPage() throws Exception {
        LarkTeam team = ownTeam();
        // Alone in the team: starting matches the team by itself
        ApiManager.INSTANCE.getApiService().postLarkTeamMemberReady(team.getTeamId(), RequestParams.create().put("gameStatus", 1).buildBody()).blockingFirst();
        // Holds the last group message the polling lambda read, for the parse below.
        TIMMessage[] found = new TIMMessage[1];
        // The team's state (23) comes first, then the match (24)
        assertTrue(waitFor(() -> (found[0] = TIMManager.getInstance().getConversation(TIMConversationType.Group, team.getTeamId()).getLastMsg()) != null
                && new String(((TIMCustomElem) found[0].getElement(0)).getData()).contains("\"msgType\":24"), 5000));
        // The match payload parses straight into LarkInfoModel, the same type the team room hands
        // over as lark_info.
        LarkInfoModel info = new Gson().fromJson(new String(((TIMCustomElem) found[0].getElement(0)).getData()), LarkInfoModel.class);
        // Opens the game directly with that info, without going through the team room.
        LarkActivity game = Robolectric.buildActivity(LarkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LarkActivity.class).putExtra("lark_info", info)).setup().get();

        // Waits up to 12 s for the round to offer the grab button.
        assertTrue(waitFor(() -> shown(game, R.id.tv_lark_game_vie), 12000));
        game.findViewById(R.id.tv_lark_game_vie).performClick();
        // Grabbing the round brings up the submit button.
        assertTrue(waitFor(() -> shown(game, R.id.tv_lark_game_submit), 5000));
        game.findViewById(R.id.tv_lark_game_submit).performClick();
        // Nothing recognized: the round fails, and with no song left the rank page follows
        Intent rank = started(game);
        assertEquals(LarkRankActivity.class.getName(), rank.getComponent().getClassName());
        // The rank page is built from the very intent the game started, so it gets the game's
        // extras.
        LarkRankActivity page = Robolectric.buildActivity(LarkRankActivity.class, rank).setup().get();
        RecyclerView ranks = page.findViewById(R.id.rcv_score_ranking);
        assertTrue(waitFor(() -> !AppTestSupport.views(ranks, R.id.tv_desc).isEmpty(), 5000));
        // One grab and no correct song, so the first row reads 抢到1首，唱对0首.
        assertEquals("抢到1首，唱对0首", ((TextView) AppTestSupport.views(ranks, R.id.tv_desc).get(0)).getText().toString());
    }

    @Test
    public void aFriendFoundBySearchIsInvited() throws Exception {
        LarkTeam team = ownTeam();
        // Follows in both directions make 32001 and 32002 friends, so 32002 can be found from
        // 32001's search.
        server.store.follows.computeIfAbsent("32001", k -> new HashSet<>()).add("32002");
        server.store.follows.computeIfAbsent("32002", k -> new HashSet<>()).add("32001");
        // A second client for 32002, so the invite is checked from the invitee's end.
        AppTestSupport.Peer mate = new AppTestSupport.Peer(32002);
        LarkSearchBuddyActivity search = Robolectric.buildActivity(LarkSearchBuddyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LarkSearchBuddyActivity.class).putExtra("team_id", team.getTeamId())).setup().get();
        ((SearchView) search.findViewById(R.id.search_buddy)).setQuery("和", true);
        RecyclerView results = search.findViewById(R.id.recycler_search_list);
        assertTrue(waitFor(() -> !AppTestSupport.views(results, R.id.tv_invite).isEmpty(), 5000));
        // Invites the first result, the only friend seeded for 32001.
        AppTestSupport.views(results, R.id.tv_invite).get(0).performClick();
        // The invitee's message carries this team's id.
        assertEquals(team.getTeamId(), mate.read(5377).get("teamId").getAsString());
    }

    @Test
    public void theTeamsTokenPastedElsewhereBringsTheFriendIn() throws Exception {
        LarkTeam team = ownTeam();
        LarkInviteActivity invite = Robolectric.buildActivity(LarkInviteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LarkInviteActivity.class).putExtra("team_id", team.getTeamId())).setup().get();
        // Tapping the token option opens the dialog fragment tagged lark_token.
        invite.findViewById(R.id.tv_lark_invite_token).performClick();
        assertTrue(waitFor(() -> invite.getSupportFragmentManager().findFragmentByTag("lark_token") != null, 5000));
        // The dialog's share button leaves the token text on the clipboard.
        invite.getSupportFragmentManager().findFragmentByTag("lark_token").requireView().findViewById(R.id.tv_open_wechat).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the ♪♪ marker in the copied text is checked, not the whole text.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("♪♪"));

        // The friend's app finds the pasted text, names the inviter and joins the team
        signIn(32002);
        // Now signed in as 32002, the same activity runs the friend's clipboard check.
        LarkInviteManager.INSTANCE.checkClipboardToken(invite);
        LarkInviteDialog2[] dialog = new LarkInviteDialog2[1];
        // Scans every fragment for a LarkInviteDialog2 with a view, keeping an earlier match when
        // a later fragment is not one.
        assertTrue(waitFor(() -> {
            for (Fragment f : invite.getSupportFragmentManager().getFragments()) {
                dialog[0] = f instanceof LarkInviteDialog2 && f.getView() != null ? (LarkInviteDialog2) f : dialog[0];
            }
            return dialog[0] != null;
        }, 5000));
        // The dialog names the inviter as 歌手, the name seeded for 32001.
        assertEquals("歌手", ((TextView) dialog[0].requireView().findViewById(R.id.tv_lark_token_tname)).getText().toString());
        dialog[0].requireView().findViewById(R.id.tv_enter_lark_room).performClick();
        // Entering from the dialog starts the team room.
        assertEquals(LarkMatchActivity.class.getName(), started(invite).getComponent().getClassName());
        // Two members: the owner and 32002, who joined by entering.
        assertEquals(2, ApiManager.INSTANCE.getApiService().getLarkTeamMembers(team.getTeamId()).blockingFirst().getMembers().size());
    }

    @Test
    public void aQuickChatPhraseIsSentToTheRoomChat() throws Exception {
        signIn(32001);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The team room loads the game settings before the game opens.
        TeamRepository.INSTANCE.prefetch("team-1");
        // quickChatJson stays null until the settings arrive, so the game room finds the phrases
        // already loaded.
        assertTrue(waitFor(() -> TeamRepository.INSTANCE.quickChatJson() != null, 5000));
        // A bare game with no players and no songs; only the quick chat and the room chat are
        // exercised.
        LarkInfoModel info = new LarkInfoModel();
        info.roomId = "lark-room-1";
        info.players = new ArrayList<>();
        info.songs = new ArrayList<>();
        ActivityController<LarkActivity> room = Robolectric.buildActivity(LarkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LarkActivity.class).putExtra("lark_info", info)).setup();
        LarkActivity game = room.get();

        game.findViewById(R.id.tv_lark_game_quick_chat).performClick();
        // The phrase list opens in a popup window, found as the application's latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView phrases = popup.getContentView().findViewById(R.id.rcv_quick_chat);
        // One row, matching the single phrase seeded in startServer.
        assertTrue(waitFor(() -> phrases.getChildCount() == 1, 5000));
        phrases.getChildAt(0).performClick();
        // Picking a phrase closes the popup.
        assertFalse(popup.isShowing());
        RecyclerView chat = game.findViewById(R.id.rv_lark_chat);
        assertTrue(waitFor(() -> chat.getChildCount() > 0, 5000));
        // The newest chat row is the last child of the list.
        TextView row = chat.getChildAt(chat.getChildCount() - 1).findViewById(R.id.tv_lark_chat_message);
        assertEquals("这首我会唱", row.getText().toString());
        // The room is taken through the rest of its lifecycle so it is closed before later tests.
        room.pause().stop().destroy();
    }

    @Test
    public void inviteScreenOffersRecentPlayersAndFriendsWithTheirSignInTime() throws Exception {
        signIn(32001);
        // 和声 follows back (friends) and has signed in
        server.store.follows.computeIfAbsent("32001", k -> new HashSet<>()).add("32002");
        server.store.follows.computeIfAbsent("32002", k -> new HashSet<>()).add("32001");
        // issueToken records the sign-in whose time the invite list shows.
        server.store.issueToken(server.store.user("32002"));
        LarkInviteActivity invite = Robolectric.buildActivity(LarkInviteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LarkInviteActivity.class).putExtra("team_id", "team-1")).setup().get();
        ViewPager pager = invite.findViewById(R.id.vp_lark_invite);
        // Checks the title of the pager's second page, index 1.
        assertEquals("\u4f60\u7684\u53cb\u9005", pager.getAdapter().getPageTitle(1));
        // Searches the whole window, since either pager page may hold the friend's row.
        View page = invite.getWindow().getDecorView();
        // Recent players of earlier games may be listed too; the friend who signed in today shows the time.
        assertTrue(waitFor(() -> AppTestSupport.views(page, R.id.tv_sign_in_time).stream()
                .anyMatch(v -> ((TextView) v).getText().toString().matches("\\d\\d:\\d\\d")), 5000));
    }
}
