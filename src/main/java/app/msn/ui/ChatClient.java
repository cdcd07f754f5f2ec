/*
 * A static client for an HTTP chat service. loadConfig fetches the registration reply, which holds
 * the action URL, the poll speeds and every response delimiter, and then obtains messengerId; the
 * other requests depend on that state, so it must run first. Each request builds a field table,
 * posts it, and sends the reply through handleServerCode, which clears the session and throws on
 * end codes. The reply is then split into the shared static tables of friends and sessions. The
 * client key and other small values persist across runs in numbered record-store slots.
 */
package app.msn.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.graphics.GifDecoder;
import app.graphics.TileSet;
import app.ui.message.MessageLayout;
import app.net.http.HttpUtil;

/**
 * All state is static, so every screen that uses this class works on the same single client and
 * the same tables.
 */
public class ChatClient {

    public static String loginName;//login name of currently logged-in user
    public static String password;//password of currently logged-in user

    public static String displayName;//currently logged in user's friendly name 
    public static String presenceInfo;//currently logged in user's status

    public static String messengerId;

    //friend's data  
    public static Hashtable friendInfoByLogin = new Hashtable();//Enlisted friends, key is login name, value is a Vector of the friend's fields (friendly name first)
    /**
     * Holds login names only; applySessionData empties it and refills it from the server's order
     * field, which is separate from the friend details.
     */
    public static Vector friendOrder = new Vector();//order of the enlisted friends in userlist 


    /**
     * Rebuilt from scratch on each pollFriendList, which puts each friend's Vector into this table
     * and also into friendInfoByLogin, so both tables hold the same objects.
     */
    public static Hashtable friendsByLogin = new Hashtable();//Polled friends, key is friend's loginName, value is a Vector of the friend's fields (friendly name first)

    /**
     * The five session tables share one key, the session id; removeSession drops a key from all
     * five together, and updateSessions fills in only the keys that are missing.
     */
    public static Hashtable sessionToLogin = new Hashtable();//session id -> login name
    public static Hashtable sessionToDisplayName = new Hashtable();//session id -> display name
    public static Hashtable sessionChatLogs = new Hashtable();//session id -> chat log
    /**
     * Last indexes are kept as strings exactly as the server sent them; a session first seen in
     * updateSessions starts at "0".
     */
    public static Hashtable sessionLastIndex = new Hashtable();//session id -> last index number
    /**
     * Each value is a Vector of MessageLayout; a session first seen in updateSessions starts with
     * a single "wants to talk" entry.
     */
    public static Hashtable sessionMessages = new Hashtable();//session id -> Vector of incoming messages

    /**
     * Filled by loadEmoticons, which adds to emoticonImages and emoticonNames under the same key
     * but replaces statusIcons as a whole.
     */
    public static Hashtable emoticonImages = new Hashtable();//key -> emoticon image
    public static Hashtable emoticonNames = new Hashtable();//key -> emoticon name string 
    public static Hashtable statusIcons = new Hashtable();

    public static Hashtable pollTasks;

    static {
        pollTasks = new Hashtable();
    }
    public static String sessionToken;
    public static String loginToken;

    public static String chatLastIndex;

    /**
     * Sent with each poll request as the refgSpeed field, after String.valueOf.
     */
    public static int refreshSpeed;

    /**
     * recordNotice sets this to true together with pendingAlert; this class never sets it back to
     * false.
     */
    public static boolean hasPendingAlert = false;
    public static String pendingAlert;//alert message sent from server 

    public static boolean sessionOpen = false;
    /**
     * Set to true by checkHalt when a poll reply is HALT_REFG; this class never resets it.
     */
    public static boolean refreshHalted = false;

