/*
 * Runs jobs 1 to 5 end to end: the MIDlet talks to the local chat server through Harness, and each
 * test picks start-screen entries, fills forms and checks the alerts, screens and saved records
 * that follow. Record 1 holds the client key, records 2 to 4 the remembered login, password and
 * flag, and record 5 the chosen refresh speed.
 */
package app.msn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Jobs 1 to 5: start, the start screen, feedback, connect and sign in. */
public class StartJobsTest extends Harness {

    @Test
    public void startShowsStartScreenWithIconsAndEmoticons() throws Exception {
        MainMenu menu = waitFor(MainMenu.class);
        assertEquals(Strings.MSN_LABEL, menu.getString(0));
        for (String key : new String[] {"1", "2", "3", "4", "5", "6"}) {
            // Each of the six status icons is 15 px wide.
            assertEquals(15, ((Image) ChatClient.statusIcons.get(key)).getWidth());
        }
        assertEquals("Smile", ChatClient.emoticonNames.get(":)"));
        MsnController.midlet.startApp(); // resumed after a pause: the same screens go on
        assertSame(menu, MsnController.startForm);
    }

    @Test
    public void howToAndAboutShowTheirAlerts() throws Exception {
        select(MsnController.startForm, Strings.HOW_TO_LABEL);
        expectAlert("How to sign in");
        waitFor(MainMenu.class);
        select(MsnController.startForm, Strings.ABOUT_LABEL);
        expectAlert("(C)2004");
        waitFor(MainMenu.class);
    }

    @Test
    public void feedbackGoesToSupportAndTheReplyShows() throws Exception {
        select(MsnController.startForm, Strings.FEEDBACK_LABEL);
        TextBox box = waitFor(TextBox.class);
        box.setString("nice app");
        press(box, Strings.SEND_LABEL);
        // The server replies "Thank you, <login>. We received your comments: " plus the trimmed
        // text, so the typed comment comes back in the alert. The test does not dismiss it and
        // waits for the start screen to return on its own.
        Alert alert = waitFor(Alert.class);
        assertTrue(alert.getString(), alert.getString().contains("nice app"));
        waitFor(MainMenu.class);
    }

    @Test
    public void connectSavesKeyAndSpeedThenShowsSignIn() throws Exception {
        // An empty record 5 means no saved speed, so the speed the server marks as default is
        // used.
        ChatClient.saveRecord(5, "");
        select(MsnController.startForm, Strings.MSN_LABEL);
        waitFor(LoginForm.class);
        // The first field of the register reply is a new key, "CK" plus a number, which is kept in
        // record 1.
        assertTrue(ChatClient.loadRecord(1).startsWith("CK"));
        assertEquals(ChatClient.mediumSpeed, ChatClient.refreshSpeed); // the server's default

        // No sign-out happened, so the start screen is put back directly before connecting again.
        a.MiniChatMIDlet.display.setCurrent(MsnController.startForm);
        // Speed choices count from "0" for Fast, so "2" means Slow.
        ChatClient.saveRecord(5, "2");
        select(waitFor(MainMenu.class), Strings.MSN_LABEL);
        waitFor(LoginForm.class);
        assertEquals(ChatClient.slowSpeed, ChatClient.refreshSpeed); // the saved choice
    }

    @Test
    public void connectShowsTheFlaggedNoticeFirst() throws Exception {
        // A second server, started with a notice, serves only this test; the next @Before points
        // the proxy back at the shared server.
        useServer(startServer("Service notice"));
        select(MsnController.startForm, Strings.MSN_LABEL);
        expectAlert("Service notice");
        waitFor(LoginForm.class);
    }

    @Test
    public void connectWithoutServerShowsNetworkAlert() throws Exception {
        // Port 1 is expected to refuse the connection, which leads to the network alert.
        useServer(1);
        select(MsnController.startForm, Strings.MSN_LABEL);
        Alert alert = waitFor(Alert.class);
        assertEquals(Strings.NETWORK_ERROR_MSG, alert.getString());
        waitFor(MainMenu.class);
    }

    @Test
    public void signInRemembersPasswordAndWrongPasswordFails() throws Exception {
        String login = newLogin();
        LoginForm form = MsnController.signInForm;
        // Index 0 of the remember choice turns on saving the login and password.
        form.rememberField.setSelectedIndex(0, true);
        FriendList list = signIn(login, "secret");
        assertEquals("~ Friends ~", list.getString(0));
        assertEquals(login, ChatClient.loadRecord(2));
        assertEquals("secret", ChatClient.loadRecord(3));
        assertEquals("true", ChatClient.loadRecord(4));
        // A new LoginForm reads the saved password back from the records.
        LoginForm next = new LoginForm(controller);
        assertEquals("secret", next.passwordField.getString());

        a.MiniChatMIDlet.display.setCurrent(form);
        press(waitFor(LoginForm.class), Strings.HELP_LABEL);
        expectAlert("How to sign in");
        waitFor(LoginForm.class);
        form.passwordField.setString("wrong");
        // The account now exists with password "secret", so the server answers LOGIN_FAIL and the
        // form stays.
        press(form, Strings.SIGN_IN_LABEL);
        expectAlert("Can not sign in");
        waitFor(LoginForm.class);
    }
}
