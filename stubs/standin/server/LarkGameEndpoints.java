/*
 * Part of the API server stand-in (see ApiServer): the lark game beyond the team itself — inviting
 * (a TCP notify 5377 to the invited user, or a token to paste elsewhere), the users last played
 * with (v1/users/specified), matching the teams whose owner started, and the game rooms: grabbing a
 * round, the singer's score, leaving, and the room's ranking. Like the real server, it tells the
 * players what happens through IM group messages of the system account "5" (team group: 23 team
 * state, 24 match found; room group: 25 round grabbed, 26 round result, 29 game over), handed to
 * the IM stand-in for the user signed in to IM here when they are in that team or room. Rounds run
 * on the server's own clock: the app's countdowns decide when a round can be grabbed, so a round no
 * one grabs, or a singer who sends no score, ends as a failed round.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.server.ApiServer.ApiError;

import static standin.server.Endpoints.field;
import static standin.server.Endpoints.intParam;

/**
 * Keeps each matched game in the rooms map, where a room is a JSON object that the route handlers
 * and the single daemon "lark-game" clock thread both change, always while holding the store lock.
 * startMatching schedules match(), which gathers ready teams of up to six players into a room and
 * starts the first round's timer. After that, link, score and leave calls and the timers all go
 * through endRound. Each timer records the round counter when it is set and does nothing if the
 * counter has moved on or the game is over.
 */
final class LarkGameEndpoints {

    /** A room plays at most this many songs, one a round. */
    private static final int ROUNDS = 5;
    /** Each player starts with this much energy; a failed round costs the singer one. */
    private static final int ENERGY = 2;
    /** How long matching takes before the matching teams are put in a room. */
    private static final long MATCH_MS = 2000;
    /** From the start of a round to the end of its grab window (the app: 5 s start or result, 12 s countdown), with a margin. */
    private static final long GRAB_MS = 19000;
    /** How long a singer has to send their score (the app records 16 s and submits at 20 s). */
    private static final long SING_MS = 30000;