    public static final String netStartUrl = "http://www.chatservice.example/MINI-CHAT/MiniChatNetStart";
    /**
     * Built when the class is initialised, so loadRecord runs at that point and the ck value is
     * whatever the store held then; a key saved later by loadConfig does not change this final
     * string.
     */
    public static final String registerUrl = "http://www.chatservice.example/MINI-CHAT/MiniChatRegister?ck=" + loadRecord(ChatClient.CLIENT_KEY_SLOT) + "&im=msn" + "&ver=" + Strings.VERSION + "&lang=" + Strings.LANGUAGE;
    /**
     * Set by loadConfig from field 1 of the registration reply; every request except the support
     * comment posts here.
     */
    public static String actionUrl;//URL that requests are posted to

    public static final String supportUrl = "http://www.chatservice.example/MINI-CHAT/MiniChatSupport";

    /**
     * Each request carries exactly one of these codes under the "action" key; the server chooses
     * the reply layout from it.
     */
    public static final String ACTION = "action";
    public static final String ACTION_REGISTER = "A1";
    public static final String ACTION_LOGIN = "A2";
    public static final String ACTION_SEND_MESSAGE = "A3";
    public static final String ACTION_POLL_MESSAGES = "A4";
    public static final String ACTION_POLL_FRIENDS = "A5";
    public static final String ACTION_POLL_STATUS = "A6";
    public static final String ACTION_GET_FRIENDS = "A7";
    public static final String ACTION_POLL_LIST = "A8";
    public static final String ACTION_CLOSE_SESSION = "A9";
    public static final String ACTION_ADD_FRIEND = "A10";
    public static final String ACTION_REMOVE_FRIEND = "A11";
    public static final String ACTION_CHANGE_NAME = "A12";
    public static final String ACTION_SET_STATUS = "A13";
    public static final String ACTION_SIGN_OUT = "A14";
    public static final String ACTION_SUPPORT = "A15";

    public static final String FIELD_MESSENGER_ID = "messengerId";
    public static final String FIELD_CLIENT_KEY = "clientKey";
    public static final String FIELD_LOGIN_NAME = "loginName";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_RX_LOGIN_NAME = "rxLoginName";
    public static final String FIELD_SESSION_ID = "sessionId";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_LAST_INDEX = "lastIndex";
    public static final String FIELD_FRIEND_LOGIN_NAME = "friendLoginName";
    public static final String FIELD_COLOR_CODE = "colorCode";
    public static final String FIELD_NEW_DISPLAY_NAME = "newDisplayName";
    public static final String FIELD_NEW_STATUS_INDEX = "newStatusIndex";
    public static final String FIELD_VER = "ver";
    public static final String FIELD_LANG = "lang";
    public static final String FIELD_COMMENTS = "comments";
    public static final String FIELD_REFRESH_SPEED = "refgSpeed";

    /**
     * Used only to split the registration reply; every other delimiter arrives in that reply.
     */
    public static final String FIELD_SEPARATOR_PLUS = "+";
    /**
     * All of these are null until loadConfig assigns them from positions 6 to 16, so any parsing
     * done before loadConfig fails.
     */
    public static String responseDelimiter,
            sessionDelimiter,
            friendDelimiter,
            friendRecordDelimiter,
            friendListDelimiter,
            friendFieldDelimiter,
            listDelimiter,
            emoticonDelimiter,
            entryDelimiter,
            statusDelimiter,
            rowDelimiter;

    /**
     * Read from registration fields 5, 2, 3 and 4; this class only stores them.
     */
    public static int pollRunLimit;
    public static int fastSpeed;
    public static int mediumSpeed;
    public static int slowSpeed;

    public static int timeoutMs = 100000;

    /**
     * Registration fields 17 and 18, stored as received.
     */
    public static String noticeFlag;
    public static String noticeText;

    /**
     * Replies are compared to these sentinels with equals, so only an exact whole reply matches;
     * ALERT is the one code matched as a prefix.
     */
    public static final String LOGIN_FAIL = "LOGIN_FAIL";
    public static final String SESSION_NOT_EXIST = "SESSION_NOT_EXIST";
    public static final String NO_IN = "NO_IN";
    public static final String SPACE = " ";

    public static final String ALERT = "ALERT";
    public static final String MSN_END = "MSN_END";
    public static final String ERROR = "ERROR";
    public static final String STATE_Y = "Y";
    public static final String HALT_REFG = "HALT_REFG";

