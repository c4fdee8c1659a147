/*
 * Part of the API server stand-in (see ApiServer): the endpoints inside a live room — entering as a
 * guest and the guest list, one guest's card, the mic (asking, putting on, taking off), kicking,
 * muting, the room's manager and banned words, and the gifts with sending one, paid from the
 * sender's wallet balance. The guests are kept on the live in the Store ("guests": userId ->
 * {isLink, isMute, isManager, applying, kickedUntil}); the gifts come from the data file ("gifts").
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.server.ApiServer.ApiError;

import static standin.server.Endpoints.field;
import static standin.server.Endpoints.intParam;

final class LiveRoomEndpoints {

    private LiveRoomEndpoints() {
    }

    /** Guest pages hold this many guests. */
    private static final int GUEST_PAGE = 20;
    /** Kick types 1, 2 and 3: 5 minutes, 30 minutes, for good (seconds). */
    private static final long[] KICK_SECONDS = {300, 1800, Long.MAX_VALUE / 2};

    static void register(ApiServer server) {
        Store store = server.store;
        server.route("POST", "v1/lives/{liveId}/guests", true, r -> {
            JsonObject live = runningLive(store, r);
            synchronized (store) {
                JsonObject state = guests(live).has(r.userId) ? guests(live).getAsJsonObject(r.userId) : null;
                if (state != null && state.has("kickedUntil") && state.get("kickedUntil").getAsLong() > now()) {
                    throw new ApiError(403, 40303, "你已被踢出该电台");
                }
                if (state == null) {
                    live.addProperty("guestNumber", intParam(field(live, "guestNumber")) + 1);
                }
                if (state == null || state.has("kickedUntil")) {
                    guests(live).add(r.userId, new JsonObject());
                }
                return guest(store, live, r.userId);
            }
        });
        server.route("GET", "v1/lives/{liveId}/guests", true, r -> {
            JsonObject live = existingLive(store, r);
            int start = intParam(r.query.get("start"));
            JsonArray page = new JsonArray();
            int index = 0;
            boolean more = false;
            synchronized (store) {
                for (String id : guests(live).keySet()) {
                    if (!inRoom(live, id) || index++ < start) {
                        continue;
                    }
                    if (page.size() == GUEST_PAGE) {
                        more = true;
                        break;
                    }
                    page.add(guest(store, live, id));
                }
            }
            JsonObject out = new JsonObject();
            out.add("guests", page);
            out.addProperty("start", start);
            out.addProperty("end", start + page.size());
            out.addProperty("hasMore", more);
            return out;
        });
        server.route("GET", "v1/lives/{liveId}/guests/{guestId}", true, r -> {
            JsonObject live = existingLive(store, r);
            String guestId = r.params.get("guestId");
            JsonObject user = store.user(guestId);
            if (user == null) {
                throw new ApiError(404, 40400, "no such user");
            }
            synchronized (store) {
                JsonObject out = guest(store, live, guestId);
                out.addProperty("motto", field(user, "motto"));
                out.addProperty("relationship", Endpoints.relationOf(store, r.userId, guestId));
                out.add("interactSwitch", interactSwitch(live, r.userId, guestId));
                return out;
            }
        });
        // The mic: a guest asks (POST link), the owner puts a guest on (POST mic), the guest or the
        // owner and managers take one off (DELETE link)
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/link", true, r -> {
            JsonObject state = guestState(store, r, r.userId.equals(r.params.get("guestId")));
            state.addProperty("applying", true);
            return new JsonObject();
        });
        server.route("DELETE", "v1/lives/{liveId}/guests/{guestId}/link", true, r -> {
            JsonObject state = guestState(store, r, r.userId.equals(r.params.get("guestId")) || isManagerOrOwner(store, r));
            state.addProperty("isLink", false);
            state.addProperty("applying", false);
            return new JsonObject();
        });
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/mic", true, r -> {
            JsonObject state = guestState(store, r, isOwner(existingLive(store, r), r.userId));
            state.addProperty("isLink", true);
            state.addProperty("applying", false);
            return new JsonObject();
        });
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/kick", true, r -> {
            JsonObject state = guestState(store, r, isManagerOrOwner(store, r));
            int type = Math.max(1, Math.min(3, intParam(r.field("type"))));
            state.addProperty("kickedUntil", now() + KICK_SECONDS[type - 1]);
            state.addProperty("isLink", false);
            return new JsonObject();
        });
        server.route("POST", "v1/lives/{liveId}/guests/{guestId}/ban", true, r -> {
            guestState(store, r, isManagerOrOwner(store, r)).addProperty("isMute", true);
            return new JsonObject();
        });
        server.route("DELETE", "v1/lives/{liveId}/guests/{guestId}/ban", true, r -> {
            guestState(store, r, isManagerOrOwner(store, r)).addProperty("isMute", false);
            return new JsonObject();
        });
        // One manager a room: a new one replaces the last, whose name goes back
        server.route("POST", "v1/lives/{liveId}/manager/{guestId}", true, r -> {
            JsonObject live = existingLive(store, r);
            JsonObject state = guestState(store, r, isOwner(live, r.userId));
            JsonObject out = new JsonObject();
            synchronized (store) {
                for (String id : guests(live).keySet()) {
                    JsonObject other = guests(live).getAsJsonObject(id);
                    if (other != state && "true".equals(field(other, "isManager"))) {
                        other.addProperty("isManager", false);
                        out.addProperty("lastManagerName", field(store.user(id), "name"));
                    }
                }
                state.addProperty("isManager", true);
            }
            return out;
        });
        server.route("DELETE", "v1/lives/{liveId}/manager/{guestId}", true, r -> {
            guestState(store, r, isOwner(existingLive(store, r), r.userId)).addProperty("isManager", false);
            return new JsonObject();
        });
        // Banned words: a comma list on the live
        server.route("POST", "v1/lives/{liveId}/banwords", true, r -> banWords(store, r, true));
        server.route("DELETE", "v1/lives/{liveId}/banwords", true, r -> banWords(store, r, false));

        server.route("GET", "v1/gifts", true, r -> {
            JsonObject out = new JsonObject();
            String[] tabs = {"normal", "effect", "award"};
            for (String tab : tabs) {
                out.add(tab, new JsonArray());
            }
            synchronized (store) {
                for (JsonElement g : store.gifts) {
                    out.getAsJsonArray(tabs[intParam(field(g.getAsJsonObject(), "tab"))]).add(g);
                }
            }
            return out;
        });
        server.route("POST", "v1/gifts/{giftId}/send", true, r -> sendGift(store, r));
    }

    /**
     * Sends the gift to each receiver that is the owner or on the mic; the others come back in
     * offLink. The price of each gift sent is taken from the sender's balance (400/40003 when it is
     * too little), added to the live's gift value and to the receiver's tickets.
     */
    private static JsonObject sendGift(Store store, ApiServer.Request r) {
        JsonObject gift = null;
        synchronized (store) {
            for (JsonElement g : store.gifts) {
                if (field(g.getAsJsonObject(), "giftId").equals(r.params.get("giftId"))) {
                    gift = g.getAsJsonObject();
                }
            }
        }
        if (gift == null) {
            throw new ApiError(404, 40400, "no such gift");
        }
        JsonObject live = store.findLive(field(r.json, "roomId"));
        if (live == null || live.get("state").getAsInt() == 2) {
            throw new ApiError(400, 40004, "直播已结束");
        }
        JsonArray success = new JsonArray();
        JsonArray offLink = new JsonArray();
        int price = intParam(field(gift, "price"));
        JsonObject sender = store.user(r.userId);
        synchronized (store) {
            for (JsonElement receiver : r.json.getAsJsonArray("receivers")) {
                String id = receiver.getAsString();
                boolean linked = guests(live).has(id) && "true".equals(field(guests(live).getAsJsonObject(id), "isLink"));
                (isOwner(live, id) || linked && inRoom(live, id) ? success : offLink).add(receiver.getAsInt());
            }
            int balance = intParam(field(sender, "balance"));
            if (balance < price * success.size()) {
                throw new ApiError(400, 40003, "余额不足");
            }
            sender.addProperty("balance", balance - price * success.size());
            live.addProperty("giftValue", intParam(field(live, "giftValue")) + price * success.size());
            for (JsonElement receiver : success) {
                JsonObject user = store.user(receiver.getAsString());
                if (user != null) {
                    user.addProperty("tickets", intParam(field(user, "tickets")) + price);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("orderId", "gift-" + store.randomHex(8));
        out.add("success", success);
        out.add("offLink", offLink);
        out.add("banGift", new JsonArray());
        out.addProperty("balance", sender.get("balance").getAsInt());
        out.addProperty("amount", -1);
        return out;
    }

    private static JsonObject banWords(Store store, ApiServer.Request r, boolean add) {
        if (!isManagerOrOwner(store, r)) {
            throw new ApiError(403, 40300, "没有权限");
        }
        JsonObject live = existingLive(store, r);
        String word = add ? field(r.json, "banWords") : r.query.getOrDefault("banWords", "");
        synchronized (store) {
            java.util.List<String> words = new java.util.ArrayList<>();
            for (String w : field(live, "banWords").split(",")) {
                if (!w.isEmpty() && !w.equals(word)) {
                    words.add(w);
                }
            }
            if (add && !word.isEmpty()) {
                words.add(word);
            }
            live.addProperty("banWords", String.join(",", words));
        }
        JsonObject out = new JsonObject();
        out.addProperty("banWords", field(live, "banWords"));
        return out;
    }

    /** What the requester may do to the guest: link, ban, manager 1 undo / 2 do; kick 1 do / 2 done. */
    private static JsonObject interactSwitch(JsonObject live, String userId, String guestId) {
        JsonObject state = guests(live).has(guestId) ? guests(live).getAsJsonObject(guestId) : new JsonObject();
        boolean owner = isOwner(live, userId);
        boolean manager = !owner && guests(live).has(userId)
                && "true".equals(field(guests(live).getAsJsonObject(userId), "isManager"));
        boolean actOn = !isOwner(live, guestId) && !userId.equals(guestId)
                && (owner || manager && !"true".equals(field(state, "isManager")));
        boolean linked = "true".equals(field(state, "isLink"));
        JsonObject out = new JsonObject();
        out.addProperty("linkState", userId.equals(guestId) && linked ? 1 : owner && actOn ? (linked ? 1 : 2) : 0);
        out.addProperty("banState", actOn ? ("true".equals(field(state, "isMute")) ? 1 : 2) : 0);
        out.addProperty("managerState", owner && actOn ? ("true".equals(field(state, "isManager")) ? 1 : 2) : 0);
        out.addProperty("kickState", actOn ? (inRoom(live, guestId) ? 1 : 2) : 0);
        return out;
    }

    /** The guest as the room lists them (LiveGuest). */
    private static JsonObject guest(Store store, JsonObject live, String userId) {
        JsonObject user = store.user(userId);
        JsonObject state = guests(live).has(userId) ? guests(live).getAsJsonObject(userId) : new JsonObject();
        JsonObject out = new JsonObject();
        out.addProperty("userId", intParam(userId));
        for (String name : new String[]{"name", "avatar"}) {
            out.addProperty(name, field(user, name));
        }
        out.addProperty("gender", intParam(field(user, "gender")));
        out.addProperty("isFresh", "true".equals(field(user, "isFresh")));
        if (user != null && user.has("level")) {
            out.add("level", user.get("level"));
        }
        for (String name : new String[]{"isLink", "isMute", "isManager"}) {
            out.addProperty(name, "true".equals(field(state, name)));
        }
        return out;
    }

    /** The state of the path's guest in the room, when [allowed]; 403 otherwise, 404 when not in it. */
    private static JsonObject guestState(Store store, ApiServer.Request r, boolean allowed) {
        if (!allowed) {
            throw new ApiError(403, 40300, "没有权限");
        }
        JsonObject live = existingLive(store, r);
        String guestId = r.params.get("guestId");
        if (!inRoom(live, guestId)) {
            throw new ApiError(404, 40401, "对方不在电台中");
        }
        return guests(live).getAsJsonObject(guestId);
    }

    private static boolean isManagerOrOwner(Store store, ApiServer.Request r) {
        JsonObject live = existingLive(store, r);
        return isOwner(live, r.userId) || guests(live).has(r.userId)
                && "true".equals(field(guests(live).getAsJsonObject(r.userId), "isManager"));
    }

    private static boolean isOwner(JsonObject live, String userId) {
        return live.get("ownerId").getAsString().equals(userId);
    }

    /** In the guest list and not kicked out. */
    private static boolean inRoom(JsonObject live, String userId) {
        return guests(live).has(userId) && !guests(live).getAsJsonObject(userId).has("kickedUntil");
    }

    private static JsonObject guests(JsonObject live) {
        if (!live.has("guests")) {
            live.add("guests", new JsonObject());
        }
        return live.getAsJsonObject("guests");
    }

    private static JsonObject existingLive(Store store, ApiServer.Request r) {
        JsonObject live = store.findLive(r.params.get("liveId"));
        if (live == null) {
            throw new ApiError(404, 40400, "直播不存在");
        }
        return live;
    }

    private static JsonObject runningLive(Store store, ApiServer.Request r) {
        JsonObject live = existingLive(store, r);
        if (live.get("state").getAsInt() == 2) {
            throw new ApiError(400, 40004, "直播已结束");
        }
        return live;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
