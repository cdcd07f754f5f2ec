package a;

import app.msn.ui.MsnController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MiniChatMIDlet extends MIDlet
{
    public static Display display;

    public MiniChatMIDlet()
    {}

    public void startApp()
    {
        display = Display.getDisplay(this);  // Set up display object
        MsnController controller = new MsnController(this);  // Create application controller
        controller.initialize();
    }

    // Required stubs for MIDlet lifecycle
    public void destroyApp(boolean unconditional) {}
    public void pauseApp() {}
}
