/*
 * Part of the API server stand-in (see ApiServer): the comments of a moment — the comment pages
 * (with the comment a page was opened at on top; private ones only for their author and the moment's owner), writing a text or voice comment or a reply,
 * deleting one, and liking, unliking and dissing a comment — kept in the moment's "comments" list
 * in the Store. A reply or a like of a comment reaches its author's message box (MomentsEndpoints.tell).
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
import static standin.server.Endpoints.intParam;

final class MomentCommentEndpoints {

    private MomentCommentEndpoints() {
    }

    /** Comment pages hold this many comments. */
    private static final int PAGE = 20;

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("GET", "v1/moments/{momentId}/comments", true, r -> {
            JsonObject m = moment(store, r);
            int start = intParam(r.query.get("start"));
            String target = r.query.get("commentId");
            JsonObject out = new JsonObject();
            JsonArray page = new JsonArray();
            synchronized (store) {
                List<JsonObject> all = comments(m);
                // A private comment (and the replies under it) is seen only by its author and the moment's owner.
                all.removeIf(c -> intParam(field(c, "secret")) == 1 && !field(c, "userId").equals(r.userId) && !field(m, "userId").equals(r.userId));
                for (int i = start; i < Math.min(all.size(), start + PAGE); i++) {
                    page.add(view(store, m, all.get(i), r.userId, true));
                }
                JsonObject top = target == null ? null : find(m, target);
                if (top != null && start == 0) {
                    out.add("topComment", view(store, m, top, r.userId, true));
                }
                out.addProperty("end", start + page.size());
                out.addProperty("hasMore", start + page.size() < all.size());
            }
            out.add("comments", page);
            out.addProperty("isShowParent", true);
            out.addProperty("next", 0);
            return out;
        });
        server.route("POST", "v1/moments/{momentId}/comments", true, r -> {
            JsonObject m = moment(store, r);
            JsonObject in = body(r);
            JsonObject c = new JsonObject();
            c.addProperty("userId", r.userId);
            c.addProperty("content", field(in, "content"));
            if (in.has("audio") && in.get("audio").isJsonObject()) {
                JsonObject a = in.getAsJsonObject("audio");
                JsonObject audio = new JsonObject();
                String key = field(a, "key");
                audio.addProperty("url", key.contains("://") ? key : store.baseUrl + "files/" + key);
                audio.addProperty("length", intParam(field(a, "length")));
                audio.addProperty("content", field(a, "content"));
                c.add("audio", audio);
            }
            c.addProperty("secret", intParam(field(in, "secret")));
            c.addProperty("createdTime", System.currentTimeMillis() / 1000);
            c.add("likers", new JsonObject());
            c.add("dissers", new JsonObject());
            synchronized (store) {
                String parentId = field(in, "commentId");
                if (!parentId.isEmpty()) {
                    JsonObject parent = find(m, parentId);
                    if (parent == null) {
                        throw new ApiError(404, 40400, "评论不存在");
                    }
                    c.addProperty("parentId", parentId);
                    c.addProperty("secret", intParam(field(parent, "secret")));
                }
                if (!m.has("comments")) {
                    m.add("comments", new JsonArray());
                }
                JsonArray list = m.getAsJsonArray("comments");
                int last = 0;
                for (JsonElement e : list) {
                    last = Math.max(last, intParam(field(e.getAsJsonObject(), "commentId")));
                }
                c.addProperty("commentId", String.valueOf(last + 1));
                c.addProperty("floor", list.size() + 1);
                list.add(c);
            }
            JsonObject parent = find(m, field(c, "parentId"));
            if (parent == null) {
                MomentsEndpoints.tell(store, m, field(m, "userId"), r.userId, 1, c, null);
            } else {
                MomentsEndpoints.tell(store, m, field(parent, "userId"), r.userId, 3, c, store.user(field(parent, "userId")));
            }
            synchronized (store) {
                return view(store, m, c, r.userId, true);
            }
        });
        server.route("DELETE", "v1/moments/{momentId}/comments/{commentId}", true, r -> {
            JsonObject m = moment(store, r);
            synchronized (store) {
                JsonObject c = existing(m, r);
                if (!field(c, "userId").equals(r.userId) && !field(m, "userId").equals(r.userId)) {
                    throw new ApiError(403, 40300, "not the owner");
                }
                m.getAsJsonArray("comments").remove(c);
            }
            return new JsonObject();
        });
        server.route("POST", "v1/moments/{momentId}/comments/{commentId}/like", true, r -> attitude(store, r, 1));
        server.route("DELETE", "v1/moments/{momentId}/comments/{commentId}/like", true, r -> attitude(store, r, 0));
        server.route("POST", "v1/moments/{momentId}/comments/{commentId}/diss", true, r -> attitude(store, r, 2));
    }

    private static JsonObject moment(Store store, ApiServer.Request r) {
        JsonObject m = store.findMoment(r.params.get("momentId"));
        if (m == null) {
            throw new ApiError(404, 40400, "动态不存在");
        }
        return m;
    }

    private static List<JsonObject> comments(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        if (m.has("comments")) {
            for (JsonElement e : m.getAsJsonArray("comments")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonObject find(JsonObject m, String commentId) {
        for (JsonObject c : comments(m)) {
            if (field(c, "commentId").equals(commentId)) {
                return c;
            }
        }
        return null;
    }

    private static JsonObject existing(JsonObject m, ApiServer.Request r) {
        JsonObject c = find(m, r.params.get("commentId"));
        if (c == null) {
            throw new ApiError(404, 40400, "评论不存在");
        }
        return c;
    }

    /** 1 likes, 0 takes the like back, 2 disses (the reason and report are in the body). */
    private static JsonObject attitude(Store store, ApiServer.Request r, int attitude) {
        JsonObject m = moment(store, r);
        JsonObject out = new JsonObject();
        JsonObject c;
        synchronized (store) {
            c = existing(m, r);
            JsonObject likers = c.getAsJsonObject("likers");
            JsonObject dissers = c.getAsJsonObject("dissers");
            if (attitude == 1) {
                likers.addProperty(r.userId, System.currentTimeMillis() / 1000);
                dissers.remove(r.userId);
            } else if (attitude == 0) {
                likers.remove(r.userId);
            } else {
                likers.remove(r.userId);
                dissers.addProperty(r.userId, intParam(r.field("reasonId")));
            }
            out.addProperty("likersTotal", likers.size());
        }
        if (attitude == 1) {
            MomentsEndpoints.tell(store, m, field(c, "userId"), r.userId, 4, c, null);
        }
        return out;
    }

    /** A comment as `viewer` sees it; the moment's anonymous owner stays anonymous here too. */
    private static JsonObject view(Store store, JsonObject m, JsonObject c, String viewer, boolean withParent) {
        JsonObject out = new JsonObject();
        String author = field(c, "userId");
        String owner = field(m, "userId");
        boolean host = author.equals(owner);
        boolean anonymous = host && m.get("anonymous").getAsBoolean();
        boolean mine = author.equals(viewer);
        out.addProperty("commentId", field(c, "commentId"));
        out.addProperty("content", field(c, "content"));
        if (c.has("audio")) {
            out.add("audio", c.get("audio"));
        }
        out.addProperty("floor", c.get("floor").getAsInt());
        out.addProperty("createdTime", c.get("createdTime").getAsLong());
        out.addProperty("isHost", host);
        out.addProperty("isOwner", mine);
        out.addProperty("isAnonymous", anonymous);
        out.addProperty("isPrivate", intParam(field(c, "secret")) == 1);
        JsonObject likers = c.getAsJsonObject("likers");
        out.addProperty("likersTotal", likers.size());
        out.addProperty("attitude", likers.has(viewer) ? 1 : c.getAsJsonObject("dissers").has(viewer) ? 2 : 0);
        JsonObject user = new JsonObject();
        JsonObject u = store.user(author);
        user.addProperty("userId", anonymous && !mine ? 0 : intParam(author));
        user.addProperty("name", anonymous || u == null ? "匿名用户" : field(u, "name"));
        user.addProperty("avatar", anonymous || u == null ? "" : field(u, "avatar"));
        user.addProperty("gender", u != null && u.has("gender") ? u.get("gender").getAsInt() : 0);
        user.addProperty("isAnonymous", anonymous);
        user.addProperty("isOwner", mine);
        out.add("user", user);
        String parentId = field(c, "parentId");
        if (withParent && !parentId.isEmpty()) {
            JsonObject parent = find(m, parentId);
            if (parent != null) {
                out.add("parent", view(store, m, parent, viewer, false));
            } else {
                JsonObject gone = new JsonObject();
                gone.addProperty("commentId", "");
                out.add("parent", gone);
            }
        }
        return out;
    }
}
