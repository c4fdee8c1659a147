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
        ShareEndpoints.register(server);
        LiveEndpoints.register(server);
        LiveRoomEndpoints.register(server);
        ImEndpoints.register(server);
        registerRelations(server);
        CommonEndpoints.register(server);
        AccountEndpoints.register(server);
        CoreEndpoints.register(server);
        MomentsEndpoints.register(server);
        MomentCommentEndpoints.register(server);
        UserEndpoints.register(server);
        MusicLarkEndpoints.register(server);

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
            web.add(store.baseUrl + "web");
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
        // A picture asked in an image style (files/KEY/moment_256, .../avatar_192) is answered whole
        for (String path : new String[]{"files/{name}", "files/{name}/{style}"}) {
            server.route("GET", path, false, r -> {
                byte[] data = store.files.get(r.params.get("name"));
                if (data == null) {
                    throw new ApiError(404, 40400, "no such file");
                }
                return data;
            });
        }
        // Uploads: each token lets the Qiniu stand-in put one file under its key, served at its url
        server.route("GET", "v1/fs/tokens", true, r -> {
            JsonArray tokens = new JsonArray();
            for (int i = 0; i < intParam(r.query.get("count"), 1); i++) {
                JsonObject token = new JsonObject();
                token.addProperty("key", store.randomHex(8));
                token.addProperty("token", store.randomHex(16));
                token.addProperty("url", store.baseUrl + "files/" + token.get("key").getAsString());
                store.uploadTokens.put(token.get("token").getAsString(), token.get("key").getAsString());
                tokens.add(token);
            }
            JsonObject out = new JsonObject();
            out.add("tokens", tokens);
            return out;
        });
        server.route("PUT", "files/{name}", false, r -> {
            String token = String.valueOf(r.header("Authorization")).replace("UpToken ", "");
            if (!r.params.get("name").equals(store.uploadTokens.get(token))) {
                throw new ApiError(401, 40101, "invalid upload token");
            }
            store.files.put(r.params.get("name"), r.body);
            JsonObject out = new JsonObject();
            out.addProperty("key", r.params.get("name"));
            out.addProperty("size", r.body.length);
            return out;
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

    static int intParam(String value, int fallback) {
        try {
            return value == null ? fallback : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, JsonObject> members(Store store, String roomId, String userId) {
        Map<String, JsonObject> members = store.roomMembers.get(roomId);
        if (members == null || !members.containsKey(userId)) {
            throw new ApiError(403, 10010, "not a member of this room");
        }
        return members;
    }

    static JsonObject member(JsonObject user, int memberType) {
        JsonObject m = new JsonObject();
        m.addProperty("userId", user.get("userId").getAsInt());
        m.addProperty("nickname", user.has("name") ? user.get("name").getAsString() : "");
        m.addProperty("avatar", user.has("avatar") ? user.get("avatar").getAsString() : "");
        m.addProperty("memberType", memberType);
        m.addProperty("isShowNickname", false);
        return m;
    }

    static JsonObject section(String listName, List<JsonObject> all, int start) {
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

    static boolean matches(JsonObject o, String field, String key) {
        return o.has(field) && o.get(field).getAsString().toLowerCase().contains(key.toLowerCase());
    }



    // ---- Calls, friends and settings (h9): relationships, blocks, labels, the "me" page's beta
    // entries, notification/level/call settings, call records, version, user profiles ----

    /** Routes of this part; the user-profile routes come last and match numeric ids only. */
    static void registerRelations(ApiServer server) {
        Store store = server.store;
        server.route("GET", "v1/users/relationships/statistics", true, r -> {
            JsonObject out = new JsonObject();
            out.addProperty("friendsCount", relationIds(store, r.userId, 3).size());
            out.addProperty("followeesCount", relationIds(store, r.userId, 1).size());
            out.addProperty("followersCount", relationIds(store, r.userId, 2).size());
            int rooms = 0;
            synchronized (store) {
                for (String roomId : store.chatrooms.keySet()) {
                    rooms += store.roomFor(roomId, r.userId) != null ? 1 : 0;
                }
            }
            out.addProperty("chatRoomsCount", rooms);
            return out;
        });
        server.route("GET", "v1/users/relationships/{userId}", true, r -> relationResult(store, r.userId, r.params.get("userId")));
        server.route("GET", "v1/users/follow/{followerId}/permission", true, r -> relationResult(store, r.userId, r.params.get("followerId")));
        server.route("POST", "v1/users/follow/{followerId}", true, r -> {
            String other = existingUser(store, r.params.get("followerId"));
            if (store.isBlocking(other, r.userId) || store.isBlocking(r.userId, other)) {
                throw new ApiError(403, 40301, "对方已被拉黑或已拉黑你");
            }
            // A discovery like ("二选一") counts against the day's limit, discoverySettings.likeLimit (none when 0)
            int limit = intParam(field(store.discoverySettings, "likeLimit"), 0);
            if (limit > 0 && "二选一".equals(r.field("source")) && store.discoveryLikes.merge(r.userId + "/" + java.time.LocalDate.now(), 1, Integer::sum) > limit) {
                throw new ApiError(403, 40303, "今天的喜欢次数用完了，明天再来吧");
            }
            return follow(server, r, other);
        });
        server.route("DELETE", "v1/users/follow/{followerId}", true, r -> {
            String other = existingUser(store, r.params.get("followerId"));
            if (unfollow(server, r.userId, other)) {
                tellRelation(server, r.userId, other);
            }
            return relationResult(store, r.userId, other);
        });
        server.route("GET", "v1/users/friends", true, r -> {
            List<JsonObject> friends = new ArrayList<>();
            long next = r.query.containsKey("next") ? Long.parseLong(r.query.get("next")) : -1;
            for (String id : relationIds(store, r.userId, 3)) {
                JsonObject friend = relatedUser(store, r.userId, id, true);
                if (next < 0 || friend.get("syncId").getAsLong() > next) {
                    friends.add(friend);
                }
            }
            friends.sort(friendOrder(next >= 0 ? 0 : intParam(r.query.get("orderType"), 1)));
            JsonObject out = section("friends", friends, next >= 0 ? 0 : intParam(r.query.get("start"), 0));
            long last = next;
            for (JsonElement f : out.getAsJsonArray("friends")) {
                last = Math.max(last, f.getAsJsonObject().get("syncId").getAsLong());
            }
            out.addProperty("next", Math.max(last, 0));
            return out;
        });
        server.route("DELETE", "v1/users/friends/{friendId}", true, r -> {
            String other = existingUser(store, r.params.get("friendId"));
            if (unfollow(server, r.userId, other) | unfollow(server, other, r.userId)) {
                tellRelation(server, r.userId, other);
            }
            return relationResult(store, r.userId, other);
        });
        server.route("GET", "v1/users/followees", true, r -> relationPage(store, r, "followees", 1));
        server.route("GET", "v1/users/followers", true, r -> relationPage(store, r, "followers", 2));
        // The greeting box's answer to a fan: isLike true likes them back, false disses their greeting away
        server.route("PUT", "v1/users/followers/{followerId}", true, r -> {
            String other = existingUser(store, r.params.get("followerId"));
            if (Boolean.parseBoolean(r.field("isLike"))) {
                return follow(server, r, other);
            }
            synchronized (store) {
                store.greets.getOrDefault(r.userId, new ArrayList<>()).removeIf(g -> other.equals(field(g.getAsJsonObject("user"), "userId")));
            }
            return relationResult(store, r.userId, other);
        });
        server.route("DELETE", "v1/users/followers/{followerId}", true, r -> {
            String other = existingUser(store, r.params.get("followerId"));
            if (unfollow(server, other, r.userId)) {
                tellRelation(server, r.userId, other);
            }
            return relationResult(store, r.userId, other);
        });
        server.route("POST", "v1/users/block/{userId}", true, r -> {
            String other = existingUser(store, r.params.get("userId"));
            store.blocks.computeIfAbsent(r.userId, k -> new java.util.concurrent.ConcurrentHashMap<>())
                    .put(other, System.currentTimeMillis() / 1000);
            return relationResult(store, r.userId, other);
        });
        server.route("DELETE", "v1/users/block/{userId}", true, r -> {
            String other = existingUser(store, r.params.get("userId"));
            Map<String, Long> blocked = store.blocks.get(r.userId);
            if (blocked != null) {
                blocked.remove(other);
            }
            return relationResult(store, r.userId, other);
        });
        server.route("GET", "v1/users/blocklist", true, r -> {
            List<JsonObject> users = new ArrayList<>();
            store.blocks.getOrDefault(r.userId, new LinkedHashMap<>()).forEach((id, time) -> {
                JsonObject u = relatedUser(store, r.userId, id, false);
                u.addProperty("blockedTime", time);
                users.add(u);
            });
            return section("users", users, intParam(r.query.get("start"), 0));
        });

        // Labels: groups by kind (1 about me, 2 what I look for), the user's chosen ones
        server.route("GET", "v1/users/labels", true, r -> {
            JsonArray groups = new JsonArray();
            for (JsonElement g : store.labelGroups) {
                if (labelKind(g.getAsJsonObject()) == intParam(r.query.get("kind"), 1)) {
                    groups.add(g);
                }
            }
            JsonObject out = new JsonObject();
            out.add("labels", groups);
            return out;
        });
        server.route("GET", "v1/users/{userId}/labels", true, r -> userLabelsReply(store, r));
        server.route("POST", "v1/users/{userId}/labels", true, r -> {
            if (!r.userId.equals(r.params.get("userId"))) {
                throw new ApiError(403, 40300, "only your own labels");
            }
            JsonObject body = body(r);
            int kind = body.has("kind") ? body.get("kind").getAsInt() : 1;
            List<Integer> ids = new ArrayList<>();
            if (body.has("labels") && body.get("labels").isJsonArray()) {
                body.getAsJsonArray("labels").forEach(id -> ids.add(id.getAsInt()));
            } else if (body.has("labels")) {
                for (String id : body.get("labels").getAsString().replaceAll("[\\[\\] ]", "").split(",")) {
                    if (!id.isEmpty()) {
                        ids.add(Integer.parseInt(id));
                    }
                }
            }
            for (Integer id : ids) {
                if (findLabel(store, id) == null) {
                    throw new ApiError(400, 40000, "no such label: " + id);
                }
            }
            store.userLabels.computeIfAbsent(r.userId, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(kind, ids);
            JsonObject out = new JsonObject();
            out.add("labels", labelsOf(store, r.userId, kind));
            return out;
        });

        // The "me" page's beta entries, and the settings screens
        server.route("GET", "v1/sys/settings/beta", true, r -> {
            JsonArray bars = new JsonArray();
            for (JsonElement b : store.sideBars) {
                JsonObject bar = b.getAsJsonObject().deepCopy();
                if (!field(bar, "url").contains("://")) {
                    bar.addProperty("url", store.baseUrl + field(bar, "url"));
                }
                bars.add(bar);
            }
            JsonObject out = new JsonObject();
            out.add("bars", bars);
            return out;
        });
        server.route("GET", "v1/sys/settings/version", false, r -> {
            JsonObject info = store.versionInfo.deepCopy();
            if (info.has("url") && !field(info, "url").contains("://")) {
                info.addProperty("url", store.baseUrl + field(info, "url"));
            }
            return info;
        });
        server.route("GET", "v1/users/settings/notification/switch", true, r -> withDefaults(store.settingsOf(r.userId, "notification"),
                "callSwitch", "liveSwitch", "emotionSwitch", "contactSwitch", "groupSwitch"));
        server.route("POST", "v1/users/settings/notification/switch", true, r -> {
            JsonObject settings = store.settingsOf(r.userId, "notification");
            body(r).entrySet().forEach(e -> settings.addProperty(e.getKey(), e.getValue().getAsBoolean()));
            return settings;
        });
        server.route("GET", "v1/users/settings/level/switch", true, r -> {
            JsonObject hidden = store.settingsOf(r.userId, "level");
            JsonObject out = new JsonObject();
            // Types 1 and 2 hide a level from others; type 3 (banGift) is a switch of its own that
            // is always offered, its stored value being whether gifts are refused.
            String[][] switches = {{"voiceSwitch", "1", "声望等级"}, {"kryptonSwitch", "2", "财富等级"}, {"banGift", "3", "拒收礼物"}};
            for (String[] s : switches) {
                boolean stored = hidden.has(s[1]) && hidden.get(s[1]).getAsBoolean();
                boolean banGift = "3".equals(s[1]);
                JsonObject one = new JsonObject();
                one.addProperty("title", s[2]);
                one.addProperty("desc", "");
                one.addProperty("isOpened", !banGift || stored);
                one.addProperty("isHided", !banGift && stored);
                out.add(s[0], one);
            }
            return out;
        });
        server.route("POST", "v1/users/settings/level/switch", true, r -> {
            JsonObject body = body(r);
            store.settingsOf(r.userId, "level").addProperty(body.get("type").getAsString(), body.get("hide").getAsBoolean());
            return new JsonObject();
        });
        server.route("GET", "v1/users/settings/call", true, r -> {
            JsonObject call = store.settingsOf(r.userId, "call");
            JsonObject out = new JsonObject();
            out.addProperty("tips", "");
            out.addProperty("currentPrice", call.has("price") ? call.get("price").getAsInt() : 0);
            JsonArray range = new JsonArray();
            range.add(1);
            range.add(CALL_PRICE_MAX);
            out.add("priceRange", range);
            out.addProperty("callBackground", call.has("url") ? call.get("url").getAsString() : "");
            return out;
        });
        server.route("POST", "v1/users/settings/call", true, r -> {
            JsonObject body = body(r);
            JsonObject call = store.settingsOf(r.userId, "call");
            JsonObject user = store.user(r.userId);
            if (body.get("type").getAsInt() == 2) {
                int price = body.get("price").getAsInt();
                if (price < 0 || price > CALL_PRICE_MAX) {
                    throw new ApiError(400, 40000, "price out of range");
                }
                call.addProperty("price", price);
                user.addProperty("callPrice", price);
            } else {
                call.addProperty("url", body.get("url").getAsString());
                user.addProperty("callBackground", body.get("url").getAsString());
            }
            return call;
        });
        server.route("GET", "v1/users/call/records", true, r -> {
            JsonArray users = new JsonArray();
            for (JsonObject record : store.callRecords.getOrDefault(r.userId, new ArrayList<>())) {
                JsonObject u = record.deepCopy();
                String peer = u.get("userId").getAsString();
                u.addProperty("name", field(store.user(peer), "name"));
                u.addProperty("avatar", field(store.user(peer), "avatar"));
                u.addProperty("isLiked", store.isFollowing(r.userId, peer));
                // Reported: the user has reported this partner (v1/spam).
                boolean reported = false;
                synchronized (store) {
                    for (JsonObject report : store.spamReports) {
                        reported |= r.userId.equals(report.get("reporterId").getAsString()) && peer.equals(field(report, "identification"));
                    }
                }
                u.addProperty("isReported", reported);
                users.add(u);
            }
            JsonObject out = new JsonObject();
            out.addProperty("tips", "");
            out.add("users", users);
            return out;
        });

        // Profiles: anyone's (with the relationship to the asker), and editing one's own
        server.route("GET", "v1/users/(?=\\d+$){userId}", true, r -> {
            String id = existingUser(store, r.params.get("userId"));
            JsonObject user = store.user(id).deepCopy();
            user.addProperty("relationship", relationOf(store, r.userId, id));
            user.addProperty("isSelf", id.equals(r.userId));
            user.addProperty("followersTotal", relationIds(store, id, 2).size() + relationIds(store, id, 3).size());
            // PWUser.labels is text: the names of the user's self-description labels, "a,b".
            StringBuilder labelNames = new StringBuilder();
            for (com.google.gson.JsonElement label : labelsOf(store, id, 1)) {
                if (label.getAsJsonObject().has("name")) {
                    labelNames.append(labelNames.length() == 0 ? "" : ",").append(label.getAsJsonObject().get("name").getAsString());
                }
            }
            user.addProperty("labels", labelNames.toString());
            return user;
        });
        server.route("POST", "v1/users/(?=\\d+$){userId}", true, r -> {
            if (!r.userId.equals(r.params.get("userId"))) {
                throw new ApiError(403, 40300, "only your own profile");
            }
            JsonObject user = store.user(r.userId);
            body(r).entrySet().forEach(e -> {
                if (PROFILE_FIELDS.contains(e.getKey())) {
                    user.add(e.getKey(), e.getValue());
                }
            });
            // The app sends tags as one "a,b" string; the user's tags are kept as the list answers give.
            if (user.has("tags") && user.get("tags").isJsonPrimitive()) {
                JsonArray tags = new JsonArray();
                for (String tag : user.get("tags").getAsString().split(",")) {
                    if (!tag.isEmpty()) {
                        tags.add(tag);
                    }
                }
                user.add("tags", tags);
            }
            // Photos come as their file keys and are kept as the app's Image, the first one the avatar.
            if (body(r).has("photos")) {
                JsonArray photos = new JsonArray();
                for (com.google.gson.JsonElement key : user.getAsJsonArray("photos")) {
                    JsonObject photo = new JsonObject();
                    photo.add("name", key);
                    photo.addProperty("imageUrl", fileUrl(store, key.getAsString()));
                    photo.addProperty("thumbnailUrl", fileUrl(store, key.getAsString()));
                    photos.add(photo);
                }
                user.add("photos", photos);
                user.addProperty("avatar", photos.size() > 0 ? field(photos.get(0).getAsJsonObject(), "imageUrl") : "");
            }
            if (user.has("birthday")) {
                user.addProperty("constellation", app.download.TimeFormatter.constellation(field(user, "birthday")));
            }
            return user;
        });
    }

    private static final int CALL_PRICE_MAX = 100;
    private static final java.util.Set<String> PROFILE_FIELDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "name", "avatar", "birthday", "motto", "tags", "geoSwitch", "province", "city", "photos", "constellation"));

    /** A stored file's url: a key is served by this server under files/. */
    static String fileUrl(Store store, String key) {
        return key.contains("://") ? key : store.baseUrl + "files/" + key;
    }

    private static String existingUser(Store store, String userId) {
        if (userId == null || store.user(userId) == null) {
            throw new ApiError(404, 40400, "no such user");
        }
        return userId;
    }

    /**
     * The user follows the other (a like): a stranger's like greets its receiver (ImEndpoints.greet),
     * a like back makes friends, synced from then on; the other user is told (tellRelation).
     */
    private static JsonObject follow(ApiServer server, ApiServer.Request r, String other) {
        Store store = server.store;
        if (store.follows.computeIfAbsent(r.userId, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(other)) {
            if (!store.isFollowing(other, r.userId)) {
                ImEndpoints.greet(server, r.userId, other, r);
            } else {
                store.friendSyncIds.put(r.userId + "/" + other, System.currentTimeMillis());
                store.friendSyncIds.put(other + "/" + r.userId, System.currentTimeMillis());
            }
            tellRelation(server, r.userId, other);
        }
        return relationResult(store, r.userId, other);
    }

    /** The user's like of the other is withdrawn (false when there was none): the other's greeting box drops it (ImEndpoints.ungreet). */
    private static boolean unfollow(ApiServer server, String userId, String otherId) {
        java.util.Set<String> set = server.store.follows.get(userId);
        if (set == null || !set.remove(otherId)) {
            return false;
        }
        ImEndpoints.ungreet(server, userId, otherId);
        return true;
    }

    /** The other user's app is told of the relationship the user changed (TCP 5633): theirs to the user. */
    private static void tellRelation(ApiServer server, String userId, String otherId) {
        JsonObject push = new JsonObject();
        push.addProperty("msgType", 5633);
        push.addProperty("userId", Integer.parseInt(otherId));
        push.addProperty("friendId", Integer.parseInt(userId));
        push.addProperty("relationship", relationOf(server.store, otherId, userId));
        server.push(otherId, push);
    }

    /** UserRelationship: 0 stranger, 1 I follow, 2 follows me, 3 friends; 4-6 and 7-9 with blocks. */
    static int relationOf(Store store, String userId, String otherId) {
        boolean mine = store.isFollowing(userId, otherId);
        boolean theirs = store.isFollowing(otherId, userId);
        boolean block = store.isBlocking(userId, otherId);
        boolean blocked = store.isBlocking(otherId, userId);
        int base = mine && theirs ? 7 : 4;
        if (block || blocked) {
            return block && blocked ? base + 2 : block ? base : base + 1;
        }
        return mine && theirs ? 3 : mine ? 1 : theirs ? 2 : 0;
    }

    private static JsonObject relationResult(Store store, String userId, String otherId) {
        JsonObject out = new JsonObject();
        out.addProperty("relationship", relationOf(store, userId, existingUser(store, otherId)));
        return out;
    }

    /** Ids of users in the relation (1 followees only, 2 followers only, 3 friends), by id. */
    private static List<String> relationIds(Store store, String userId, int relation) {
        List<String> out = new ArrayList<>();
        synchronized (store) {
            for (String id : store.users.keySet()) {
                if (!id.equals(userId) && relationOf(store, userId, id) == relation) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    private static JsonObject relatedUser(Store store, String userId, String id, boolean asFriend) {
        JsonObject user = store.user(id);
        JsonObject out = new JsonObject();
        out.addProperty("userId", Integer.parseInt(id));
        for (String key : new String[]{"name", "avatar", "motto", "birthday", "constellation", "province", "city", "loginTime"}) {
            if (user.has(key) && !user.get(key).isJsonNull()) {
                out.add(key, user.get(key));
            }
        }
        out.addProperty("gender", user.has("gender") ? user.get("gender").getAsInt() : 0);
        out.addProperty("relationship", relationOf(store, userId, id));
        if (asFriend) {
            out.addProperty("syncId", store.friendSyncIds.getOrDefault(userId + "/" + id, Long.parseLong(id)));
            JsonObject notes = store.settingsOf(userId, "notes");
            if (notes.has(id)) {
                out.add("note", notes.get(id));
            }
            out.addProperty("callPrice", user.has("callPrice") ? user.get("callPrice").getAsInt() : 0);
            int duration = 0;
            for (JsonObject record : store.callRecords.getOrDefault(userId, new ArrayList<>())) {
                if (record.get("userId").getAsString().equals(id) && record.has("seconds")) {
                    duration += record.get("seconds").getAsInt();
                }
            }
            out.addProperty("callDuration", duration);
            out.addProperty("moneyPaid", 0);
        }
        return out;
    }

    /** Sort by orderType: 3 call duration, 4 money paid, else last login; 0 (sync) by sync id. */
    private static java.util.Comparator<JsonObject> friendOrder(int orderType) {
        if (orderType == 0) {
            return java.util.Comparator.comparingLong(f -> f.get("syncId").getAsLong());
        }
        if (orderType == 1) {
            return (a, b) -> field(b, "loginTime").compareTo(field(a, "loginTime"));
        }
        String key = orderType == 3 ? "callDuration" : "moneyPaid";
        return (a, b) -> Long.compare(longOf(b, key), longOf(a, key));
    }

    private static long longOf(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsLong() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject relationPage(Store store, ApiServer.Request r, String listName, int relation) {
        List<JsonObject> users = new ArrayList<>();
        for (String id : relationIds(store, r.userId, relation)) {
            users.add(relatedUser(store, r.userId, id, false));
        }
        int start = intParam(r.query.get("start"), 0);
        int limit = intParam(r.query.get("limit"), 20);
        List<JsonObject> window = users.subList(Math.min(start, users.size()), Math.min(start + limit, users.size()));
        JsonObject out = new JsonObject();
        JsonArray page = new JsonArray();
        window.forEach(page::add);
        out.add(listName, page);
        out.addProperty("total", users.size());
        out.addProperty("end", start + page.size());
        out.addProperty("hasMore", start + page.size() < users.size());
        return out;
    }

    private static int labelKind(JsonObject group) {
        return group.has("kind") ? group.get("kind").getAsInt() : 1;
    }

    /** The label with its group's id and selection, or null. */
    private static JsonObject findLabel(Store store, int labelId) {
        for (JsonElement g : store.labelGroups) {
            JsonObject group = g.getAsJsonObject();
            for (JsonElement l : group.getAsJsonArray("labels")) {
                if (l.getAsJsonObject().get("labelId").getAsInt() == labelId) {
                    JsonObject label = l.getAsJsonObject().deepCopy();
                    label.addProperty("groupId", group.get("groupId").getAsInt());
                    label.addProperty("selection", group.has("selection") ? group.get("selection").getAsInt() : 1);
                    return label;
                }
            }
        }
        return null;
    }

    private static JsonArray labelsOf(Store store, String userId, int kind) {
        JsonArray out = new JsonArray();
        for (Integer id : store.userLabels.getOrDefault(userId, new LinkedHashMap<>()).getOrDefault(kind, new ArrayList<>())) {
            JsonObject label = findLabel(store, id);
            if (label != null) {
                out.add(label);
            }
        }
        return out;
    }

    /**
     * The user's labels of a kind; recommend=1 gives labels of that kind not chosen yet (first of
     * each group), isHide=1 the labels of hidden groups.
     */
    private static JsonObject userLabelsReply(Store store, ApiServer.Request r) {
        String userId = existingUser(store, r.params.get("userId"));
        int kind = intParam(r.query.get("kind"), 1);
        JsonArray labels;
        if ("1".equals(r.query.get("recommend")) || "1".equals(r.query.get("isHide"))) {
            boolean hidden = "1".equals(r.query.get("isHide"));
            JsonArray chosen = labelsOf(store, userId, kind);
            labels = new JsonArray();
            for (JsonElement g : store.labelGroups) {
                JsonObject group = g.getAsJsonObject();
                boolean groupHidden = group.has("isHide") && group.get("isHide").getAsBoolean();
                if (labelKind(group) != kind || groupHidden != hidden) {
                    continue;
                }
                for (JsonElement l : group.getAsJsonArray("labels")) {
                    JsonObject label = findLabel(store, l.getAsJsonObject().get("labelId").getAsInt());
                    if (!chosen.contains(label)) {
                        labels.add(label);
                        if (!hidden) {
                            break;
                        }
                    }
                }
            }
        } else {
            labels = labelsOf(store, userId, kind);
        }
        JsonObject out = new JsonObject();
        out.add("labels", labels);
        return out;
    }

    private static JsonObject withDefaults(JsonObject settings, String... switches) {
        JsonObject out = settings.deepCopy();
        for (String name : switches) {
            if (!out.has(name)) {
                out.addProperty(name, true);
            }
        }
        return out;
    }

    static int intParam(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String field(JsonObject o, String name) {
        return o == null || !o.has(name) || o.get(name).isJsonNull() ? "" : o.get(name).getAsString();
    }

    static JsonObject body(ApiServer.Request r) {
        JsonObject out = r.json != null ? r.json.deepCopy() : new JsonObject();
        r.form.forEach(out::addProperty);
        return out;
    }

    static List<JsonObject> filter(List<JsonObject> lives, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject live : lives) {
            if (keep.test(live)) {
                out.add(live);
            }
        }
        return out;
    }
}
