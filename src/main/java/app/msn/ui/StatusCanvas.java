package app.msn.ui;

import a.MiniChatMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import app.graphics.TextBlock;

/**
 * A screen that shows a message, while an action runs or until the user presses a key.
 *
 */
public class StatusCanvas extends Canvas implements Runnable
{
	private MsnController controller;
	private Thread thread;
	private Displayable next;
	private String text;
	private int background = 0xFFFFFF;
	private boolean started;
	
	/**
	 * Constructor with the action's thread
	 * 
	 * @param controller The MsnController
	 * @param thread The action, started once this is shown; it changes the screen itself. Null
	 * to wait for the user
	 * @param next The screen a key press goes back to once no action runs
	 * @param text The message
	 */
	public StatusCanvas(MsnController controller, Thread thread, Displayable next, String text)
	{
		this.controller = controller;
		this.thread = thread;
		this.next = next;
		this.text = text;
	}
	
	/**
	 * Method to set the background colour.
	 * 
	 * @param color The colour as 0xRRGGBB
	 */
	public void setBackground(int color)
	{
		this.background = color;
	}
	
	protected void paint(Graphics g)
	{
		g.setColor(this.background);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		g.setColor(0x000000);
		new TextBlock(g, this.text, 0, 0, this.getWidth(), this.getHeight(), TextBlock.ALIGN_CENTER, TextBlock.ALIGN_CENTER).draw();
	}
	
	protected void showNotify()
	{
		// Started once this is the current screen, after this event, so the action's screen
		// change or alert comes after it.
		if (this.thread != null && !this.started)
		{
			this.started = true;
			MiniChatMIDlet.display.callSerially(this);
		}
	}
	
	/**
	 * Starts the action.
	 */
	public void run()
	{
		this.thread.start();
	}
	
	protected void keyPressed(int keyCode)
	{
		// Going back through setScreen restarts the polling of the screen returned to.
		if (this.thread == null || this.started && !this.thread.isAlive())
		{
			this.controller.setScreen(this.next);
		}
	}
}