    private final ApiServer server;
    private final Store store;
    private final Map<String, JsonObject> teams;
    /** roomId -> room {roomId, stage, link (the singer), players, songs, teams {teamId: [userIds]}, over, round} */
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lark-game");
        t.setDaemon(true);
        return t;
    });

    LarkGameEndpoints(ApiServer server, Map<String, JsonObject> teams) {
        this.server = server;
        this.store = server.store;
        this.teams = teams;
    }

    void register() {
        // The token names the inviter and the team; the text around it is what gets pasted elsewhere
        server.route("GET", "v1/lark/teams/{teamId}/members/invite", true, r -> {
            synchronized (store) {
                JsonObject team = MusicLarkEndpoints.team(teams, r.params.get("teamId"));
                memberOf(team, r.userId);
                String token = Base64.getEncoder().encodeToString((r.userId + "," + field(team, "teamId")).getBytes(StandardCharsets.UTF_8));
                JsonObject out = new JsonObject();
                out.addProperty("sharedToken", token);
                out.addProperty("content", "ㄴ" + field(store.user(r.userId), "name") + "ㄱ邀请你一起玩热歌抢唱，复制这段话打开App即可加入 ♪♪" + token + "♪♪");
                return out;
            }
        });
        server.route("POST", "v1/lark/teams/{teamId}/members/invite", true, r -> {
            JsonObject notify = new JsonObject();
            String userId = String.valueOf(intParam(r.field("userId"), 0));
            synchronized (store) {
                JsonObject team = MusicLarkEndpoints.team(teams, r.params.get("teamId"));
                memberOf(team, r.userId);
                if (store.user(userId) == null) {
                    throw new ApiError(404, 40400, "no such user");
                }
                JsonObject me = store.user(r.userId);
                JsonObject inviter = new JsonObject();
                inviter.addProperty("userId", intParam(r.userId, 0));
                for (String key : new String[]{"name", "avatar", "gender", "motto"}) {
                    if (me.has(key)) {
                        inviter.add(key, me.get(key));
                    }
                }
                notify.addProperty("msgType", 5377);
                notify.addProperty("teamId", field(team, "teamId"));
                notify.addProperty("content", "");
                notify.add("inviter", inviter);
            }
            server.push(userId, notify);
            return new JsonObject();
        });
        // users=[1, 2] (the app's list as text) or users=1,2
        server.route("GET", "v1/users/specified", true, r -> {
            JsonArray users = new JsonArray();
            synchronized (store) {
                for (String id : String.valueOf(r.query.get("users")).split("\\D+")) {
                    JsonObject user = id.isEmpty() ? null : store.user(id);
                    if (user != null) {
                        JsonObject brief = new JsonObject();
                        for (String key : new String[]{"userId", "name", "avatar", "gender", "loginTime"}) {
                            if (user.has(key)) {
                                brief.add(key, user.get(key));
                            }
                        }
                        users.add(brief);
                    }
                }
            }
            JsonObject out = new JsonObject();
            out.add("users", users);
            return out;
        });

        server.route("POST", "v1/lark/rooms/{roomId}/link", true, r -> {
            synchronized (store) {
                JsonObject room = room(r.params.get("roomId"));
                JsonObject player = player(room, r.userId);
                int stage = intParam(r.field("stage"), 0);
                if (room.get("over").getAsBoolean() || stage != room.get("stage").getAsInt()
                        || room.get("link").getAsInt() != 0 || player.get("energy").getAsInt() == 0) {
                    throw new ApiError(400, 40001, "没有抢到");
                }
                room.addProperty("link", player.get("userId").getAsInt());
                player.addProperty("challengeTotal", player.get("challengeTotal").getAsInt() + 1);
                JsonObject grabbed = new JsonObject();
                grabbed.addProperty("msgType", 25);
                grabbed.addProperty("stage", stage);
                grabbed.addProperty("link", player.get("userId").getAsInt());
                toRoom(room, grabbed);
                roundTimeout(room, SING_MS);
            }
            return new JsonObject();
        });
        // The score is the humming recognizer's answer: the round passes when it names the song
        server.route("POST", "/v1/lark/rooms/{roomId}/players/score", true, r -> {
            synchronized (store) {
                JsonObject room = room(r.params.get("roomId"));
                player(room, r.userId);
                if (!r.userId.equals(field(room, "link")) || intParam(r.field("stage"), 0) != room.get("stage").getAsInt()) {
                    throw new ApiError(400, 40002, "not your round");
                }
                endRound(room, recognized(r.field("score"), song(room)));
            }
            return new JsonObject();
        });
        server.route("GET", "v1/lark/rooms/{roomId}/players/ban", true, r -> {
            synchronized (store) {
                JsonObject player = player(room(r.params.get("roomId")), r.userId);
                JsonObject out = new JsonObject();
                out.addProperty("isBanned", player.has("left"));
                return out;
            }
        });
        // The player leaves; their round, if they are singing, fails
        server.route("DELETE", "v1/lark/rooms/{roomId}/players", true, r -> {
            synchronized (store) {
                JsonObject room = room(r.params.get("roomId"));
                player(room, r.userId).addProperty("left", true);
                if (r.userId.equals(field(room, "link"))) {
                    endRound(room, false);
                }
            }
            return new JsonObject();
        });
        // Most rounds passed first, then most grabbed; the grade is the share of rounds passed
        server.route("GET", "v1/lark/rooms/{roomId}/rank", true, r -> {
            synchronized (store) {
                JsonObject room = room(r.params.get("roomId"));
                player(room, r.userId);
                List<JsonObject> players = new ArrayList<>();
                room.getAsJsonArray("players").forEach(p -> players.add(p.getAsJsonObject()));
                players.sort((a, b) -> a.get("passingTotal").getAsInt() != b.get("passingTotal").getAsInt()
                        ? b.get("passingTotal").getAsInt() - a.get("passingTotal").getAsInt()
                        : b.get("challengeTotal").getAsInt() - a.get("challengeTotal").getAsInt());
                int rounds = room.getAsJsonArray("songs").size();
                JsonArray ranks = new JsonArray();
                for (JsonObject p : players) {
                    JsonObject rank = new JsonObject();
                    for (String key : new String[]{"userId", "name", "avatar", "gender", "challengeTotal", "passingTotal", "giftTotal"}) {
                        rank.add(key, p.get(key));
                    }
                    int passed = p.get("passingTotal").getAsInt();
                    rank.addProperty("rank", ranks.size() + 1);
                    rank.addProperty("grade", passed == rounds ? "SSS" : passed * 5 >= rounds * 3 ? "S" : passed * 5 >= rounds * 2 ? "A" : passed > 0 ? "B" : "C");
                    rank.addProperty("desc", "抢到" + p.get("challengeTotal").getAsInt() + "首，唱对" + passed + "首");
                    rank.addProperty("isFollowee", store.isFollowing(r.userId, field(p, "userId")));
                    ranks.add(rank);
                }
                JsonObject out = new JsonObject();
                JsonArray team = room.getAsJsonObject("teams").getAsJsonArray(teamOf(room, r.userId));
                out.addProperty("isSingle", team == null || team.size() == 1);
                out.add("ranks", ranks);
                return out;
            }
        });
    }

    // ---- the team: its state to its members, and matching ----

    /** The team's state (23) to its IM group. */
    void teamChanged(JsonObject team) {
        JsonObject state = new JsonObject();
        state.addProperty("msgType", 23);
        state.addProperty("teamStatus", team.has("teamStatus") ? team.get("teamStatus").getAsInt() : 0);
        state.add("members", team.getAsJsonArray("members").deepCopy());
        toGroup(field(team, "teamId"), team.getAsJsonArray("members"), state);
    }

    /** The owner started matching: once matching has run, every team still matching goes into one room. */
    void startMatching(JsonObject team) {
        for (JsonElement m : team.getAsJsonArray("members")) {
            if (m.getAsJsonObject().get("gameStatus").getAsInt() != 1) {
                team.addProperty("teamStatus", 0);
                throw new ApiError(400, 40003, "还有队友没有准备");
            }
        }
        clock.schedule(() -> {
            synchronized (store) {
                if (team.has("teamStatus") && team.get("teamStatus").getAsInt() == 1) {
                    match();
                }
            }
        }, MATCH_MS, TimeUnit.MILLISECONDS);
    }

    private void match() {
        JsonObject room = new JsonObject();
        room.addProperty("roomId", store.randomHex(6) + "lk");
        room.addProperty("stage", 1);
        room.addProperty("link", 0);
        room.addProperty("over", false);
        room.addProperty("round", 0);
        JsonArray players = new JsonArray();
        JsonObject roomTeams = new JsonObject();
        JsonObject label = null;
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject team : teams.values()) {
            JsonArray members = team.getAsJsonArray("members");
            if (team.has("teamStatus") && team.get("teamStatus").getAsInt() == 1 && players.size() + members.size() <= 6) {
                JsonArray ids = new JsonArray();
                for (JsonElement m : members) {
                    JsonObject member = m.getAsJsonObject();
                    JsonObject player = new JsonObject();
                    for (String key : new String[]{"userId", "name", "avatar", "gender"}) {
                        player.add(key, member.get(key));
                    }
                    player.addProperty("motto", field(store.user(field(member, "userId")), "motto"));
                    player.addProperty("energy", ENERGY);
                    player.addProperty("passingTotal", 0);
                    player.addProperty("challengeTotal", 0);
                    player.addProperty("giftTotal", 0);
                    player.addProperty("isReal", true);
                    players.add(player);
                    ids.add(member.get("userId"));
                    // Back in the team room after the game, the others get ready again
                    member.addProperty("gameStatus", member.get("role").getAsInt() == 1 ? 1 : 0);
                }
                roomTeams.add(field(team, "teamId"), ids);
                team.addProperty("teamStatus", 0);
                label = label == null ? team.getAsJsonObject("songLabel") : label;
                matched.add(team);
            }
        }
        if (matched.isEmpty()) {
            return;
        }
        JsonArray songs = new JsonArray();
        for (JsonElement song : store.larkSongs) {
            if (songs.size() < ROUNDS && intParam(field(song.getAsJsonObject(), "labelId"), 1) == intParam(field(label, "labelId"), 1)) {
                // The intro clip's key is served under files/
                JsonObject copy = song.getAsJsonObject().deepCopy();
                if (copy.has("originUrl")) {
                    copy.addProperty("originUrl", Endpoints.fileUrl(store, field(copy, "originUrl")));
                }
                songs.add(copy);
            }
        }
        room.add("players", players);
        room.add("songs", songs);
        room.add("teams", roomTeams);
        rooms.put(field(room, "roomId"), room);
        JsonObject found = new JsonObject();
        found.addProperty("msgType", 24);
        found.addProperty("roomId", field(room, "roomId"));
        found.addProperty("stage", 1);
        found.add("players", players.deepCopy());
        found.add("songs", songs);
        found.add("songLabel", label);
        for (JsonObject team : matched) {
            toGroup(field(team, "teamId"), team.getAsJsonArray("members"), found);
        }
        // The app counts the game in (5 s) before the first round's countdown
        roundTimeout(room, GRAB_MS);
    }

    // ---- the rounds ----

    /** When the round's time runs out with no result, it ends as failed (its singer sent nothing, or no one grabbed it). */
    private void roundTimeout(JsonObject room, long ms) {
        int round = room.get("round").getAsInt() + 1;
        room.addProperty("round", round);
        clock.schedule(() -> {
            synchronized (store) {
                if (!room.get("over").getAsBoolean() && room.get("round").getAsInt() == round) {
                    endRound(room, false);
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    /** The round's result (26, 2 passed or 1 failed), or the game's (29) after the last round or when no one can sing. */
    private void endRound(JsonObject room, boolean passed) {
        String link = field(room, "link");
        for (JsonElement p : room.getAsJsonArray("players")) {
            JsonObject player = p.getAsJsonObject();
            if (field(player, "userId").equals(link)) {
                player.addProperty(passed ? "passingTotal" : "energy",
                        passed ? player.get("passingTotal").getAsInt() + 1 : Math.max(0, player.get("energy").getAsInt() - 1));
            }
        }
        boolean canSing = false;
        for (JsonElement p : room.getAsJsonArray("players")) {
            canSing |= !p.getAsJsonObject().has("left") && p.getAsJsonObject().get("energy").getAsInt() > 0;
        }
        int stage = room.get("stage").getAsInt();
        boolean over = !canSing || stage >= room.getAsJsonArray("songs").size();
        room.addProperty("over", over);
        room.addProperty("link", 0);
        room.addProperty("stage", over ? stage : stage + 1);
        JsonObject result = new JsonObject();
        result.addProperty("msgType", over ? 29 : 26);
        result.addProperty("stage", room.get("stage").getAsInt());
        result.addProperty("result", passed ? 2 : 1);
        result.addProperty("link", intParam(link, 0));
        result.add("players", room.getAsJsonArray("players").deepCopy());
        toRoom(room, result);
        if (!over) {
            roundTimeout(room, GRAB_MS);
        }
    }

    /** The recognizer's answer {status {code}, metadata {humming [{title}]}} names the song. */
    private static boolean recognized(String score, JsonObject song) {
        try {
            JsonObject answer = JsonParser.parseString(String.valueOf(score)).getAsJsonObject();
            if (answer.getAsJsonObject("status").get("code").getAsInt() == 0) {
                for (JsonElement found : answer.getAsJsonObject("metadata").getAsJsonArray("humming")) {
                    if (field(found.getAsJsonObject(), "title").equals(field(song, "name"))) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            // not an answer that names a song
        }
        return false;
    }

    private static JsonObject song(JsonObject room) {
        JsonArray songs = room.getAsJsonArray("songs");
        int at = room.get("stage").getAsInt() - 1;
        return at < songs.size() ? songs.get(at).getAsJsonObject() : null;
    }

    // ---- lookups and IM ----

    private JsonObject room(String roomId) {
        JsonObject room = rooms.get(roomId);
        if (room == null) {
            throw new ApiError(404, 40400, "no such room");
        }
        return room;
    }

    private static JsonObject player(JsonObject room, String userId) {
        for (JsonElement p : room.getAsJsonArray("players")) {
            if (field(p.getAsJsonObject(), "userId").equals(userId)) {
                return p.getAsJsonObject();
            }
        }
        throw new ApiError(403, 40300, "not in this room");
    }

    private static String teamOf(JsonObject room, String userId) {
        for (Map.Entry<String, JsonElement> team : room.getAsJsonObject("teams").entrySet()) {
            for (JsonElement id : team.getValue().getAsJsonArray()) {
                if (id.getAsString().equals(userId)) {
                    return team.getKey();
                }
            }
        }
        return "";
    }

    private static void memberOf(JsonObject team, String userId) {
        if (MusicLarkEndpoints.indexOf(team.getAsJsonArray("members"), userId) < 0) {
            throw new ApiError(403, 40300, "not in this team");
        }
    }

    private static void toRoom(JsonObject room, JsonObject message) {
        toGroup(field(room, "roomId"), room.getAsJsonArray("players"), message);
    }

    /** A message of the system account "5" to an IM group of these users (its members, with "5" that owns it): it reaches the one signed in to IM here if they are among them. */
    private static void toGroup(String groupId, JsonArray users, JsonObject message) {
        TIMManager im = TIMManager.getInstance();
        List<String> members = new ArrayList<>(java.util.Collections.singletonList("5"));
        users.forEach(user -> members.add(field(user.getAsJsonObject(), "userId")));
        TIMGroupManager.getInstance().importGroupMembers(groupId, members);
        if (MusicLarkEndpoints.indexOf(users, im.getLoginUser()) < 0) {
            return;
        }
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(message.toString().getBytes(StandardCharsets.UTF_8));
        TIMMessage out = new TIMMessage();
        out.addElement(elem);
        im.receive(TIMConversationType.Group, groupId, "5", out);
    }
}
