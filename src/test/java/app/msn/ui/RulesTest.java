/*
 * Checks the app's building blocks one rule at a time: HttpUtil's splitting and query building,
 * GifDecoder on the shipped sheet, TileSet cutting, TextBlock wrapping and alignment,
 * MessageLayout heights, ComponentContainer order and viewport painting, and the chat screen's
 * scrolling and log parsing. The last two tests use the MIDlet started by Harness to check how
 * server codes end a session and how a poll task snoozes. pixel reads single pixels, and inkRows
 * finds where text was drawn.
 */
package app.msn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graphics.GifDecoder;
import app.graphics.TextBlock;
import app.graphics.TileSet;
import app.net.http.HttpUtil;
import app.ui.Component;
import app.ui.ComponentContainer;
import app.ui.message.MessageItem;
import app.ui.message.MessageLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends Harness {

    /**
     * Reads one pixel and masks off alpha, so opaque red 0xffff0000 compares as 0xff0000.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void splitStringDropsTextAfterLastDelimiterAndBuildQueryEndsEachPair() {
        // The pieces are whatever lies before each delimiter: "a", the empty piece between two
        // delimiters, and "b". "tail" has no delimiter after it and is dropped.
        assertEquals(Arrays.asList("a", "", "b"), HttpUtil.splitString("a^R^^R^b^R^tail", "^R^"));
        // Text with no delimiter at all gives an empty list, not the whole text.
        assertEquals(0, HttpUtil.splitString("no delimiter", "+").size());
        Hashtable<String, String> fields = new Hashtable<String, String>();
        fields.put("action", "A1");
        fields.put("clientKey", "k");
        String query = HttpUtil.buildQuery(fields);
        // Hashtable order is not fixed, so the query is checked by its length and by each pair
        // ending in '&', rather than as one exact string.
        assertEquals("action=A1&clientKey=k&".length(), query.length());
        assertTrue(query.endsWith("&") && query.contains("action=A1&") && query.contains("clientKey=k&"));
    }

    @Test
    public void gifDecoderDecodesTheShippedSheetOnceAndRejectsOtherData() throws Exception {
        GifDecoder decoder = new GifDecoder(HttpUtil.readResource(Strings.RESOURCE_PATH));
        Image sheet = decoder.getCurrentFrame();
        // The decoded sheet is 180 by 45 pixels, with colour 0xc0c0c0 at both far corners.
        assertEquals(180, sheet.getWidth());
        assertEquals(45, sheet.getHeight());
        assertEquals(0xc0c0c0, pixel(sheet, 0, 0));
        assertEquals(0xc0c0c0, pixel(sheet, 179, 44));
        assertNull(decoder.getCurrentFrame()); // a frame is decoded once
        // Data with a header that is not GIF gives no frame rather than an exception.
        assertNull(new GifDecoder("PNG89a-not-a-gif-at-all".getBytes()).getCurrentFrame());

        // a stream that gives a few bytes a read, as a network's does
        java.io.InputStream trickle = new java.io.ByteArrayInputStream(HttpUtil.readResource(Strings.RESOURCE_PATH)) {
            public synchronized int read(byte[] b, int off, int len) {
                // Caps every read at 100 bytes, so the decoder must loop over short reads. The
                // far-corner pixel only matches if the whole frame was read.
                return super.read(b, off, Math.min(len, 100));
            }
        };
        assertEquals(0xc0c0c0, pixel(new GifDecoder(trickle).getCurrentFrame(), 179, 44));
    }

    @Test
    public void tileSetCutsNamedTilesFromTheirPlaceInTheSheet() {
        Image sheet = Image.createImage(30, 15);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 15, 15);
        g.setColor(0x0000ff);
        g.fillRect(15, 0, 15, 15);
        // Each tile takes six strings: name, x, y, width, height, label. Tile b starts at x 15,
        // inside the blue half, and is 10 by 5.
        String[] specs = {"a", "0", "0", "15", "15", "Red", "b", "15", "0", "10", "5", "Blue"};
        TileSet tiles = new TileSet(sheet, specs);
        Image b = (Image) tiles.getImages().get("b");
        assertEquals(0xff0000, pixel((Image) tiles.getImages().get("a"), 14, 14));
        assertEquals(0x0000ff, pixel(b, 0, 0));
        assertEquals(10, b.getWidth());
        assertEquals("Blue", tiles.getNames().get("b"));
        // The Vector form of the same specs gives the same tiles.
        TileSet fromVector = new TileSet(sheet, new Vector<String>(Arrays.asList(specs)));
        assertEquals(5, ((Image) fromVector.getImages().get("b")).getHeight());
    }

    @Test
    public void textBlockWrapsAtBlanksNewlinesAndInsideLongWords() {
        Font font = Font.getDefaultFont();
        Graphics g = Image.createImage(200, 200).getGraphics();
        // The width fits "word word" with 2 px to spare, so three words wrap to two lines: "word
        // word" and "word".
        TextBlock block = new TextBlock(g, 0, 0, font.stringWidth("word word") + 2);
        block.setText("word word word");
        block.draw();
        assertEquals(2 * font.getHeight(), block.getTextHeight());
        block.setText("a\nb");
        block.draw();
        assertEquals(2 * font.getHeight(), block.getTextHeight());
        // With no blank to break at, the long word must be split inside itself.
        block.setText("wordwordwordwordword");
        block.draw();
        assertTrue(block.getTextHeight() >= 2 * font.getHeight());
    }

    /** The first and the last row of the image with a pixel that is not white. */
    static int[] inkRows(Image image) {
        // Both values stay -1 when every pixel is white, the colour a new mutable image starts
        // with.
        int[] rows = {-1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (pixel(image, x, y) != 0xffffff) {
                    if (rows[0] < 0) rows[0] = y;
                    rows[1] = y;
                }
            }
        }
        return rows;
    }

    /**
     * The timeout turns a draw that never returns into a failure instead of a hang.
     */
    @Test(timeout = 20000)
    public void textBlockDrawsFromItsTopCentresItsLineAndWrapsPastANarrowWidth() {
        int height = Font.getDefaultFont().getHeight();
        Image top = Image.createImage(60, 4 * height);
        new TextBlock(top.getGraphics(), "Mg", 0, 0, 60, 4 * height, TextBlock.ALIGN_LEFT, TextBlock.ALIGN_TOP).draw();
        // With ALIGN_TOP, the last inked row falls within the first line's height.
        assertTrue(inkRows(top)[1] < height);
        Image centre = Image.createImage(60, 4 * height);
        new TextBlock(centre.getGraphics(), "Mg", 0, 0, 60, 4 * height, TextBlock.ALIGN_LEFT, TextBlock.ALIGN_CENTER).draw();
        // With ALIGN_CENTER in a box four lines high, the ink spans row 2 * height, the box's
        // middle.
        assertTrue(inkRows(centre)[0] < 2 * height && inkRows(centre)[1] > 2 * height);

        // A width of 1 px is narrower than any letter, yet the text is still laid out, taking at
        // least two lines.
        TextBlock narrow = new TextBlock(top.getGraphics(), 0, 0, 1);
        narrow.setText("ab");
        narrow.draw();
        assertTrue(narrow.getTextHeight() >= 2 * height);
    }

    /**
     * A solid red image of the given size, easy to find by pixel.
     */
    static Image block(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, width, height);
        return image;
    }

    @Test
    public void messageLayoutWrapsImageRowsAndAdvancesPastTheTallestImageAndTheLabel() {
        // The height one text line adds: the font height plus 2.
        int text = Font.getDefaultFont().getHeight() + 2;
        Image page = Image.createImage(100, 100);
        MessageLayout imageThenText = new MessageLayout();
        imageThenText.addImage(block(15, 15));
        imageThenText.addText("x");
        imageThenText.layoutItems(page.getGraphics(), 0, 0, 100);
        assertEquals(0xff0000, pixel(page, 0, 0));
        // The 15 px image adds 17 with its 2 px gap, and the text then adds one text line; the
        // image is drawn at the layout origin.
        assertEquals(17 + text, imageThenText.getTotalHeight());

        MessageLayout tooWide = new MessageLayout();
        tooWide.addImage(block(15, 15));
        tooWide.addImage(block(15, 15));
        tooWide.layoutItems(page.getGraphics(), 0, 0, 20);
        // Two 15 px images need 30 px, more than the width of 20, so they take two rows of 17.
        assertEquals(34, tooWide.getTotalHeight()); // the second under the first

        MessageLayout row = new MessageLayout();
        row.addImage(block(15, 30));
        row.addImage(block(15, 10));
        row.addText("x");
        row.layoutItems(page.getGraphics(), 0, 0, 100);
        // Images 30 and 10 px tall share one row, which advances by the tallest, 30, plus 2.
        assertEquals(32 + text, row.getTotalHeight());

        MessageLayout labeled = new MessageLayout();
        labeled.addLabeledImage(block(15, 15), "Smile");
        labeled.layoutItems(page.getGraphics(), 0, 0, 100);
        // The label adds one text line under the image, the same height as text after an image.
        assertEquals(17 + text, labeled.getTotalHeight());
    }

    /**
     * A 10 by 10 component that logs its name when painted and fills its bounds green.
     */
    static class Probe extends Component {
        final Vector<String> log;
        final String name;

        Probe(String name, Vector<String> log) {
            super(10, 10);
            this.name = name;
            this.log = log;
        }

        public void paint(Graphics g) {
            log.addElement(name);
            g.setColor(0x00ff00);
            g.fillRect(getX(), getY(), getWidth(), getHeight());
        }
    }

    @Test
    public void componentContainerKeepsOrderAndPaintsThroughTheViewport() {
        Vector<String> log = new Vector<String>();
        ComponentContainer box = new ComponentContainer();
        Probe a = new Probe("a", log), b = new Probe("b", log), c = new Probe("c", log);
        box.add(a);
        box.add(b);
        box.add(a); // added again: moves to the end
        box.insert(c, 0);
        // insert(c, 0) puts c before both others, and a is last after being moved.
        assertEquals(Arrays.asList(c, b, a), Arrays.asList(box.getChild(0), box.getChild(1), box.getChild(2)));
        try {
            // Index 4 is past the end of three children, so insert throws; assertTrue(false) is
            // reached only if it does not.
            box.insert(c, 4);
            assertTrue(false);
        } catch (IndexOutOfBoundsException expected) {
        }
        b.setVisible(false);
        a.setPosition(20, 20);
        Image image = Image.createImage(40, 40);
        box.setViewport(15, 15, 10, 10);
        // Painting goes from the last child to the first and skips the hidden b. c is still
        // painted, but the viewport origin shifts it to -15,-15, off the image.
        box.paintChildren(image.getGraphics(), 0, 0);
        assertEquals(Arrays.asList("a", "c"), log); // last added first, hidden ones left out
        assertEquals(0x00ff00, pixel(image, 5, 5)); // a at 20,20 shows at 5,5
        assertEquals(0xffffff, pixel(image, 0, 0)); // c at 0,0 is outside the viewport
    }

    /**
     * Builds count messages of one text line each.
     */
    static Vector<MessageLayout> lines(int count) {
        Vector<MessageLayout> messages = new Vector<MessageLayout>();
        for (int i = 0; i < count; i++) {
            MessageLayout message = new MessageLayout();
            message.addText("line " + i);
            messages.addElement(message);
        }
        return messages;
    }

    @Test
    public void chatAreaScrollsOnlyWithinItsMessages() throws Exception {
        // The test uses the MIDlet's own chat canvas; its private messageArea holds the scroll
        // offsets.
        ChatCanvas chat = MsnController.chatForm;
        MessageArea area = (MessageArea) field(chat, "messageArea");
        chat.setMessages(lines(2));
        paint(chat);
        chat.keyPressed(chat.getKeyCode(Canvas.DOWN));
        paint(chat);
        assertEquals(0, area.offsetY); // fits: no scrolling

        chat.setMessages(lines(40));
        paint(chat);
        paint(chat);
        int bottom = area.offsetY;
        // After painting, the area is scrolled to the bottom, at a whole number of scroll steps.
        assertTrue(bottom > 0 && bottom % area.scrollStep == 0);
        chat.keyPressed(chat.getKeyCode(Canvas.DOWN));
        chat.keyPressed(chat.getKeyCode(Canvas.RIGHT));
        paint(chat);
        // Already at the bottom, DOWN moves no further and RIGHT does not scroll sideways.
        assertEquals(bottom, area.offsetY);
        assertEquals(0, area.offsetX);
        chat.keyPressed(chat.getKeyCode(Canvas.UP));
        chat.addMessages(new Vector<MessageLayout>()); // a poll with nothing new keeps the place
        paint(chat);
        // UP moves back exactly one step, and the empty addMessages keeps that position.
        assertEquals(bottom - area.scrollStep, area.offsetY);
        chat.clearMessages();
        // Clearing the messages puts the view back at the top.
        assertEquals(0, area.offsetY);
    }

    @Test
    public void chatLogRowsBecomeMessagesWithEmoticonImages() throws Exception {
        // These are the row, entry and emoticon delimiters the server lists in its register reply.
        // A row there is sender, ENTRY, text, ENTRY, then ROW.
        ChatClient.rowDelimiter = "^W^";
        ChatClient.entryDelimiter = "^N^";
        ChatClient.emoticonDelimiter = "^E^";
        // Within the text, the ^E^ pieces alternate between plain text and emoticon key: "hi ",
        // ":)", " there", "zz", plus a trailing empty piece that makes no item.
        ChatClient.sessionChatLogs.put("s1", "Ann^N^hi ^E^:)^E^ there^E^zz^E^^N^^W^Bob^N^yo^N^^W^");
        Vector<?> messages = MsnController.chatForm.parseChatLog("s1");
        assertEquals(2, messages.size());
        java.lang.reflect.Field itemsField = MessageLayout.class.getDeclaredField("items");
        itemsField.setAccessible(true);
        Vector<?> items = (Vector<?>) itemsField.get(messages.elementAt(0));
        // The first item is the sender followed by Strings.SAYS.
        assertEquals("Ann" + Strings.SAYS, ((MessageItem) items.elementAt(0)).text);
        assertEquals("hi ", ((MessageItem) items.elementAt(1)).text);
        assertSame(ChatClient.emoticonImages.get(":)"), ((MessageItem) items.elementAt(2)).image);
        assertEquals(" there", ((MessageItem) items.elementAt(3)).text);
        assertEquals("zz", ((MessageItem) items.elementAt(4)).text); // no such emoticon: its key as text
        assertEquals(5, items.size());
    }

    @Test
    public void serverCodesShowTheirAlertAndEndTheSession() throws Exception {
        // handleServerCode is private and static, so it is invoked by reflection with a null
        // receiver. Any exception it throws comes back wrapped in InvocationTargetException.
        Method handle = ChatClient.class.getDeclaredMethod("handleServerCode", String.class);
        handle.setAccessible(true);
        // Each case pairs a server reply with the alert text it shows. An ALERT reply shows the
        // text that follows the word ALERT.
        String[][] cases = {{"ALERTServer is down", "Server is down"}, {"ERROR", Strings.SERVER_ERROR_MSG},
                {"MSN_END", Strings.SESSION_ENDED_MSG}};
        for (String[] code : cases) {
            ChatClient.loginName = "someone";
            try {
                handle.invoke(null, code[0]);
                assertTrue("the caller goes on", false);
            } catch (java.lang.reflect.InvocationTargetException stopped) {
            }
            // Ending the session clears loginName.
            assertNull(ChatClient.loginName);
            expectAlert(code[1]);
            waitFor(MainMenu.class);
            Thread.sleep(200);
        }
        ChatClient.loginName = "someone";
        // LOGIN_FAIL returns normally and leaves loginName as it was.
        handle.invoke(null, "LOGIN_FAIL");
        assertEquals("someone", ChatClient.loginName);
    }

    @Test
    public void pollTaskSnoozesAfterItsRunLimitOverTheScreenUnderAnAlert() throws Exception {
        // With a run limit of 2, the first two runs leave the start screen alone; the third run,
        // below, snoozes.
        MsnController.PollTask task = new MsnController.PollTask("none", 2, controller);
        task.run();
        task.run();
        assertTrue(current() instanceof MainMenu);
        MsnController.showMessage("an alert", MsnController.startForm);
        waitFor(Alert.class);
        Thread snoozing = new Thread(task);
        snoozing.start();
        // While the alert shows, the task waits instead of replacing it.
        Thread.sleep(1500);
        assertTrue(current() instanceof Alert); // waits for the alert to go
        press(current(), Alert.DISMISS_COMMAND);
        snoozing.join(5000);
        StatusCanvas snooze = waitFor(StatusCanvas.class);
        // The snooze screen keeps the start screen, the one under the alert, as the screen to show
        // next.
        assertSame(MsnController.startForm, field(snooze, "next"));

        ChatClient.refreshHalted = true;
        new MsnController.PollTask("none", 0, controller).run(); // halted: stops instead of snoozing
        assertFalse(ChatClient.refreshHalted);
        // The halted run clears the flag and leaves the snooze screen showing.
        assertSame(snooze, current());
    }
}