    //status

    public static final String ONLINE = "ONLINE";
    public static final String OFFLINE = "OFFLINE";
    public static final String BUSY = "BUSY";
    public static final String ON_THE_PHONE = "ON_THE_PHONE";
    public static final String AWAY = "AWAY";
    public static final String BE_BACK = "BE_BACK";
    public static final String IDLE = "IDLE";
    public static final String INVISIBLE = "INVISIBLE";
    public static final String MMO = "MMO";
    public static final String SEPARATOR_SPACE = " ";


    /**
     * Splits the registration reply on "+" and reads 19 fields by position. A reply with fewer
     * fields throws from elementAt, and a speed or limit that is not a number throws
     * NumberFormatException. For example, "k+u+1+2+3+4+..." yields client key "k", actionUrl "u"
     * and fastSpeed 1.
     */
    public static void loadConfig() throws Exception {
        byte[] servResponse = HttpUtil.fetchBytes(registerUrl);
        // An empty body throws an Exception with no message, which callers can tell apart from the
        // MSN_END exceptions raised by handleServerCode.
        if (servResponse.length == 0) {
            throw new Exception();
        }
        Vector data = HttpUtil.splitString(HttpUtil.bytesToString(servResponse), FIELD_SEPARATOR_PLUS);

        // The key must be saved before fetchMessengerId, which reads it back from the record store
        // rather than taking it as a parameter.
        saveRecord(CLIENT_KEY_SLOT, (String) data.elementAt(0));//clientKey                                          
        actionUrl = (String) data.elementAt(1);
        fastSpeed = Integer.parseInt((String) data.elementAt(2));
        mediumSpeed = Integer.parseInt((String) data.elementAt(3));
        slowSpeed = Integer.parseInt((String) data.elementAt(4));

        pollRunLimit = Integer.parseInt((String) data.elementAt(5));

        responseDelimiter = (String) data.elementAt(6);
        sessionDelimiter = (String) data.elementAt(7);
        friendDelimiter = (String) data.elementAt(8);
        friendRecordDelimiter = (String) data.elementAt(9);
        friendListDelimiter = (String) data.elementAt(10);
        friendFieldDelimiter = (String) data.elementAt(11);
        listDelimiter = (String) data.elementAt(12);
        emoticonDelimiter = (String) data.elementAt(13);
        entryDelimiter = (String) data.elementAt(14);
        statusDelimiter = (String) data.elementAt(15);
        rowDelimiter = (String) data.elementAt(16);
        noticeFlag = (String) data.elementAt(17);
        noticeText = (String) data.elementAt(18);

        // Runs last because fetchMessengerId posts to actionUrl, which was assigned above.
        messengerId = fetchMessengerId();
    }

