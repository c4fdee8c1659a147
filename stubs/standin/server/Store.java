/*
 * Part of the API server stand-in (see ApiServer): its in-memory data.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    public String baseUrl = "";
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final List<JsonObject> ads = new ArrayList<>();
    public final Map<Integer, Integer> adClicks = new ConcurrentHashMap<>();
    public final List<String> touches = new ArrayList<>();
    public final List<String> tcpServers = new ArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Upload tokens handed out (v1/fs/tokens), each with the key its file goes under. */
    public final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
    public JsonObject serviceContact = new JsonObject();
    // Sign-in: passwords (as the app sends them) by user, users by mobile and by SNS account,
    // SMS codes sent by mobile, Geetest challenges issued.
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final Map<String, String> mobiles = new ConcurrentHashMap<>();
    public final Map<String, String> snsAccounts = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final java.util.Set<String> challenges = ConcurrentHashMap.newKeySet();
    /** Every SMS code sent, in order: {mobile, code} (the phone's inbox, which the start command shows). */
    public final List<String[]> sentSms = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.security.SecureRandom random = new java.security.SecureRandom();
    /** Lives, newest last: {liveId, ownerId, topic, coverUrl, background, label{...}, state, ...}. */
    public final List<JsonObject> lives = new ArrayList<>();
    /** The live label tree: [{labelId, name, children:[...]}]. */
    public final JsonArray liveLabels = new JsonArray();
    public final List<String> liveTopics = new ArrayList<>();
    /** The gifts of live rooms: [{giftId, name, price, imageUrl, style, mode, tab (0 normal, 1 effect, 2 award)}]. */
    public final JsonArray gifts = new JsonArray();
    /** The lark game settings: {quickChats: [phrase, ...]}. */
    public JsonObject larkSettings = new JsonObject();
    /** The lark game's songs: [{audioId, name, artist, lyric, nextLyric, originUrl, labelId}]. */
    public final JsonArray larkSongs = new JsonArray();
    /** Each user's live settings (the last topic, label, cover, share channels, ...). */
    public final Map<String, JsonObject> liveSettings = new ConcurrentHashMap<>();
    /** userId -> the user ids they follow. */
    public final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    /** "userId/friendId" -> the sync id of a friendship made here (the data file's friends sync by the friend's id). */
    public final Map<String, Long> friendSyncIds = new ConcurrentHashMap<>();
    private int lastLiveId = 0;
    /** IM: user sig per user (made on first ask), greetings per receiving user, chat rooms and their members. */
    public final Map<String, String> imSigs = new ConcurrentHashMap<>();
    public final Map<String, List<JsonObject>> greets = new LinkedHashMap<>();
    public final Map<String, JsonObject> chatrooms = new LinkedHashMap<>();
    public final Map<String, Map<String, JsonObject>> roomMembers = new LinkedHashMap<>();
    /** Red envelope styles [{desc, icons:[url]}]; sent envelopes by rpId {senderId, receiverId|roomId, packets, receivers}; reported read-destroy images. */
    public final JsonArray rpIconGroups = new JsonArray();
    public final Map<Integer, JsonObject> redEnvelopes = new LinkedHashMap<>();
    public int lastRpId;
    public final List<JsonObject> imageReports = new ArrayList<>();
    /** Common screens: recharge items, payment orders, spam reports, blocks, text settings. */
    public final List<JsonObject> payItems = new ArrayList<>();
    public final Map<String, JsonObject> payOrders = new ConcurrentHashMap<>();
    public final List<JsonObject> spamReports = new ArrayList<>();
    public JsonObject textSettings = new JsonObject();
    /** Share reports ({context, source, channel, userId, createdTime}) and recorded videos by key. */
    public final List<JsonObject> shares = new ArrayList<>();
    public final Map<String, JsonObject> videoShares = new ConcurrentHashMap<>();

    /** The user the "Authorization: <type> <token>" header names, or null. */
    public synchronized String userIdForToken(String authorization) {
        if (authorization == null || authorization.trim().isEmpty()) {
            return null;
        }
        String[] parts = authorization.trim().split(" ");
        return tokens.get(parts[parts.length - 1]);
    }

    public synchronized JsonObject user(String userId) {
        return users.get(userId);
    }

    public synchronized JsonObject addUser(JsonObject user) {
        // As the real server, every user has a photo list, empty when none was uploaded.
        if (!user.has("photos")) {
            user.add("photos", new JsonArray());
        }
        users.put(user.get("userId").getAsString(), user);
        return user;
    }

    /** "86:138..." and "138..." are one number; other codes keep their "code:" prefix. */
    public static String normalizeMobile(String mobile) {
        if (mobile == null) {
            return "";
        }
        String m = mobile.trim();
        return m.startsWith("86:") ? m.substring(3) : m.startsWith("+86") ? m.substring(3) : m;
    }

    public synchronized JsonObject userByMobile(String mobile) {
        String userId = mobiles.get(normalizeMobile(mobile));
        return userId == null ? null : users.get(userId);
    }

    /** A new user (state 0: profile not completed yet) with the next free id. */
    public synchronized JsonObject newUser() {
        int id = 10000;
        for (String key : users.keySet()) {
            try {
                id = Math.max(id, Integer.parseInt(key));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers do not count
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("userId", id + 1);
        user.addProperty("state", 0);
        user.addProperty("gender", 0);
        user.addProperty("isSetedPwd", false);
        user.addProperty("isNeedMobile", false);
        return addUser(user);
    }

    public synchronized void setMobile(JsonObject user, String mobile) {
        String key = normalizeMobile(mobile);
        String userId = user.get("userId").getAsString();
        mobiles.values().remove(userId);
        String previous = mobiles.put(key, userId);
        if (previous != null && !previous.equals(userId) && users.containsKey(previous)) {
            users.get(previous).remove("mobile");
        }
        user.addProperty("mobile", mobile.startsWith("86:") ? key : mobile);
        user.addProperty("isNeedMobile", false);
    }

    /** A new token for the user: {token_type, access_token, refresh_token}. */
    public synchronized JsonObject issueToken(JsonObject user) {
        String access = randomHex(16);
        tokens.put(access, user.get("userId").getAsString());
        // The sign-in time (seconds) that the friend lists show
        user.addProperty("loginTime", String.valueOf(System.currentTimeMillis() / 1000));
        JsonObject token = new JsonObject();
        token.addProperty("token_type", "Bearer");
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", randomHex(16));
        return token;
    }

    /** Keeps and returns a new 6-digit SMS code for the mobile. */
    public synchronized String newSmsCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(normalizeMobile(mobile), code);
        sentSms.add(new String[]{mobile, code});
        return code;
    }

    /** True when the code is the one last sent to the mobile; a used code is gone. */
    public synchronized boolean useSmsCode(String mobile, String code) {
        String key = normalizeMobile(mobile);
        if (code == null || !code.equals(smsCodes.get(key))) {
            return false;
        }
        smsCodes.remove(key);
        return true;
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    public synchronized JsonObject addAd(int adsId, int type, String image, String link) {
        JsonObject ad = new JsonObject();
        ad.addProperty("adsId", adsId);
        ad.addProperty("type", type);
        ad.addProperty("image", image);
        ad.addProperty("link", link);
        ads.add(ad);
        return ad;
    }

    public synchronized JsonObject findAd(int adsId) {
        for (JsonObject ad : ads) {
            if (ad.get("adsId").getAsInt() == adsId) {
                return ad;
            }
        }
        return null;
    }

    public synchronized JsonObject findLive(String liveId) {
        for (JsonObject live : lives) {
            if (live.get("liveId").getAsString().equals(liveId)) {
                return live;
            }
        }
        return null;
    }

    /** Lives not closed (state 0 on air, 1 paused), newest first. */
    public synchronized List<JsonObject> runningLives() {
        List<JsonObject> out = new ArrayList<>();
        for (int i = lives.size() - 1; i >= 0; i--) {
            if (lives.get(i).get("state").getAsInt() < 2) {
                out.add(lives.get(i));
            }
        }
        return out;
    }

    /** The owner's live that is not closed, or null. */
    public synchronized JsonObject runningLiveOf(String ownerId) {
        for (JsonObject live : runningLives()) {
            if (live.get("ownerId").getAsString().equals(ownerId)) {
                return live;
            }
        }
        return null;
    }

    public synchronized JsonObject addLive(String ownerId, JsonObject fields) {
        JsonObject live = fields.deepCopy();
        live.addProperty("liveId", String.valueOf(++lastLiveId));
        live.addProperty("ownerId", ownerId);
        live.addProperty("state", 0);
        live.addProperty("createdTime", System.currentTimeMillis() / 1000);
        lives.add(live);
        return live;
    }

    public boolean isFollowing(String userId, String otherId) {
        Set<String> set = follows.get(userId);
        return set != null && set.contains(otherId);
    }

    /** The room as its member userId sees it (memberType, memberTotal), or null when not a member. */
    public synchronized JsonObject roomFor(String roomId, String userId) {
        JsonObject room = chatrooms.get(roomId);
        Map<String, JsonObject> members = roomMembers.get(roomId);
        if (room == null || members == null || !members.containsKey(userId)) {
            return null;
        }
        JsonObject out = room.deepCopy();
        out.addProperty("memberType", members.get(userId).get("memberType").getAsInt());
        out.addProperty("memberTotal", members.size());
        return out;
    }

    // Calls, friends and settings (h9). Label groups offered to users [{groupId, name, selection, kind,
    // labels:[{labelId, name}]}]; each user's chosen label ids by kind; blocks (userId -> blocked userId ->
    // time); the "me" page's beta entries; each user's settings ({notification:{...}, level:{...},
    // call:{price, url}}); each user's anonymous-call records; the current app version info.
    public final JsonArray labelGroups = new JsonArray();
    public final Map<String, Map<Integer, List<Integer>>> userLabels = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Long>> blocks = new ConcurrentHashMap<>();
    public final JsonArray sideBars = new JsonArray();
    public final Map<String, JsonObject> userSettings = new ConcurrentHashMap<>();
    public final Map<String, List<JsonObject>> callRecords = new ConcurrentHashMap<>();
    public JsonObject versionInfo = new JsonObject();

    public boolean isBlocking(String userId, String otherId) {
        Map<String, Long> set = blocks.get(userId);
        return set != null && set.containsKey(otherId);
    }

    /** The user's settings section (notification, level, call), made on first use. */
    public synchronized JsonObject settingsOf(String userId, String section) {
        JsonObject all = userSettings.computeIfAbsent(userId, k -> new JsonObject());
        if (!all.has(section)) {
            all.add(section, new JsonObject());
        }
        return all.getAsJsonObject(section);
    }

    /** Data keys of this part: labelGroups, userLabels {userId:{kind:[labelId]}}, blocks, sideBars, callRecords, versionInfo. */
    private void loadRelations(JsonObject data) {
        if (data.has("labelGroups")) {
            labelGroups.addAll(data.getAsJsonArray("labelGroups"));
        }
        if (data.has("userLabels")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("userLabels").entrySet()) {
                Map<Integer, List<Integer>> byKind = userLabels.computeIfAbsent(e.getKey(), k -> new ConcurrentHashMap<>());
                for (Map.Entry<String, JsonElement> k : e.getValue().getAsJsonObject().entrySet()) {
                    List<Integer> ids = new ArrayList<>();
                    k.getValue().getAsJsonArray().forEach(id -> ids.add(id.getAsInt()));
                    byKind.put(Integer.parseInt(k.getKey()), ids);
                }
            }
        }
        if (data.has("blocks")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("blocks").entrySet()) {
                Map<String, Long> set = blocks.computeIfAbsent(e.getKey(), k -> new ConcurrentHashMap<>());
                e.getValue().getAsJsonArray().forEach(u -> set.put(u.getAsString(), System.currentTimeMillis() / 1000));
            }
        }
        if (data.has("sideBars")) {
            sideBars.addAll(data.getAsJsonArray("sideBars"));
        }
        if (data.has("callRecords")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("callRecords").entrySet()) {
                List<JsonObject> list = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(c -> list.add(c.getAsJsonObject()));
                callRecords.put(e.getKey(), list);
            }
        }
        if (data.has("versionInfo")) {
            versionInfo = data.getAsJsonObject("versionInfo");
        }
    }


    // Moments and discovery (h7). Moments [{momentId, userId, content, audio{url, length, content},
    // images[url], topic{topicId, content}, anonymous, location, createdTime, likers{userId: time},
    // dissers{userId: reasonId}}], newest last; the moment topics [{topicId, content}]; the discovery
    // page settings {feedGuideSwitch, content}.
    public final List<JsonObject> moments = new ArrayList<>();
    public final JsonArray momentTopics = new JsonArray();
    public JsonObject discoverySettings = new JsonObject();
    /** Discovery likes by "userId/date", counted against discoverySettings.likeLimit. */
    public final Map<String, Integer> discoveryLikes = new ConcurrentHashMap<>();
    private int lastMomentId;

    public synchronized JsonObject addMoment(JsonObject moment) {
        moment.addProperty("momentId", String.valueOf(++lastMomentId));
        if (!moment.has("createdTime")) {
            moment.addProperty("createdTime", System.currentTimeMillis() / 1000);
        }
        if (!moment.has("anonymous")) {
            moment.addProperty("anonymous", false);
        }
        if (!moment.has("images")) {
            moment.add("images", new JsonArray());
        }
        moment.add("likers", moment.has("likers") ? moment.get("likers") : new JsonObject());
        moment.add("dissers", moment.has("dissers") ? moment.get("dissers") : new JsonObject());
        moments.add(moment);
        return moment;
    }

    public synchronized JsonObject findMoment(String momentId) {
        for (JsonObject m : moments) {
            if (m.get("momentId").getAsString().equals(momentId)) {
                return m;
            }
        }
        return null;
    }

    /** The stored topic with this id or text; a new text becomes a new topic. */
    public synchronized JsonObject topicFor(JsonObject topic) {
        String id = topic.has("topicId") ? topic.get("topicId").getAsString() : "";
        String content = topic.has("content") ? topic.get("content").getAsString() : "";
        int max = 0;
        for (JsonElement e : momentTopics) {
            JsonObject t = e.getAsJsonObject();
            max = Math.max(max, t.get("topicId").getAsInt());
            if (t.get("topicId").getAsString().equals(id) || (!content.isEmpty() && content.equals(t.get("content").getAsString()))) {
                return t;
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("topicId", max + 1);
        t.addProperty("content", content);
        momentTopics.add(t);
        return t;
    }

    /** Data keys of this part: moments (without momentId; in posting order), momentTopics, discoverySettings. */
    private void loadMoments(JsonObject data) {
        if (data.has("momentTopics")) {
            momentTopics.addAll(data.getAsJsonArray("momentTopics"));
        }
        if (data.has("moments")) {
            for (JsonElement m : data.getAsJsonArray("moments")) {
                addMoment(m.getAsJsonObject().deepCopy());
            }
        }
        if (data.has("discoverySettings")) {
            discoverySettings = data.getAsJsonObject("discoverySettings");
        }
    }

    /**
     * Loads data: {"users":[{...}], "accounts":[{...}], "tokens":{"token":"userId"}, "ads":[{...}],
     * "serviceContact":{...}, "files":{"name":"base64"}, "greets":{"userId":[{greetId, user, audio, source,
     * createdTime}]}, "chatrooms":[{roomId, name, icon, notice, ownerId, members:[{userId, nickname,
     * avatar, memberType}]}], "lives":[{...}], "liveLabels":[{...}], "liveTopics":["..."],
     * "follows":{"userId":["userId"]}, "payItems":[{productId, name, price, send, rewardKind}],
     * "textSettings":{report:[{desc, textId}], ...}}.
     */
    public synchronized void load(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        loadRelations(data);
        loadMoments(data);
        if (data.has("users")) {
            for (JsonElement u : data.getAsJsonArray("users")) {
                addUser(u.getAsJsonObject());
            }
        }
        if (data.has("accounts")) {
            // [{"userId": 1, "mobile": "138...", "password": "..."}]; the users are in "users"
            for (JsonElement a : data.getAsJsonArray("accounts")) {
                JsonObject account = a.getAsJsonObject();
                String userId = account.get("userId").getAsString();
                if (account.has("mobile")) {
                    mobiles.put(normalizeMobile(account.get("mobile").getAsString()), userId);
                }
                if (account.has("password")) {
                    passwords.put(userId, account.get("password").getAsString());
                }
            }
        }
        if (data.has("tokens")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tokens").entrySet()) {
                tokens.put(e.getKey(), e.getValue().getAsString());
            }
        }
        if (data.has("payItems")) {
            for (JsonElement p : data.getAsJsonArray("payItems")) {
                payItems.add(p.getAsJsonObject());
            }
        }
        if (data.has("textSettings")) {
            textSettings = data.getAsJsonObject("textSettings");
        }
        if (data.has("ads")) {
            for (JsonElement a : data.getAsJsonArray("ads")) {
                ads.add(a.getAsJsonObject());
            }
        }
        if (data.has("serviceContact")) {
            serviceContact = data.getAsJsonObject("serviceContact");
        }
        if (data.has("files")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("files").entrySet()) {
                files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
            }
        }
        if (data.has("lives")) {
            for (JsonElement l : data.getAsJsonArray("lives")) {
                lives.add(l.getAsJsonObject());
                lastLiveId = Math.max(lastLiveId, l.getAsJsonObject().get("liveId").getAsInt());
            }
        }
        if (data.has("liveLabels")) {
            liveLabels.addAll(data.getAsJsonArray("liveLabels"));
        }
        if (data.has("gifts")) {
            gifts.addAll(data.getAsJsonArray("gifts"));
        }
        if (data.has("larkSettings")) {
            larkSettings = data.getAsJsonObject("larkSettings");
        }
        if (data.has("larkSongs")) {
            larkSongs.addAll(data.getAsJsonArray("larkSongs"));
        }
        if (data.has("liveTopics")) {
            data.getAsJsonArray("liveTopics").forEach(t -> liveTopics.add(t.getAsString()));
        }
        if (data.has("follows")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("follows").entrySet()) {
                Set<String> set = follows.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                e.getValue().getAsJsonArray().forEach(u -> set.add(u.getAsString()));
            }
        }
        if (data.has("greets")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("greets").entrySet()) {
                List<JsonObject> list = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(g -> list.add(g.getAsJsonObject()));
                greets.put(e.getKey(), list);
            }
        }
        if (data.has("rpIconGroups")) {
            rpIconGroups.addAll(data.getAsJsonArray("rpIconGroups"));
        }
        if (data.has("chatrooms")) {
            for (JsonElement r : data.getAsJsonArray("chatrooms")) {
                JsonObject room = r.getAsJsonObject();
                Map<String, JsonObject> members = new LinkedHashMap<>();
                if (room.has("members")) {
                    room.remove("members").getAsJsonArray().forEach(m -> members.put(m.getAsJsonObject().get("userId").getAsString(), m.getAsJsonObject()));
                }
                chatrooms.put(room.get("roomId").getAsString(), room);
                roomMembers.put(room.get("roomId").getAsString(), members);
                com.tencent.imsdk.TIMGroupManager.getInstance().importGroupMembers(room.get("roomId").getAsString(), members.keySet());
            }
        }
        if (data.has("tcpServers")) {
            JsonArray tcp = data.getAsJsonArray("tcpServers");
            for (JsonElement t : tcp) {
                tcpServers.add(t.getAsString());
            }
        }
    }
}
