/*
 * Rectangle of a screen element, with position, size and a visibility flag; subclasses draw
 * themselves in paint. Sizes go through the setters, the constructor included, so a negative width
 * or height throws IllegalArgumentException. ComponentContainer reads visible directly.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Component
{
    int x;
    int y;
    int width;
    int height;
    public boolean visible;

    public Component(int width, int height)
    {
        visible = true;
        setWidth(width);
        setHeight(height);
    }

    public void setPosition(int nx, int ny)
    {
        x = nx;
        y = ny;
    }

    public void moveBy(int xOffset, int yOffset)
    {
        // Relative move; example: (10, 5) moved by (-3, 2) ends at (7, 7).
        x += xOffset;
        y += yOffset;
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public void setWidth(int width)
    {
        if (width < 0)
            throw new IllegalArgumentException();
        this.width = width;
    }

    public void setHeight(int height)
    {
        if (height < 0)
            throw new IllegalArgumentException();
        this.height = height;
    }

    public abstract void paint(Graphics graphics);
}
