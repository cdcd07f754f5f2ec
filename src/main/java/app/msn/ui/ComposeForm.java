package app.msn.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The form where a message is written to a friend.
 *
 */
public class ComposeForm extends Form implements CommandListener
{
	/*
	 * The emoticons in /miniChat.ppt: key, x, y, width, height, name. The key is what stands
	 * between two emoticon delimiters in a message.
	 */
	public static final String[] emoticonTable = {
		":)",		"0",		"0",		"15",		"15",		"Smile",
		":(",		"15",		"0",		"15",		"15",		"Sad",
		";)",		"30",		"0",		"15",		"15",		"Wink",
		":D",		"45",		"0",		"15",		"15",		"Big smile",
		":P",		"60",		"0",		"15",		"15",		"Tongue",
		":O",		"75",		"0",		"15",		"15",		"Surprised"
	};
	
	//fields
	public StringItem toField = new StringItem(Strings.TO_LABEL, "");
	public TextField messageField = new TextField(Strings.MESSAGE_PREFIX, "", 500, TextField.ANY);
	
	/**
	 * The screen that Back returns to
	 */
	public Displayable returnScreen;
	
	private MsnController controller;
	
	//controls
	private Command sendCommand = new Command(Strings.SEND_LABEL, Command.SCREEN, 0);
	private Command addEmoticonCommand = new Command(Strings.ADD_EMOTICON_LABEL, Command.SCREEN, 0);
	private Command backCommand = new Command(Strings.BACK_LABEL, Command.BACK, 0);
	private Command selectCommand = new Command(Strings.SELECT_LABEL, Command.SCREEN, 0);
	
	/**
	 * The emoticon picker, in the order of emoticonTable
	 */
	private List emoticonList = new List(Strings.SELECT_EMOTICON_LABEL, Choice.IMPLICIT);
	
	/**
	 * Creates the message form
	 * 
	 * @param controller The MsnController
	 */
	public ComposeForm(MsnController controller)
	{
		super(Strings.SEND_MESSAGE_LABEL);
		
		this.controller = controller;
		
		this.append(this.toField);
		this.append(this.messageField);
		
		this.addCommand(this.sendCommand);
		this.addCommand(this.addEmoticonCommand);
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
		
		this.emoticonList.addCommand(this.selectCommand);
		this.emoticonList.addCommand(this.backCommand);
		this.emoticonList.setCommandListener(this);
	}
	
	/**
	 * Method to fill the emoticon picker once the emoticons are loaded.
	 */
	public void loadIcon()
	{
		// The emoticons load on the action thread started at start-up, so the picker is filled
		// only when all of them are there.
		if (this.emoticonList.size() == 0 && ChatClient.emoticonImages.size() == emoticonTable.length / 6)
		{
			for (int i = 0; i < emoticonTable.length; i += 6)
			{
				this.emoticonList.append((String) ChatClient.emoticonNames.get(emoticonTable[i]), (Image) ChatClient.emoticonImages.get(emoticonTable[i]));
			}
		}
	}
	
	/**
	 * When a command is selected
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == this.sendCommand)
		{
			this.controller.runAction(MsnController.ACTION_JOIN_CHAT, Strings.SENDING_MSG, this);
		}
		else if (c == this.addEmoticonCommand)
		{
			this.controller.setScreen(this.emoticonList);
		}
		else if (c == this.selectCommand || c == List.SELECT_COMMAND)
		{
			if (this.emoticonList.size() != 0)
			{
				String key = emoticonTable[this.emoticonList.getSelectedIndex() * 6];
				
				this.messageField.insert(ChatClient.emoticonDelimiter + key + ChatClient.emoticonDelimiter, this.messageField.getCaretPosition());
			}
			
			this.controller.setScreen(this);
		}
		else if (c == this.backCommand)
		{
			this.controller.setScreen(d == this ? this.returnScreen : this);
		}
	}
}
