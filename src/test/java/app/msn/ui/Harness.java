/*
 * Starts the MIDlet once per JVM inside MicroEmulator's windowless device, with an in-memory
 * record store, and routes its HTTP traffic through proxy settings to a local chat server process
 * run from stubs/ChatServer.java. Before each test, startOnce puts the MIDlet back on the start
 * screen, signed out, with the shared server in use. The static helpers then drive screens by
 * calling their commands, keys and paint methods through reflection, and they wait on whichever
 * Displayable is current. Peer signs in further accounts over the same protocol, so tests have
 * someone to chat with.
 */
package app.msn.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import a.MiniChatMIDlet;
import app.net.http.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet once on MicroEmulator's device without a window, against the chat server's
 * stand-in from stubs/, and drives it through its screens' commands.
 */
public abstract class Harness {

    /**
     * These fields are static, so every test class that extends Harness shares them within one
     * JVM. A null controller means the MIDlet has not been started yet.
     */
    static MsnController controller;
    static int serverPort;
    /**
     * Counter for newLogin. It only grows, so logins stay distinct for the life of the JVM.
     */
    static int userCount;

    @Before
    public void startOnce() throws Exception {
        // Startup runs only for the first test; later tests reuse the running MIDlet and server.
        if (controller == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so that field is read by reflection
            // to call initParams. The "--rms memory" option keeps record stores in memory, so
            // saved records last only as long as this JVM.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            ((Common) field.get(headless)).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            serverPort = startServer(null);
            new MiniChatMIDlet().startApp();
            controller = new MsnController(MsnController.midlet);
            // Waits, up to 15 seconds, until emoticonImages holds emoticonTable.length / 6 images;
            // for example, a 24-entry table means 4 images. Tests begin only after that count is
            // reached.
            waitUntil(() -> ChatClient.emoticonImages.size() == ComposeForm.emoticonTable.length / 6);
        }
        // The proxy is reset for every test because some tests point it at another server or at a
        // dead port. Without this reset, that setting would carry into the next test.
        useServer(serverPort);
        // each test starts signed out, on the start screen
        for (String action : new String[] {"3", "5", "6"}) controller.stopPolling(action);
        Thread.sleep(300);
        // MicroEmulator's alert timer dismisses whatever timed alert shows when it ends
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("Display$AlertTimeout"))));
        // Clearing the session and the pending-alert flag before showing the start screen keeps a
        // test that ended mid-chat or with an alert queued from affecting the next one.
        ChatClient.clearSession();
        ChatClient.hasPendingAlert = false;
        MiniChatMIDlet.display.setCurrent(MsnController.startForm);
        waitFor(MainMenu.class);
    }

    /** Starts `java stubs/ChatServer.java PORT [NOTICE]` and returns its port. */
    static int startServer(String notice) throws Exception {
        // Binding port 0 lets the system choose a free port. The socket is closed again so the
        // server process can bind that port itself.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "stubs/ChatServer.java", "" + port));
        if (notice != null) command.add(notice);
        final Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Each process started here, including extra ones started for single tests, lives until
        // the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Errors share the output stream, so the first line is either the server's start message
        // naming the port or its failure text. readLine blocks until that line arrives, and main
        // prints it only after server.start(), so a return here means the server already accepts
        // requests.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.contains("" + port));
        return port;
    }

    static void useServer(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /**
     * Like a boolean supplier, but it may throw checked exceptions, so conditions can use
     * reflection.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            // Checks every 50 ms for up to 15 seconds. On timeout, the failure message names the
            // screen then showing.
            if (System.currentTimeMillis() > end) fail("timed out; screen is " + current());
            Thread.sleep(50);
        }
    }

    static Displayable current() {
        return MiniChatMIDlet.display.getCurrent();
    }

    @SuppressWarnings("unchecked")
    static <T> T waitFor(final Class<T> type) throws Exception {
        // The screen is read again after the wait, so the object returned is the one current at
        // return time.
        waitUntil(() -> type.isInstance(current()));
        return (T) current();
    }

    /** Waits for an alert, checks its text, and dismisses it as the user would. */
    static void expectAlert(String text) throws Exception {
        Alert alert = waitFor(Alert.class);
        assertTrue(alert.getString(), alert.getString().contains(text));
        press(alert, Alert.DISMISS_COMMAND);
    }

    /** Fires the command with this label, as the device does when the user picks it. */
    static void press(Displayable screen, String label) throws Exception {
        // getCommands is reached by reflection and gives the screen's Vector of commands. The
        // first command whose label matches is fired.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                press(screen, (Command) command);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    static void press(Displayable screen, Command command) throws Exception {
        // Calls the screen's listener on the test thread, so the handler's own steps have run by
        // the time press returns.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }

    static void select(javax.microedition.lcdui.List list, String label) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                // Selecting the entry first and then firing SELECT_COMMAND is how an implicit List
                // reports a choice, so the listener can read the chosen index. Only the first
                // entry with the label is used.
                list.setSelectedIndex(i, true);
                press(list, javax.microedition.lcdui.List.SELECT_COMMAND);
                return;
            }
        }
        fail("no entry " + label);
    }

    static void key(Canvas canvas, int gameAction) throws Exception {
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        // getKeyCode turns a game action such as Canvas.DOWN into this device's key code, which
        // keyPressed expects.
        keyPressed.invoke(canvas, canvas.getKeyCode(gameAction));
    }

    /** Paints the canvas into a new image of its size, as the device would, and returns it. */
    static Image paint(Canvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // getDeclaredMethod looks only at the canvas's own class, so that class must declare
        // paint(Graphics) itself.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        return image;
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the owner's runtime class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Connect from the start screen, then sign in; returns on the friend list. */
    static FriendList signIn(String login, String password) throws Exception {
        // The server makes an account at the first sign-in with a login, so any new login with a
        // non-blank password gets in.
        select(MsnController.startForm, Strings.MSN_LABEL);
        LoginForm form = waitFor(LoginForm.class);
        form.nameField.setString(login);
        form.passwordField.setString(password);
        press(form, Strings.SIGN_IN_LABEL);
        return waitFor(FriendList.class);
    }

    /** Signs in a new user who already has one friend online; returns that friend. */
    static Peer signInWithFriend() throws Exception {
        String login = newLogin();
        // A Peer with this login creates the account with password "secret", and A14 signs it
        // straight out again. The MIDlet can then sign in as that user with the same password.
        new Peer(login).post("A14", "");
        Peer friend = new Peer(newLogin());
        // A10 makes the friendship on both sides and puts this login in the user's addedBy list.
        // The friend stays signed in, so the friend list shows it online.
        friend.post("A10", "friendLoginName=" + login);
        ChatClient.saveRecord(5, "0"); // Fast polling
        signIn(login, "secret");
        return friend;
    }

    static String newLogin() {
        return "user" + (++userCount) + "." + System.nanoTime() % 100000 + "@mail.example";
    }

    /** Another user of the chat server, through the same protocol, for the MIDlet to talk to. */
    static class Peer {
        /**
         * name is the part before '@', which is the display name the server gives a new account.
         */
        String login, name, messengerId;

        Peer(String login) throws Exception {
            this.login = login;
            name = login.substring(0, login.indexOf('@'));
            // A1 returns a new messenger id; A2 then signs in on that id, creating the account if
            // the login is new.
            messengerId = HttpUtil.postUtf(ChatClient.netStartUrl, "action=A1&clientKey=peer&");
            post("A2", "loginName=" + login + "&password=secret");
        }

        String post(String action, String fields) throws Exception {
            // Every body ends with '&'. With empty fields the body contains "&&", and the server
            // skips the empty pair because it has no '='.
            return HttpUtil.postUtf(ChatClient.netStartUrl,
                    "action=" + action + "&messengerId=" + messengerId + "&" + fields + "&");
        }
    }
}
