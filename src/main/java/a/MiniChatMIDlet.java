package a;

import app.msn.ui.MsnController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MiniChatMIDlet extends MIDlet
{
    public static Display display;

    private MsnController controller;

    public MiniChatMIDlet()
    {}

    public void startApp()
    {
        // startApp comes again when the MIDlet resumes after pauseApp: the session goes on
        if (controller != null) return;
        display = Display.getDisplay(this);  // Set up display object
        controller = new MsnController(this);  // Create application controller
        controller.initialize();
    }

    // Required stubs for MIDlet lifecycle
    public void destroyApp(boolean unconditional) {}
    public void pauseApp() {}
}
