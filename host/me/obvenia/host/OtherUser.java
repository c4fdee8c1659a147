/*
 * Lets one more user of the data file act as their own app would, driven one text command at a
 * time by command(). Sign-in gets a token from the API server, then opens a TCP connection whose
 * reader thread fills a shared inbox. Voice-channel callbacks and live-room chat watchers feed the
 * same inbox, and poll() drains it on the main thread and updates the call, channel and team
 * state. IM messages are delivered straight through TIMManager.receive, and most of them arrive
 * only when the recipient is the user signed in to IM here. Packets and API calls need signin
 * first, because send() and api() depend on the socket and token it sets.
 */
package me.obvenia.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageOfflinePushSettings;
import com.tencent.imsdk.TIMTextElem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import org.robolectric.RuntimeEnvironment;

import standin.server.ApiServer;

/**
 * Another user of the data file, for the start command's host (`as USERID ACTION ...`): they act as
 * their own app would, through the same stand-ins, in this process, with no app logic. They sign in
 * to the API server stand-in (by their stored password) and to the TCP stand-in with that token;
 * send the TCP packets of calls and anonymous calls; join the Agora stand-in's channel when a call of
 * theirs is created (so the other side sees them join) and leave it when it ends, and write the record
 * of a call they made in the chat with the callee; send IM messages through TIMManager.receive; like,
 * comment on a moment and reply to or like a comment; enter a live room as a guest (its API call, its channel, its chat); and
 * join a lark team (the one they were invited to) and get ready in it.
 * What arrives for them (TCP packets, channel events) is printed on the main thread by poll().
 */
class OtherUser {

    private final String userId;
    private final ApiServer server;
    /**
     * Written by the TCP reader thread, the RTC event callbacks and the live-room watchers, and
     * read only by poll() on the main thread, so it must stay a concurrent queue.
     */
    private final Queue<String> inbox = new ConcurrentLinkedQueue<>();
    /**
     * Null until signIn succeeds; while null, api() sends no Authorization header.
     */
    private String token;
    private Socket socket;
    /**
     * Null until signIn opens the socket; send() treats null as "not signed in" and returns
     * without writing.
     */
    private DataOutputStream out;
    /**
     * Zero means no call: endCall resets it, and answer, hangup and reveal refuse to act while it
     * is zero.
     */
    private long callId;
    /**
     * True once a call is created (4869 or 5123), which makes hangup stop the call rather than
     * turn it away.
     */
    private boolean callAccepted;
    /**
     * Set only by a 5123 packet, so reveal after an answered ordinary call follows whatever
     * partner was last stored.
     */
    private String partnerId;
    private RtcEngine rtc;
    private String liveId;
    /**
     * Set either by a 5377 packet in poll() or by a join command that names a team; ready reuses
     * it.
     */
    private String teamId;
    /**
     * Live ids whose IM group already has a watcher, so entering the same room again adds no
     * second one.
     */
    private final java.util.Set<String> watched = new java.util.HashSet<>();

    OtherUser(String userId, ApiServer server) {
        this.userId = userId;
        this.server = server;
    }

