/*
 * Drives the chat screens end to end: the user signs in, peers post actions to the server, and
 * each test waits for the screen or alert the client shows next. The tests read the static
 * ChatClient state, checking polling through ChatClient.pollTasks and the open chat through
 * ChatClient.sessionToken. compose and send wrap the path from the friend list through ComposeForm
 * to ChatCanvas, and emoticonPixels counts what a paint of the chat screen draws.
 */
package app.msn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 9, 10, 11 and 13: sending, the chat screen, the chat list and the snooze. */
public class ChatJobsTest extends Harness {

    /** From the friend list, the compose form to the friend in row 1. */
    static ComposeForm compose() throws Exception {
        FriendList list = waitFor(FriendList.class);
        // Row 1, as row 0 of the friend list holds the group heading.
        list.setSelectedIndex(1, true);
        press(list, Strings.SEND_MESSAGE_LABEL);
        return waitFor(ComposeForm.class);
    }

    static String send(ComposeForm form, String text) throws Exception {
        form.messageField.setString(text);
        press(form, Strings.SEND_LABEL);
        waitFor(ChatCanvas.class);
        // The token of the session the send joined, read once the chat screen shows.
        return ChatClient.sessionToken;
    }

    /** Pixels of the blank emoticon art on the chat screen as painted now. */
    static int emoticonPixels(ChatCanvas chat) throws Exception {
        Image image = paint(chat);
        int[] pixels = new int[chat.getWidth() * chat.getHeight()];
        image.getRGB(pixels, 0, chat.getWidth(), 0, 0, chat.getWidth(), chat.getHeight());
        int count = 0;
        // The mask drops the alpha byte of each getRGB value, so only the colour is compared.
        for (int pixel : pixels) if ((pixel & 0xffffff) == 0xc0c0c0) count++;
        return count;
    }

    @Test
    public void sendMessageWithEmoticonAndOfflineFriendRefused() throws Exception {
        Peer friend = signInWithFriend();
        ComposeForm form = compose();
        assertEquals(friend.name + "<" + friend.login + ">", form.toField.getText());
        form.messageField.setString("hi ");
        press(form, Strings.ADD_EMOTICON_LABEL);
        List emoticons = waitFor(List.class);
        select(emoticons, "Wink");
        waitFor(ComposeForm.class);
        // The picker inserts the key between two delimiters at the caret, here after "hi ".
        assertEquals("hi " + ChatClient.emoticonDelimiter + ";)" + ChatClient.emoticonDelimiter, form.messageField.getString());
        press(form, Strings.SEND_LABEL);
        ChatCanvas chat = waitFor(ChatCanvas.class);
        assertEquals(1, chat.getMessages().size());
        // 225 is one full 15 by 15 emoticon cell from ComposeForm.emoticonTable, so the wink was
        // drawn as an image and not as its key in text.
        assertTrue(emoticonPixels(chat) >= 225);
        assertTrue(friend.post("A6", "").contains(ChatClient.sessionToken));

        // A screen other than the chat is current when Friends is pressed, so the check below
        // shows ChatCanvas stops chat polling from its command handler, not from being hidden.
        a.MiniChatMIDlet.display.setCurrent(new List("Menu", List.IMPLICIT)); // the emulator's command menu
        waitFor(List.class);
        press(chat, Strings.FRIENDS_LABEL);
        FriendList list = waitFor(FriendList.class);
        assertNull(ChatClient.pollTasks.get(MsnController.ACTION_REFRESH_CHAT)); // leaving stops chat polling
        // After the friend's A14 post, a poll turns row 1's icon to offline; sending to that row
        // is then refused with an alert.
        friend.post("A14", "");
        waitUntil(() -> list.getImage(1) == ChatClient.statusIcons.get(FriendList.IMAGE_OFFLINE));
        list.setSelectedIndex(1, true);
        press(list, Strings.SEND_MESSAGE_LABEL);
        expectAlert(Strings.FRIEND_OFFLINE_MSG);
    }

