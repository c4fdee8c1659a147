/*
 * Part of the API server stand-in (see ApiServer): shares and the screens after a live — the
 * recommended lives on the live-ended screen, the share reports (channel and page as the app sends
 * them) and the registered recorded-video shares, kept in the Store.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.util.List;

import standin.server.ApiServer.ApiError;

import static standin.server.Endpoints.body;
import static standin.server.Endpoints.field;
import static standin.server.Endpoints.filter;

final class ShareEndpoints {

    private ShareEndpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;
        // Running lives of other owners, first page.
        server.route("GET", "v1/lives/recommends", true, r -> {
            List<JsonObject> others = filter(store.runningLives(), l -> !l.get("ownerId").getAsString().equals(r.userId));
            return LiveEndpoints.livePage(store, others, 0);
        });
        server.route("POST", "v1/share", true, r -> {
            JsonObject share = body(r);
            if (!share.has("channel") || !share.has("source")) {
                throw new ApiError(400, 40000, "缺少分享渠道");
            }
            share.addProperty("userId", r.userId);
            share.addProperty("createdTime", System.currentTimeMillis());
            synchronized (store) {
                store.shares.add(share);
            }
            JsonObject out = new JsonObject();
            out.addProperty("shareCount", countShares(store, r.userId));
            return out;
        });
        server.route("POST", "v1/share/video", true, r -> {
            JsonObject video = body(r);
            if (field(video, "videoKey").isEmpty()) {
                throw new ApiError(400, 40000, "缺少视频");
            }
            video.addProperty("userId", r.userId);
            video.addProperty("createdTime", System.currentTimeMillis());
            synchronized (store) {
                store.videoShares.put(field(video, "videoKey"), video);
            }
            JsonObject out = new JsonObject();
            out.addProperty("videoKey", field(video, "videoKey"));
            return out;
        });
    }

    private static int countShares(Store store, String userId) {
        int count = 0;
        synchronized (store) {
            for (JsonObject share : store.shares) {
                if (userId.equals(field(share, "userId"))) {
                    count++;
                }
            }
        }
        return count;
    }
}
