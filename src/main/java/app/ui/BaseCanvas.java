/*
 * Base Canvas for screens: the constructor ignores its full-screen flag, paint draws nothing,
 * getFocusIndex returns 0 and setBounds does nothing. repaintNow queues a repaint and waits for
 * it. The anchor constants are distinct single bits, so they can be combined.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas
{
    private Image backBuffer;
    
    protected BaseCanvas(boolean fullScreen)
    {
    }

    public int getFocusIndex()  // Stub: returns 0
    {
        return 0;
    }

    public void paint(Graphics graphics)
    {
    }

    public void setBounds(int x, int y, int width, int height)  // Stub: no-op
    {
    }

    public static final int ANCHOR_VCENTER = 2;
    public static final int ANCHOR_BOTTOM = 64;
    public static final int ANCHOR_LEFT = 4;
    public static final int ANCHOR_TOP = 32;
    public static final int ANCHOR_RIGHT = 256;
    public static final int ANCHOR_HCENTER = 512;
    public static final int ANCHOR_WIDTH_FILL = 1024;
    public static final int ANCHOR_HEIGHT_FILL = 2048;
    public static final int ANCHOR_BOTH_FILL = 4096;
    
    public void repaintNow()
    {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the screen is up to date on
        // return.
        serviceRepaints();
    }
}
