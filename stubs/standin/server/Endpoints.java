/*
 * Part of the API server stand-in (see ApiServer): the endpoints the app's jobs call, each
 * answered from the Store. Later jobs add theirs here.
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

final class Endpoints {

    private Endpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;
        registerIm(server);

        // Start: domains, service contacts, splash ads
        server.route("GET", "v1/sys/domains", false, r -> {
            JsonObject host = new JsonObject();
            host.addProperty("domain", store.baseUrl);
            host.addProperty("sslAddress", "");
            JsonArray http = new JsonArray();
            http.add(host);
            JsonArray tcp = new JsonArray();
            store.tcpServers.forEach(tcp::add);
            JsonArray web = new JsonArray();
            web.add(store.baseUrl + "web/");
            JsonObject out = new JsonObject();
            out.add("httpServers", http);
            out.add("tcpServers", tcp);
            out.add("webBaseUrl", web);
            out.addProperty("officialWebsiteURL", store.baseUrl);
            return out;
        });
        server.route("GET", "v1/sys/service", false, r -> store.serviceContact);
        server.route("GET", "v1/ads", false, r -> {
            String type = r.query.get("type");
            JsonArray list = new JsonArray();
            synchronized (store) {
                for (JsonObject ad : store.ads) {
                    if (type == null || type.equals(ad.get("type").getAsString())) {
                        JsonObject copy = ad.deepCopy();
                        String image = copy.get("image").getAsString();
                        if (!image.contains("://")) {
                            copy.addProperty("image", store.baseUrl + image);
                        }
                        list.add(copy);
                    }
                }
            }
            JsonObject out = new JsonObject();
            out.add("ads", list);
            return out;
        });
        server.route("POST", "v1/ads/{adsId}/click", false, r -> {
            int id = Integer.parseInt(r.params.get("adsId"));
            if (store.findAd(id) == null) {
                throw new ApiError(404, 40400, "no such ad");
            }
            int clicks = store.adClicks.merge(id, 1, Integer::sum);
            JsonObject out = new JsonObject();
            out.addProperty("adsId", id);
            out.addProperty("clicks", clicks);
            return out;
        });
        server.route("GET", "files/{name}", false, r -> {
            byte[] data = store.files.get(r.params.get("name"));
            if (data == null) {
                throw new ApiError(404, 40400, "no such file");
            }
            return data;
        });

        // Sign-in: captcha and SMS codes, login by password / code / SNS, register, passwords
        server.route("POST", "v1/accounts/captcha", false, r -> {
            String mobile = required(r, "mobile");
            boolean unBinded = "true".equals(r.field("unBinded"));
            boolean needsFree = SOURCES_NEEDING_FREE_NUMBER.contains(String.valueOf(r.field("source")));
            JsonObject owner = store.userByMobile(mobile);
            if (needsFree && owner != null && !unBinded && !owner.get("userId").getAsString().equals(r.userId)) {
                throw new ApiError(409, 40901, "该手机号已绑定其他帐号");
            }
            return new JsonObject();
        });
        server.route("GET", "v1/accounts/getcaptcha", false, r -> {
            String challenge = store.randomHex(16);
            store.challenges.add(challenge);
            JsonObject out = new JsonObject();
            out.addProperty("success", 1);
            out.addProperty("gt", "standin");
            out.addProperty("challenge", challenge);
            out.addProperty("new_captcha", true);
            return out;
        });
        server.route("POST", "v1/accounts/sms", false, r -> {
            String mobile = required(r, "mobile");
            String validate = r.field("geetest_validate");
            if (!store.challenges.remove(String.valueOf(r.field("geetest_challenge"))) || validate == null || validate.isEmpty()) {
                throw new ApiError(400, 40004, "验证未通过");
            }
            System.out.println("[api-server] SMS to " + mobile + ": 验证码 " + store.newSmsCode(mobile));
            return new JsonObject();
        });
        server.route("POST", "v1/accounts/sms/verify", false, r -> {
            checkCode(store, r);
            return new JsonObject();
        });
        server.route("POST", "oauth/token", false, r -> {
            String userId = r.field("mobile") != null ? null : r.field("userId");
            JsonObject user = userId != null ? store.user(userId) : store.userByMobile(r.field("mobile"));
            if (user == null) {
                throw new ApiError(404, 40902, "该帐号未注册");
            }
            String password = store.passwords.get(user.get("userId").getAsString());
            if (password == null || !password.equals(r.field("password"))) {
                throw new ApiError(400, 40006, "帐号或密码错误");
            }
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/login", false, r -> {
            checkCode(store, r);
            JsonObject user = store.userByMobile(r.field("mobile"));
            if (user == null) {
                user = store.newUser();
                store.setMobile(user, r.field("mobile"));
            }
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/login/sns", false, r -> {
            String key = required(r, "snsType") + ":" + required(r, "openid");
            JsonObject user = store.user(String.valueOf(store.snsAccounts.get(key)));
            if (user == null) {
                user = store.newUser();
                user.addProperty("snsType", Integer.parseInt(r.field("snsType")));
                user.addProperty("isNeedMobile", true);
                if (r.field("name") != null) {
                    user.addProperty("name", r.field("name"));
                }
                store.snsAccounts.put(key, user.get("userId").getAsString());
            }
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/register", false, r -> {
            checkCode(store, r);
            JsonObject owner = store.userByMobile(r.field("mobile"));
            if (owner != null && !"true".equals(r.field("unBinded"))) {
                throw new ApiError(409, 40901, "该手机号已绑定其他帐号");
            }
            JsonObject user = store.newUser();
            store.setMobile(user, r.field("mobile"));
            setPassword(store, user, required(r, "password"));
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/settings/pwd/forgot", false, r -> {
            checkCode(store, r);
            JsonObject user = registered(store, r.field("mobile"));
            setPassword(store, user, required(r, "password"));
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/settings/pwd/reset", false, r -> {
            JsonObject user;
            if (r.field("oldPassword") != null) {
                user = store.user(String.valueOf(r.userId));
                if (user == null) {
                    throw new ApiError(401, 40101, "unauthorized");
                }
                if (!r.field("oldPassword").equals(store.passwords.get(r.userId))) {
                    throw new ApiError(400, 40006, "旧密码错误");
                }
            } else {
                checkCode(store, r);
                user = registered(store, r.field("mobile"));
            }
            setPassword(store, user, required(r, "password"));
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/settings/mobile/bind", true, r -> {
            checkCode(store, r);
            JsonObject owner = store.userByMobile(r.field("mobile"));
            if (owner != null && !owner.get("userId").getAsString().equals(r.userId) && !"true".equals(r.field("unBinded"))) {
                throw new ApiError(409, 40901, "该手机号已绑定其他帐号");
            }
            store.setMobile(store.user(r.userId), r.field("mobile"));
            return new JsonObject();
        });
        server.route("POST", "v1/accounts/settings", true, r -> {
            JsonObject user = store.user(r.userId);
            for (String key : new String[]{"name", "avatar"}) {
                if (r.field(key) != null) {
                    user.addProperty(key, r.field(key));
                }
            }
            if (r.field("gender") != null) {
                user.addProperty("gender", Integer.parseInt(r.field("gender")));
            }
            if (user.has("name") && user.get("gender").getAsInt() != 0) {
                user.addProperty("state", 1);
            }
            return new JsonObject();
        });
        server.route("POST", "v1/accounts/logout", true, r -> {
            String auth = r.header("Authorization");
            store.tokens.remove(auth.trim().substring(auth.trim().lastIndexOf(' ') + 1));
            return new JsonObject();
        });

        // Session: touch, then the signed-in user
        server.route("POST", "oauth/touch", false, r -> {
            String clientId = r.field("client_id");
            if (clientId == null) {
                throw new ApiError(400, 40000, "client_id missing");
            }
            synchronized (store) {
                store.touches.add(clientId);
            }
            JsonObject out = new JsonObject();
            out.addProperty("client_id", clientId);
            return out;
        });
        server.route("GET", "oauth/me", true, r -> {
            JsonObject user = store.user(r.userId);
            if (user == null) {
                throw new ApiError(401, 40101, "no such user");
            }
            String source = r.header("X-PW-Source");
            if (source != null) {
                user.addProperty("lastSource", source);
            }
            return user;
        });
    }

    private static int intParam(String value, int fallback) {
        try {
            return value == null ? fallback : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, JsonObject> members(Store store, String roomId, String userId) {
        Map<String, JsonObject> members = store.roomMembers.get(roomId);
        if (members == null || !members.containsKey(userId)) {
            throw new ApiError(403, 10010, "not a member of this room");
        }
        return members;
    }

    private static JsonObject member(JsonObject user, int memberType) {
        JsonObject m = new JsonObject();
        m.addProperty("userId", user.get("userId").getAsInt());
        m.addProperty("nickname", user.has("name") ? user.get("name").getAsString() : "");
        m.addProperty("avatar", user.has("avatar") ? user.get("avatar").getAsString() : "");
        m.addProperty("memberType", memberType);
        m.addProperty("isShowNickname", false);
        return m;
    }

    private static JsonObject section(String listName, List<JsonObject> all, int start) {
        JsonArray page = new JsonArray();
        for (int i = start; i < all.size() && page.size() < 20; i++) {
            page.add(all.get(i));
        }
        JsonObject out = new JsonObject();
        out.add(listName, page);
        out.addProperty("hasMore", start + page.size() < all.size());
        out.addProperty("end", start + page.size());
        return out;
    }

    private static boolean matches(JsonObject o, String field, String key) {
        return o.has(field) && o.get(field).getAsString().toLowerCase().contains(key.toLowerCase());
    }

    /** IM: the user sig IM signs in with, greetings, chat rooms and search. */
    private static void registerIm(ApiServer server) {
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
                JsonObject out = section("greets", all, intParam(r.query.get("start"), 0));
                out.addProperty("next", out.get("end").getAsInt());
                return out;
            }
        });
        server.route("POST", "v1/notification/greet/read", true, r -> {
            int greetId = intParam(r.field("greetId"), 0);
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
                    if (room != null && rooms.size() < intParam(r.query.get("limit"), 100)) {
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
                members.put(r.userId, member(store.user(r.userId), 2));
                JsonArray invited = r.json != null && r.json.has("members") ? r.json.getAsJsonArray("members") : new JsonArray();
                for (JsonElement id : invited) {
                    JsonObject user = store.user(id.getAsString());
                    if (user != null) {
                        members.put(id.getAsString(), member(user, 1));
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
                if (members(store, roomId, r.userId).get(r.userId).get("memberType").getAsInt() != 2) {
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
                members(store, r.params.get("roomId"), r.userId).values().forEach(list::add);
            }
            JsonObject out = new JsonObject();
            out.add("members", list);
            return out;
        });
        server.route("POST", "v1/chatrooms/{roomId}/members", true, r -> {
            synchronized (store) {
                Map<String, JsonObject> members = members(store, r.params.get("roomId"), r.userId);
                JsonArray invited = r.json != null && r.json.has("members") ? r.json.getAsJsonArray("members") : new JsonArray();
                for (JsonElement id : invited) {
                    JsonObject user = store.user(id.getAsString());
                    if (user != null && !members.containsKey(id.getAsString())) {
                        members.put(id.getAsString(), member(user, 1));
                    }
                }
                return store.roomFor(r.params.get("roomId"), r.userId);
            }
        });
        server.route("DELETE", "v1/chatrooms/{roomId}/members", true, r -> {
            synchronized (store) {
                String roomId = r.params.get("roomId");
                Map<String, JsonObject> members = members(store, roomId, r.userId);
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
                return members(store, r.params.get("roomId"), r.userId).get(r.userId).deepCopy();
            }
        });
        server.route("PUT", "v1/chatrooms/{roomId}/me", true, r -> {
            synchronized (store) {
                JsonObject me = members(store, r.params.get("roomId"), r.userId).get(r.userId);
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
            int start = intParam(r.query.get("start"), 0);
            JsonObject out = new JsonObject();
            synchronized (store) {
                if (q.equals("USER")) {
                    List<JsonObject> users = new ArrayList<>();
                    for (JsonObject u : store.users.values()) {
                        if (!u.get("userId").getAsString().equals(r.userId)
                                && (matches(u, "name", key) || u.get("userId").getAsString().equals(key))) {
                            JsonObject m = new JsonObject();
                            for (String f : new String[]{"userId", "name", "avatar", "gender", "note", "followersTotal"}) {
                                if (u.has(f)) {
                                    m.add(f, u.get(f));
                                }
                            }
                            users.add(m);
                        }
                    }
                    out.add("user", section("users", users, start));
                }
                if (q.equals("CHATROOM") || q.equals("RELATIONSHIP")) {
                    List<JsonObject> rooms = new ArrayList<>();
                    for (String roomId : store.chatrooms.keySet()) {
                        JsonObject room = store.roomFor(roomId, r.userId);
                        if (room != null && matches(room, "name", key)) {
                            rooms.add(room);
                        }
                    }
                    out.add("chatroom", section("chatrooms", rooms, start));
                }
            }
            return out;
        });
    }

    /** Sources (what_intent) whose SMS binds the number: it must be free unless unBinded. */
    private static final java.util.Set<String> SOURCES_NEEDING_FREE_NUMBER =
            new java.util.HashSet<>(java.util.Arrays.asList("1", "3", "5", "8"));

    private static String required(ApiServer.Request r, String name) {
        String value = r.field(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, 40000, name + " missing");
        }
        return value;
    }

    private static void checkCode(Store store, ApiServer.Request r) {
        if (!store.useSmsCode(required(r, "mobile"), r.field("code"))) {
            throw new ApiError(400, 40003, "验证码错误");
        }
    }

    private static JsonObject registered(Store store, String mobile) {
        JsonObject user = store.userByMobile(mobile);
        if (user == null) {
            throw new ApiError(404, 40902, "该帐号未注册");
        }
        return user;
    }

    private static void setPassword(Store store, JsonObject user, String password) {
        store.passwords.put(user.get("userId").getAsString(), password);
        user.addProperty("isSetedPwd", true);
    }
}
