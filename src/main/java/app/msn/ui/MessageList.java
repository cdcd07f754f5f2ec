package app.msn.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.ui.Component;
import app.ui.message.MessageLayout;

/**
 * The messages of the chat on show, painted one under another.
 *
 */
public class MessageList extends Component
{
	/**
	 * How far the messages are moved up inside the list
	 */
	private int scrollOffset;
	
	/**
	 * The size of the messages as last painted; 0 until the next paint after clearLayout
	 */
	private int contentHeight;
	private int contentWidth;
	
	/**
	 * Creates the list
	 * 
	 * @param visibleWidth The width the messages wrap at
	 * @param visibleHeight The height on show
	 */
	public MessageList(int visibleWidth, int visibleHeight)
	{
		super(visibleWidth, visibleHeight);
	}
	
	public void setVisibleWidth(int visibleWidth)
	{
		this.setWidth(visibleWidth);
	}
	
	public void setVisibleHeight(int visibleHeight)
	{
		this.setHeight(visibleHeight);
	}
	
	public void setScrollOffset(int offset)
	{
		this.scrollOffset = offset;
	}
	
	public void resetScroll()
	{
		this.scrollOffset = 0;
	}
	
	public int getContentHeight()
	{
		return this.contentHeight;
	}
	
	public int getContentWidth()
	{
		return this.contentWidth;
	}
	
	/**
	 * Method to forget the last layout; the next paint lays the messages out again.
	 */
	public void clearLayout()
	{
		this.contentHeight = 0;
		this.contentWidth = 0;
	}
	
	public void paint(Graphics g)
	{
		Vector messages = MsnController.chatForm.getMessages();
		
		int top = this.getY() - this.scrollOffset;
		
		g.setColor(0x000000);
		
		for (int i = 0; i < messages.size(); i++)
		{
			MessageLayout message = (MessageLayout) messages.elementAt(i);
			
			message.layoutItems(g, this.getX(), top, this.getWidth());
			top += message.getTotalHeight();
		}
		
		this.contentHeight = top - this.getY() + this.scrollOffset;
		this.contentWidth = this.getWidth();
	}
}