    /**
     * Sends the register action with the stored client key; once handleServerCode has passed the
     * reply, the whole reply string is the messenger id, with no further parsing.
     */
    public static String fetchMessengerId() throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_REGISTER);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));

        String paramsStr = HttpUtil.buildQuery(requestData);
        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);

        handleServerCode(response);
        return response;
    }

    /**
     * Returns false only when the reply is exactly LOGIN_FAIL. Any other reply that gets past
     * handleServerCode is parsed as session data, and an end code throws before the LOGIN_FAIL
     * check is reached.
     */
    public static boolean login() throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_LOGIN);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_LOGIN_NAME, loginName);
        requestData.put(FIELD_PASSWORD, password);

        String paramsStr = HttpUtil.buildQuery(requestData);
        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);

        handleServerCode(response);

        // checking the response for login success/failure
        if (response.equals(LOGIN_FAIL)) {
            return false;
        }else{
            // Passing true makes applySessionData skip recordNotice, so a notice sent with the
            // login reply raises no alert.
            applySessionData(response, true);
            return true;
        }
        
    }

    /**
     * The reply has the same five-field layout as a login reply, so the user's own name and status
     * and the whole friend list are replaced from it.
     */
    public static void refreshFriendList() throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_GET_FRIENDS);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);

        handleServerCode(response);

        applySessionData(response, false);

    }

    /**
     * The reply is a notice followed by the friend list. Each entry splits into login, name,
     * status and colour and is stored as [name, status, colour]. For example, with "," as the
     * field delimiter, "bob,Bob,ONLINE,3" becomes key "bob" with value [Bob, ONLINE, 3].
     */
    public static void pollFriendList() throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_POLL_LIST);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_REFRESH_SPEED, String.valueOf(refreshSpeed));

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        // On a halt reply nothing is parsed and every table is left as it was.
        if (checkHalt(response)) return;

        // parsing the response
        Vector data = HttpUtil.splitString(response, responseDelimiter);

        String serverNotice = (String) data.elementAt(0);
        String rawFriends = (String) data.elementAt(1);

        recordNotice(serverNotice);

        Vector friends = HttpUtil.splitString(rawFriends, friendListDelimiter);
        // Only friendsByLogin is emptied. A friend missing from this poll drops out of it but
        // keeps their older entry in friendInfoByLogin, while friends present in the poll are
        // overwritten in both tables.
        friendsByLogin.clear();

        for (int i = 0; i < friends.size(); i++) {
            Vector friendData = HttpUtil.splitString((String) friends.elementAt(i), friendFieldDelimiter);
            String friendLoginName = (String) friendData.elementAt(0);
            String displayName = (String) friendData.elementAt(1);
            String presenceStatus = (String) friendData.elementAt(2);
            String colorCode = (String) friendData.elementAt(3);

            Vector friendVector = new Vector();
            friendVector.addElement(displayName);
            friendVector.addElement(presenceStatus);
            friendVector.addElement(colorCode);
            friendsByLogin.put(friendLoginName, friendVector);
            // The same Vector instance goes into both tables, so a later change through one table
            // is seen through the other.
            friendInfoByLogin.put(friendLoginName, friendVector);
        }
    }

    /**
     * The reply is a notice followed by one record per active session; updateSessions reconciles
     * the local session tables with those records.
     */
    public static void fetchStatusUpdate() throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_POLL_STATUS);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_REFRESH_SPEED, String.valueOf(refreshSpeed));

        String paramsStr = HttpUtil.buildQuery(requestData);
        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        if (checkHalt(response)) return;

        // parsing the response
        Vector data = HttpUtil.splitString(response, responseDelimiter);

        String serverNotice = (String) data.elementAt(0);
        String rawUpdateData = (String) data.elementAt(1);

        recordNotice(serverNotice);

        Vector friendsWithMessages = HttpUtil.splitString(rawUpdateData, friendDelimiter);
        updateSessions(friendsWithMessages);

    }

    /**
     * Returns either the session id from the server's reply or SESSION_NOT_EXIST. Entries are
     * written under the returned id, which may differ from sessionId; entries under sessionId are
     * left as they were.
     */
    public static String sendMessage(String rxLoginName, String sessionId, String message, String colorCode, String lastIndex) throws Exception {

        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_SEND_MESSAGE);

        requestData.put(FIELD_MESSENGER_ID, messengerId);

        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_RX_LOGIN_NAME, rxLoginName);
        requestData.put(FIELD_SESSION_ID, sessionId);

        requestData.put(FIELD_MESSAGE, message);
        requestData.put(FIELD_COLOR_CODE, colorCode);
        requestData.put(FIELD_LAST_INDEX, lastIndex);

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        // The server no longer knows the session, so the local copy is dropped and the sentinel is
        // returned so the caller can tell this case from a session id.
        if (response.equals(SESSION_NOT_EXIST)) {
            removeSession(sessionId);
            return SESSION_NOT_EXIST;
        } else {

            // parsing the response
            Vector data = HttpUtil.splitString(response, responseDelimiter);

            String serverNotice = (String) data.elementAt(0);
            String newSessionId = (String) data.elementAt(1);
            String newLastIndex = (String) data.elementAt(2);
            String newChatLog = (String) data.elementAt(3);

            recordNotice(serverNotice);

            sessionToLogin.put(newSessionId, rxLoginName);

            // The name is looked up under the id that was passed in, before anything is stored
            // under newSessionId. A partner who is not a friend therefore gets the name already
            // stored for the old id.
            String rxNickName = partnerName(rxLoginName, sessionId);
            sessionToDisplayName.put(newSessionId, rxNickName);

            sessionLastIndex.put(newSessionId, newLastIndex);
            // The log is replaced by the full log string from the server, not appended to.
            sessionChatLogs.put(newSessionId, newChatLog);

            return newSessionId;
        }
    }

    /**
     * Has three outcomes: HALT_REFG, SESSION_NOT_EXIST, or the session id from the reply. The halt
     * check comes first, so a halted poll never removes the session. Unlike sendMessage, this does
     * not touch the login or display-name tables.
     */
    public static String pollMessages(String sessionId, String lastIndex) throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_POLL_MESSAGES);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_SESSION_ID, sessionId);
        requestData.put(FIELD_LAST_INDEX, lastIndex);
        requestData.put(FIELD_REFRESH_SPEED, String.valueOf(refreshSpeed));

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        if (checkHalt(response)) return HALT_REFG;


        if (response.equals(SESSION_NOT_EXIST)) {
            removeSession(sessionId);
            return SESSION_NOT_EXIST;
        } else {
            // parsing the response
            Vector data = HttpUtil.splitString(response, responseDelimiter);

            String serverNotice = (String) data.elementAt(0);
            String newSessionId = (String) data.elementAt(1);
            String newLastIndex = (String) data.elementAt(2);
            String newChatLog = (String) data.elementAt(3);

            recordNotice(serverNotice);

            // The index and the log are both overwritten, so the caller sends back newLastIndex on
            // the next poll.
            sessionLastIndex.put(newSessionId, newLastIndex);
            sessionChatLogs.put(newSessionId, newChatLog);

            return newSessionId;
        }
    }

    /**
     * Local state is removed only after the reply passes handleServerCode. If an end code throws,
     * clearSession has already emptied every session table anyway.
     */
    public static void closeSession(String sessionId) throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_CLOSE_SESSION);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_SESSION_ID, sessionId);

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        removeSession(sessionId);
    }

    /**
     * The server answers with the full session layout, so the friend list is rebuilt from the
     * reply rather than changed locally; the same holds for removeFriend, setDisplayName and
     * setStatus.
     */
    public static void addFriend(String friendLoginName) throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_ADD_FRIEND);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_FRIEND_LOGIN_NAME, friendLoginName);

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        applySessionData(response, false);
    }

    public static void removeFriend(String friendLoginName) throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_REMOVE_FRIEND);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_FRIEND_LOGIN_NAME, friendLoginName);

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        applySessionData(response, false);
    }

    public static void setDisplayName(String newDisplayName) throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_CHANGE_NAME);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_NEW_DISPLAY_NAME, newDisplayName);

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        applySessionData(response, false);
    }

    /**
     * The status index is sent as the given string without any check; the new status shows up in
     * presenceInfo only through the reply.
     */
    public static void setStatus(String newStatusIndex) throws Exception {
        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_SET_STATUS);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));
        requestData.put(FIELD_NEW_STATUS_INDEX, newStatusIndex);

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        applySessionData(response, false);
    }

    /**
     * The local state is cleared only after the reply passes handleServerCode; an end code clears
     * it inside that call before throwing.
     */
    public static void signOut() throws Exception {

        // initializing the request data
        Hashtable requestData = new Hashtable();
        requestData.put(ACTION, ACTION_SIGN_OUT);

        requestData.put(FIELD_MESSENGER_ID, messengerId);
        requestData.put(FIELD_CLIENT_KEY, loadRecord(CLIENT_KEY_SLOT));

        String paramsStr = HttpUtil.buildQuery(requestData);

        // sending the request to the server
        String response = HttpUtil.postUtf(actionUrl, paramsStr);
        handleServerCode(response);

        clearSession();
    }

    /**
     * Decodes a single GIF resource and cuts the current frame twice. FriendList.IMAGE_LAYOUT
     * yields statusIcons, which replaces the old table. ComposeForm.emoticonTable yields images
     * and names that are merged into the existing emoticon tables, so a key that is already
     * present gets overwritten. getImages is called again for each key.
     */
    public static void loadEmoticons() throws Exception {
        byte[] imageData = HttpUtil.readResource(Strings.RESOURCE_PATH);
        GifDecoder decoder = new GifDecoder(imageData);

        Image ppt = decoder.getCurrentFrame();

        ChatClient.statusIcons = new TileSet(ppt, FriendList.IMAGE_LAYOUT).getImages();

        TileSet emoticonImageSet = new TileSet(ppt, ComposeForm.emoticonTable);

        Enumeration keys = emoticonImageSet.getImages().keys();
        String key;
        while (keys.hasMoreElements()) {

            key = (String) keys.nextElement();
            Image icon = (Image) emoticonImageSet.getImages().get(key);
             String emoName=(String)emoticonImageSet.getNames().get(key);               
            emoticonImages.put(key, icon);
            emoticonNames.put(key, emoName);
        }
        
    }
    
    

    /**
     * Posts to supportUrl with no client key or messenger id, and returns the raw reply without
     * handleServerCode, so an ALERT or ERROR reply comes back to the caller as plain text.
     */
    public static String sendSupportComment(String comments, String loginName) throws Exception {
        Hashtable requestData = new Hashtable();

        requestData.put(ACTION, ACTION_SUPPORT);
        requestData.put(FIELD_VER, Strings.VERSION);
        requestData.put(FIELD_LANG, Strings.LANGUAGE);
        requestData.put(FIELD_LOGIN_NAME, loginName);
        // A space is appended, so the comments field is never empty even when nothing was typed.
        requestData.put(FIELD_COMMENTS, comments + SPACE);

        return HttpUtil.postUtf(supportUrl, HttpUtil.buildQuery(requestData));
    }

    /**
     * Clears credentials, friend details, every session table and the tokens. Configuration,
     * messengerId, friendOrder, friendsByLogin, displayName and presenceInfo are kept, so login
     * can be called again without running loadConfig.
     */
    public static void clearSession() {
        loginName = null;
        password = null;
        friendInfoByLogin.clear();
        sessionToLogin.clear();
        sessionToDisplayName.clear();
        sessionChatLogs.clear();
        sessionLastIndex.clear();
        sessionMessages.clear();
        sessionToken = null;
        loginToken = null;
        chatLastIndex = null;
    }

    /**
     * A chat partner's display name: the friend list's, or for one not on it, the name the chat
     * list reported for the session.
     */
    public static String partnerName(String loginName, String sessionId) {
        // Friend data takes precedence over the session's name; if neither table has an entry, the
        // result is null.
        Vector info = (Vector) friendInfoByLogin.get(loginName);
        return info == null ? (String) sessionToDisplayName.get(sessionId) : (String) info.elementAt(0);
    }

    /**
     * A linear scan over the sessions. If one login has several sessions, whichever one the
     * Hashtable enumerates first is returned; a null loginName throws NullPointerException at
     * equals.
     */
    public static String findSessionByLogin(String loginName) {
        String sessionId = null;
        Enumeration sessionIds = sessionToLogin.keys();

        while (sessionIds.hasMoreElements()) {
            sessionId = (String) sessionIds.nextElement();
            if (loginName.equals(sessionToLogin.get(sessionId))) {
                return sessionId;
            }
        }
        return null;
    }

    /**
     * Expects five fields: notice, own name, own status, friend order and friend list. Fewer
     * fields throw from elementAt before any shared state is changed.
     */
    private static void applySessionData(String response, boolean isLogin) {
        Vector data = HttpUtil.splitString(response, responseDelimiter);
        String serverNotice = (String) data.elementAt(0);
        String myDisplayName = (String) data.elementAt(1);
        String myPresenceInfo = (String) data.elementAt(2);
        String rawFriendOrder = (String) data.elementAt(3);
        String rawFriendList = (String) data.elementAt(4);

        // Assigned before the loop, because inside the loop the name displayName is a local
        // variable that shadows this static field.
        displayName = myDisplayName;
        presenceInfo = myPresenceInfo;

        if (!isLogin) {
            recordNotice(serverNotice);
        }

        //parsing friends' data
        Vector friendList = HttpUtil.splitString(rawFriendList, friendListDelimiter);

        // Friends missing from the reply disappear from this table, unlike in pollFriendList.
        friendInfoByLogin.clear();

        for (int i = 0; i < friendList.size(); i++) {
            Vector friendData = HttpUtil.splitString((String) friendList.elementAt(i), friendFieldDelimiter);
            String friendLoginName = (String) friendData.elementAt(0);
            // This is the friend's name and does not change the user's own static displayName.
            String displayName = (String) friendData.elementAt(1);
            String presenceStatus = (String) friendData.elementAt(2);
            String colorCode = (String) friendData.elementAt(3);

            Vector friendVector = new Vector();
            friendVector.addElement(displayName);
            friendVector.addElement(presenceStatus);
            friendVector.addElement(colorCode);

            friendInfoByLogin.put(friendLoginName, friendVector);
        }
        // The order list uses listDelimiter, not friendListDelimiter, because it is a plain list
        // of login names.
        Vector friendOrderData = HttpUtil.splitString(rawFriendOrder, listDelimiter);
        friendOrder.removeAllElements();
        for (int i = 0; i < friendOrderData.size(); i++) {
            String friendLoginName = (String) friendOrderData.elementAt(i);
            friendOrder.addElement(friendLoginName);
        }
    }

    /**
     * Records give session id, login and nickname. Values already stored for a known session are
     * kept, so a changed nickname is not applied. For example, with local sessions s1 and s2 and a
     * reply listing s2 and s3, s3 is added with a greeting, s1 is removed and s2 is untouched.
     */
    private static void updateSessions(Vector friendsWithMessages) {
        Vector currentSessionIds = new Vector();

        for (int i = 0; i < friendsWithMessages.size(); i++) {

            Vector record = HttpUtil.splitString((String) friendsWithMessages.elementAt(i), friendRecordDelimiter);
            String newSessionId = (String) record.elementAt(0);
            String rxLoginName = (String) record.elementAt(1);
            String rxNickName = (String) record.elementAt(2);

            currentSessionIds.addElement(newSessionId);

            if (!sessionToLogin.containsKey(newSessionId)) {
                sessionToLogin.put(newSessionId, rxLoginName);
            }

            if (!sessionToDisplayName.containsKey(newSessionId)) {
                sessionToDisplayName.put(newSessionId, rxNickName);
            }
            if (!sessionChatLogs.containsKey(newSessionId)) {
                sessionChatLogs.put(newSessionId, "");
            }
            if (!sessionLastIndex.containsKey(newSessionId)) {
                sessionLastIndex.put(newSessionId, "0");
            }

            // The greeting is queued only the first time a session is seen, so repeated polls do
            // not add it again.
            if (!sessionMessages.containsKey(newSessionId)) {
                Vector incomingMessages = new Vector();
                MessageLayout newIncomingMessage = new MessageLayout();
                newIncomingMessage.addText(rxNickName + Strings.WANTS_TO_TALK);
                incomingMessages.addElement(newIncomingMessage);
                sessionMessages.put(newSessionId, incomingMessages);

            }
        }

        // drop sessions the server no longer reports
        Enumeration sessionIds = sessionToLogin.keys();
        // Only keys in sessionToLogin are checked, and every key missing from this reply is
        // removed from all five tables.
        while (sessionIds.hasMoreElements()) {
            String sessionId = (String) sessionIds.nextElement();
            if (!currentSessionIds.contains(sessionId)) {
                removeSession(sessionId);
            }
        }
    }

    /**
     * NO_IN means there is no notice. Any other value overwrites pendingAlert, so only the latest
     * notice is kept until it is read.
     */
    private static void recordNotice(String serverNotice) {
        if (!serverNotice.equals(NO_IN)) {
            pendingAlert = serverNotice;
            hasPendingAlert = true;
        }
    }

    /**
     * Removing an id that is not present has no effect, because Hashtable.remove then just returns
     * null.
     */
    private static void removeSession(String sessionId) {
        sessionToLogin.remove(sessionId);
        sessionToDisplayName.remove(sessionId);
        sessionChatLogs.remove(sessionId);
        sessionLastIndex.remove(sessionId);
        sessionMessages.remove(sessionId);
    }

    /**
     * A code ends the session: its alert shows, and the exception, with MSN_END as its message,
     * stops the caller before it reads the code as data.
     */
    private static void handleServerCode(String serverResponse) throws Exception {
        // Each of the three codes clears the session and shows the start form before throwing, so
        // the caller's tables are already empty when the exception reaches it.
        if (serverResponse.equals(MSN_END)) {

            clearSession();
            MsnController.showMessage(Strings.SESSION_ENDED_MSG, MsnController.startForm);
            throw new Exception(MSN_END);

        } else if (serverResponse.startsWith(ALERT)) {

            clearSession();
            // For example, "ALERTPlease update" displays "Please update".
            serverResponse = serverResponse.substring(ALERT.length());
            MsnController.showMessage(serverResponse, MsnController.startForm);
            throw new Exception(MSN_END);

        } else if (serverResponse.equals(ERROR)) {

            clearSession();
            MsnController.showMessage(Strings.SERVER_ERROR_MSG, MsnController.startForm);
            throw new Exception(MSN_END);
        }
    }

    /**
     * Only an exact HALT_REFG counts; the caller must check the result and return before parsing
     * the reply as data.
     */
    private static boolean checkHalt(String serverResponse) throws Exception {
        if (serverResponse.equals(HALT_REFG)) {
            refreshHalted = true;
            return true;
        } else return false;
    }

    /**
     * Opened lazily by saveRecord and loadRecord the first time either one finds it null.
     */
    public static RecordStore recordStore;
    public static final String RECORD_STORE_NAME="MINICHAT_PRS";
    public static final int COUNT_RECORDS=5;
    
    
    /**
     * A new record store numbers its records from 1, so these slots are the ids of the five
     * records added by openRecordStore, in order.
     */
    public static final int CLIENT_KEY_SLOT=1;
    public static final int NAME_SLOT=2;
    public static final int PASSWORD_SLOT=3;
    public static final int REMEMBER_SLOT=4;
    
    public static final int NUM_SLOTS = 5;
    
    /**
     * Creates the store if it is missing, and on first use adds five zero-length records so that
     * setRecord and getRecord on slots 1 to 5 find a record. Any exception is swallowed, and
     * recordStore keeps whatever value it had reached.
     */
    public static void openRecordStore(){
        try {
            recordStore=RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            if(recordStore.getNumRecords()==0){
                String emptyStr="";
                for(int i=1; i<=NUM_SLOTS; i++){
                    recordStore.addRecord(emptyStr.getBytes(), 0, emptyStr.length());
                }
            }       
          
        } catch (Exception ex) {
        }
    }
    
    
    /**
     * Overwrites the slot's record with the platform's default encoding; if anything fails, the
     * error is swallowed and the old value stays in place.
     */
    public static void saveRecord(int slotId, String value){
        try {
            if(recordStore==null)openRecordStore();                    
            byte[] bytes = value.getBytes();
            recordStore.setRecord(slotId, bytes, 0, bytes.length);                  
        } catch (Exception ex) {
        }
    
    }
            
    /**
     * A zero-length record gives null from getRecord and any failure is swallowed, so both cases
     * return "" and a caller cannot tell an unset slot from an error.
     */
    public static String loadRecord(int slotId){
        try {
            if(recordStore==null)openRecordStore(); 
            byte[] rec=recordStore.getRecord(slotId);
            if(rec==null)return "";
            return new String(rec);
        } catch (Exception ex) {            
        }      
        return "";
    }
    
}
