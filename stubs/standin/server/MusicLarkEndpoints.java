/*
 * Part of the API server stand-in (see ApiServer): the music-see ("iduet") endpoints — a user's
 * linked music homepages and uploaded playlists, per source (1 NetEase, 2 QQ Music) — and the lark
 * team endpoints: creating a team, reading it, joining it, getting ready (or, for the owner,
 * starting and cancelling matching) and leaving or removing a member; and the lark game settings.
 * The members learn each change from the team's IM group, and matching and the game go on in
 * LarkGameEndpoints.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.ApiServer.ApiError;

import static standin.server.Endpoints.field;
import static standin.server.Endpoints.intParam;

final class MusicLarkEndpoints {

    private MusicLarkEndpoints() {
    }

    /** A lark team holds at most this many members. */
    private static final int TEAM_SIZE = 6;

    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    static void register(ApiServer server) {
        Store store = server.store;
        // userId -> that user's homepages (one per source) and playlists, oldest first
        Map<String, Map<Integer, JsonObject>> homepages = new LinkedHashMap<>();
        Map<String, List<JsonObject>> playlists = new LinkedHashMap<>();
        // teamId -> team {teamId, members, songLabel, tuid}
        Map<String, JsonObject> teams = new LinkedHashMap<>();
        LarkGameEndpoints game = new LarkGameEndpoints(server, teams);
        game.register();

        // type 1: the homepages; type 2: a page of one source's playlists
        server.route("GET", "v1/iduet/{userId}", true, r -> {
            String userId = r.params.get("userId");
            JsonObject out = new JsonObject();
            synchronized (store) {
                if (intParam(r.query.get("type"), 1) == 1) {
                    JsonArray list = new JsonArray();
                    Map<Integer, JsonObject> mine = homepages.get(userId);
                    if (mine != null) {
                        mine.values().forEach(list::add);
                    }
                    out.add("homepages", list);
                    return out;
                }
                int source = intParam(r.query.get("source"), 1);
                int start = Math.max(0, intParam(r.query.get("start"), 0));
                int limit = Math.max(1, intParam(r.query.get("limit"), 10));
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject p : playlists.getOrDefault(userId, new ArrayList<>())) {
                    if (p.get("source").getAsInt() == source) {
                        all.add(p);
                    }
                }
                JsonArray page = new JsonArray();
                for (int i = start; i < Math.min(all.size(), start + limit); i++) {
                    page.add(all.get(i));
                }
                out.add("playlists", page);
                out.addProperty("end", start + page.size());
                out.addProperty("hasMore", start + page.size() < all.size());
            }
            return out;
        });
        // The shared text (or the QR code's link) must hold a link; the text before it names the entry
        server.route("POST", "v1/iduet/{userId}", true, r -> {
            String userId = r.params.get("userId");
            if (!userId.equals(r.userId)) {
                throw new ApiError(403, 40300, "not your music page");
            }
            int source = intParam(r.field("source"), 1);
            int type = intParam(r.field("type"), 1);
            String share = r.field("share");
            Matcher m = LINK.matcher(share == null ? "" : share);
            if (!m.find()) {
                throw new ApiError(400, 40000, "no link in share");
            }
            String link = m.group();
            String name = share.substring(0, m.start()).trim();
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name.isEmpty() ? link : name);
            entry.addProperty("image", "");
            entry.addProperty("link", link);
            entry.addProperty("source", source);
            synchronized (store) {
                if (type == 1) {
                    homepages.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(source, entry);
                } else {
                    List<JsonObject> mine = playlists.computeIfAbsent(userId, k -> new ArrayList<>());
                    mine.removeIf(p -> link.equals(field(p, "link")));
                    mine.add(entry);
                }
            }
            return entry;
        });

        // Lark teams: the creator is the owner (role 1) and ready
        server.route("POST", "v1/lark/teams", true, r -> {
            JsonObject team = new JsonObject();
            // Lark IM groups (team and room ids) end in "lk", which the chat list leaves out
            String teamId = UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "lk";
            team.addProperty("teamId", teamId);
            team.add("members", new JsonArray());
            JsonObject label = new JsonObject();
            label.addProperty("labelId", 1);
            label.addProperty("labelName", "热歌");
            team.add("songLabel", label);
            team.addProperty("tuid", intParam(r.userId, 0));
            synchronized (store) {
                team.getAsJsonArray("members").add(member(store, r.userId, 1, 1));
                teams.put(teamId, team);
            }
            return team;
        });
        server.route("GET", "v1/lark/teams/{teamId}/members", true, r -> {
            synchronized (store) {
                return team(teams, r.params.get("teamId"));
            }
        });
        // joinType 0: the caller joins (from an invitation or a shared token)
        server.route("POST", "v1/lark/teams/{teamId}/members", true, r -> {
            synchronized (store) {
                JsonObject team = team(teams, r.params.get("teamId"));
                JsonArray members = team.getAsJsonArray("members");
                if (indexOf(members, r.userId) < 0) {
                    if (members.size() >= TEAM_SIZE) {
                        throw new ApiError(400, 40001, "team is full");
                    }
                    members.add(member(store, r.userId, 0, 0));
                    game.teamChanged(team);
                }
                return team;
            }
        });
        // The caller's ready state (gameStatus 1 ready, 0 not); the owner's state is the team's:
        // 1 starts matching, 0 cancels it
        server.route("POST", "v1/lark/teams/{teamId}/members/ready", true, r -> {
            int gameStatus = intParam(r.field("gameStatus"), 0);
            synchronized (store) {
                JsonObject team = team(teams, r.params.get("teamId"));
                JsonArray members = team.getAsJsonArray("members");
                int at = indexOf(members, r.userId);
                if (at < 0) {
                    throw new ApiError(404, 40400, "not in this team");
                }
                JsonObject member = members.get(at).getAsJsonObject();
                member.addProperty("gameStatus", gameStatus);
                if (member.get("role").getAsInt() == 1) {
                    team.addProperty("teamStatus", gameStatus);
                    if (gameStatus == 1) {
                        game.startMatching(team);
                    }
                }
                game.teamChanged(team);
                JsonObject out = new JsonObject();
                out.addProperty("teamStatus", team.has("teamStatus") ? team.get("teamStatus").getAsInt() : 0);
                out.add("members", members);
                return out;
            }
        });
        // The game settings: the quick chat phrases offered in the room's chat
        server.route("GET", "v1/lark/setting", true, r -> {
            synchronized (store) {
                return store.larkSettings;
            }
        });
        // A member leaves (userId is the caller), or the owner removes one; an emptied team ends,
        // and when the owner leaves the next member becomes owner
        server.route("DELETE", "v1/lark/teams/{teamId}/members", true, r -> {
            String teamId = r.params.get("teamId");
            String userId = r.query.get("userId") == null ? r.userId : String.valueOf(intParam(r.query.get("userId"), 0));
            synchronized (store) {
                JsonObject team = team(teams, teamId);
                JsonArray members = team.getAsJsonArray("members");
                int at = indexOf(members, userId);
                if (at < 0) {
                    throw new ApiError(404, 40400, "not in this team");
                }
                if (!userId.equals(r.userId)) {
                    int me = indexOf(members, r.userId);
                    if (me < 0 || members.get(me).getAsJsonObject().get("role").getAsInt() != 1) {
                        throw new ApiError(403, 40300, "only the owner removes members");
                    }
                }
                boolean wasOwner = members.get(at).getAsJsonObject().get("role").getAsInt() == 1;
                members.remove(at);
                if (members.size() == 0) {
                    teams.remove(teamId);
                } else if (wasOwner) {
                    members.get(0).getAsJsonObject().addProperty("role", 1);
                }
                if (members.size() > 0) {
                    game.teamChanged(team);
                }
            }
            if (!userId.equals(r.userId)) {
                JsonObject kicked = new JsonObject();
                kicked.addProperty("msgType", 5378);
                kicked.addProperty("content", "你已被移出队伍");
                server.push(userId, kicked);
            }
            return new JsonObject();
        });
    }

    static JsonObject team(Map<String, JsonObject> teams, String teamId) {
        JsonObject team = teams.get(teamId);
        if (team == null) {
            throw new ApiError(404, 40400, "no such team");
        }
        return team;
    }

    static int indexOf(JsonArray members, String userId) {
        for (int i = 0; i < members.size(); i++) {
            if (userId.equals(field(members.get(i).getAsJsonObject(), "userId"))) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject member(Store store, String userId, int role, int gameStatus) {
        JsonObject user = store.user(userId);
        JsonObject m = new JsonObject();
        m.addProperty("userId", intParam(userId, 0));
        m.addProperty("name", user != null && user.has("name") ? user.get("name").getAsString() : "");
        m.addProperty("avatar", user != null && user.has("avatar") ? user.get("avatar").getAsString() : "");
        m.addProperty("gender", user != null && user.has("gender") ? user.get("gender").getAsInt() : 0);
        m.addProperty("role", role);
        m.addProperty("gameStatus", gameStatus);
        return m;
    }
}
