/*
 * Ordered list of components in a growable array, painted through a scrollable viewport. add and
 * insert first remove every existing entry of the component, so each one appears once.
 * paintChildren saves the clip and shifts the origin so the viewport's corner lands at the given
 * offset. It then clips to the viewport and paints visible children from last to first, so index 0
 * ends up on top, and finally undoes both changes.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public class ComponentContainer
{
    private Component[] children;
    private int childCount;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    public ComponentContainer()
    {
        children = new Component[4];
        // With the largest int sizes, the current clip is the only limit.
        setViewport(0, 0, 0x7fffffff, 0x7fffffff);
    }

    public void add(Component component)
    {
        removeAll(component);
        insertAt(component, childCount);
    }

    public void insert(Component component, int index)
    {
        if (index < 0 || index > childCount)
            throw new IndexOutOfBoundsException();
        removeAll(component);
        insertAt(component, index);
    }

    public int getChildCount()
    {
        return childCount;
    }

    public Component getChild(int index)
    {
        if (index < 0 || index >= childCount)
            throw new IndexOutOfBoundsException();
        return children[index];
    }

    public void remove(Component component)
    {
        removeAll(component);
    }

    public void paintChildren(Graphics graphics, int offsetX, int offsetY)
    {
        // Save current clip region
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        
        // Translate to apply scroll offset
        graphics.translate(offsetX - viewX, offsetY - viewY);
        
        // Clip to viewport bounds
        graphics.clipRect(viewX, viewY, viewWidth, viewHeight);
        
        // Paint children in reverse order (Z-order: last added = bottom)
        int i = childCount;
        // Example: offset (10, 20) and a viewport at (0, 50): a child at y 60 is painted at screen
        // y 30, and the clip starts at screen (10, 20).
        do
        {
            if (--i < 0)
                break;
            Component child = children[i];
            if (child.visible)
                child.paint(graphics);
        } while (true);
        
        // Restore translation and clip
        graphics.translate(-offsetX + viewX, -offsetY + viewY);
        // Translation is undone first because setClip takes coordinates in the current
        // translation, the one the saved clip was read under.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void setViewport(int x, int y, int width, int height)
    {
        if (width < 0 || height < 0)
            throw new IllegalArgumentException();
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    private void insertAt(Component component, int index)
    {
        if (childCount == children.length)
        {
            // Grows by 4 and copies around the gap; example: full at 4 with index 1 gives the
            // slots old 0, new, old 1, old 2, old 3.
            Component temp[] = new Component[childCount + 4];
            System.arraycopy(children, 0, temp, 0, childCount);
            System.arraycopy(children, index, temp, index + 1, childCount - index);
            children = temp;
        } else
        {
            System.arraycopy(children, index, children, index + 1, childCount - index);
        }
        children[index] = component;
        childCount++;
    }

    /**
     * Walks from the end, so removing an entry does not shift entries still to be checked; null
     * throws NullPointerException, which add, insert and remove all pass on.
     */
    private void removeAll(Component component)
    {
        if (component == null)
            throw new NullPointerException();
        int i = childCount;
        do
        {
            if (--i < 0)
                break;
            if (children[i] == component)
                removeAt(i);
        } while (true);
    }

    private void removeAt(int index)
    {
        System.arraycopy(children, index + 1, children, index, childCount - index - 1);
        // Clears the freed last slot so the array no longer holds the component.
        children[--childCount] = null;
    }
}
