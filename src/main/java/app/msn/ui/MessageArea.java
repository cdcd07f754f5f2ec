/*
 * Keeps a scroll position over one MessageList and paints the list through a viewport set from
 * that position. The constructor builds the list and adds it to the container once; ChatCanvas
 * then reads and sets offsetX and offsetY directly and uses the list's content height to scroll to
 * the newest message. handleKey empties the list's measured size, so a paint must come between key
 * presses.
 */
package app.msn.ui;

import javax.microedition.lcdui.Graphics;

import app.ui.ComponentContainer;

public class MessageArea extends ComponentContainer {

    /**
     * Static, so every MessageArea shares these sizes and each constructor or resetLayout call
     * overwrites them for all; ChatCanvas reads visibleHeight through the class.
     */
    static int width, height, visibleWidth, visibleHeight;
    MessageList scrollModel;
    int offsetX, offsetY;
    int scrollStep = 15;
    boolean initialized = false;
    public static final String KEY_LEFT = "1";
    public static final String KEY_RIGHT = "2";
    public static final String KEY_UP = "3";
    public static final String KEY_DOWN = "4";

    public MessageArea(int w, int h, int vw, int vh) {
        width = w;
        height = h;
        visibleWidth = vw;
        visibleHeight = vh;
        try {
            initialize();
        } catch (Exception ex) {
        }


    }

    public void setLayoutSize(int w, int h) {
        width = w;
        height = h;
    }

    public void scrollTo(int vw, int vh) {
        visibleWidth = vw;
        visibleHeight = vh;
        
        scrollModel.setVisibleWidth(vw);
        scrollModel.setVisibleHeight(vh);
        
        scrollModel.setScrollOffset(vh);
    }
    

    

    private void initialize()
            throws Exception {

        if (scrollModel == null) {
            scrollModel = new MessageList(visibleWidth, visibleHeight);
        }

        offsetX = 0;
        offsetY = 0;

        if (!initialized) {
            this.add(scrollModel);
            initialized = true;
        }

    }

    /**
     * Puts the offsets back at the top-left without touching the list's measured size.
     */
    public void resetLayout(int w, int h, int vw, int vh) {
        width = w;
        height = h;
        visibleWidth = vw;
        visibleHeight = vh;
        offsetX = 0;
        offsetY = 0;
    }

    void updateScroll() {
        if (scrollModel != null) {
            scrollModel.resetScroll();
        }
    }

    public void paint(Graphics g)
            throws Exception {
        
        setViewport(offsetX, offsetY, visibleWidth, visibleHeight);         
        paintChildren(g, width, height);
    }

    int handleKey(String kc) {
        int currentFormIndex;

        currentFormIndex = 0;

        if (kc.equals(KEY_UP)) {
            if (offsetY - scrollStep >= 0) {
                offsetY -= scrollStep;
            }
        } else if (kc.equals(KEY_DOWN)) {
            // Strictly below the overflow, so with content 200 and visible 160 (overflow 40) DOWN
            // gives 0, 15, 30 and stops there; while the content height is 0 after clearLayout,
            // nothing moves.
            if (offsetY + scrollStep < scrollModel.getContentHeight() - visibleHeight) {
                offsetY += scrollStep;
            }
        } else if (kc.equals(KEY_LEFT)) {
            if (offsetX - scrollStep >= 0) {
                offsetX -= scrollStep;
            }
        } else if (kc.equals(KEY_RIGHT)) {
            if (offsetX + scrollStep < scrollModel.getContentWidth() - visibleWidth) {
                offsetX += scrollStep;
            }
        }

        scrollModel.clearLayout();

        return currentFormIndex;
    }
}
