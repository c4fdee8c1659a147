/*
 * Stand-in for the app's TCP signalling server (the one CoreService keeps a long connection to),
 * which cannot be had: a small in-memory server on 127.0.0.1. It signs connections in with the
 * access tokens of the API server stand-in's Store, answers heartbeats, and carries what one
 * signed-in user sends to another (calls, anonymous calls, anything addressed with "toUserId").
 * No canned replies: every answer comes from the connections and calls it holds.
 *
 * Framing (the app's TcpConnection): each packet is a 4-byte big-endian length followed by that
 * many bytes of UTF-8 JSON, one object with "msgType". Requests and answers come in pairs
 * (answer = request + 1):
 *   4353 login {token}                 -> 4354 {code 0 | 40101}
 *   4609 heartbeat {source, ...}       -> 4610 {code 0, source, liveId?}
 *   4865 call {calleeId, csn}          -> 4866 to the caller {csn, code, msg, callId, user, balance},
 *                                         4867 to the callee {callId, user}
 *   4868 accept {callId}               -> 4869 to both {callId, channelId}
 *   4870 connected {callId}            -> (the call's time counts from here; a call that is not
 *                                      anonymous takes half the callee's callPrice from the caller's
 *                                      balance now and every 30 s, as the caller's app counts it;
 *                                      a balance that can't pay it ends the call: 4872 to both)
 *   4871 stop {callId, msg, finishType} -> 4872 to the other side {callId, msg}
 *   5118 hang up / turn away {callId?, content} (no callId: the call ringing for the sender, or
 *                                      the sender's anonymous call, which a report ends); it
 *                                      also ends the sender's wait for an anonymous match
 *                                      -> 5119 to the other side {callId, content}
 *   5121 anonymous call {csn}          -> 5122 {csn, code}; two waiting users -> 5123 to both
 *                                         {callId, channelId, user, beatTime, isShowEditTagAlert
 *                                         (the receiver has no self-description labels)}
 *   5125 change / 5128 light {callId}  -> 5126 / 5129 to the sender, 5127 / 5130 to the other side
 *                                         (a change ends the call; a light reveals the sender)
 *   any other packet with "toUserId"   -> relayed as is, with "fromUserId"
 * A call that ends (4871, 5118) leaves a record for both sides in Store.callRecords
 * {userId (the other side), startTime (seconds), seconds, duration "m:ss" (none when the call never
 * connected: missed or turned away), isLight (the other side revealed themselves)}, which
 * v1/users/call/records lists; the caller of a call that was not anonymous is told its record
 * (4896 {callId, calleeId, content (the duration, or 未接通), finishType (0 connected, 1 not)}), which
 * their app writes in the chat with the callee. The anonymous partner shows under a nickname made
 * from their gender, with their birthday, city and self-description labels {id, name, matched (the
 * receiver has it too)}.
 */
package standin.tcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import standin.server.Store;

public class TcpServer {

    private static final int MAX_PACKET_BYTES = 1 << 20;

    /** One call between two users. */
    private static class Call {
        final long callId;
        final String caller;
        final String callee;
        final boolean anonymous;
        boolean accepted;
        long connectedAt;
        final java.util.Set<String> lit = ConcurrentHashMap.newKeySet();

        Call(long callId, String caller, String callee, boolean anonymous) {
            this.callId = callId;
            this.caller = caller;
            this.callee = callee;
            this.anonymous = anonymous;
        }

        String other(String userId) {
            return userId.equals(caller) ? callee : caller;
        }
    }

