package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.signIn;
import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.lark.data.TeamRepository;
import me.zennerel.larkmodule.activity.LarkActivity;
import me.zennerel.larkmodule.activity.LarkInviteActivity;
import me.zennerel.larkmodule.model.LarkInfoModel;
import standin.server.ApiServer;

/** The lark game room's quick chat and the team invite screen. */
@RunWith(RobolectricTestRunner.class)
public class LarkRoomTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        server.store.addUser(JsonParser.parseString("{\"userId\":32001,\"name\":\"歌手\"}").getAsJsonObject());
        server.store.tokens.put("tok32001", "32001");
        server.store.larkSettings = JsonParser.parseString("{\"quickChats\":[\"这首我会唱\"]}").getAsJsonObject();
    }

    @Test
    public void aQuickChatPhraseIsSentToTheRoomChat() throws Exception {
        signIn(32001);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The team room loads the game settings before the game opens.
        TeamRepository.INSTANCE.prefetch("team-1");
        assertTrue(waitFor(() -> TeamRepository.INSTANCE.quickChatJson() != null, 5000));
        LarkInfoModel info = new LarkInfoModel();
        info.roomId = "lark-room-1";
        info.players = new ArrayList<>();
        info.songs = new ArrayList<>();
        ActivityController<LarkActivity> room = Robolectric.buildActivity(LarkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LarkActivity.class).putExtra("lark_info", info)).setup();
        LarkActivity game = room.get();

        game.findViewById(R.id.tv_lark_game_quick_chat).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView phrases = popup.getContentView().findViewById(R.id.rcv_quick_chat);
        assertTrue(waitFor(() -> phrases.getChildCount() == 1, 5000));
        phrases.getChildAt(0).performClick();
        assertFalse(popup.isShowing());
        RecyclerView chat = game.findViewById(R.id.rv_lark_chat);
        assertTrue(waitFor(() -> chat.getChildCount() > 0, 5000));
        TextView row = chat.getChildAt(chat.getChildCount() - 1).findViewById(R.id.tv_lark_chat_message);
        assertEquals("这首我会唱", row.getText().toString());
        room.pause().stop().destroy();
    }

    @Test
    public void inviteScreenOffersRecentPlayersAndFriends() {
        signIn(32001);
        LarkInviteActivity invite = Robolectric.buildActivity(LarkInviteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LarkInviteActivity.class).putExtra("team_id", "team-1")).setup().get();
        ViewPager pager = invite.findViewById(R.id.vp_lark_invite);
        assertEquals("\u4f60\u7684\u53cb\u9005", pager.getAdapter().getPageTitle(1));
    }
}
