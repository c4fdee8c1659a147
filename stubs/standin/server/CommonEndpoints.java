/*
 * Part of the API server stand-in (see ApiServer): the endpoints of the common screens — wallet,
 * recharge items and orders, report (spam) and the text settings — answered from the Store.
 * No payment provider is reachable here, so an order stays unpaid and its verify call answers
 * 40021 "order not paid".
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.server.ApiServer.ApiError;

final class CommonEndpoints {

    private CommonEndpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        // Wallet: 口粮 (balance) and 粮票 (tickets) are kept on the user
        server.route("GET", "v1/users/wallet", true, r -> {
            JsonObject user = store.user(r.userId);
            JsonObject out = new JsonObject();
            out.addProperty("balance", number(user, "balance"));
            out.addProperty("tickets", number(user, "tickets"));
            return out;
        });
        server.route("GET", "v1/pay/items", false, r -> {
            JsonArray products = new JsonArray();
            synchronized (store) {
                store.payItems.forEach(products::add);
            }
            JsonObject out = new JsonObject();
            out.add("products", products);
            return out;
        });

        // Orders: created unpaid; verify answers the balance only for a paid order
        server.route("POST", "v1/pay/ali/orders", true, r -> {
            JsonObject order = newOrder(store, r, "ali");
            JsonObject out = new JsonObject();
            out.addProperty("orderId", order.get("orderId").getAsString());
            out.addProperty("orderInfo", "out_trade_no=" + order.get("orderId").getAsString()
                    + "&total_amount=" + order.get("price").getAsInt() / 100.0);
            return out;
        });
        server.route("POST", "v1/pay/wechat/orders", true, r -> {
            JsonObject order = newOrder(store, r, "wechat");
            JsonObject out = new JsonObject();
            out.addProperty("orderId", order.get("orderId").getAsString());
            out.addProperty("partnerid", "");
            out.addProperty("prepayid", order.get("orderId").getAsString());
            out.addProperty("noncestr", store.randomHex(8));
            out.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            out.addProperty("package", "Sign=WXPay");
            out.addProperty("sign", "");
            return out;
        });
        server.route("GET", "v1/pay/ali/orders/{orderId}/verify", true, r -> verify(store, r, "ali"));
        server.route("GET", "v1/pay/wechat/orders/{orderId}/verify", true, r -> verify(store, r, "wechat"));

        // Report a user or a room; block=1 also blocks the reported user
        server.route("POST", "v1/spam", true, r -> {
            JsonObject report = new JsonObject();
            report.addProperty("reporterId", r.userId);
            for (String name : new String[]{"source", "identification", "textId", "content", "image", "block"}) {
                report.addProperty(name, r.field(name));
            }
            if (r.field("identification") == null || r.field("identification").isEmpty()) {
                throw new ApiError(400, 40000, "identification missing");
            }
            synchronized (store) {
                store.spamReports.add(report);
                if ("1".equals(r.field("block")) && !"3".equals(r.field("source"))) {
                    store.blocks.computeIfAbsent(r.userId, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(r.field("identification"), System.currentTimeMillis() / 1000);
                }
            }
            return new JsonObject();
        });
        server.route("GET", "v1/sys/settings/texts", false, r -> store.textSettings);
    }

    private static JsonObject newOrder(Store store, ApiServer.Request r, String channel) {
        String productId = r.field("productId");
        JsonObject product = null;
        synchronized (store) {
            for (JsonObject p : store.payItems) {
                if (p.get("productId").getAsString().equals(productId)) {
                    product = p;
                }
            }
            if (product == null) {
                throw new ApiError(404, 40400, "no such product");
            }
            JsonObject order = new JsonObject();
            order.addProperty("orderId", channel + "-" + store.randomHex(8));
            order.addProperty("userId", r.userId);
            order.addProperty("productId", productId);
            order.addProperty("price", product.get("price").getAsInt());
            order.addProperty("paid", false);
            store.payOrders.put(order.get("orderId").getAsString(), order);
            return order;
        }
    }

    private static JsonObject verify(Store store, ApiServer.Request r, String channel) {
        JsonObject order = store.payOrders.get(r.params.get("orderId"));
        if (order == null || !order.get("orderId").getAsString().startsWith(channel + "-")
                || !order.get("userId").getAsString().equals(r.userId)) {
            throw new ApiError(404, 40400, "no such order");
        }
        if (!order.get("paid").getAsBoolean()) {
            throw new ApiError(400, 40021, "order not paid");
        }
        JsonObject out = new JsonObject();
        out.addProperty("orderId", order.get("orderId").getAsString());
        out.addProperty("balance", number(store.user(r.userId), "balance"));
        return out;
    }

    static int number(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : 0;
    }
}
