/*
 * Shows each open chat session as one list entry and lets the user open, end or leave chats.
 * refreshChats rebuilds the entries from ChatClient's session-to-login table and records which
 * session key each visible label stands for. commandAction uses that mapping to find the session
 * behind the selected entry. It then swaps the shared ChatClient session fields and the chat
 * form's messages before showing the chat. The static selectedChatKey is set just before the
 * end-chat action starts.
 */
package app.msn.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * @brief The chat list screen, which contains all chats to be selected for chatting.
 */
public class ChatListScreen extends List implements CommandListener {
	private Command viewCommand = new Command(Strings.VIEW_LABEL, Command.SCREEN, 0);

	private Command refreshCommand = new Command(Strings.REFRESH_LABEL, Command.SCREEN, 0);

	private Command endChatCommand = new Command(Strings.END_CHAT_LABEL, Command.SCREEN, 0);

	private Command friendsCommand = new Command(Strings.FRIENDS_LABEL, Command.SCREEN, 0);

	private Command settingsCommand = new Command(Strings.SETTINGS_LABEL, Command.SCREEN, 0);

	private Command signOutCommand = new Command(Strings.SIGN_OUT_LABEL, Command.SCREEN, 0);

	private Command exitCommand = new Command(Strings.EXIT_LABEL, Command.SCREEN, 0);

	private MsnController controller;

	/**
	 * Public and static, so code outside this screen can read the session key chosen for ending;
	 * it stays empty until End chat is used on a non-empty list.
	 */
	public static String selectedChatKey = "";

	/**
	 * Maps each displayed label to its session key; it is rebuilt on each refresh, so it only
	 * matches the labels currently in the list.
	 */
	private Hashtable chatKeysByLabel;

	private Image chatIcon;

	public ChatListScreen(MsnController appController) {
		super(Strings.CHATS_TITLE, Choice.IMPLICIT);
		controller = appController;
		// The same group icon marks every chat entry.
		chatIcon = (Image) ChatClient.statusIcons.get(FriendList.IMAGE_GROUP);
		addCommand(viewCommand);
		addCommand(endChatCommand);
		addCommand(friendsCommand);
		addCommand(settingsCommand);
		addCommand(signOutCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public void refreshChats() {
		Hashtable chats = ChatClient.sessionToLogin;

		// When sessions have gone, the list is emptied first so stale rows past the new count
		// cannot remain; otherwise existing rows are overwritten in place and new ones appended.
		if (chats.size() < size()) {// clear all
			clearList();
		}

		chatKeysByLabel = new Hashtable();
		Enumeration enumKeys = chats.keys();
		int i = 0;
		while (enumKeys.hasMoreElements()) {
			String chatKey = (String) enumKeys.nextElement();
			String login = (String) chats.get(chatKey);
			String dispName = ChatClient.partnerName(login, chatKey);

			// For example, partner name Ann with login ann@x gives "Talking with Ann (ann@x)".
			String label = Strings.TALKING_WITH + dispName + " (" + login + ")";

			chatKeysByLabel.put(label, chatKey);
			if (i < size()) {
				set(i, label, chatIcon);
			} else {
				append(label, chatIcon);
			}

			i++;
		}

		// Commands are removed and re-added in one fixed order so the menu keeps the same order
		// after each refresh; with no chats, View and End chat are left off because both need a
		// selected entry.
		if (size() != 0) {
			removeCommand(viewCommand);
			removeCommand(endChatCommand);
			removeCommand(friendsCommand);
			removeCommand(settingsCommand);
			removeCommand(signOutCommand);
			removeCommand(exitCommand);

			addCommand(viewCommand);
			addCommand(endChatCommand);
			addCommand(friendsCommand);
			addCommand(settingsCommand);
			addCommand(signOutCommand);
			addCommand(exitCommand);
		} else {
			removeCommand(viewCommand);
			removeCommand(endChatCommand);
			removeCommand(friendsCommand);
			removeCommand(settingsCommand);
			removeCommand(signOutCommand);
			removeCommand(exitCommand);

			addCommand(friendsCommand);
			addCommand(settingsCommand);
			addCommand(signOutCommand);
			addCommand(exitCommand);
		}

	}

	public void clearList() {
		// delete from the end so that no entry is skipped
		for (int i = size() - 1; i >= 0; i--) {
			delete(i);
		}
	}

	public void commandAction(Command c, Displayable d) {

		// Polling for the chat list stops on any command, before the command is handled.
		controller.stopPolling(MsnController.ACTION_OPEN_CHAT_LIST);

		if (d == this) {
			if (c == viewCommand || c == List.SELECT_COMMAND) {
				if (size() != 0) {
					String key;
					int index = getSelectedIndex();
					String label = getString(index);
					key = (String) chatKeysByLabel.get(label);

					// Before switching, the current chat form's messages are copied into a new
					// Vector and stored under the session being left, so they can be restored when
					// that session is viewed again.
					if (controller.chatForm.getMessages().size() != 0) {
						Vector messages = new Vector();
						for (int i = 0; i < controller.chatForm.getMessages().size(); i++) {
							messages.addElement(controller.chatForm.getMessages().elementAt(i));
						}
						ChatClient.sessionMessages.put(ChatClient.sessionToken, messages);
					}

					// The shared session, login and last-index fields all switch to the selected
					// session together, and the chat form then shows that session's stored
					// messages.
					ChatClient.sessionToken = key;
					ChatClient.loginToken = (String) ChatClient.sessionToLogin.get(key);
					ChatClient.chatLastIndex = (String) ChatClient.sessionLastIndex.get(key);

					Vector messages = (Vector) ChatClient.sessionMessages.get(key);
					controller.chatForm.setMessages(messages);

					String dispName = ChatClient.partnerName(ChatClient.loginToken, key);
					// Fills the recipient field as name<login>, e.g. Ann<ann@x>.
					controller.messageForm.toField.setText(dispName + "<" + ChatClient.loginToken + ">");

					controller.setScreen(controller.chatForm);
				}
			} else if (c == endChatCommand) {
				if (size() != 0) {
					int index = getSelectedIndex();
					String label = getString(index);
					// The key goes into the static field before the action runs, because runAction
					// is passed no key.
					selectedChatKey = (String) chatKeysByLabel.get(label);

					controller.runAction(MsnController.ACTION_END_CHAT, Strings.PLEASE_WAIT_MSG, this);
				}
			} else if (c == friendsCommand) {
				controller.setScreen(controller.friendList);
			} else if (c == settingsCommand) {
				controller.showSettings(this);
			} else if (c == signOutCommand || c == List.SELECT_COMMAND) {
				controller.runAction(MsnController.ACTION_SIGN_OUT, Strings.SIGNING_OUT_MSG, this);
			} else if (c == exitCommand) {
				controller.quit();
			}
		}

	}

}
