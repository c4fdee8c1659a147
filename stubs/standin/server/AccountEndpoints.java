/*
 * Part of the API server stand-in (see ApiServer): the sign-in endpoints (captcha check, Geetest
 * set-up, SMS codes printed to the log, login by password / code / SNS, register, passwords,
 * binding a mobile, account settings, logout), each answered from the Store.
 */
package standin.server;

import com.google.gson.JsonObject;

import standin.server.ApiServer.ApiError;

final class AccountEndpoints {

    private AccountEndpoints() {
    }

    static void register(ApiServer server) {
        Store store = server.store;
        // Sign-in: captcha and SMS codes, login by password / code / SNS, register, passwords
        server.route("POST", "v1/accounts/captcha", false, r -> {
            String mobile = required(r, "mobile");
            boolean unBinded = "true".equals(r.field("unBinded"));
            boolean needsFree = SOURCES_NEEDING_FREE_NUMBER.contains(String.valueOf(r.field("source")));
            JsonObject owner = store.userByMobile(mobile);
            if (needsFree && owner != null && !unBinded && !owner.get("userId").getAsString().equals(r.userId)) {
                throw new ApiError(409, 40901, "该手机号已绑定其他帐号");
            }
            return new JsonObject();
        });
        server.route("GET", "v1/accounts/getcaptcha", false, r -> {
            String challenge = store.randomHex(16);
            store.challenges.add(challenge);
            JsonObject out = new JsonObject();
            out.addProperty("success", 1);
            // A fixed string rather than a captcha id registered with Geetest.
            out.addProperty("gt", "standin");
            out.addProperty("challenge", challenge);
            out.addProperty("new_captcha", true);
            return out;
        });
        server.route("POST", "v1/accounts/sms", false, r -> {
            String mobile = required(r, "mobile");
            String validate = r.field("geetest_validate");
            // Any non-empty geetest_validate passes once its challenge was handed out here; a
            // server using Geetest verifies the result with Geetest's service.
            if (!store.challenges.remove(String.valueOf(r.field("geetest_challenge"))) || validate == null || validate.isEmpty()) {
                throw new ApiError(400, 40004, "验证未通过");
            }
            System.out.println("[api-server] SMS to " + mobile + ": 验证码 " + store.newSmsCode(mobile));
            return new JsonObject();
        });
        server.route("POST", "v1/accounts/sms/verify", false, r -> {
            // only checks: the code stays valid for the request that uses it
            if (!required(r, "code").equals(store.smsCodes.get(Store.normalizeMobile(required(r, "mobile"))))) {
                throw new ApiError(400, 40003, "验证码错误");
            }
            return new JsonObject();
        });
        server.route("POST", "oauth/token", false, r -> {
            String userId = r.field("mobile") != null ? null : r.field("userId");
            JsonObject user = userId != null ? store.user(userId) : store.userByMobile(r.field("mobile"));
            if (user == null) {
                throw new ApiError(404, 40902, "该帐号未注册");
            }
            String password = store.passwords.get(user.get("userId").getAsString());
            if (password == null || !password.equals(r.field("password"))) {
                throw new ApiError(400, 40006, "帐号或密码错误");
            }
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/login", false, r -> {
            checkCode(store, r);
            JsonObject user = store.userByMobile(r.field("mobile"));
            if (user == null) {
                user = store.newUser();
                store.setMobile(user, r.field("mobile"));
            }
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/login/sns", false, r -> {
            String key = required(r, "snsType") + ":" + required(r, "openid");
            JsonObject user = store.user(String.valueOf(store.snsAccounts.get(key)));
            if (user == null) {
                user = store.newUser();
                user.addProperty("snsType", Integer.parseInt(r.field("snsType")));
                user.addProperty("isNeedMobile", true);
                if (r.field("name") != null) {
                    user.addProperty("name", r.field("name"));
                }
                store.snsAccounts.put(key, user.get("userId").getAsString());
            }
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/register", false, r -> {
            checkCode(store, r);
            JsonObject owner = store.userByMobile(r.field("mobile"));
            if (owner != null && !"true".equals(r.field("unBinded"))) {
                throw new ApiError(409, 40901, "该手机号已绑定其他帐号");
            }
            JsonObject user = store.newUser();
            store.setMobile(user, r.field("mobile"));
            setPassword(store, user, required(r, "password"));
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/settings/pwd/forgot", false, r -> {
            checkCode(store, r);
            JsonObject user = registered(store, r.field("mobile"));
            setPassword(store, user, required(r, "password"));
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/settings/pwd/reset", false, r -> {
            JsonObject user;
            if (r.field("oldPassword") != null) {
                user = store.user(String.valueOf(r.userId));
                if (user == null) {
                    throw new ApiError(401, 40101, "unauthorized");
                }
                if (!r.field("oldPassword").equals(store.passwords.get(r.userId))) {
                    throw new ApiError(400, 40006, "旧密码错误");
                }
            } else {
                checkCode(store, r);
                user = registered(store, r.field("mobile"));
            }
            setPassword(store, user, required(r, "password"));
            return store.issueToken(user);
        });
        server.route("POST", "v1/accounts/settings/mobile/bind", true, r -> {
            checkCode(store, r);
            JsonObject owner = store.userByMobile(r.field("mobile"));
            if (owner != null && !owner.get("userId").getAsString().equals(r.userId) && !"true".equals(r.field("unBinded"))) {
                throw new ApiError(409, 40901, "该手机号已绑定其他帐号");
            }
            store.setMobile(store.user(r.userId), r.field("mobile"));
            return new JsonObject();
        });
        server.route("POST", "v1/accounts/settings", true, r -> {
            JsonObject user = store.user(r.userId);
            for (String key : new String[]{"name", "avatar"}) {
                if (r.field(key) != null) {
                    // The avatar comes as its uploaded file's key and is answered as its url.
                    user.addProperty(key, key.equals("avatar") ? Endpoints.fileUrl(store, r.field(key)) : r.field(key));
                }
            }
            if (r.field("gender") != null) {
                user.addProperty("gender", Integer.parseInt(r.field("gender")));
            }
            if (user.has("name") && user.get("gender").getAsInt() != 0) {
                user.addProperty("state", 1);
            }
            return new JsonObject();
        });
        server.route("POST", "v1/accounts/logout", true, r -> {
            String auth = r.header("Authorization");
            // A logout to switch accounts ("switch" true) keeps the token: switching back reuses it.
            if (!"true".equals(r.field("switch"))) {
                store.tokens.remove(auth.trim().substring(auth.trim().lastIndexOf(' ') + 1));
            }
            return new JsonObject();
        });
    }

    /** Sources (what_intent) whose SMS binds the number: it must be free unless unBinded. */
    private static final java.util.Set<String> SOURCES_NEEDING_FREE_NUMBER =
            new java.util.HashSet<>(java.util.Arrays.asList("1", "3", "5", "8"));

    private static String required(ApiServer.Request r, String name) {
        String value = r.field(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, 40000, name + " missing");
        }
        return value;
    }

    private static void checkCode(Store store, ApiServer.Request r) {
        if (!store.useSmsCode(required(r, "mobile"), r.field("code"))) {
            throw new ApiError(400, 40003, "验证码错误");
        }
    }

    private static JsonObject registered(Store store, String mobile) {
        JsonObject user = store.userByMobile(mobile);
        if (user == null) {
            throw new ApiError(404, 40902, "该帐号未注册");
        }
        return user;
    }

    private static void setPassword(Store store, JsonObject user, String password) {
        store.passwords.put(user.get("userId").getAsString(), password);
        user.addProperty("isSetedPwd", true);
    }
}
