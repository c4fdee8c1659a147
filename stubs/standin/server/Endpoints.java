/*
 * Part of the API server stand-in (see ApiServer): the endpoints the app's jobs call, each
 * answered from the Store. Later jobs add theirs here.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.server.ApiServer.ApiError;

final class Endpoints {

    private Endpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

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
}
