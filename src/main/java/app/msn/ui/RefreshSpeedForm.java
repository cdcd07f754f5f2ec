package app.msn.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The settings form, where the refresh speed is chosen.
 *
 */
public class RefreshSpeedForm extends Form implements CommandListener
{
	/*
	 * Choice indices, as saved in record 5
	 */
	public static final int SPEED_FAST = 0;
	public static final int SPEED_MEDIUM = 1;
	public static final int SPEED_SLOW = 2;
	
	private MsnController controller;
	private Displayable returnTo;
	
	//controls
	private ChoiceGroup speedChoice = new ChoiceGroup(Strings.REFRESH_SPEED_LABEL, ChoiceGroup.EXCLUSIVE);
	private Command saveCommand = new Command(Strings.SAVE_LABEL, Command.SCREEN, 0);
	private Command backCommand = new Command(Strings.BACK_LABEL, Command.BACK, 0);
	
	/**
	 * Constructor with the screen to return to
	 * 
	 * @param controller The MsnController
	 * @param returnTo The screen shown after Save or Back
	 */
	public RefreshSpeedForm(MsnController controller, Displayable returnTo)
	{
		super(Strings.SETTINGS_LABEL);
		
		this.controller = controller;
		this.returnTo = returnTo;
		
		this.speedChoice.append(Strings.SPEED_FAST, null);
		this.speedChoice.append(Strings.SPEED_MEDIUM, null);
		this.speedChoice.append(Strings.SPEED_SLOW, null);
		
		// The saved choice, or Medium, the server's default, when none is saved.
		String saved = ChatClient.loadRecord(5);
		this.speedChoice.setSelectedIndex(saved.equals("") ? SPEED_MEDIUM : Integer.parseInt(saved), true);
		
		this.append(this.speedChoice);
		this.append(Strings.REFRESH_SPEED_NOTE);
		
		this.addCommand(this.saveCommand);
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}
	
	/**
	 * Method to set the refresh speed from a choice.
	 * 
	 * @param choice SPEED_FAST, SPEED_MEDIUM or SPEED_SLOW
	 */
	public static void applySpeed(int choice)
	{
		// The three speeds, in seconds, come in this order in the register reply.
		if (choice == SPEED_FAST)
		{
			ChatClient.refreshSpeed = ChatClient.fastSpeed;
		}
		else if (choice == SPEED_SLOW)
		{
			ChatClient.refreshSpeed = ChatClient.slowSpeed;
		}
		else
		{
			ChatClient.refreshSpeed = ChatClient.mediumSpeed;
		}
	}
	
	/**
	 * When a command is selected
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == this.saveCommand)
		{
			int choice = this.speedChoice.getSelectedIndex();
			
			ChatClient.saveRecord(5, String.valueOf(choice));
			applySpeed(choice);
		}
		
		// Polling of the screen returned to starts again, at the new speed.
		this.controller.setScreen(this.returnTo);
	}
}
