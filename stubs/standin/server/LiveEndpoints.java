/*
 * Part of the API server stand-in (see ApiServer): the live area's endpoints — the live index and
 * lists (fresh, nearby, followed, by label), labels and topics, the user's live settings, and
 * creating, reading and closing a live — answered from the Store's lives.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import standin.server.ApiServer.ApiError;

import static standin.server.Endpoints.body;
import static standin.server.Endpoints.field;
import static standin.server.Endpoints.filter;
import static standin.server.Endpoints.intParam;

final class LiveEndpoints {

    private LiveEndpoints() {
    }

    /** Live pages hold this many lives. */
    private static final int LIVE_PAGE = 20;

    /** The live index, its lists, one live, and the owner's live settings. */
    static void register(ApiServer server) {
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
                // The lark game's tile (data file: larkSettings.index)
                if (store.larkSettings.has("index")) {
                    out.add("lark", store.larkSettings.get("index"));
                }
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
                live.addProperty("closedTime", System.currentTimeMillis() / 1000);
            }
            return liveStatistic(live);
        });
    }



    private static String ownerField(Store store, JsonObject live, String name) {
        return field(store.user(live.get("ownerId").getAsString()), name);
    }



    /** {lives, start, end, hasMore}: the page of briefs from start. */
    static JsonObject livePage(Store store, List<JsonObject> lives, int start) {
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
