package app.msn.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.net.http.HttpUtil;
import app.ui.message.MessageLayout;

/**
 * The chat screen, which shows the conversation of the chat on show.
 *
 */
public class ChatCanvas extends Canvas implements CommandListener
{
	private MsnController controller;
	
	/**
	 * The messages on show, each a MessageLayout
	 */
	private Vector messages = new Vector();
	
	/**
	 * The scrolled message area
	 */
	private MessageArea messageArea;
	
	/**
	 * Set when messages come, so the next paint scrolls to the newest
	 */
	private boolean showNewest;
	
	/**
	 * Set when an alert leads here past MsnController.setScreen, so showing starts chat polling
	 */
	boolean pollWhenShown;
	
	//controls
	private Command sendMessageCommand = new Command(Strings.SEND_MESSAGE_LABEL, Command.SCREEN, 0);
	private Command chatListCommand = new Command(Strings.CHAT_LIST_LABEL, Command.SCREEN, 0);
	private Command friendsCommand = new Command(Strings.FRIENDS_LABEL, Command.SCREEN, 0);
	private Command clearCommand = new Command(Strings.CLEAR_MESSAGES_LABEL, Command.SCREEN, 0);
	
	/**
	 * Creates the chat screen
	 * 
	 * @param controller The MsnController
	 */
	public ChatCanvas(MsnController controller)
	{
		this.controller = controller;
		this.messageArea = new MessageArea(0, 0, this.getWidth(), this.getHeight());
		
		this.addCommand(this.sendMessageCommand);
		this.addCommand(this.chatListCommand);
		this.addCommand(this.friendsCommand);
		this.addCommand(this.clearCommand);
		this.setCommandListener(this);
	}
	
	public Vector getMessages()
	{
		return this.messages;
	}
	
	/**
	 * Method to show the messages of another chat.
	 * 
	 * @param messages The chat's messages
	 */
	public void setMessages(Vector messages)
	{
		this.messages = messages;
		this.messageArea.resetLayout(0, 0, this.getWidth(), this.getHeight());
		this.showNewest = true;
		this.repaint();
	}
	
	/**
	 * Method to add new messages under the others.
	 * 
	 * @param newMessages The new messages
	 */
	public void addMessages(Vector newMessages)
	{
		for (int i = 0; i < newMessages.size(); i++)
		{
			this.messages.addElement(newMessages.elementAt(i));
		}
		
		// Only new messages scroll the area down, so a poll with none keeps the user's place.
		if (newMessages.size() != 0)
		{
			this.showNewest = true;
			this.repaint();
		}
	}
	
	/**
	 * Method to clear the messages on show.
	 */
	public void clearMessages()
	{
		// A new Vector, so a chat's messages kept in ChatClient.sessionMessages stay.
		this.setMessages(new Vector());
	}
	
	/**
	 * Method to turn the new rows of a chat's log into messages.
	 * 
	 * @param sessionId The session
	 * @return Vector of MessageLayout
	 */
	public Vector parseChatLog(String sessionId)
	{
		Vector parsed = new Vector();
		
		// Rows of sender and text, each ended by its delimiter
		Vector rows = HttpUtil.splitString((String) ChatClient.sessionChatLogs.get(sessionId), ChatClient.rowDelimiter);
		
		for (int i = 0; i < rows.size(); i++)
		{
			Vector entries = HttpUtil.splitString((String) rows.elementAt(i), ChatClient.entryDelimiter);
			
			MessageLayout message = new MessageLayout();
			message.addText((String) entries.elementAt(0) + Strings.SAYS);
			
			// An emoticon's key stands between two emoticon delimiters, so every second piece
			// is a key.
			Vector pieces = HttpUtil.splitString((String) entries.elementAt(1) + ChatClient.emoticonDelimiter, ChatClient.emoticonDelimiter);
			
			for (int j = 0; j < pieces.size(); j++)
			{
				String piece = (String) pieces.elementAt(j);
				Image icon = (Image) ChatClient.emoticonImages.get(piece);
				
				if (j % 2 == 1 && icon != null)
				{
					message.addImage(icon);
				}
				else if (piece.length() != 0)
				{
					message.addText(piece);
				}
			}
			
			parsed.addElement(message);
		}
		
		return parsed;
	}
	
	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		try
		{
			this.messageArea.paint(g);
		}
		catch (Exception e)
		{
			return;
		}
		
		// Once the new messages are laid out, the area is scrolled down to the last of them.
		if (this.showNewest)
		{
			this.showNewest = false;
			
			// Rounded up to whole scroll steps, so stepping up comes back to the top.
			int step = this.messageArea.scrollStep;
			int bottom = (this.messageArea.scrollModel.getContentHeight() - MessageArea.visibleHeight + step - 1) / step * step;
			
			if (bottom > this.messageArea.offsetY)
			{
				this.messageArea.offsetY = bottom;
				this.repaint();
			}
		}
	}
	
	protected void showNotify()
	{
		if (this.pollWhenShown)
		{
			this.pollWhenShown = false;
			this.controller.startPolling(MsnController.ACTION_REFRESH_CHAT);
		}
	}
	
	protected void keyPressed(int keyCode)
	{
		int action = this.getGameAction(keyCode);
		
		if (action == UP)
		{
			this.messageArea.handleKey(MessageArea.KEY_UP);
		}
		else if (action == DOWN)
		{
			this.messageArea.handleKey(MessageArea.KEY_DOWN);
		}
		else if (action == LEFT)
		{
			this.messageArea.handleKey(MessageArea.KEY_LEFT);
		}
		else if (action == RIGHT)
		{
			this.messageArea.handleKey(MessageArea.KEY_RIGHT);
		}
		
		// Painted at once, so the content size is known again for the next key.
		this.repaint();
		this.serviceRepaints();
	}
	
	/**
	 * When a command is selected
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == this.clearCommand)
		{
			this.clearMessages();
			
			return;
		}
		
		// Leaving the chat stops its polling here, as the chat list does, since the screen
		// showing may be the command menu and not this one.
		this.controller.stopPolling(MsnController.ACTION_REFRESH_CHAT);
		
		if (c == this.sendMessageCommand)
		{
			this.controller.messageForm.returnScreen = this;
			this.controller.messageForm.loadIcon();
			
			this.controller.setScreen(this.controller.messageForm);
		}
		else if (c == this.chatListCommand)
		{
			this.controller.runAction(MsnController.ACTION_OPEN_CHAT_LIST, Strings.UPDATING_MSG, this);
		}
		else if (c == this.friendsCommand)
		{
			this.controller.runAction(MsnController.ACTION_LOAD_FRIENDS, Strings.UPDATING_MSG, this);
		}
	}
}
