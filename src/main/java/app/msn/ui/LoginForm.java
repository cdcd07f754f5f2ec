/*
 * Collects the sign-in name and password, prefilled from stored record slots, and starts the
 * sign-in action. On Sign in, saveCredentials writes the fields back to the slots before runAction
 * starts, so the stored values match what was submitted. The password is kept only when Remember
 * password is checked.
 */
package app.msn.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * @brief The login screen. It contains sign-in name, password and other fields.
 */
public class LoginForm extends Form implements CommandListener {
	/**
	 * Maximum number of characters the name and password fields accept.
	 */
	private static final int NAME_MAX_LENGTH = 60;
	private static final int PASSWORD_MAX_LENGTH = 30;

	public static final int SIGN_IN_ACTION = 1;

	private Command signInCommand = new Command(Strings.SIGN_IN_LABEL, Command.SCREEN, 0);
	private Command helpCommand = new Command(Strings.HELP_LABEL, Command.SCREEN, 0);
	private Command exitCommand = new Command(Strings.EXIT_LABEL, Command.SCREEN, 0);

	public TextField nameField = new TextField(Strings.SIGN_IN_NAME_LABEL, "", NAME_MAX_LENGTH, TextField.ANY);
	public TextField passwordField = new TextField(Strings.PASSWORD_LABEL, "", PASSWORD_MAX_LENGTH, TextField.PASSWORD);
	public ChoiceGroup rememberField = new ChoiceGroup("", Choice.MULTIPLE);

	private MsnController controller;

	public LoginForm(MsnController appController) {
		super(Strings.APP_TITLE);

		this.controller = appController;
		append(nameField);
		append(passwordField);
		rememberField.append(Strings.REMEMBER_PASSWORD_LABEL, null);
		append(rememberField);

		String savedName = ChatClient.loadRecord(ChatClient.NAME_SLOT);
		nameField.setString(savedName);
		String savedPwd = ChatClient.loadRecord(ChatClient.PASSWORD_SLOT);
		passwordField.setString(savedPwd);
		// The flag is stored as the text of a Boolean, so only the exact string "true" checks the
		// box.
		if (ChatClient.loadRecord(ChatClient.REMEMBER_SLOT).equals((new Boolean(true)).toString())) {
			rememberField.setSelectedIndex(0, true);
		}

		addCommand(signInCommand);
		addCommand(helpCommand);
		addCommand(exitCommand);

		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == signInCommand) {
			saveCredentials();
			// Credentials are saved first, so a sign-in that fails still keeps the entered name.
			controller.runAction(MsnController.ACTION_SIGN_IN, Strings.SIGNING_IN_MSG, this);
		} else if (c == helpCommand) {
			MsnController.showMessage(Strings.HOW_TO_SIGN_IN_TEXT, this);
		} else if (c == exitCommand) {
			controller.quit();
		}
	}

	private void saveCredentials() {
		ChatClient.saveRecord(ChatClient.NAME_SLOT, nameField.getString().trim());
		String pwd = "";
		// With the box unchecked an empty password is stored, which clears any password saved
		// earlier.
		if (rememberField.isSelected(0)) {
			pwd = passwordField.getString().trim();
		}
		ChatClient.saveRecord(ChatClient.PASSWORD_SLOT, pwd);
		// Stored as "true" or "false", the form the constructor compares against.
		ChatClient.saveRecord(ChatClient.REMEMBER_SLOT, ((new Boolean(rememberField.isSelected(0))).toString()));
	}

}
