/*
 * Part of the API server stand-in (see ApiServer): the moments and discovery endpoints — the
 * recommended users' cards and the discovery settings, the moments feeds (recommend, friends, topic,
 * a user's), posting, reading and deleting a moment, liking, dissing, the likers and the topics —
 * answered from the Store's moments and users. A like or comment on a moment of the user signed in
 * to IM here reaches them as a message of the system account "4" (their message box).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.ApiServer.ApiError;

import static standin.server.Endpoints.body;
import static standin.server.Endpoints.field;
import static standin.server.Endpoints.intParam;

final class MomentsEndpoints {

    private MomentsEndpoints() {
    }

    /** Feed pages and card batches hold this many entries. */
    private static final int PAGE = 20;

    static void register(ApiServer server) {
        Store store = server.store;

        // Discovery: users I neither follow nor am, each with the voice of their latest voice moment
        server.route("GET", "v1/users/recommend", true, r -> {
            JsonArray cards = new JsonArray();
            synchronized (store) {
                for (JsonObject user : store.users.values()) {
                    String id = field(user, "userId");
                    if (id.equals(r.userId) || store.isFollowing(r.userId, id) || store.isBlocking(r.userId, id)) {
                        continue;
                    }
                    cards.add(card(store, user));
                }
            }
            JsonObject out = new JsonObject();
            out.add("users", cards);
            out.addProperty("hasMore", false);
            return out;
        });
        server.route("GET", "v1/sys/settings/discovery", true, r -> store.discoverySettings);

        // Feeds: featured 1 recommend (everyone), 2 friends (mine and my friends'), 3 a topic, 4 a user's
        server.route("GET", "v1/moments", true, r -> {
            String f = r.query.get("featured");
            int featured = f == null ? 1 : intParam(f);
            String topicId = r.query.get("topicId");
            String userId = r.query.get("userId");
            List<JsonObject> list = new ArrayList<>();
            synchronized (store) {
                for (int i = store.moments.size() - 1; i >= 0; i--) {
                    JsonObject m = store.moments.get(i);
                    String owner = field(m, "userId");
                    boolean keep;
                    switch (featured) {
                        case 2:
                            keep = owner.equals(r.userId) || (store.isFollowing(r.userId, owner) && store.isFollowing(owner, r.userId));
                            break;
                        case 3:
                            keep = topicId != null && m.has("topic") && topicId.equals(field(m.getAsJsonObject("topic"), "topicId"));
                            break;
                        case 4:
                            keep = owner.equals(userId == null ? r.userId : userId) && (!m.get("anonymous").getAsBoolean() || owner.equals(r.userId));
                            break;
                        default:
                            keep = true;
                    }
                    if (keep && !store.isBlocking(r.userId, owner)) {
                        list.add(m);
                    }
                }
            }
            int start = intParam(r.query.get("start"));
            JsonArray page = new JsonArray();
            for (int i = start; i < Math.min(list.size(), start + PAGE); i++) {
                page.add(moment(store, list.get(i), r.userId));
            }
            JsonObject out = new JsonObject();
            out.add("moments", page);
            out.addProperty("next", start + page.size());
            out.addProperty("end", start + page.size());
            out.addProperty("hasMore", start + page.size() < list.size());
            return out;
        });
        server.route("POST", "v1/moments", true, r -> {
            JsonObject in = body(r);
            JsonObject m = new JsonObject();
            m.addProperty("userId", r.userId);
            m.addProperty("content", field(in, "content"));
            if (in.has("audio") && in.get("audio").isJsonObject()) {
                JsonObject a = in.getAsJsonObject("audio");
                JsonObject audio = new JsonObject();
                String key = field(a, "key");
                audio.addProperty("url", key.contains("://") ? key : store.baseUrl + "files/" + key);
                audio.addProperty("length", intParam(field(a, "length")));
                audio.addProperty("content", field(a, "content"));
                m.add("audio", audio);
            }
            JsonArray images = new JsonArray();
            if (in.has("images") && in.get("images").isJsonArray()) {
                for (JsonElement e : in.getAsJsonArray("images")) {
                    String key = e.isJsonObject() ? field(e.getAsJsonObject(), "name") : e.getAsString();
                    images.add(key.contains("://") ? key : store.baseUrl + "files/" + key);
                }
            }
            m.add("images", images);
            if (in.has("topic") && in.get("topic").isJsonObject()) {
                m.add("topic", store.topicFor(in.getAsJsonObject("topic")));
            }
            m.addProperty("anonymous", "true".equals(field(in, "anonymous")));
            m.addProperty("location", field(in, "location"));
            return moment(store, store.addMoment(m), r.userId);
        });
        server.route("GET", "v1/moments/topics", true, r -> {
            JsonObject out = new JsonObject();
            out.add("topics", store.momentTopics);
            return out;
        });
        server.route("GET", "v1/moments/{momentId}", true, r -> moment(store, existing(store, r), r.userId));
        server.route("DELETE", "v1/moments/{momentId}", true, r -> {
            JsonObject m = existing(store, r);
            if (!field(m, "userId").equals(r.userId)) {
                throw new ApiError(403, 40300, "not the owner");
            }
            synchronized (store) {
                store.moments.remove(m);
            }
            return new JsonObject();
        });
        server.route("POST", "v1/moments/{momentId}/like", true, r -> {
            JsonObject m = existing(store, r);
            JsonObject out = like(store, m, r.userId, true);
            tell(store, m, field(m, "userId"), r.userId, 2, null, null);
            return out;
        });
        server.route("DELETE", "v1/moments/{momentId}/like", true, r -> like(store, existing(store, r), r.userId, false));
        server.route("POST", "v1/moments/{momentId}/diss", true, r -> {
            JsonObject m = existing(store, r);
            synchronized (store) {
                m.getAsJsonObject("dissers").addProperty(r.userId, intParam(r.field("reasonId")));
                m.getAsJsonObject("likers").remove(r.userId);
            }
            return new JsonObject();
        });
        server.route("GET", "v1/moments/{momentId}/likers", true, r -> {
            JsonObject m = existing(store, r);
            List<JsonObject> likers = new ArrayList<>();
            synchronized (store) {
                for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("likers").entrySet()) {
                    JsonObject u = store.user(e.getKey());
                    if (u != null) {
                        JsonObject liker = brief(u);
                        liker.addProperty("likeTime", e.getValue().getAsLong());
                        likers.add(liker);
                    }
                }
            }
            int start = intParam(r.query.get("start"));
            JsonArray users = new JsonArray();
            for (int i = start; i < Math.min(likers.size(), start + PAGE); i++) {
                users.add(likers.get(i));
            }
            JsonObject out = new JsonObject();
            out.add("users", users);
            out.addProperty("end", start + users.size());
            out.addProperty("hasMore", start + users.size() < likers.size());
            return out;
        });
    }

    private static JsonObject existing(Store store, ApiServer.Request r) {
        JsonObject m = store.findMoment(r.params.get("momentId"));
        if (m == null) {
            throw new ApiError(404, 40400, "动态不存在");
        }
        return m;
    }

    private static JsonObject like(Store store, JsonObject m, String userId, boolean like) {
        JsonObject out = new JsonObject();
        synchronized (store) {
            JsonObject likers = m.getAsJsonObject("likers");
            if (like) {
                likers.addProperty(userId, System.currentTimeMillis() / 1000);
            } else {
                likers.remove(userId);
            }
            out.addProperty("likersTotal", likers.size());
        }
        return out;
    }

    /**
     * The receiver (the moment's owner, or a comment's author), when signed in to IM here and not
     * the one acting, is told by the system account "4": actionType 1 a comment, 2 a like of the
     * moment, 3 a reply to their comment (host: whom it answers), 4 a like of their comment (each
     * with the comment). The anonymous owner of the moment stays anonymous.
     */
    static void tell(Store store, JsonObject m, String receiver, String userId, int actionType, JsonObject comment, JsonObject host) {
        TIMManager im = TIMManager.getInstance();
        JsonObject user = store.user(userId);
        if (receiver.equals(userId) || !receiver.equals(im.getLoginUser()) || user == null) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("msgType", 10);
        message.addProperty("actionType", actionType);
        JsonObject actor = brief(user);
        if (userId.equals(field(m, "userId")) && m.get("anonymous").getAsBoolean()) {
            actor.addProperty("userId", 0);
            actor.addProperty("name", "匿名用户");
            actor.addProperty("avatar", "");
            actor.addProperty("isAnonymous", true);
        }
        message.addProperty("source", field(actor, "name") + new String[]{"", " 评论了你的小事", " 赞了你的小事", " 回复了你的评论", " 赞了你的评论"}[actionType]);
        message.add("user", actor);
        if (host != null) {
            message.add("host", brief(host));
        }
        JsonObject moment = new JsonObject();
        moment.addProperty("momentId", field(m, "momentId"));
        moment.addProperty("content", field(m, "content"));
        moment.add("images", images(store, m));
        if (m.has("audio")) {
            moment.add("audio", m.get("audio"));
        }
        message.add("moment", moment);
        if (comment != null) {
            JsonObject c = new JsonObject();
            c.addProperty("commentId", field(comment, "commentId"));
            c.addProperty("content", field(comment, "content"));
            if (comment.has("audio")) {
                c.add("audio", comment.get("audio"));
            }
            message.add("comment", c);
            message.addProperty("secret", intParam(field(comment, "secret")));
        }
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(message.toString().getBytes(StandardCharsets.UTF_8));
        TIMMessage out = new TIMMessage();
        out.addElement(elem);
        im.receive(TIMConversationType.C2C, "4", "4", out);
    }

    private static JsonObject brief(JsonObject user) {
        JsonObject out = new JsonObject();
        out.addProperty("userId", intParam(field(user, "userId")));
        out.addProperty("name", field(user, "name"));
        out.addProperty("avatar", field(user, "avatar"));
        out.addProperty("gender", user.has("gender") ? user.get("gender").getAsInt() : 0);
        return out;
    }

    /** A moment as `viewer` sees it: its author (hidden when anonymous), counts and own attitude. */
    static JsonObject moment(Store store, JsonObject m, String viewer) {
        JsonObject out = new JsonObject();
        String owner = field(m, "userId");
        boolean anonymous = m.get("anonymous").getAsBoolean();
        boolean mine = owner.equals(viewer);
        out.addProperty("momentId", field(m, "momentId"));
        out.addProperty("content", field(m, "content"));
        if (m.has("audio")) {
            JsonObject audio = m.getAsJsonObject("audio").deepCopy();
            audio.addProperty("url", absolute(store, field(audio, "url")));
            out.add("audio", audio);
        }
        out.add("images", images(store, m));
        if (m.has("topic")) {
            out.add("topic", m.get("topic"));
        }
        out.addProperty("createdTime", m.get("createdTime").getAsLong());
        out.addProperty("location", field(m, "location"));
        out.addProperty("isAnonymous", anonymous);
        out.addProperty("isOwner", mine);
        out.addProperty("commentsTotal", m.has("comments") ? m.getAsJsonArray("comments").size() : 0);
        JsonObject likers = m.getAsJsonObject("likers");
        out.addProperty("likersTotal", likers.size());
        JsonArray likerList = new JsonArray();
        synchronized (store) {
            for (String id : likers.keySet()) {
                JsonObject u = store.user(id);
                if (u != null && likerList.size() < 8) {
                    likerList.add(brief(u));
                }
            }
        }
        out.add("likers", likerList);
        out.addProperty("attitude", likers.has(viewer) ? 1 : m.getAsJsonObject("dissers").has(viewer) ? 2 : 0);
        JsonObject author = new JsonObject();
        JsonObject user = store.user(owner);
        if (anonymous || user == null) {
            author.addProperty("userId", anonymous && !mine ? 0 : intParam(owner));
            author.addProperty("name", "匿名用户");
            author.addProperty("avatar", "");
            author.addProperty("gender", user != null && user.has("gender") ? user.get("gender").getAsInt() : 0);
        } else {
            author = brief(user);
            JsonObject live = store.runningLiveOf(owner);
            if (live != null) {
                author.addProperty("liveId", field(live, "liveId"));
            }
        }
        author.addProperty("isAnonymous", anonymous);
        author.addProperty("isOwner", mine);
        out.add("user", author);
        return out;
    }

    /** A url as the app is given it: a path of the data file is one of this server's. */
    private static String absolute(Store store, String url) {
        return url.contains("://") ? url : store.baseUrl + url;
    }

    /** The moment's pictures as the app is given them: absolute urls, as its audio's. */
    private static JsonArray images(Store store, JsonObject m) {
        JsonArray out = new JsonArray();
        for (JsonElement image : m.getAsJsonArray("images")) {
            out.add(absolute(store, image.getAsString()));
        }
        return out;
    }

    /** A discovery card: the user (photos, age, constellation, live) and their latest voice moment. */
    private static JsonObject card(Store store, JsonObject user) {
        String id = field(user, "userId");
        JsonObject u = brief(user);
        u.addProperty("age", user.has("age") ? user.get("age").getAsInt() : 0);
        u.addProperty("constellation", field(user, "constellation"));
        u.addProperty("isFresh", "true".equals(field(user, "isFresh")));
        JsonArray photos = new JsonArray();
        if (user.has("photos") && user.get("photos").isJsonArray() && user.getAsJsonArray("photos").size() > 0) {
            photos.addAll(user.getAsJsonArray("photos"));
        } else if (!field(user, "avatar").isEmpty()) {
            JsonObject photo = new JsonObject();
            photo.addProperty("imageUrl", field(user, "avatar"));
            photos.add(photo);
        }
        u.add("photos", photos);
        JsonObject live = store.runningLiveOf(id);
        if (live != null) {
            u.addProperty("liveId", field(live, "liveId"));
        }
        JsonObject card = new JsonObject();
        card.add("user", u);
        for (int i = store.moments.size() - 1; i >= 0; i--) {
            JsonObject m = store.moments.get(i);
            if (field(m, "userId").equals(id) && m.has("audio") && !m.get("anonymous").getAsBoolean()) {
                JsonObject audio = m.getAsJsonObject("audio");
                JsonObject info = new JsonObject();
                info.addProperty("url", absolute(store, field(audio, "url")));
                info.addProperty("length", intParam(field(audio, "length")));
                info.addProperty("feedId", field(m, "momentId"));
                card.add("audio", info);
                break;
            }
        }
        return card;
    }
}