    void command(String line) throws Exception {
        // The limit of 3 keeps everything after the second word intact, e.g. "text 10002 hi there"
        // gives ["text", "10002", "hi there"].
        String[] args = line.split("\\s+", 3);
        switch (args[0]) {
            case "signin":
                signIn();
                break;
            case "call":
                send(packet(4865).put("calleeId", Integer.parseInt(args[1])).put("csn", "call-" + args[1] + "-" + System.currentTimeMillis()));
                break;
            case "match":
                send(packet(5121).put("csn", "anonycall-" + System.currentTimeMillis()));
                break;
            case "answer":
            case "hangup":
            case "reveal":
                // All three actions need a callId, which arrives only in a packet that poll() has
                // already read.
                if (callId == 0) {
                    System.out.println("  [" + userId + "] is in no call");
                } else if (args[0].equals("answer")) {
                    send(packet(4868).put("callId", callId));
                } else if (args[0].equals("reveal")) {
                    // As the 喜欢 of their app: they follow the partner, then light themselves.
                    api("POST", "v1/users/follow/" + partnerId, "source=" + URLEncoder.encode("匹配", "UTF-8"));
                    send(packet(5128).put("callId", callId).put("csn", "light-" + System.currentTimeMillis()));
                } else {
                    // An answered call is stopped (its record kept); a ringing one is hung up or turned away.
                    send(callAccepted ? packet(4871).put("callId", callId).put("finishType", 0)
                            : packet(5118).put("callId", callId).put("content", ""));
                    // Local state is cleared right after sending, without waiting for the server's
                    // reply.
                    endCall();
                }
                break;
            case "text":
                text(args[1], args.length > 2 ? args[2] : "");
                break;
            case "redenvelope":
                // The third part is split again into money and words, e.g. "100 happy day" gives
                // ["100", "happy day"].
                redEnvelope(args[1], args[2].split("\\s+", 2));
                break;
            case "grouprp":
                // Split into at most three parts: money, packet count and the words, which may
                // contain spaces.
                groupRedEnvelope(args[1], args[2].split("\\s+", 3));
                break;
            case "flashimage":
                flashImage(args[1], args[2]);
                break;
            case "grouptext":
                groupText(args[1], args.length > 2 ? args[2] : "");
                break;
            case "enter":
                enterLive(args[1]);
                break;
            case "say":
                // substring(4) drops "say" and the space after it, and trim removes any extra
                // spaces, so the content keeps its inner spacing.
                liveMessage(packet(1).put("content", line.substring(4).trim()));
                break;
            case "mic":
                // Short-circuit: without a live room the API call is skipped and liveMessage
                // prints the no-room notice; the mic request goes to the chat only when the link
                // call succeeds.
                if (liveId == null || api("POST", "v1/lives/" + liveId + "/guests/" + userId + "/link", "") != null) {
                    liveMessage(packet(12).put("style", 1).put("content", name() + " 申请上麦"));
                }
                break;
            case "live": {
                // Their own live: they open it as its owner (in its channel), and end it
                JsonObject live = api("POST", "v1/lives", "topic=" + URLEncoder.encode(args.length > 1 ? line.substring(5).trim() : "", "UTF-8"));
                if (live != null) {
                    liveId = live.get("liveId").getAsString();
                    // The owner joins as broadcaster; guests in enterLive join as audience.
                    joinChannel(liveId, Constants.CLIENT_ROLE_BROADCASTER);
                }
                break;
            }
            case "end":
                // The room notice and leaving the channel happen only if the server accepted the
                // delete.
                if (liveId != null && api("DELETE", "v1/lives/" + liveId, "") != null) {
                    // Their app tells the room to reload, and the listeners find it ended
                    liveMessage(packet(16));
                    leaveChannel();
                }
                break;
            case "join":
                // A lark team: the one named, or the one they were last invited to
                teamId = args.length > 1 ? args[1] : teamId;
                api("POST", "v1/lark/teams/" + teamId + "/members", "joinType=0");
                break;
            case "follow":
                // With FILE SECONDS, a voice greeting, as their app's 喜欢 sends it from a profile
                api("POST", "v1/users/follow/" + args[1], args.length < 3 ? "" : "source=" + URLEncoder.encode("搜索", "UTF-8")
                        + "&voice=" + args[2].split("\\s+")[0] + "&voiceLen=" + args[2].split("\\s+")[1]);
                break;
            case "unfollow":
                api("DELETE", "v1/users/follow/" + args[1], "");
                break;
            case "like":
                api("POST", "v1/moments/" + args[1] + "/like", "");
                break;
            case "comment":
                api("POST", "v1/moments/" + args[1] + "/comments", "content=" + URLEncoder.encode(args.length > 2 ? args[2] : "", "UTF-8"));
                break;
            case "reply": {
                String[] idAndText = args[2].split("\\s+", 2);
                api("POST", "v1/moments/" + args[1] + "/comments", "commentId=" + idAndText[0] + "&content=" + URLEncoder.encode(idAndText.length > 1 ? idAndText[1] : "", "UTF-8"));
                break;
            }
            case "likecomment":
                api("POST", "v1/moments/" + args[1] + "/comments/" + args[2] + "/like", "");
                break;
            case "ready":
                api("POST", "v1/lark/teams/" + teamId + "/members/ready", "gameStatus=1");
                break;
            default:
                System.out.println("  unknown action: " + args[0]);
        }
    }

