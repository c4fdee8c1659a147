/*
 * Part of the API server stand-in (see ApiServer): endpoints of the profile and relationship
 * screens that the other parts do not answer. Marking a relationship count read stores, per
 * user and count type, the time it was read. A profile's moments tab lists the user's moments,
 * newest first (anonymous ones only to their owner), a page at a time from "start". Calling a
 * user is allowed unless they block the caller and answers their per-minute price; an anonymous
 * call is refused (20020) to a user whose record is "sealed"; the real-name state is the user's
 * "isCertified".
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class UserEndpoints {

    private static final int PAGE = 20;

    private UserEndpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("GET", "v1/users/call/{userId}/permission", true, r -> {
            String callee = r.params.get("userId");
            if (store.user(callee) == null) {
                throw new ApiServer.ApiError(404, 40400, "no such user");
            }
            if (store.isBlocking(callee, r.userId)) {
                throw new ApiServer.ApiError(403, 40301, "对方拒绝了你的呼叫");
            }
            JsonObject out = new JsonObject();
            out.addProperty("callPrice", CommonEndpoints.number(store.user(callee), "callPrice"));
            return out;
        });
        server.route("GET", "v1/users/anonycall/permission", true, r -> {
            JsonObject user = store.user(r.userId);
            if (user.has("sealed") && user.get("sealed").getAsBoolean()) {
                throw new ApiServer.ApiError(403, 20020, "你已被封印，充值后可解封");
            }
            return new JsonObject();
        });
        server.route("GET", "v1/users/idcard", true, r -> {
            JsonObject user = store.user(r.userId);
            JsonObject out = new JsonObject();
            out.addProperty("isCertified", user.has("isCertified") && user.get("isCertified").getAsBoolean());
            return out;
        });

        server.route("POST", "v1/users/relationships/statistics/read", true, r -> {
            JsonObject body = Endpoints.body(r);
            if (!body.has("type")) {
                throw new ApiServer.ApiError(400, 40001, "type is required");
            }
            JsonObject marks = store.settingsOf(r.userId, "relationRead");
            marks.addProperty(body.get("type").getAsString(), System.currentTimeMillis());
            return marks;
        });
        server.route("GET", "v1/users/{userId}/moments", true, r -> {
            String owner = r.params.get("userId");
            if (store.user(owner) == null) {
                throw new ApiServer.ApiError(404, 40400, "no such user");
            }
            List<JsonObject> list = new ArrayList<>();
            synchronized (store) {
                if (!store.isBlocking(r.userId, owner)) {
                    for (int i = store.moments.size() - 1; i >= 0; i--) {
                        JsonObject m = store.moments.get(i);
                        boolean anonymous = m.has("anonymous") && m.get("anonymous").getAsBoolean();
                        if (owner.equals(m.get("userId").getAsString()) && (!anonymous || owner.equals(r.userId))) {
                            list.add(m);
                        }
                    }
                }
            }
            int start = r.query.containsKey("start") ? Integer.parseInt(r.query.get("start")) : 0;
            JsonArray page = new JsonArray();
            for (int i = start; i < Math.min(list.size(), start + PAGE); i++) {
                page.add(MomentsEndpoints.moment(store, list.get(i), r.userId));
            }
            JsonObject out = new JsonObject();
            out.add("moments", page);
            out.addProperty("next", start + page.size());
            out.addProperty("end", start + page.size());
            out.addProperty("hasMore", start + page.size() < list.size());
            return out;
        });
    }
}