    @Test
    public void chatScreenPollsScrollsRepliesClearsAndEnds() throws Exception {
        Peer friend = signInWithFriend();
        ComposeForm form = compose();
        // This form of A3 post, naming the user as receiver and newId as session, is what raises a
        // "wants to chat" alert in these tests.
        new Peer(newLogin()).post("A3", "rxLoginName=" + ChatClient.loginName + "&sessionId=newId&message=hi&lastIndex=0");
        form.messageField.setString("hello");
        press(form, Strings.SEND_LABEL);
        expectAlert(" wants to chat to you."); // a request pending while sending: the alert leads to the chat
        ChatCanvas chat = waitFor(ChatCanvas.class);
        String session = ChatClient.sessionToken;
        for (int i = 0; i < 12; i++) friend.post("A3", "sessionId=" + session + "&message=line " + i + "&lastIndex=0");
        // Thirteen: the user's "hello" and the friend's twelve lines.
        waitUntil(() -> chat.getMessages().size() == 13);

        MessageArea area = (MessageArea) field(chat, "messageArea");
        emoticonPixels(chat); // paints: the newest messages are scrolled into view
        assertTrue(area.offsetY > 0);
        // Each UP must lower the offset until it reaches exactly 0, which holds because ChatCanvas
        // rounds its scroll-to-bottom offset up to whole 15-pixel steps; an offset of 40 would
        // stop at 10 and fail the assertion.
        while (area.offsetY > 0) {
            int before = area.offsetY;
            key(chat, Canvas.UP);
            emoticonPixels(chat);
            assertTrue(area.offsetY < before);
        }
        key(chat, Canvas.DOWN);
        assertEquals(area.scrollStep, area.offsetY);

        press(chat, Strings.SEND_MESSAGE_LABEL);
        send(waitFor(ComposeForm.class), "reply");
        waitUntil(() -> chat.getMessages().size() == 14);
        press(chat, Strings.CLEAR_MESSAGES_LABEL);
        // Clearing only empties the screen; the session stays open, and the friend's A9 post
        // ending it brings the chat-ended alert.
        assertEquals(0, chat.getMessages().size());

        friend.post("A9", "sessionId=" + session);
        expectAlert(Strings.CHAT_ENDED_MSG);
    }

