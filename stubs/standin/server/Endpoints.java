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
import java.util.function.Predicate;
import java.util.Map;
import java.util.UUID;

import standin.server.ApiServer.ApiError;

final class Endpoints {

    private Endpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;
        registerLives(server);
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
            // only checks: the code stays valid for the request that uses it
            if (!required(r, "code").equals(store.smsCodes.get(Store.normalizeMobile(required(r, "mobile"))))) {
                throw new ApiError(400, 40003, "验证码错误");
            }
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

    /** Live pages hold this many lives. */
    private static final int LIVE_PAGE = 20;

    /** The live index, its lists, one live, and the owner's live settings. */
    static void registerLives(ApiServer server) {
        Store store = server.store;
        server.route("GET", "v1/lives/index", true, r -> {
            int start = intParam(r.query.get("start"));
            JsonObject out = livePage(store, store.runningLives(), start);
            if (start == 0) {
                out.add("ads", liveAds(store));
                out.add("rank", liveRank(store));
                JsonArray labels = new JsonArray();
                for (JsonElement l : store.liveLabels) {
                    JsonObject label = l.getAsJsonObject().deepCopy();
                    label.remove("children");
                    labels.add(label);
                }
                out.add("labels", labels);
            }
            return out;
        });
        server.route("GET", "v1/lives/fresh/recommends", true, r -> livePage(store,
                filter(store.runningLives(), l -> ownerField(store, l, "isFresh").equals("true")),
                intParam(r.query.get("start"))));
        server.route("GET", "v1/lives/nearby", true, r -> {
            String city = field(store.user(r.userId), "city");
            return livePage(store, filter(store.runningLives(),
                    l -> !city.isEmpty() && city.equals(ownerField(store, l, "city"))), intParam(r.query.get("start")));
        });
        server.route("GET", "v1/lives/follow", true, r -> {
            List<JsonObject> followed = filter(store.runningLives(),
                    l -> store.isFollowing(r.userId, l.get("ownerId").getAsString()));
            if (!"1".equals(r.query.get("isBrief"))) {
                return livePage(store, followed, intParam(r.query.get("start")));
            }
            JsonArray briefs = new JsonArray();
            for (JsonObject live : followed) {
                JsonObject brief = new JsonObject();
                brief.addProperty("liveId", live.get("liveId").getAsString());
                brief.add("owner", liveUser(store, live.get("ownerId").getAsString()));
                briefs.add(brief);
            }
            JsonObject out = new JsonObject();
            out.addProperty("count", briefs.size());
            out.add("lives", briefs);
            return out;
        });
        server.route("GET", "v1/lives", true, r -> {
            int mainId = intParam(r.query.get("mainId"));
            int subId = intParam(r.query.get("subId"));
            return livePage(store, filter(store.runningLives(), l -> {
                JsonObject label = l.has("label") ? l.getAsJsonObject("label") : new JsonObject();
                return (mainId == 0 || mainId == intParam(field(label, "mainId")))
                        && (subId == 0 || subId == intParam(field(label, "subId")));
            }), intParam(r.query.get("start")));
        });
        server.route("GET", "v1/lives/labels", true, r -> {
            JsonObject out = new JsonObject();
            out.add("labels", store.liveLabels);
            return out;
        });
        server.route("GET", "v1/lives/labels/{labelId}/children", true, r -> {
            for (JsonElement l : store.liveLabels) {
                if (l.getAsJsonObject().get("labelId").getAsString().equals(r.params.get("labelId"))) {
                    return l;
                }
            }
            throw new ApiError(404, 40400, "no such label");
        });
        server.route("GET", "v1/lives/topics", true, r -> {
            JsonArray topics = new JsonArray();
            store.liveTopics.forEach(topics::add);
            JsonObject out = new JsonObject();
            out.add("topics", topics);
            return out;
        });
        server.route("GET", "v1/lives/settings", true, r -> {
            JsonObject out = store.liveSettings.getOrDefault(r.userId, new JsonObject()).deepCopy();
            JsonObject live = store.runningLiveOf(r.userId);
            out.addProperty("liveId", live == null ? "" : live.get("liveId").getAsString());
            out.addProperty("platform", live == null ? 0 : live.get("platform").getAsInt());
            out.addProperty("state", live == null ? 2 : live.get("state").getAsInt());
            return out;
        });
        server.route("POST", "v1/lives/settings", true, r -> {
            JsonObject settings = store.liveSettings.computeIfAbsent(r.userId, k -> new JsonObject());
            synchronized (store) {
                body(r).entrySet().forEach(e -> settings.add(e.getKey(), e.getValue()));
            }
            return settings;
        });
        server.route("POST", "v1/lives", true, r -> {
            if (store.runningLiveOf(r.userId) != null) {
                throw new ApiError(400, 40001, "已有正在进行的直播");
            }
            JsonObject fields = body(r);
            JsonObject label = new JsonObject();
            label.addProperty("mainId", intParam(field(fields, "mainLabelId")));
            label.addProperty("mainName", field(fields, "mainLabelName"));
            label.addProperty("subId", intParam(field(fields, "subLabelId")));
            label.addProperty("subName", field(fields, "subLabelName"));
            fields.add("label", label);
            fields.addProperty("platform", 0);
            JsonObject live = store.addLive(r.userId, fields);
            return liveInfo(store, live);
        });
        server.route("GET", "v1/lives/{liveId}", true, r -> {
            JsonObject live = store.findLive(r.params.get("liveId"));
            if (live == null) {
                throw new ApiError(404, 40400, "直播不存在");
            }
            return "2".equals(r.query.get("source")) ? liveStatistic(live) : liveInfo(store, live);
        });
        server.route("DELETE", "v1/lives/{liveId}", true, r -> {
            JsonObject live = store.findLive(r.params.get("liveId"));
            if (live == null || !live.get("ownerId").getAsString().equals(r.userId)) {
                throw new ApiError(403, 40300, "not the owner");
            }
            synchronized (store) {
                live.addProperty("state", 2);
                live.addProperty("closedTime", System.currentTimeMillis());
            }
            return liveStatistic(live);
        });
    }

