/*
 * Checks the friend list and the screens reached from it against the server the peers post to:
 * peers change their status, name and friendships through posted actions, and the tests wait until
 * polling shows the change or an alert appears. The tests read the static ChatClient state to
 * confirm what the client took from each reply. emailOf reads a row's login through the Friend's
 * email alert, as display names need not be unique.
 */
package app.msn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Jobs 6, 7, 8, 12, 14 and 15: the friend list, its forms, settings, sign-out and server codes. */
public class FriendJobsTest extends Harness {

    @Test
    public void friendListShowsGroupsAndStatusKeptCurrentByPolling() throws Exception {
        Peer friend = signInWithFriend();
        FriendList list = (FriendList) current();
        // Row 0 is the group heading with the group icon; the friend follows in row 1.
        assertEquals("~ Friends ~", list.getString(0));
        assertSame(ChatClient.statusIcons.get(FriendList.IMAGE_GROUP), list.getImage(0));
        assertEquals(friend.name, list.getString(1));
        assertSame(ChatClient.statusIcons.get(FriendList.IMAGE_ONLINE), list.getImage(1));

        friend.post("A13", "newStatusIndex=1"); // Busy
        friend.post("A12", "newDisplayName=Buddy");
        // Both changes arrive through friend-list polling, so the test waits instead of checking
        // at once.
        waitUntil(() -> list.getString(1).equals("Buddy")
                && list.getImage(1) == ChatClient.statusIcons.get(FriendList.IMAGE_BUSY));

        list.setSelectedIndex(1, true);
        press(list, "Friend's email");
        expectAlert(friend.login);
        waitFor(FriendList.class);
        list.setSelectedIndex(0, true);
        press(list, "Friend's email");
        // On the group row the command shows a group message instead of a login.
        expectAlert(Strings.GROUP_NAME_MSG);
    }

    /** The login that Friend's email shows for the friend in this row. */
    static String emailOf(FriendList list, int row) throws Exception {
        list.setSelectedIndex(row, true);
        press(list, "Friend's email");
        Alert alert = waitFor(Alert.class);
        press(alert, Alert.DISMISS_COMMAND);
        waitFor(FriendList.class);
        return alert.getString();
    }

    @Test
    public void addFriendThenRemoveAfterConfirmation() throws Exception {
        Peer friend = signInWithFriend();
        FriendList list = (FriendList) current();
        Peer other = new Peer(newLogin());
        // Giving the new peer the friend's display name makes rows 1 and 2 show the same name, so
        // the rows are told apart by login.
        other.post("A12", "newDisplayName=" + friend.name); // the same name as the friend
        press(list, "Add friend");
        FriendList.AddFriendForm add = waitFor(FriendList.AddFriendForm.class);
        add.emailField.setString(other.login);
        press(add, "Add");
        waitUntil(() -> current() == list && list.size() == 3);
        assertEquals(friend.name, list.getString(2));
        // Whichever of rows 1 and 2 holds the new peer, 3 - row is the other, so with row 2 the
        // friend is checked on row 1.
        int row = emailOf(list, 1).equals(other.login) ? 1 : 2;
        assertEquals(other.login, emailOf(list, row));
        assertEquals(friend.login, emailOf(list, 3 - row));

        list.setSelectedIndex(row, true);
        press(list, "Remove friend");
        FriendList.AddFriendForm remove = waitFor(FriendList.AddFriendForm.class);
        press(remove, "Yes");
        waitUntil(() -> current() == list && list.size() == 2);
        // A7 replies no longer name the user for the removed peer but still do for the friend.
        assertFalse(other.post("A7", "").contains(ChatClient.loginName));
        assertTrue(friend.post("A7", "").contains(ChatClient.loginName));

        useServer(1); // the network fails
        press(list, "Add friend");
        add = waitFor(FriendList.AddFriendForm.class);
        add.emailField.setString(other.login);
        press(add, "Add");
        expectAlert(Strings.NETWORK_ERROR_MSG);
    }

    @Test
    public void changeDisplayNameAndStatus() throws Exception {
        FriendList list = signIn(newLogin(), "pw");
        press(list, "Change name");
        FriendList.ProfileForm name = waitFor(FriendList.ProfileForm.class);
        name.nameField.setString("Captain");
        press(name, "Change");
        // Each change is awaited until the list is back and ChatClient holds the new value.
        waitUntil(() -> current() == list && "Captain".equals(ChatClient.displayName));

        press(list, "Change status");
        FriendList.ProfileForm status = waitFor(FriendList.ProfileForm.class);
        status.statusChoice.setSelectedIndex(3, true); // Away
        press(status, "Change");
        waitUntil(() -> current() == list && "AWAY".equals(ChatClient.presenceInfo));
    }

    @Test
    public void settingsSaveAndApplyTheRefreshSpeed() throws Exception {
        FriendList list = signIn(newLogin(), "pw");
        Object polling = ChatClient.pollTasks.get(MsnController.ACTION_UPDATE_FRIENDS);
        press(list, Strings.SETTINGS_LABEL);
        RefreshSpeedForm form = waitFor(RefreshSpeedForm.class);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        press(form, Strings.SAVE_LABEL);
        waitFor(FriendList.class);
        assertEquals("2", ChatClient.loadRecord(5));
        assertEquals(ChatClient.slowSpeed, ChatClient.refreshSpeed);
        waitUntil(() -> ChatClient.pollTasks.get(MsnController.ACTION_UPDATE_FRIENDS) != null);
        // A new friend-polling task replaces the one taken before Settings, so polling runs again
        // at the slow speed.
        assertNotSame(polling, ChatClient.pollTasks.get(MsnController.ACTION_UPDATE_FRIENDS));
    }

    @Test
    public void signOutReturnsToStartWithListsCleared() throws Exception {
        Peer friend = signInWithFriend();
        press(current(), Strings.SIGN_OUT_LABEL);
        waitFor(MainMenu.class);
        assertEquals(0, MsnController.friendList.size());
        assertTrue(ChatClient.friendInfoByLogin.isEmpty());
        // After sign-out the friend's A7 reply shows the user as OFFLINE.
        assertTrue(friend.post("A7", "").contains("OFFLINE"));
    }

    @Test
    public void endedMessengerSessionShowsAlertThenStart() throws Exception {
        signIn(newLogin(), "pw");
        // Posting A14 with the user's own messengerId ends the messenger session from outside, as
        // a peer's A14 does for that peer.
        app.net.http.HttpUtil.postUtf(ChatClient.actionUrl, "action=A14&messengerId=" + ChatClient.messengerId + "&");
        Alert alert = waitFor(Alert.class);
        assertEquals(Strings.SESSION_ENDED_MSG, alert.getString());
        // The client forgets the login before the alert is dismissed.
        assertEquals(null, ChatClient.loginName);
        press(alert, Alert.DISMISS_COMMAND);
        waitFor(MainMenu.class);
    }
}
