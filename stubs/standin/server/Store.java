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

    /**
     * Loads data: {"users":[{...}], "tokens":{"token":"userId"}, "ads":[{...}],
     * "serviceContact":{...}, "files":{"name":"base64"}}.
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
        if (data.has("tcpServers")) {
            JsonArray tcp = data.getAsJsonArray("tcpServers");
            for (JsonElement t : tcp) {
                tcpServers.add(t.getAsString());
            }
        }
    }
}