    @Test
    public void chatListShowsRequestsViewsAndEndsChats() throws Exception {
        Peer second = new Peer(newLogin()); // signed in before the user, so no poll reports it as changed
        Peer first = signInWithFriend();
        second.post("A10", "friendLoginName=" + ChatClient.loginName);
        press(waitFor(FriendList.class), Strings.CHAT_LIST_LABEL);
        key(waitFor(StatusCanvas.class), Canvas.FIRE); // backs out of "Updating..."
        waitFor(FriendList.class);
        // Backing out of the wait screen leaves no chat-list polling running.
        assertNull(ChatClient.pollTasks.get(MsnController.ACTION_OPEN_CHAT_LIST));

        first.post("A3", "rxLoginName=" + ChatClient.loginName + "&sessionId=newId&message=first chat&lastIndex=0");
        expectAlert(first.name + " wants to chat to you.");
        second.post("A3", "rxLoginName=" + ChatClient.loginName + "&sessionId=newId&message=second chat&lastIndex=0");
        press(waitFor(FriendList.class), Strings.CHAT_LIST_LABEL);
        ChatListScreen chats = waitFor(ChatListScreen.class);
        waitUntil(() -> chats.size() == 2);
        // The second request may raise its own alert over the list; it is dismissed so the next
        // press reaches the chat list.
        if (current() instanceof javax.microedition.lcdui.Alert) press(current(), javax.microedition.lcdui.Alert.DISMISS_COMMAND);
        press(chats, Strings.FRIENDS_LABEL);
        press(compose(), Strings.BACK_LABEL); // chats are known, none on show yet
        press(waitFor(FriendList.class), Strings.CHAT_LIST_LABEL);
        waitFor(ChatListScreen.class);

        String firstLabel = Strings.TALKING_WITH + first.name + " (" + first.login + ")";
        select(chats, firstLabel);
        ChatCanvas chat = waitFor(ChatCanvas.class);
        waitUntil(() -> chat.getMessages().size() == 2); // wants to talk, then the message
        press(chat, Strings.CHAT_LIST_LABEL);
        select(waitFor(ChatListScreen.class), Strings.TALKING_WITH + second.name + " (" + second.login + ")");
        // The same ChatCanvas instance now shows the second chat, checked through the session the
        // client holds open.
        waitUntil(() -> current() == chat && chat.getMessages().size() == 2
                && ChatClient.sessionToLogin.get(ChatClient.sessionToken).equals(second.login));
        press(chat, Strings.CHAT_LIST_LABEL);
        select(waitFor(ChatListScreen.class), firstLabel);
        waitFor(ChatCanvas.class);
        // Back on the first chat its two messages show again, neither added to nor lost.
        assertEquals(2, chat.getMessages().size());

        press(chat, Strings.CHAT_LIST_LABEL);
        waitFor(ChatListScreen.class);
        for (int i = 0; i < chats.size(); i++) if (chats.getString(i).equals(firstLabel)) chats.setSelectedIndex(i, true);
        press(chats, Strings.END_CHAT_LABEL);
        waitUntil(() -> current() == chats && chats.size() == 1);
        // After ending, the first peer's poll gets SESSION_NOT_EXIST and the client maps the first
        // login to no session.
        assertEquals("SESSION_NOT_EXIST", first.post("A4", "sessionId=" + ChatClient.findSessionByLogin(first.login) + "&lastIndex=0"));
        assertNull(ChatClient.findSessionByLogin(first.login));

        Peer stranger = new Peer(newLogin()); // not a friend
        stranger.post("A3", "rxLoginName=" + ChatClient.loginName + "&sessionId=newId&message=hello&lastIndex=0");
        expectAlert(stranger.name + " wants to chat to you.");
        // A chat from someone not on the friend list still opens from the chat list and takes
        // replies.
        select(waitFor(ChatListScreen.class), Strings.TALKING_WITH + stranger.name + " (" + stranger.login + ")");
        press(waitFor(ChatCanvas.class), Strings.SEND_MESSAGE_LABEL);
        send(waitFor(ComposeForm.class), "hi stranger");
        assertTrue(stranger.post("A4", "sessionId=" + ChatClient.sessionToken + "&lastIndex=0").contains("hi stranger"));
    }

    @Test
    public void snoozeAfterRunLimitThenKeyResumesPolling() throws Exception {
        select(MsnController.startForm, Strings.MSN_LABEL);
        LoginForm form = waitFor(LoginForm.class);
        // Set before signing in, so friend polling stops after one run at a one-second speed and
        // the snooze screen shows.
        ChatClient.pollRunLimit = 1;
        ChatClient.refreshSpeed = 1;
        form.nameField.setString(newLogin());
        form.passwordField.setString("pw");
        press(form, Strings.SIGN_IN_LABEL);
        FriendList list = waitFor(FriendList.class);
        StatusCanvas snooze = waitFor(StatusCanvas.class);
        assertEquals(Strings.SNOOZE_LABEL, field(snooze, "text"));
        assertEquals(null, ChatClient.pollTasks.get(MsnController.ACTION_UPDATE_FRIENDS));
        // A key on the snooze screen goes back to the friend list, and friend polling starts
        // again.
        key(snooze, Canvas.FIRE);
        waitUntil(() -> current() == list && ChatClient.pollTasks.get(MsnController.ACTION_UPDATE_FRIENDS) != null);
    }
}
