package app.msn.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The start screen: connect to MSN, how to sign in, feedback, about and exit.
 *
 */
public class MainMenu extends List implements CommandListener
{
	/**
	 * The comment sent by ACTION_SEND_FEEDBACK, taken from the feedback box when it is sent.
	 */
	public String feedbackText;
	
	private MsnController controller;
	
	//feedback box and its controls
	private TextBox feedbackBox = new TextBox(Strings.FEEDBACK_PROMPT, "", 200, TextField.ANY);
	private Command sendCommand = new Command(Strings.SEND_LABEL, Command.SCREEN, 0);
	private Command backCommand = new Command(Strings.BACK_LABEL, Command.BACK, 0);
	
	/**
	 * Creates the start screen
	 * 
	 * @param controller The MsnController
	 */
	public MainMenu(MsnController controller)
	{
		super(Strings.APP_TITLE, Choice.IMPLICIT);
		
		this.controller = controller;
		
		//menu entries
		this.append(Strings.MSN_LABEL, null);
		this.append(Strings.HOW_TO_LABEL, null);
		this.append(Strings.FEEDBACK_LABEL, null);
		this.append(Strings.ABOUT_LABEL, null);
		this.append(Strings.EXIT_LABEL, null);
		
		this.setCommandListener(this);
		
		this.feedbackBox.addCommand(this.sendCommand);
		this.feedbackBox.addCommand(this.backCommand);
		this.feedbackBox.setCommandListener(this);
	}
	
	/**
	 * When a command is selected
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == List.SELECT_COMMAND)
		{
			String entry = this.getString(this.getSelectedIndex());
			
			if (entry.equals(Strings.MSN_LABEL))
			{
				this.controller.runAction(MsnController.ACTION_CONNECT, Strings.CONNECTING_MSG, this);
			}
			else if (entry.equals(Strings.HOW_TO_LABEL))
			{
				MsnController.showMessage(Strings.HOW_TO_SIGN_IN_TEXT, this);
			}
			else if (entry.equals(Strings.FEEDBACK_LABEL))
			{
				this.controller.setScreen(this.feedbackBox);
			}
			else if (entry.equals(Strings.ABOUT_LABEL))
			{
				MsnController.showMessage(Strings.ABOUT_TEXT, this);
			}
			else if (entry.equals(Strings.EXIT_LABEL))
			{
				this.controller.quit();
			}
		}
		else if (c == this.sendCommand)
		{
			this.feedbackText = this.feedbackBox.getString();
			
			//send it, the reply shows on the start screen
			this.controller.runAction(MsnController.ACTION_SEND_FEEDBACK, Strings.SENDING_MSG, this.feedbackBox);
		}
		else if (c == this.backCommand)
		{
			this.controller.setScreen(this);
		}
	}
}