    private final Store store;
    private final Map<String, Session> online = new ConcurrentHashMap<>();
    private final Map<Long, Call> calls = new ConcurrentHashMap<>();
    private final Deque<Session> anonymousWaiting = new ArrayDeque<>();
    private final AtomicLong nextCallId = new AtomicLong(System.currentTimeMillis() / 1000);
    private ServerSocket server;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tcp-charge");
        t.setDaemon(true);
        return t;
    });

    public TcpServer(Store store) {
        this.store = store;
    }

    public TcpServer start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "tcp-server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** "127.0.0.1:port", the form the app reads from tcpServers and "obvenia.tcp.host". */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        for (Session session : online.values()) {
            session.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Session session = new Session(socket);
                Thread t = new Thread(session, "tcp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client connection. */
    private class Session implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        volatile String userId;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int length = in.readInt();
                    if (length < 0 || length > MAX_PACKET_BYTES) {
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    JsonElement packet;
                    try {
                        packet = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (packet.isJsonObject()) {
                        handle(this, packet.getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
            close();
        }

        synchronized void send(JsonObject packet) {
            byte[] bytes = packet.toString().getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            String uid = userId;
            if (uid != null && online.get(uid) == this) {
                online.remove(uid);
                System.out.println("[tcp-server] user " + uid + " offline");
            }
            synchronized (anonymousWaiting) {
                anonymousWaiting.remove(this);
            }
        }
    }

    private static JsonObject packet(int msgType) {
        JsonObject p = new JsonObject();
        p.addProperty("msgType", msgType);
        return p;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long num(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public void sendTo(String userId, JsonObject packet) {
        Session session = userId == null ? null : online.get(userId);
        if (session != null) {
            session.send(packet);
        }
    }

    /** The user as the call packets show them (CallUser / AnonycallUser fields). */
    private JsonObject callUser(String userId) {
        JsonObject user = store.user(userId);
        JsonObject out = new JsonObject();
        out.addProperty("userId", Integer.parseInt(userId));
        out.addProperty("name", user == null ? "" : str(user, "name"));
        out.addProperty("avatar", user == null ? "" : str(user, "avatar"));
        out.addProperty("price", user == null ? 0 : (int) num(user, "callPrice"));
        out.addProperty("gender", user == null ? 0 : (int) num(user, "gender"));
        out.addProperty("nickname", num(out, "gender") == 2 ? "神秘女生" : "神秘男生");
        out.addProperty("birthday", user == null ? "" : str(user, "birthday"));
        out.addProperty("city", user == null ? "" : str(user, "city"));
        return out;
    }

    private void handle(Session session, JsonObject in) {
        int msgType = (int) num(in, "msgType");
        System.out.println("[tcp-server] " + (session.userId == null ? "-" : session.userId) + " sent " + msgType);
        if (msgType == 4353) {
            login(session, in);
            return;
        }
        String me = session.userId;
        if (me == null) {
            // Nothing but a login is taken from a connection that has not signed in.
            JsonObject answer = packet(4354);
            answer.addProperty("code", 40101);
            answer.addProperty("msg", "not signed in");
            session.send(answer);
            return;
        }
        switch (msgType) {
            case 4609: {
                JsonObject answer = packet(4610);
                answer.addProperty("code", 0);
                answer.addProperty("source", (int) num(in, "source"));
                if (in.has("liveId")) {
                    answer.add("liveId", in.get("liveId"));
                }
                session.send(answer);
                break;
            }
            case 4865:
                startCall(me, in);
                break;
            case 4868: {
                Call call = calls.get(num(in, "callId"));
                if (call != null && me.equals(call.callee) && !call.accepted) {
                    call.accepted = true;
                    JsonObject created = packet(4869);
                    created.addProperty("code", 0);
                    created.addProperty("callId", call.callId);
                    created.addProperty("channelId", "call_" + call.callId);
                    sendTo(call.caller, created);
                    sendTo(call.callee, created);
                }
                break;
            }
            case 4870: {
                Call call = calls.get(num(in, "callId"));
                if (call != null && call.connectedAt == 0 && (me.equals(call.caller) || me.equals(call.callee))) {
                    call.connectedAt = System.currentTimeMillis();
                    int money = (int) (0.5f * num(store.user(call.callee), "callPrice"));
                    if (!call.anonymous && money > 0) {
                        charge(call, money);
                    }
                }
                break;
            }
            case 4871: {
                Call call = calls.remove(num(in, "callId"));
                if (call != null && (me.equals(call.caller) || me.equals(call.callee))) {
                    stop(call, str(in, "msg"), call.other(me));
                }
                break;
            }
            case 5118: {
                synchronized (anonymousWaiting) {
                    anonymousWaiting.remove(session);
                }
                Call call = in.has("callId") ? calls.get(num(in, "callId")) : ringingFor(me);
                if (call != null && (me.equals(call.caller) || me.equals(call.callee))) {
                    calls.remove(call.callId);
                    record(call);
                    JsonObject hangUp = packet(5119);
                    hangUp.addProperty("code", 0);
                    hangUp.addProperty("callId", call.callId);
                    hangUp.addProperty("content", str(in, "content"));
                    sendTo(call.other(me), hangUp);
                }
                break;
            }
            case 5121:
                startAnonymousCall(session, in);
                break;
            case 5125:
            case 5128: {
                Call call = calls.get(num(in, "callId"));
                JsonObject answer = packet(msgType + 1);
                answer.addProperty("csn", str(in, "csn"));
                answer.addProperty("callId", num(in, "callId"));
                if (call == null || !call.anonymous || !(me.equals(call.caller) || me.equals(call.callee))) {
                    answer.addProperty("code", 40400);
                    answer.addProperty("msg", "no such call");
                    session.send(answer);
                    break;
                }
                answer.addProperty("code", 0);
                session.send(answer);
                if (msgType == 5128) {
                    call.lit.add(me);
                } else if (calls.remove(call.callId) != null) {
                    record(call);
                }
                JsonObject notify = in.deepCopy();
                notify.addProperty("msgType", msgType + 2);
                notify.addProperty("code", 0);
                notify.remove("csn");
                sendTo(call.other(me), notify);
                break;
            }
            default:
                if (in.has("toUserId")) {
                    JsonObject relay = in.deepCopy();
                    String to = str(relay, "toUserId");
                    relay.remove("toUserId");
                    relay.addProperty("fromUserId", Integer.parseInt(me));
                    sendTo(to, relay);
                }
                break;
        }
    }

    private void login(Session session, JsonObject in) {
        String userId = store.userIdForToken(str(in, "token"));
        JsonObject answer = packet(4354);
        if (userId == null) {
            answer.addProperty("code", 40101);
            answer.addProperty("msg", "unauthorized");
            session.send(answer);
            return;
        }
        session.userId = userId;
        Session previous = online.put(userId, session);
        if (previous != null && previous != session) {
            // One connection per user: the newer sign-in replaces the older one.
            previous.close();
        }
        answer.addProperty("code", 0);
        answer.addProperty("userId", Integer.parseInt(userId));
        session.send(answer);
        System.out.println("[tcp-server] user " + userId + " signed in");
    }

    /** Takes money from the caller of a call still going and again in 30 s, or ends the call (4872 to both) when the balance can't pay it. */
    private void charge(Call call, int money) {
        if (!calls.containsKey(call.callId)) {
            return;
        }
        synchronized (store) {
            JsonObject caller = store.user(call.caller);
            long balance = num(caller, "balance");
            if (balance >= money) {
                caller.addProperty("balance", balance - money);
                clock.schedule(() -> charge(call, money), 30, TimeUnit.SECONDS);
                return;
            }
        }
        if (calls.remove(call.callId) != null) {
            stop(call, "余额不足，通话已挂断", call.caller, call.callee);
        }
    }

    /** Keeps the ended call's records and tells the users named (4872). */
    private void stop(Call call, String msg, String... users) {
        record(call);
        JsonObject stop = packet(4872);
        stop.addProperty("code", 0);
        stop.addProperty("callId", call.callId);
        stop.addProperty("msg", msg);
        for (String user : users) {
            sendTo(user, stop);
        }
    }

    /** Keeps the ended call in both users' call records and tells the caller of a call that was not anonymous (4896). */
    private void record(Call call) {
        long seconds = call.connectedAt == 0 ? 0 : (System.currentTimeMillis() - call.connectedAt) / 1000;
        String duration = call.connectedAt == 0 ? null : String.format("%d:%02d", seconds / 60, seconds % 60);
        for (String side : new String[]{call.caller, call.callee}) {
            JsonObject record = new JsonObject();
            record.addProperty("userId", Integer.parseInt(call.other(side)));
            record.addProperty("startTime", (call.connectedAt == 0 ? System.currentTimeMillis() : call.connectedAt) / 1000);
            record.addProperty("isLight", call.lit.contains(call.other(side)) ? 1 : 0);
            record.addProperty("seconds", seconds);
            record.addProperty("duration", duration);
            store.callRecords.computeIfAbsent(side, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(0, record);
        }
        if (!call.anonymous) {
            JsonObject history = packet(4896);
            history.addProperty("code", 0);
            history.addProperty("callId", call.callId);
            history.addProperty("calleeId", Integer.parseInt(call.callee));
            history.addProperty("content", duration == null ? "未接通" : duration);
            history.addProperty("finishType", duration == null ? 1 : 0);
            sendTo(call.caller, history);
        }
    }

    /** The user's self-description labels (kind 1), as the match shows them to the receiver. */
    private JsonArray labels(String userId, String receiverId) {
        java.util.List<Integer> own = store.userLabels.getOrDefault(userId, java.util.Collections.emptyMap()).get(1);
        java.util.Collection<java.util.List<Integer>> theirs = store.userLabels.getOrDefault(receiverId, java.util.Collections.emptyMap()).values();
        JsonArray out = new JsonArray();
        for (JsonElement group : store.labelGroups) {
            for (JsonElement l : group.getAsJsonObject().getAsJsonArray("labels")) {
                int id = (int) num(l.getAsJsonObject(), "labelId");
                if (own != null && own.contains(id)) {
                    JsonObject label = new JsonObject();
                    label.addProperty("id", id);
                    label.addProperty("name", str(l.getAsJsonObject(), "name"));
                    label.addProperty("matched", theirs.stream().anyMatch(ids -> ids.contains(id)));
                    out.add(label);
                }
            }
        }
        return out;
    }

    private Call ringingFor(String userId) {
        for (Call call : calls.values()) {
            if (!call.accepted && userId.equals(call.callee)
                    || call.anonymous && (userId.equals(call.caller) || userId.equals(call.callee))) {
                return call;
            }
        }
        return null;
    }

    private void startCall(String me, JsonObject in) {
        String callee = str(in, "calleeId");
        JsonObject answer = packet(4866);
        answer.addProperty("csn", str(in, "csn"));
        JsonObject caller = store.user(me);
        answer.addProperty("balance", caller == null ? 0 : num(caller, "balance"));
        if (store.user(callee) == null) {
            answer.addProperty("code", 40400);
            answer.addProperty("msg", "用户不存在");
            sendTo(me, answer);
            return;
        }
        if (!online.containsKey(callee) || callee.equals(me)) {
            answer.addProperty("code", 40401);
            answer.addProperty("msg", "对方不在线");
            sendTo(me, answer);
            return;
        }
        Call call = new Call(nextCallId.incrementAndGet(), me, callee, false);
        calls.put(call.callId, call);
        answer.addProperty("code", 0);
        answer.addProperty("callId", call.callId);
        answer.add("user", callUser(callee));
        sendTo(me, answer);
        JsonObject notify = packet(4867);
        notify.addProperty("code", 0);
        notify.addProperty("callId", call.callId);
        notify.add("user", callUser(me));
        sendTo(callee, notify);
    }

    private void startAnonymousCall(Session session, JsonObject in) {
        JsonObject answer = packet(5122);
        answer.addProperty("csn", str(in, "csn"));
        answer.addProperty("code", 0);
        session.send(answer);
        Session partner;
        synchronized (anonymousWaiting) {
            anonymousWaiting.remove(session);
            partner = anonymousWaiting.pollFirst();
            if (partner == null || partner.userId == null || partner.userId.equals(session.userId)) {
                anonymousWaiting.addLast(session);
                return;
            }
        }
        Call call = new Call(nextCallId.incrementAndGet(), partner.userId, session.userId, true);
        call.accepted = true;
        calls.put(call.callId, call);
        for (Session side : new Session[]{partner, session}) {
            JsonObject created = packet(5123);
            created.addProperty("code", 0);
            created.addProperty("callId", call.callId);
            created.addProperty("channelId", "anonycall_" + call.callId);
            created.addProperty("beatTime", System.currentTimeMillis());
            JsonObject user = callUser(call.other(side.userId));
            user.add("labels", labels(call.other(side.userId), side.userId));
            created.add("user", user);
            java.util.List<Integer> labels = store.userLabels.getOrDefault(side.userId, java.util.Collections.emptyMap()).get(1);
            created.addProperty("isShowEditTagAlert", labels == null || labels.isEmpty());
            side.send(created);
        }
    }
}
