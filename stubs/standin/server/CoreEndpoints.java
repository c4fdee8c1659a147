/*
 * Part of the API server stand-in (see ApiServer): the core layer's endpoints — binding the
 * device's push token to the signed-in user (kept on the user; no push provider is reachable
 * here, so nothing is pushed to it).
 */
package standin.server;

import com.google.gson.JsonObject;

import standin.server.ApiServer.ApiError;

final class CoreEndpoints {

    private CoreEndpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("POST", "v1/users/settings/push/bind", true, r -> {
            String token = r.field("pushToken");
            String type = r.field("pushType");
            if (token == null || token.isEmpty()) {
                throw new ApiError(400, 40000, "pushToken missing");
            }
            JsonObject out = new JsonObject();
            synchronized (store) {
                JsonObject user = store.user(r.userId);
                user.addProperty("pushToken", token);
                user.addProperty("pushType", type == null ? 0 : Integer.parseInt(type));
                out.addProperty("pushToken", token);
                out.addProperty("pushType", user.get("pushType").getAsInt());
            }
            return out;
        });
    }
}
