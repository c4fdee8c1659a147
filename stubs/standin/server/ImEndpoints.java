/*
 * Part of the API server stand-in (see ApiServer): the IM endpoints — the user sig IM signs in
 * with, the greeting box, chat rooms with their members, and search — answered from the Store.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
            JsonObject out = new JsonObject();
            out.addProperty("identifier", r.userId);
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
        server.route("GET", "v1/search", true, r -> {
            String q = String.valueOf(r.query.get("q")).toUpperCase();
            String key = r.query.getOrDefault("key", "");
            int start = Endpoints.intParam(r.query.get("start"), 0);
            JsonObject out = new JsonObject();
            synchronized (store) {
                if (q.equals("USER")) {
                    List<JsonObject> users = new ArrayList<>();
                    for (JsonObject u : store.users.values()) {
                        if (!u.get("userId").getAsString().equals(r.userId)
                                && (Endpoints.matches(u, "name", key) || u.get("userId").getAsString().equals(key))) {
                            JsonObject m = new JsonObject();
                            for (String f : new String[]{"userId", "name", "avatar", "gender", "note", "followersTotal"}) {
                                if (u.has(f)) {
                                    m.add(f, u.get(f));
                                }
                            }
                            users.add(m);
                        }
                    }
                    out.add("user", Endpoints.section("users", users, start));
                }
                if (q.equals("CHATROOM") || q.equals("RELATIONSHIP")) {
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
    }
}
