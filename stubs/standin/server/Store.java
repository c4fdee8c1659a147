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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
    public JsonObject serviceContact = new JsonObject();
    /** IM: user sig per user (made on first ask), greetings per receiving user, chat rooms and their members. */
    public final Map<String, String> imSigs = new ConcurrentHashMap<>();
    public final Map<String, List<JsonObject>> greets = new LinkedHashMap<>();
    public final Map<String, JsonObject> chatrooms = new LinkedHashMap<>();
    public final Map<String, Map<String, JsonObject>> roomMembers = new LinkedHashMap<>();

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
        users.put(user.get("userId").getAsString(), user);
        return user;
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

    /**
     * Loads data: {"users":[{...}], "tokens":{"token":"userId"}, "ads":[{...}],
     * "serviceContact":{...}, "files":{"name":"base64"}, "greets":{"userId":[{greetId, user, audio, source,
     * createdTime}]}, "chatrooms":[{roomId, name, icon, notice, ownerId, members:[{userId, nickname,
     * avatar, memberType}]}]}.
     */
    public synchronized void load(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        if (data.has("users")) {
            for (JsonElement u : data.getAsJsonArray("users")) {
                addUser(u.getAsJsonObject());
            }
        }
        if (data.has("tokens")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tokens").entrySet()) {
                tokens.put(e.getKey(), e.getValue().getAsString());
            }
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
        if (data.has("greets")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("greets").entrySet()) {
                List<JsonObject> list = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(g -> list.add(g.getAsJsonObject()));
                greets.put(e.getKey(), list);
            }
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