    // ---- sign-in ----

    private void signIn() throws IOException {
        // The password comes from the shared store, so signin works only for users listed there.
        String password = server.store.passwords.get(userId);
        JsonObject answer = api("POST", "oauth/token", "userId=" + userId + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8"));
        if (answer == null) {
            return;
        }
        token = answer.get("access_token").getAsString();
        // The system property must have the form HOST:PORT; the part after the colon is parsed as
        // the port.
        String[] address = System.getProperty("obvenia.tcp.host").split(":");
        socket = new Socket(address[0], Integer.parseInt(address[1]));
        out = new DataOutputStream(socket.getOutputStream());
        // The reader starts before the token packet is sent, so the server's first reply is not
        // missed; as a daemon it never keeps the JVM alive.
        Thread reader = new Thread(this::read, "tcp-" + userId);
        reader.setDaemon(true);
        reader.start();
        send(packet(4353).put("token", token));
    }

    /** An API call with the user's token; the answer's JSON, or null (printed) on an error. */
    private JsonObject api(String method, String path, String form) throws IOException {
        // The path is appended straight to the base URL, so callers pass it without a leading
        // slash.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        if (token != null) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Only POST sends the form body; for DELETE the form argument is ignored.
        if (method.equals("POST")) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream body = http.getOutputStream()) {
                body.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        // Error statuses carry their body on the error stream, which can be null, and then an
        // empty text is printed.
        InputStream body = status < 400 ? http.getInputStream() : http.getErrorStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        String text = body == null ? "" : new Scanner(body, "UTF-8").useDelimiter("\\A").next();
        System.out.println("  [" + userId + "] " + method + " " + path + " -> " + status + " " + text);
        // Statuses under 400 are parsed as a JSON object, and callers read fields such as
        // access_token, liveId or rpId from it.
        return status < 400 ? JsonParser.parseString(text).getAsJsonObject() : null;
    }

    // ---- the TCP connection ----

    private static Packet packet(int msgType) {
        return new Packet(msgType);
    }

    /** A JSON object built in one line. */
    private static class Packet {
        final JsonObject json = new JsonObject();

        Packet(int msgType) {
            json.addProperty("msgType", msgType);
        }

        Packet put(String key, Object value) {
            // Numbers stay JSON numbers, and anything else becomes a JSON string, so a Boolean
            // would become "true"; enterLive therefore adds showInChat to json directly.
            if (value instanceof Number) {
                json.addProperty(key, (Number) value);
            } else {
                json.addProperty(key, String.valueOf(value));
            }
            return this;
        }
    }

    /**
     * Frames each packet as a four-byte big-endian length and then the UTF-8 JSON, e.g.
     * {"msgType":1} is 13 bytes, so 00 00 00 0D comes first.
     */
    private void send(Packet packet) throws IOException {
        if (out == null) {
            System.out.println("  [" + userId + "] not signed in (as " + userId + " signin)");
            return;
        }
        byte[] bytes = packet.json.toString().getBytes(StandardCharsets.UTF_8);
        // Holding the lock keeps each length and its body next to each other on the stream.
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
        System.out.println("  [" + userId + "] sent " + packet.json);
    }

    /**
     * Reads frames in the same length-then-body format that send() writes, and queues each body as
     * text for poll().
     */
    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // The length prefix sizes the buffer exactly, and readFully blocks until the whole
                // body is in.
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                inbox.add(new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // End of stream or a closed socket ends the loop, and the marker has msgType 0, which
            // poll() prints without any further action.
            inbox.add("{\"msgType\":0,\"closed\":true}");
        }
    }

