/*
 * Part of the API server stand-in (see ApiServer): endpoints of the profile and relationship
 * screens that the other parts do not answer. Marking a relationship count read stores, per
 * user and count type, the time it was read.
 */
package standin.server;

import com.google.gson.JsonObject;

final class UserEndpoints {

    private UserEndpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("POST", "v1/users/relationships/statistics/read", true, r -> {
            JsonObject body = Endpoints.body(r);
            if (!body.has("type")) {
                throw new ApiServer.ApiError(400, 40001, "type is required");
            }
            JsonObject marks = store.settingsOf(r.userId, "relationRead");
            marks.addProperty(body.get("type").getAsString(), System.currentTimeMillis());
            return marks;
        });
    }
}
