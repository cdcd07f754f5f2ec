/*
 * Stand-in for the miniChat chat server, which cannot be had. It is not the real server: a small
 * working replacement, in memory, that speaks what app.msn.ui.ChatClient sends and parses.
 *
 *   java stubs/ChatServer.java PORT [NOTICE]
 *
 * It listens on 127.0.0.1 only. The client's URLs stay as written; run the client with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and requests come here with absolute URIs,
 * routed by path. With NOTICE, the register reply flags it, and the client shows it before
 * sign-in. JDK only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

    static final String POST_URL = "http://www.chatservice.example/MINI-CHAT/MiniChatNetStart";

    /** Refresh speeds in seconds (Fast, Medium the default, Slow) and the poll run limit. */
    static final int FAST = 2, MEDIUM = 4, SLOW = 8, RUN_LIMIT = 100;

    /** Delimiters, in the order of the register reply; none holds a '+'. */
    static final String RESPONSE = "^R^", SESSION = "^S^", FRIEND = "^F^", FRIEND_RECORD = "^D^",
            FRIEND_LIST = "^L^", FRIEND_FIELD = "^I^", LIST = "^G^", EMOTICON = "^E^", ENTRY = "^N^",
            STATUS = "^T^", ROW = "^W^";

    static final String GROUP = "Friends";

    /** newStatusIndex, in the order of the client's status choice, as status words. */
    static final String[] STATUS_WORDS = {"ONLINE", "BUSY", "BE_BACK", "AWAY", "ON_THE_PHONE", "OUT_TO_LUNCH", "OFFLINE"};

    static class User {
        String login, password, displayName, status = "ONLINE";
        boolean signedIn;
        long changedAt, lastFriendPoll;
        List<String> friends = new ArrayList<>();
        List<String> notices = new ArrayList<>();
        List<String> addedBy = new ArrayList<>(); // logins whose A10 put them on this user's list since its last A8

        String shownStatus() {
            return signedIn ? status : "OFFLINE";
        }
    }

    static class Chat {
        String id;
        User a, b;
        List<String[]> rows = new ArrayList<>();

        User other(User u) {
            return u == a ? b : a;
        }
    }

    final String notice;
    final Map<String, User> users = new HashMap<>();
    final Map<String, User> messengers = new HashMap<>(); // messenger id -> signed-in user, or null before A2
    final Map<String, Chat> chats = new LinkedHashMap<>();
    long clock, nextId;

    ChatServer(String notice) {
        this.notice = notice;
    }

    public static void main(String[] args) throws IOException {
        ChatServer chat = new ChatServer(args.length > 1 ? args[1] : null);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/MINI-CHAT/MiniChatRegister", ex -> chat.reply(ex, chat.register(ex.getRequestURI().getRawQuery()), false));
        server.createContext("/MINI-CHAT/MiniChatNetStart", ex -> chat.reply(ex, chat.action(chat.read(ex)), true));
        server.createContext("/MINI-CHAT/MiniChatSupport", ex -> chat.reply(ex, chat.support(chat.read(ex)), true));
        server.start();
        System.out.println("chat server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** The request body: one writeUTF string of name=value pairs, each ended by '&'. */
    Map<String, String> read(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new DataInputStream(ex.getRequestBody()).readUTF().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }

    synchronized void reply(HttpExchange ex, String text, boolean utf) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (utf) new DataOutputStream(body).writeUTF(text);
        else body.write(text.getBytes(StandardCharsets.UTF_8));
        ex.sendResponseHeaders(200, body.size());
        ex.getResponseBody().write(body.toByteArray());
        ex.close();
    }

    synchronized String register(String query) {
        String key = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("ck=")) key = pair.substring(3);
        }
        if (key.isEmpty()) key = "CK" + (++nextId);
        String[] fields = {key, POST_URL, "" + FAST, "" + MEDIUM, "" + SLOW, "" + RUN_LIMIT,
                RESPONSE, SESSION, FRIEND, FRIEND_RECORD, FRIEND_LIST, FRIEND_FIELD, LIST, EMOTICON, ENTRY, STATUS, ROW,
                notice == null ? "N" : "Y", notice == null ? "" : notice};
        return String.join("+", fields) + "+";
    }

    synchronized String support(Map<String, String> f) {
        return "Thank you, " + f.get("loginName") + ". We received your comments: " + f.get("comments").trim();
    }

    synchronized String action(Map<String, String> f) {
        String action = f.getOrDefault("action", "");
        String messenger = f.get("messengerId");
        if (action.equals("A1")) {
            String id = "M" + (++nextId);
            messengers.put(id, null);
            return id;
        }
        if (!messengers.containsKey(messenger)) return "MSN_END";
        User me = messengers.get(messenger);
        if (action.equals("A2")) return signIn(messenger, f.get("loginName"), f.get("password"));
        if (me == null) return "MSN_END";
        switch (action) {
            case "A3": return send(me, f.get("rxLoginName"), f.get("sessionId"), f.get("message"), f.get("lastIndex"));
            case "A4": return poll(me, f.get("sessionId"), f.get("lastIndex"));
            case "A6": return chatList(me);
            case "A7": return profile(me, true);
            case "A8": return changedFriends(me);
            case "A9":
                Chat chat = chats.get(f.get("sessionId"));
                if (chat != null && (chat.a == me || chat.b == me)) chats.remove(chat.id);
                return notice(me) + RESPONSE;
            case "A10": return befriend(me, f.get("friendLoginName"), true);
            case "A11": return befriend(me, f.get("friendLoginName"), false);
            case "A12":
                me.displayName = f.get("newDisplayName");
                me.changedAt = ++clock;
                return profile(me, true);
            case "A13":
                me.status = STATUS_WORDS[Integer.parseInt(f.get("newStatusIndex"))];
                me.changedAt = ++clock;
                return profile(me, true);
            case "A14":
                me.signedIn = false;
                me.changedAt = ++clock;
                messengers.remove(messenger);
                return notice(me) + RESPONSE;
            default: return "ERROR";
        }
    }

    /** A2: an account is made at its first sign-in; a blank name or password (one space) fails. */
    String signIn(String messenger, String login, String password) {
        if (login == null || password == null || login.trim().isEmpty() || password.trim().isEmpty()) return "LOGIN_FAIL";
        User user = users.get(login);
        if (user == null) {
            user = new User();
            user.login = login;
            user.password = password;
            user.displayName = login.indexOf('@') < 0 ? login : login.substring(0, login.indexOf('@'));
            users.put(login, user);
        } else if (!user.password.equals(password)) {
            return "LOGIN_FAIL";
        }
        user.signedIn = true;
        user.status = "ONLINE";
        user.changedAt = ++clock;
        user.lastFriendPoll = clock;
        messengers.put(messenger, user);
        return profile(user, false);
    }

    /** The pending chat notice, once: the display name of a user who opened a chat with this one. */
    String notice(User me) {
        return me.notices.isEmpty() ? "NO_IN" : me.notices.remove(0);
    }

    /** notice, display name, status, groups, friends: each ended by the response delimiter. */
    String profile(User me, boolean withNotice) {
        StringBuilder friends = new StringBuilder();
        for (String login : me.friends) friends.append(friendRecord(users.get(login)));
        return (withNotice ? notice(me) : "NO_IN") + RESPONSE + me.displayName + RESPONSE + me.shownStatus() + RESPONSE
                + GROUP + LIST + RESPONSE + friends + RESPONSE;
    }

    String friendRecord(User friend) {
        return friend.login + FRIEND_FIELD + friend.displayName + FRIEND_FIELD + friend.shownStatus() + FRIEND_FIELD
                + GROUP + FRIEND_FIELD + FRIEND_LIST;
    }

    /** A8: the friends whose name or status changed, or who added this user, since this user's previous A8. */
    String changedFriends(User me) {
        StringBuilder friends = new StringBuilder();
        for (String login : me.friends) {
            User friend = users.get(login);
            if (friend.changedAt > me.lastFriendPoll || me.addedBy.contains(login)) friends.append(friendRecord(friend));
        }
        me.lastFriendPoll = clock;
        me.addedBy.clear();
        return notice(me) + RESPONSE + friends + RESPONSE;
    }

    /** A10 and A11: friendships are mutual. */
    String befriend(User me, String login, boolean add) {
        User friend = users.get(login);
        if (friend != null && friend != me) {
            me.friends.remove(friend.login);
            friend.friends.remove(me.login);
            if (add) {
                me.friends.add(friend.login);
                friend.friends.add(me.login);
                friend.addedBy.add(me.login);
            }
        }
        return profile(me, true);
    }

    /** A6: the user's chats as session id, the other's login and display name. */
    String chatList(User me) {
        StringBuilder list = new StringBuilder();
        for (Chat chat : chats.values()) {
            if (chat.a == me || chat.b == me) {
                User other = chat.other(me);
                list.append(chat.id).append(FRIEND_RECORD).append(other.login).append(FRIEND_RECORD)
                        .append(other.displayName).append(FRIEND_RECORD).append(FRIEND);
            }
        }
        return notice(me) + RESPONSE + list + RESPONSE;
    }

    /** A3: "newId" opens a chat with the receiver or takes their open one. */
    String send(User me, String rxLogin, String sessionId, String message, String lastIndex) {
        Chat chat = null;
        if ("newId".equals(sessionId)) {
            User rx = users.get(rxLogin);
            if (rx == null) return "SESSION_NOT_EXIST";
            for (Chat open : chats.values()) {
                if (open.a == me && open.b == rx || open.a == rx && open.b == me) chat = open;
            }
            if (chat == null) {
                chat = new Chat();
                chat.id = "S" + (++nextId);
                chat.a = me;
                chat.b = rx;
                chats.put(chat.id, chat);
                rx.notices.add(me.displayName);
            }
        } else {
            chat = chats.get(sessionId);
            if (chat == null || chat.a != me && chat.b != me) return "SESSION_NOT_EXIST";
        }
        chat.rows.add(new String[] {me.displayName, message});
        return log(me, chat, lastIndex);
    }

    /** A4: the rows of a chat after the last index sent. */
    String poll(User me, String sessionId, String lastIndex) {
        Chat chat = chats.get(sessionId);
        if (chat == null || chat.a != me && chat.b != me) return "SESSION_NOT_EXIST";
        return log(me, chat, lastIndex);
    }

    /** notice, session id, last index, rows after lastIndex (sender and text, each ended). */
    String log(User me, Chat chat, String lastIndex) {
        int from;
        try {
            from = Math.max(0, Math.min(Integer.parseInt(lastIndex), chat.rows.size()));
        } catch (NumberFormatException e) {
            from = 0;
        }
        StringBuilder rows = new StringBuilder();
        for (String[] row : chat.rows.subList(from, chat.rows.size())) {
            rows.append(row[0]).append(ENTRY).append(row[1]).append(ENTRY).append(ROW);
        }
        return notice(me) + RESPONSE + chat.id + RESPONSE + chat.rows.size() + RESPONSE + rows + RESPONSE;
    }
}