    /** Prints what arrived and follows it as the user's app would: the call it is in, its channel. */
    void poll() {
        String text;
        while ((text = inbox.poll()) != null) {
            System.out.println("  [" + userId + "] got " + text);
            JsonObject p = JsonParser.parseString(text).getAsJsonObject();
            // Texts queued by the RTC and live-room callbacks have no msgType, so they count as 0
            // and are only printed.
            int msgType = p.has("msgType") ? p.get("msgType").getAsInt() : 0;
            // Any packet that names a call makes it the current one, except the two ending types,
            // which endCall handles just below.
            if (p.has("callId") && msgType != 4872 && msgType != 5119) {
                callId = p.get("callId").getAsLong();
            }
            // The team id is stored here so that a later join or ready command can act on that
            // team without naming it.
            if (msgType == 5377) {
                teamId = p.get("teamId").getAsString();
            } else if (msgType == 4896) {
                callRecord(p);
            }
            if (msgType == 4867) {
                callAccepted = false;
            } else if (msgType == 4869 || msgType == 5123) {
                // The call is created (answered, or matched): both sides meet in its voice channel.
                callAccepted = true;
                // A matched call names the partner in its user object; an answered call keeps the
                // partner stored before.
                partnerId = msgType == 5123 ? p.getAsJsonObject("user").get("userId").getAsString() : partnerId;
                joinChannel(p.get("channelId").getAsString(), Constants.CLIENT_ROLE_BROADCASTER);
            } else if (msgType == 4872 || msgType == 5119) {
                endCall();
            }
        }
    }

    private void endCall() {
        callId = 0;
        callAccepted = false;
        leaveChannel();
    }