    private static int intParam(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String field(JsonObject o, String name) {
        return o == null || !o.has(name) || o.get(name).isJsonNull() ? "" : o.get(name).getAsString();
    }

    private static String ownerField(Store store, JsonObject live, String name) {
        return field(store.user(live.get("ownerId").getAsString()), name);
    }

    private static JsonObject body(ApiServer.Request r) {
        JsonObject out = r.json != null ? r.json.deepCopy() : new JsonObject();
        r.form.forEach(out::addProperty);
        return out;
    }

    private static List<JsonObject> filter(List<JsonObject> lives, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject live : lives) {
            if (keep.test(live)) {
                out.add(live);
            }
        }
        return out;
    }

    /** {lives, start, end, hasMore}: the page of briefs from start. */
    private static JsonObject livePage(Store store, List<JsonObject> lives, int start) {
        int end = Math.min(lives.size(), start + LIVE_PAGE);
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            page.add(liveBrief(store, lives.get(i)));
        }
        JsonObject out = new JsonObject();
        out.add("lives", page);
        out.addProperty("start", start);
        out.addProperty("end", Math.max(start, end));
        out.addProperty("hasMore", end < lives.size());
        return out;
    }

    /** The owner as the live lists show them: id, name, gender, avatar, voice level. */
    private static JsonObject liveUser(Store store, String userId) {
        JsonObject user = store.user(userId);
        JsonObject out = new JsonObject();
        out.addProperty("userId", intParam(userId));
        out.addProperty("name", field(user, "name"));
        out.addProperty("gender", user != null && user.has("gender") ? user.get("gender").getAsInt() : 0);
        out.addProperty("avatar", field(user, "avatar"));
        JsonObject level = user != null && user.has("level") ? user.getAsJsonObject("level") : null;
        out.addProperty("voiceLevel", level != null && level.has("voice") ? level.getAsJsonObject("voice").get("level").getAsInt() : 0);
        if (level != null) {
            out.add("level", level);
        }
        return out;
    }

    private static JsonObject liveBrief(Store store, JsonObject live) {
        JsonObject label = live.has("label") ? live.getAsJsonObject("label") : new JsonObject();
        JsonObject owner = liveUser(store, live.get("ownerId").getAsString());
        JsonObject out = new JsonObject();
        out.addProperty("liveId", live.get("liveId").getAsString());
        out.addProperty("name", owner.get("name").getAsString());
        out.addProperty("topic", field(live, "topic"));
        out.addProperty("coverImage", field(live, "coverUrl"));
        out.add("owner", owner);
        out.addProperty("category", field(label, "subName").isEmpty() ? field(label, "mainName") : field(label, "subName"));
        out.addProperty("mainLabelName", field(label, "mainName"));
        out.addProperty("subLabelName", field(label, "subName"));
        out.addProperty("guestNumber", intParam(field(live, "guestNumber")));
        out.addProperty("location", ownerField(store, live, "city"));
        out.addProperty("recommendReasonId", intParam(field(live, "recommendReasonId")));
        out.addProperty("recommendReasonDesc", field(live, "recommendReasonDesc"));
        return out;
    }

    private static JsonObject liveInfo(Store store, JsonObject live) {
        String ownerId = live.get("ownerId").getAsString();
        JsonObject out = new JsonObject();
        out.addProperty("liveId", live.get("liveId").getAsString());
        out.addProperty("name", field(live, "topic"));
        out.addProperty("state", live.get("state").getAsInt());
        if (live.has("label")) {
            out.add("label", live.get("label"));
        }
        out.addProperty("coverUrl", field(live, "coverUrl"));
        out.addProperty("background", field(live, "background"));
        out.addProperty("banWords", field(live, "banWords"));
        out.addProperty("notice", field(live, "notice"));
        out.addProperty("giftValue", live.has("giftValue") ? live.get("giftValue").getAsLong() : 0);
        out.addProperty("liveType", intParam(field(live, "liveType")));
        out.add("owner", liveUser(store, ownerId));
        out.addProperty("guestNumber", intParam(field(live, "guestNumber")));
        return out;
    }

    private static JsonObject liveStatistic(JsonObject live) {
        JsonObject out = new JsonObject();
        out.addProperty("liveId", live.get("liveId").getAsString());
        out.addProperty("createdTime", live.has("createdTime") ? live.get("createdTime").getAsLong() : 0);
        out.addProperty("closedTime", live.has("closedTime") ? live.get("closedTime").getAsLong() : 0);
        out.addProperty("guestNumber", intParam(field(live, "guestNumber")));
        out.addProperty("giftValue", live.has("giftValue") ? live.get("giftValue").getAsLong() : 0);
        out.addProperty("lightNumber", intParam(field(live, "lightNumber")));
        return out;
    }

    /** The index banner: the stored ads of type 2, as LiveAds. */
    private static JsonArray liveAds(Store store) {
        JsonArray out = new JsonArray();
        synchronized (store) {
            for (JsonObject ad : store.ads) {
                if (ad.get("type").getAsInt() != 2) {
                    continue;
                }
                JsonObject a = new JsonObject();
                a.addProperty("adsId", ad.get("adsId").getAsInt());
                a.addProperty("title", field(ad, "title"));
                a.addProperty("actionType", intParam(field(ad, "actionType")));
                String link = field(ad, "link");
                a.addProperty("linkUrl", link.isEmpty() || link.contains("://") ? link : store.baseUrl + link);
                a.addProperty("liveId", field(ad, "liveId"));
                a.addProperty("userId", intParam(field(ad, "userId")));
                String image = field(ad, "image");
                a.addProperty("imageUrl", image.contains("://") ? image : store.baseUrl + image);
                out.add(a);
            }
        }
        return out;
    }

    /** The three owners with the most gift value in their lives, on air or not. */
    private static JsonArray liveRank(Store store) {
        java.util.Map<String, Long> values = new java.util.HashMap<>();
        synchronized (store) {
            for (JsonObject live : store.lives) {
                values.merge(live.get("ownerId").getAsString(), live.has("giftValue") ? live.get("giftValue").getAsLong() : 0, Long::sum);
            }
        }
        JsonArray out = new JsonArray();
        values.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(3).forEach(e -> {
            JsonObject running = store.runningLiveOf(e.getKey());
            JsonObject owner = new JsonObject();
            owner.addProperty("userId", intParam(e.getKey()));
            owner.addProperty("avatar", field(store.user(e.getKey()), "avatar"));
            owner.addProperty("liveId", running == null ? "" : running.get("liveId").getAsString());
            out.add(owner);
        });
        return out;
    }
}
