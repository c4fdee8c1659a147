/*
 * Part of the API server stand-in (see ApiServer): the IM endpoints — the user sig IM signs in
 * with, the greeting box, chat rooms with their members, and search — answered from the Store.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.server.ApiServer.ApiError;

final class ImEndpoints {

    private ImEndpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;
        server.route("GET", "v1/qcloud/token", true, r -> {
            // As the server imports its accounts into IM: the IM side knows each user's name and avatar
            synchronized (store) {
                for (JsonObject u : store.users.values()) {
                    TIMFriendshipManager.getInstance().setProfile(Endpoints.field(u, "userId"), Endpoints.field(u, "name"), Endpoints.field(u, "avatar"));
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("identifier", r.userId);
            // The user sig here is a random UUID kept per user, unlike Tencent Cloud IM, where the
            // user sig is a signed ticket made with the app's secret key that the IM service
            // checks at login.
            out.addProperty("userSig", store.imSigs.computeIfAbsent(r.userId, id -> UUID.randomUUID().toString()));
            return out;
        });
        server.route("GET", "v1/notification/greets", true, r -> {
            synchronized (store) {
                List<JsonObject> all = store.greets.getOrDefault(r.userId, new ArrayList<>());
                JsonObject out = Endpoints.section("greets", all, Endpoints.intParam(r.query.get("start"), 0));
                out.addProperty("next", out.get("end").getAsInt());
                return out;
            }
        });
        server.route("POST", "v1/notification/greet/read", true, r -> {
            int greetId = Endpoints.intParam(r.field("greetId"), 0);
            synchronized (store) {
                for (JsonObject g : store.greets.getOrDefault(r.userId, new ArrayList<>())) {
                    if (greetId == 0 || g.get("greetId").getAsInt() == greetId) {
                        g.addProperty("unRead", false);
                    }
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("greetId", greetId);
            return out;
        });
        server.route("GET", "v1/users/chatrooms", true, r -> {
            JsonArray rooms = new JsonArray();
            synchronized (store) {
                for (String roomId : store.chatrooms.keySet()) {
                    JsonObject room = store.roomFor(roomId, r.userId);
                    if (room != null && rooms.size() < Endpoints.intParam(r.query.get("limit"), 100)) {
                        rooms.add(room);
                    }
                }
            }
            JsonObject out = new JsonObject();
            out.add("rooms", rooms);
            return out;
        });
        server.route("POST", "v1/chatrooms", true, r -> {
            synchronized (store) {
                String roomId = String.valueOf(100000 + store.chatrooms.size() + 1);
                JsonObject room = new JsonObject();
                room.addProperty("roomId", roomId);
                room.addProperty("name", r.field("name"));
                room.addProperty("icon", r.field("icon"));
                room.addProperty("notice", "");
                room.addProperty("ownerId", Integer.parseInt(r.userId));
                Map<String, JsonObject> members = new LinkedHashMap<>();
                members.put(r.userId, Endpoints.member(store.user(r.userId), 2));
                JsonArray invited = r.json != null && r.json.has("members") ? r.json.getAsJsonArray("members") : new JsonArray();
                for (JsonElement id : invited) {
                    JsonObject user = store.user(id.getAsString());
                    if (user != null) {
                        members.put(id.getAsString(), Endpoints.member(user, 1));
                    }
                }
                store.chatrooms.put(roomId, room);
                store.roomMembers.put(roomId, members);
                TIMGroupManager.getInstance().importGroupMembers(roomId, members.keySet());
                return store.roomFor(roomId, r.userId);
            }
        });
        server.route("GET", "v1/chatrooms/{roomId}", true, r -> {
            JsonObject room = store.roomFor(r.params.get("roomId"), r.userId);
            if (room == null) {
                throw new ApiError(403, 10010, "not a member of this room");
            }
            return room;
        });
        server.route("PUT", "v1/chatrooms/{roomId}", true, r -> {
            synchronized (store) {
                String roomId = r.params.get("roomId");
                if (Endpoints.members(store, roomId, r.userId).get(r.userId).get("memberType").getAsInt() != 2) {
                    throw new ApiError(403, 10007, "only the admin edits the room");
                }
                JsonObject room = store.chatrooms.get(roomId);
                for (String field : new String[]{"name", "notice", "icon"}) {
                    if (r.field(field) != null) {
                        room.addProperty(field, r.field(field));
                    }
                }
                JsonObject out = store.roomFor(roomId, r.userId);
                out.addProperty("isAuditing", false);
                return out;
            }
        });
        server.route("GET", "v1/chatrooms/{roomId}/members", true, r -> {
            JsonArray list = new JsonArray();
            synchronized (store) {
                Endpoints.members(store, r.params.get("roomId"), r.userId).values().forEach(list::add);
            }
            JsonObject out = new JsonObject();
            out.add("members", list);
            return out;
        });
        server.route("POST", "v1/chatrooms/{roomId}/members", true, r -> {
            synchronized (store) {
                Map<String, JsonObject> members = Endpoints.members(store, r.params.get("roomId"), r.userId);
                JsonArray invited = r.json != null && r.json.has("members") ? r.json.getAsJsonArray("members") : new JsonArray();
                for (JsonElement id : invited) {
                    JsonObject user = store.user(id.getAsString());
                    if (user != null && !members.containsKey(id.getAsString())) {
                        members.put(id.getAsString(), Endpoints.member(user, 1));
                    }
                }
                TIMGroupManager.getInstance().importGroupMembers(r.params.get("roomId"), members.keySet());
                return store.roomFor(r.params.get("roomId"), r.userId);
            }
        });
        server.route("DELETE", "v1/chatrooms/{roomId}/members", true, r -> {
            synchronized (store) {
                String roomId = r.params.get("roomId");
                Map<String, JsonObject> members = Endpoints.members(store, roomId, r.userId);
                String target = r.query.getOrDefault("member", r.userId);
                if (!target.equals(r.userId) && members.get(r.userId).get("memberType").getAsInt() != 2) {
                    throw new ApiError(403, 10007, "only the admin removes members");
                }
                members.remove(target);
                TIMGroupManager.getInstance().importGroupMembers(roomId, members.keySet());
                JsonObject out = new JsonObject();
                out.addProperty("roomId", roomId);
                out.addProperty("memberTotal", members.size());
                return out;
            }
        });
        server.route("GET", "v1/chatrooms/{roomId}/me", true, r -> {
            synchronized (store) {
                return Endpoints.members(store, r.params.get("roomId"), r.userId).get(r.userId).deepCopy();
            }
        });
        server.route("PUT", "v1/chatrooms/{roomId}/me", true, r -> {
            synchronized (store) {
                JsonObject me = Endpoints.members(store, r.params.get("roomId"), r.userId).get(r.userId);
                if (r.field("nickname") != null) {
                    me.addProperty("nickname", r.field("nickname"));
                }
                if (r.field("isShowNickname") != null) {
                    me.addProperty("isShowNickname", Boolean.parseBoolean(r.field("isShowNickname")));
                }
                return me.deepCopy();
            }
        });
        // Search: q is the app's SearchScope, 1 users, 2 my relationships (friends, followees,
        // followers and groups), 3 friends, 4 followees, 5 followers, 6 groups; names holding the key
        server.route("GET", "v1/search", true, r -> {
            int q = Endpoints.intParam(r.query.get("q"), 0);
            String key = r.query.getOrDefault("key", "");
            int start = Endpoints.intParam(r.query.get("start"), 0);
            JsonObject out = new JsonObject();
            synchronized (store) {
                if (q == 1) {
                    out.add("user", Endpoints.section("users", foundUsers(store, r.userId, -1, key), start));
                }
                if (q == 2 || q == 3) {
                    out.add("friend", Endpoints.section("friends", foundUsers(store, r.userId, 3, key), start));
                }
                if (q == 2 || q == 4) {
                    out.add("followee", Endpoints.section("followees", foundUsers(store, r.userId, 1, key), start));
                }
                if (q == 2 || q == 5) {
                    out.add("follower", Endpoints.section("followers", foundUsers(store, r.userId, 2, key), start));
                }
                if (q == 2 || q == 6) {
                    List<JsonObject> rooms = new ArrayList<>();
                    for (String roomId : store.chatrooms.keySet()) {
                        JsonObject room = store.roomFor(roomId, r.userId);
                        if (room != null && Endpoints.matches(room, "name", key)) {
                            rooms.add(room);
                        }
                    }
                    out.add("chatroom", Endpoints.section("chatrooms", rooms, start));
                }
            }
            return out;
        });

        // Red envelopes: the money (口粮) leaves the sender's balance at once (40003 when it is
        // short); a one-to-one envelope is one packet, a room's is split into "quantity" packets.
        server.route("GET", "v1/chat/rp/icons", true, r -> {
            JsonArray groups = new JsonArray();
            synchronized (store) {
                for (JsonElement g : store.rpIconGroups) {
                    // Stored icon paths are files of this server; they are answered as full urls.
                    JsonObject group = g.getAsJsonObject().deepCopy();
                    JsonArray icons = new JsonArray();
                    if (group.has("icons")) {
                        for (JsonElement icon : group.getAsJsonArray("icons")) {
                            String url = icon.getAsString();
                            icons.add(url.contains("://") ? url : store.baseUrl + url);
                        }
                    }
                    group.add("icons", icons);
                    groups.add(group);
                }
            }
            JsonObject out = new JsonObject();
            out.add("iconGroups", groups);
            return out;
        });
        server.route("POST", "v1/chat/rp/send/{receiverId}", true, r -> {
            if (store.user(r.params.get("receiverId")) == null) {
                throw new ApiError(404, 40400, "no such user");
            }
            return sendEnvelope(store, r, r.params.get("receiverId"), null, 1);
        });
        server.route("POST", "v1/chatrooms/{roomId}/rp/send", true, r -> {
            String roomId = r.params.get("roomId");
            synchronized (store) {
                if (!store.roomMembers.getOrDefault(roomId, new LinkedHashMap<>()).containsKey(r.userId)) {
                    throw new ApiError(403, 10010, "not a member of this room");
                }
            }
            return sendEnvelope(store, r, null, roomId, Endpoints.intParam(r.field("quantity"), 1));
        });
        server.route("PUT", "v1/chat/rp/receive/{rpId}", true, r -> receiveEnvelope(store, r, null));
        server.route("PUT", "v1/chatrooms/{roomId}/rp/receive/{rpId}", true, r -> receiveEnvelope(store, r, r.params.get("roomId")));

        // A friend's settings (as {"answerFree": bool}) and the note (remark name) given to them
        server.route("GET", "v1/users/friends/{friendId}/settings", true, r -> {
            synchronized (store) {
                return friendSettings(store, r.userId, r.params.get("friendId")).deepCopy();
            }
        });
        server.route("POST", "v1/users/friends/{friendId}/settings", true, r -> {
            synchronized (store) {
                JsonObject settings = friendSettings(store, r.userId, r.params.get("friendId"));
                if (r.json != null) {
                    for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
                        settings.add(e.getKey(), e.getValue());
                    }
                }
                return settings.deepCopy();
            }
        });
        server.route("POST", "v1/users/friends/{friendId}/note", true, r -> {
            String note = r.field("note") == null ? "" : r.field("note");
            synchronized (store) {
                store.settingsOf(r.userId, "notes").addProperty(r.params.get("friendId"), note);
            }
            JsonObject out = new JsonObject();
            out.addProperty("friendId", Integer.parseInt(r.params.get("friendId")));
            out.addProperty("note", note);
            return out;
        });
        server.route("DELETE", "v1/users/friends/{friendId}/note", true, r -> {
            synchronized (store) {
                store.settingsOf(r.userId, "notes").remove(r.params.get("friendId"));
            }
            JsonObject out = new JsonObject();
            out.addProperty("friendId", Integer.parseInt(r.params.get("friendId")));
            return out;
        });
        // The thumbnail of a sent read-destroy image, kept with the sender and time
        server.route("POST", "v1/chat/image/report", true, r -> {
            JsonObject report = new JsonObject();
            report.addProperty("userId", r.userId);
            report.addProperty("imageUrl", r.field("imageUrl"));
            report.addProperty("time", System.currentTimeMillis() / 1000);
            synchronized (store) {
                store.imageReports.add(report);
            }
            return new JsonObject();
        });
    }

    private static JsonObject friendSettings(Store store, String userId, String friendId) {
        JsonObject all = store.settingsOf(userId, "friends");
        if (!all.has(friendId)) {
            JsonObject settings = new JsonObject();
            settings.addProperty("answerFree", false);
            all.add(friendId, settings);
        }
        return all.getAsJsonObject(friendId);
    }

    private static int balanceOf(JsonObject user) {
        return user.has("balance") && !user.get("balance").isJsonNull() ? user.get("balance").getAsInt() : 0;
    }

    /** Takes money from the sender and keeps the packets; answers {rpId, balance}. */
    private static JsonObject sendEnvelope(Store store, ApiServer.Request r, String receiverId, String roomId, int quantity) {
        int money = Endpoints.intParam(r.field("money"), 0);
        if (money <= 0 || quantity <= 0 || money < quantity) {
            throw new ApiError(400, 40000, "invalid amount");
        }
        synchronized (store) {
            JsonObject sender = store.user(r.userId);
            int balance = balanceOf(sender);
            if (balance < money) {
                throw new ApiError(400, 40003, "balance not enough");
            }
            sender.addProperty("balance", balance - money);
            JsonObject envelope = new JsonObject();
            int rpId = ++store.lastRpId;
            envelope.addProperty("rpId", rpId);
            envelope.addProperty("senderId", r.userId);
            if (receiverId != null) {
                envelope.addProperty("receiverId", receiverId);
            }
            if (roomId != null) {
                envelope.addProperty("roomId", roomId);
            }
            envelope.addProperty("content", r.field("content"));
            envelope.addProperty("icon", r.field("icon"));
            // Even shares; the first packets take the remainder, one 口粮 each.
            JsonArray packets = new JsonArray();
            for (int i = 0; i < quantity; i++) {
                packets.add(money / quantity + (i < money % quantity ? 1 : 0));
            }
            envelope.add("packets", packets);
            envelope.add("receivers", new JsonObject());
            store.redEnvelopes.put(rpId, envelope);
            JsonObject out = new JsonObject();
            out.addProperty("rpId", rpId);
            out.addProperty("balance", sender.get("balance").getAsInt());
            return out;
        }
    }

    /**
     * Gives the next packet to the caller once: {money, balance, tips}. The sender of a one-to-one
     * envelope cannot take it; when the packets are gone, or the caller took one before, money is 0
     * and the tip says so.
     */
    private static JsonObject receiveEnvelope(Store store, ApiServer.Request r, String roomId) {
        int rpId = Endpoints.intParam(r.params.get("rpId"), 0);
        synchronized (store) {
            JsonObject envelope = store.redEnvelopes.get(rpId);
            if (envelope == null || (roomId != null && !roomId.equals(envelope.has("roomId") ? envelope.get("roomId").getAsString() : null))) {
                throw new ApiError(404, 40400, "no such red envelope");
            }
            if (envelope.has("receiverId") && !envelope.get("receiverId").getAsString().equals(r.userId)) {
                throw new ApiError(403, 40300, "not your red envelope");
            }
            JsonObject receivers = envelope.getAsJsonObject("receivers");
            JsonArray packets = envelope.getAsJsonArray("packets");
            JsonObject user = store.user(r.userId);
            JsonArray tips = new JsonArray();
            int money = 0;
            if (receivers.has(r.userId)) {
                tips.add("你已经领过这个红包了");
            } else if (receivers.size() >= packets.size()) {
                tips.add("红包已被领完");
            } else {
                money = packets.get(receivers.size()).getAsInt();
                receivers.addProperty(r.userId, money);
                user.addProperty("balance", balanceOf(user) + money);
                JsonObject sender = store.user(envelope.get("senderId").getAsString());
                String name = user.has("name") ? user.get("name").getAsString() : r.userId;
                tips.add(name + "领取了" + (sender != null && sender.has("name") ? sender.get("name").getAsString() : "") + "的红包");
            }
            JsonObject out = new JsonObject();
            out.addProperty("money", money);
            out.addProperty("balance", balanceOf(user));
            out.add("tips", tips);
            return out;
        }
    }

    /**
     * A stranger's like (a follow not followed back) greets its receiver: a voice greeting (the
     * follow's voice, voiceLen, content and source) goes into their greeting box, and their app is
     * told the box's counts (counts) and the latest greeting (TCP 5634).
     */
    static void greet(ApiServer server, String from, String to, ApiServer.Request r) {
        Store store = server.store;
        JsonObject sender = store.user(from);
        String voice = r.field("voice");
        long now = System.currentTimeMillis() / 1000;
        JsonObject push = new JsonObject();
        synchronized (store) {
            List<JsonObject> box = store.greets.computeIfAbsent(to, k -> new ArrayList<>());
            if (voice != null && !voice.isEmpty()) {
                JsonObject user = new JsonObject();
                for (String f : new String[]{"userId", "name", "avatar", "gender"}) {
                    if (sender.has(f)) {
                        user.add(f, sender.get(f));
                    }
                }
                JsonObject audio = new JsonObject();
                audio.addProperty("url", Endpoints.fileUrl(store, voice));
                audio.addProperty("length", Endpoints.intParam(r.field("voiceLen"), 0));
                audio.addProperty("content", r.field("content"));
                JsonObject greet = new JsonObject();
                greet.addProperty("greetId", box.stream().mapToInt(g -> g.get("greetId").getAsInt()).max().orElse(0) + 1);
                greet.add("user", user);
                greet.add("audio", audio);
                greet.addProperty("source", r.field("source"));
                greet.addProperty("createdTime", now);
                greet.addProperty("unRead", true);
                box.add(0, greet);
            }
            counts(store, to, box, push);
        }
        JsonObject latest = new JsonObject();
        latest.addProperty("senderName", Endpoints.field(sender, "name"));
        latest.addProperty("content", r.field("content") == null ? "" : r.field("content"));
        latest.addProperty("latestIsAudio", voice != null && !voice.isEmpty());
        latest.addProperty("createdTime", now);
        push.addProperty("msgType", 5634);
        push.addProperty("userId", Integer.parseInt(from));
        push.addProperty("isAdd", true);
        push.addProperty("currentIsAudio", latest.get("latestIsAudio").getAsBoolean());
        push.add("greet", latest);
        server.push(to, push);
    }

    /**
     * A like withdrawn (from no longer follows to): their greetings leave to's box, and to's app,
     * when the box counted them, is told (TCP 5634, isAdd false) with the counts and the box's
     * latest greeting, none when nobody is left in it (the chat tab's row hides).
     */
    static void ungreet(ApiServer server, String from, String to) {
        Store store = server.store;
        JsonObject push = new JsonObject();
        synchronized (store) {
            List<JsonObject> box = store.greets.getOrDefault(to, new ArrayList<>());
            boolean voice = box.removeIf(g -> from.equals(Endpoints.field(g.getAsJsonObject("user"), "userId")));
            if (!voice && store.isFollowing(to, from)) {
                return;
            }
            counts(store, to, box, push);
            push.addProperty("currentIsAudio", voice);
            if (!box.isEmpty() || push.get("staticGreetCount").getAsLong() > 0) {
                JsonObject latest = new JsonObject();
                JsonObject last = box.isEmpty() ? null : box.get(0);
                latest.addProperty("senderName", last == null ? "" : Endpoints.field(last.getAsJsonObject("user"), "name"));
                latest.addProperty("content", last == null ? "" : Endpoints.field(last.getAsJsonObject("audio"), "content"));
                latest.addProperty("latestIsAudio", last != null);
                latest.addProperty("createdTime", last == null ? System.currentTimeMillis() / 1000 : last.get("createdTime").getAsLong());
                push.add("greet", latest);
            }
        }
        push.addProperty("msgType", 5634);
        push.addProperty("userId", Integer.parseInt(from));
        push.addProperty("isAdd", false);
        server.push(to, push);
    }

    /** The box's counts: staticGreetCount the users who like them and whom they don't like back, audioGreetCount the unread voice greetings. */
    private static void counts(Store store, String to, List<JsonObject> box, JsonObject push) {
        push.addProperty("staticGreetCount", store.users.keySet().stream().filter(id -> Endpoints.relationOf(store, to, id) == 2).count());
        push.addProperty("audioGreetCount", box.stream().filter(g -> g.has("unRead") && g.get("unRead").getAsBoolean()).count());
    }

    /** Users other than me whose name holds the key (or, for relation -1, anyone, also by id) in the relation (Endpoints.relationOf). */
    private static List<JsonObject> foundUsers(Store store, String me, int relation, String key) {
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject u : store.users.values()) {
            String id = u.get("userId").getAsString();
            boolean related = relation < 0 ? Endpoints.matches(u, "name", key) || id.equals(key)
                    : Endpoints.matches(u, "name", key) && Endpoints.relationOf(store, me, id) == relation;
            if (!id.equals(me) && related) {
                JsonObject m = new JsonObject();
                for (String f : new String[]{"userId", "name", "avatar", "gender", "note", "followersTotal"}) {
                    if (u.has(f)) {
                        m.add(f, u.get(f));
                    }
                }
                users.add(m);
            }
        }
        return users;
    }
}