    /**
     * Leaving any earlier channel first keeps at most one engine per user. The numeric user id
     * becomes the channel uid, so user ids must parse as ints.
     */
    private void joinChannel(String channel, int role) {
        leaveChannel();
        rtc = RtcEngine.create(RuntimeEnvironment.getApplication(), "", new IRtcEngineEventHandler() {
            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                // Channel events are queued as small JSON texts, so they are printed in order with
                // the TCP packets by poll().
                inbox.add("{\"rtc\":\"joined " + channel + "\"}");
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
                inbox.add("{\"rtc\":\"user " + uid + " joined\"}");
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                inbox.add("{\"rtc\":\"user " + uid + " left\"}");
            }
        });
        rtc.setClientRole(role);
        rtc.joinChannel(null, channel, "", Integer.parseInt(userId));
    }

    private void leaveChannel() {
        if (rtc != null) {
            rtc.leaveChannel();
            rtc = null;
        }
    }

    /**
     * Closing the socket also ends the reader thread, which then queues its closed marker.
     */
    void close() {
        leaveChannel();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- IM ----

    private String name() {
        // Falls back to the raw user id when the store has no such user or the user has no name.
        JsonObject user = server.store.user(userId);
        return user != null && user.has("name") ? user.get("name").getAsString() : userId;
    }

    private int gender() {
        JsonObject user = server.store.user(userId);
        // Gender defaults to 0 when the store has no such user or no gender for them.
        return user != null && user.has("gender") ? user.get("gender").getAsInt() : 0;
    }

    /** A text to a user: it reaches them if they are the one signed in to IM here. */
    private void text(String to, String content) {
        // Only the user signed in to IM in this process can receive messages here, so a text to
        // anyone else is dropped with a notice.
        if (!to.equals(TIMManager.getInstance().getLoginUser())) {
            System.out.println("  [" + userId + "] " + to + " is not signed in to IM here: nothing arrives");
            return;
        }
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(content);
        message.addElement(elem);
        // The notification their app gives the text for a receiver who is away (a chat push naming them)
        TIMMessageOfflinePushSettings push = new TIMMessageOfflinePushSettings();
        push.setTitle(name());
        push.setDescr(name() + " : " + content);
        // The ext bytes carry a small JSON object with pushType 1 and the sender's id, which is
        // built by hand.
        push.setExt(("{\"pushType\":1,\"userId\":\"" + userId + "\"}").getBytes(StandardCharsets.UTF_8));
        message.setOfflinePushSettings(push);
        // In a one-to-one chat the conversation peer is the sender as the receiver sees it, so
        // userId is passed both as the peer and as the sender.
        TIMManager.getInstance().receive(TIMConversationType.C2C, userId, userId, message);
        System.out.println("  [" + userId + "] texted " + to + ": " + content);
    }

    /** The record of a call they made (TCP 4896), which their app writes in the chat with the callee (msgType 6). */
    private void callRecord(JsonObject record) {
        // The record comes from the server's 4896 packet; it is written to the chat only if the
        // callee is the IM user signed in here.
        String to = record.get("calleeId").getAsString();
        if (!to.equals(TIMManager.getInstance().getLoginUser())) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("msgType", 6);
        data.add("content", record.get("content"));
        // The server's finishType is copied under the key finish_state, and content is passed
        // through unchanged.
        data.add("finish_state", record.get("finishType"));
        sendCustom(TIMConversationType.C2C, userId, data);
        System.out.println("  [" + userId + "] sent " + to + " the call record: " + data);
    }

    /** A red envelope of MONEY with its words, sent through the API server, then its message as their app sends it. */
    private void redEnvelope(String to, String[] moneyAndText) throws IOException {
        String content = moneyAndText.length > 1 ? moneyAndText[1] : "";
        // The server records the envelope even when the recipient is not signed in to IM here;
        // only the chat message is then skipped.
        JsonObject sent = api("POST", "v1/chat/rp/send/" + to, "money=" + moneyAndText[0] + "&content=" + URLEncoder.encode(content, "UTF-8"));
        if (sent == null || !to.equals(TIMManager.getInstance().getLoginUser())) {
            return;
        }
        JsonObject packet = new JsonObject();
        // The rpId comes from the server's answer, so the chat message points at the envelope the
        // server created.
        packet.addProperty("rpId", sent.get("rpId").getAsInt());
        packet.addProperty("content", content);
        JsonObject data = new JsonObject();
        data.addProperty("msgType", 5);
        data.add("packet", packet);
        sendCustom(TIMConversationType.C2C, userId, data);
        System.out.println("  [" + userId + "] sent " + to + " a red envelope: " + content);
    }

    /** A burn-after-reading picture (a file of the data file's files), as their app sends it: the mark (msgType 38), then the image. */
    private void flashImage(String to, String file) throws IOException {
        if (!to.equals(TIMManager.getInstance().getLoginUser())) {
            System.out.println("  [" + userId + "] " + to + " is not signed in to IM here: nothing arrives");
            return;
        }
        // The stored bytes are written to a temporary file because the image element takes a file
        // path; the suffix keeps the file's own name.
        File image = File.createTempFile("flash", "-" + file);
        Files.write(image.toPath(), server.store.files.get(file));
        TIMCustomElem mark = new TIMCustomElem();
        mark.setData("{\"msgType\":38}".getBytes(StandardCharsets.UTF_8));
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(image.getPath());
        TIMMessage message = new TIMMessage();
        // The mark element is added before the image, giving the order described above.
        message.addElement(mark);
        message.addElement(elem);
        TIMManager.getInstance().receive(TIMConversationType.C2C, userId, userId, message);
        System.out.println("  [" + userId + "] sent " + to + " a burn-after-reading picture: " + file);
    }

    /** A text to a chat room (IM group), with the sender's card that their app adds to each message. */
    private void groupText(String roomId, String content) {
        // Unlike one-to-one texts, room messages are sent without checking who is signed in to IM.
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(content);
        message.addElement(elem);
        TIMCustomElem custom = new TIMCustomElem();
        // The card element comes after the text and carries message type 1.
        custom.setData(card(roomId, 1).toString().getBytes(StandardCharsets.UTF_8));
        message.addElement(custom);
        TIMManager.getInstance().receive(TIMConversationType.Group, roomId, userId, message);
        System.out.println("  [" + userId + "] wrote in group " + roomId + ": " + content);
    }

    /** A red envelope of MONEY in COUNT packets to a chat room, through the API server, then its message (msgType 5) in the room as their app sends it. */
    private void groupRedEnvelope(String roomId, String[] moneyCountText) throws IOException {
        String content = moneyCountText.length > 2 ? moneyCountText[2] : "";
        JsonObject sent = api("POST", "v1/chatrooms/" + roomId + "/rp/send", "money=" + moneyCountText[0] + "&quantity=" + moneyCountText[1]
                + "&content=" + URLEncoder.encode(content, "UTF-8"));
        // Nothing goes into the room unless the server accepted the envelope and returned its
        // rpId.
        if (sent == null) {
            return;
        }
        // The card carries msgType 5, and the packet object with rpId and words is added next to
        // it.
        JsonObject data = card(roomId, 5);
        JsonObject packet = new JsonObject();
        packet.addProperty("rpId", sent.get("rpId").getAsInt());
        packet.addProperty("content", content);
        data.add("packet", packet);
        sendCustom(TIMConversationType.Group, roomId, data);
        System.out.println("  [" + userId + "] sent group " + roomId + " a red envelope: " + content);
    }

    /** A message of one custom element (its JSON data), as their app sends it, to the conversation peer. */
    private void sendCustom(TIMConversationType type, String peer, JsonObject data) {
        TIMCustomElem custom = new TIMCustomElem();
        custom.setData(data.toString().getBytes(StandardCharsets.UTF_8));
        TIMMessage message = new TIMMessage();
        message.addElement(custom);
        TIMManager.getInstance().receive(type, peer, userId, message);
    }

    /** The sender's card that their app adds to each message in a chat room: them, the room, the message type. */
    private JsonObject card(String roomId, int msgType) {
        // A room missing from the store, or one without name or icon, gives empty strings on the
        // card.
        JsonObject room = server.store.chatrooms.get(roomId);
        JsonObject card = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("gender", gender());
        user.addProperty("nickname", name());
        card.add("user", user);
        JsonObject roomCard = new JsonObject();
        roomCard.addProperty("name", room != null && room.has("name") ? room.get("name").getAsString() : "");
        roomCard.addProperty("icon", room != null && room.has("icon") ? room.get("icon").getAsString() : "");
        card.add("room", roomCard);
        card.addProperty("msgType", msgType);
        return card;
    }

    // ---- a live room, as a guest ----

    /** As the guest's app: the room's guest call, its voice channel, and once the server took them in, their entry tip. */
    private void enterLive(String id) throws IOException {
        // The guest call is made first, but the room, watcher and channel are entered even if it
        // fails; only the entry tip depends on it.
        JsonObject guest = api("POST", "v1/lives/" + id + "/guests", "");
        // Set.add returns false for an id already watched, so each room's group gets at most one
        // watcher.
        if (watched.add(id)) {
            // What the app's user writes in the room's chat reaches them too
            TIMManager.getInstance().watchGroup("live" + id, messages -> {
                for (TIMMessage m : messages) {
                    for (int i = 0; i < m.getElementCount(); i++) {
                        // Only text elements are forwarded, and only while this room is still the
                        // current one, so after entering a different room its old watcher stays
                        // silent.
                        if (m.getElement(i) instanceof TIMTextElem && id.equals(liveId)) {
                            // The text is placed into the JSON without quotes, so it works as long
                            // as room texts are JSON objects, like those built by liveMessage.
                            inbox.add("{\"live\":\"" + id + "\",\"from\":\"" + m.getSender() + "\",\"message\":" + ((TIMTextElem) m.getElement(i)).getText() + "}");
                        }
                    }
                }
                return false;
            });
        }
        liveId = id;
        joinChannel(id, Constants.CLIENT_ROLE_AUDIENCE);
        if (guest != null) {
            Packet airborne = packet(14).put("content", name() + " 来了").put("style", 0);
            // Added directly so the value stays a JSON boolean, which Packet.put would turn into a
            // string.
            airborne.json.addProperty("showInChat", false);
            liveMessage(airborne);
        }
    }

    /** A message in the live room's chat (its IM group), sent by this user as a chat user. */
    private void liveMessage(Packet message) {
        if (liveId == null) {
            System.out.println("  [" + userId + "] is in no live room (as " + userId + " enter LIVEID)");
            return;
        }
        JsonObject user = new JsonObject();
        // The sender's id is added as a number, so it must parse as an int, as it must in
        // joinChannel.
        user.addProperty("userId", Integer.parseInt(userId));
        user.addProperty("name", name());
        user.addProperty("gender", gender());
        message.json.add("user", user);
        TIMMessage timMessage = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        // The whole packet, user object included, travels as the text of one text element in the
        // room's live-prefixed group.
        elem.setText(message.json.toString());
        timMessage.addElement(elem);
        TIMManager.getInstance().receive(TIMConversationType.Group, "live" + liveId, userId, timMessage);
        System.out.println("  [" + userId + "] in live " + liveId + ": " + message.json);
    }
}
