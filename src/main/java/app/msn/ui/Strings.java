/*
 * Holds the program's user-facing text, resource paths and client identifiers as static fields
 * read throughout the UI and network code. Several messages are assembled at class initialization
 * from other constants, so changing a label such as CHAT_LIST_LABEL also changes every message
 * built from it.
 */
package app.msn.ui;

public class Strings {
	/**
	 * These four are not final, so they can be reassigned at run time; MIDP_VERSION and APP_NAME
	 * are sent as request header values by HttpUtil.
	 */
	public static String VERSION = "1.3m.a";

	public static String LANGUAGE = "en";

	public static String MIDP_VERSION = "MIDP-1.0";

	public static String APP_NAME = "MiniChat";

	/**
	 * Absolute resource paths: the leading slash makes getResourceAsStream look them up from the
	 * root rather than relative to a class's package.
	 */
	public static final String RESOURCE_PATH = "/miniChat.ppt";

	public static final String LOGO_PATH = "/miniChat-logo.png";

	public static final String REFRESH_LABEL = "Refresh";

	public static final String SIGN_IN_LABEL = "Sign in";

	public static final String SIGN_IN_NAME_LABEL = "Sign-in Name:";

	public static final String PASSWORD_LABEL = "Password:";

	public static final String REMEMBER_PASSWORD_LABEL = "Remember password";

	public static final String SETTINGS_LABEL = "Settings";

	public static final String HELP_LABEL = "Help";

	public static final String EXIT_LABEL = "Exit";

	public static final String SIGN_OUT_LABEL = "Sign out";

	public static final String APP_TITLE_SHORT = "miniChat";

	/**
	 * Evaluates to "miniChat MSN", the title of the login form.
	 */
	public static final String APP_TITLE = APP_TITLE_SHORT + " " + "MSN";

	public static final String MSN_LABEL = "MSN";

	public static final String HOW_TO_LABEL = "HowTo";

	public static final String FEEDBACK_LABEL = "Feedback";

	public static final String ABOUT_LABEL = "About";

	public static final String BACK_LABEL = "Back";

	public static final String SEND_LABEL = "Send";

	public static final String FRIENDS_TITLE = "MSN Friends";

	public static final String FRIENDS_LABEL = "Friends";

	public static final String FRIEND_EMAIL_LABEL = "Friend's email";

	public static final String ADD_FRIEND_LABEL = "Add friend";

	public static final String REMOVE_FRIEND_LABEL = "Remove friend";

	public static final String FRIEND_SIGN_IN_NAME_LABEL = "Friend's Sign-in Name:";

	public static final String ADD_LABEL = "Add";

	public static final String EXAMPLE_LABEL = "Example:";

	public static final String EXAMPLE_EMAIL = "friend@mail.example";

	public static final String YES_LABEL = "Yes";

	public static final String CHANGE_NAME_LABEL = "Change name";

	public static final String CHANGE_STATUS_LABEL = "Change status";

	public static final String DISPLAY_NAME_LABEL = "My Display Name:";

	public static final String NEW_NAME_LABEL = "New Name";

	public static final String DISPLAY_STATUS_LABEL = "My Display Status:";

	public static final String NEW_STATUS_LABEL = "New Status";

	public static final String CHANGE_LABEL = "Change";

	public static final String CANCEL_LABEL = "Cancel";

	public static final String REFRESH_SPEED_LABEL = "Refresh Speed";

	public static final String SPEED_FAST = "Fast";

	public static final String SPEED_MEDIUM = "Medium";

	public static final String SPEED_SLOW = "Slow";

	public static final String SAVE_LABEL = "Save";

	public static final String STATUS_ONLINE = "Online";

	public static final String STATUS_BUSY = "Busy";

	public static final String STATUS_BRB = "Be right back";

	public static final String STATUS_AWAY = "Away";

	public static final String STATUS_ON_PHONE = "On the phone";

	public static final String STATUS_OUT_TO_LUNCH = "Out to lunch";

	public static final String STATUS_OFFLINE = "Offline";

	/**
	 * Starts and ends with a space so it can sit between two other strings unchanged.
	 */
	public static final String MESSAGE_PREFIX = " Message: ";

	public static final String SELECT_EMOTICON_LABEL = "Select Emoticon";

	public static final String ADD_EMOTICON_LABEL = "Add emoticon";

	public static final String SELECT_LABEL = "Select";

	public static final String CHAT_LIST_LABEL = "Chat List";

	public static final String CHATS_TITLE = "MSN Chats";

	public static final String END_CHAT_LABEL = "End chat";

	public static final String SEND_MESSAGE_LABEL = "Send message";

	public static final String CLEAR_MESSAGES_LABEL = "Clear messages";

	/**
	 * These fragments carry their own spaces because they are concatenated directly with names;
	 * ChatListScreen appends a display name and login in parentheses to this one.
	 */
	public static final String TALKING_WITH = "Talking with ";

	public static final String VIEW_LABEL = "View";

	public static final String WANTS_TO_TALK = " wants to talk...";

	public static final String SAYS = " says:";

	public static final String EMAIL_LABEL = "Email:";

	public static final String TO_LABEL = "To:";

	public static final String SNOOZE_LABEL = "Snooze...";

	/**
	 * Built from MSN_LABEL, giving "Connecting to MSN...".
	 */
	public static final String CONNECTING_MSG = "Connecting to " + MSN_LABEL + "...";

	public static final String SIGNING_IN_MSG = "Signing in...";

	public static final String SENDING_MSG = "Sending Message...";

	public static final String UPDATING_MSG = "Updating...";

	public static final String PLEASE_WAIT_MSG = "Please wait...";

	public static final String SIGNING_OUT_MSG = "Signing out...";

	public static final String FRIEND_OFFLINE_MSG = "The friend is not online.";

	public static final String GROUP_NAME_MSG = "This is a group name.";

	/**
	 * Meant to follow a friend's name directly, hence the leading space; the embedded
	 * CHAT_LIST_LABEL keeps the menu name in the text matching the real menu entry.
	 */
	public static final String CHAT_REQUEST_MSG = " wants to chat to you.\n Press the \"" + CHAT_LIST_LABEL
			+ "\" option on the menu to find out.";

	public static final String CHAT_ENDED_MSG = "The chat is ended.";

	/**
	 * The prefix and suffix wrap a friend's name, in quotes, into one confirmation question.
	 */
	public static final String CONFIRM_REMOVE_PREFIX = "Are you sure you want to remove \"";

	public static final String CONFIRM_REMOVE_SUFFIX = "\" from the friend list?";

	public static final String REFRESH_SPEED_NOTE = "Note: The faster the speed is set, the quicker messages are updated; but there will be more network data to the mobile phone, and it may cost more.";

	public static final String FEEDBACK_PROMPT = "Please send your comments here";

	/**
	 * Names the service through MSN_LABEL and, in the next message, the program through
	 * APP_TITLE_SHORT, so renaming either constant updates these messages.
	 */
	public static final String SESSION_ENDED_MSG = MSN_LABEL + " session is ended. Please sign-in again.";

	public static final String SERVER_ERROR_MSG = "A problem occurred on server. Please exit and restart " + APP_TITLE_SHORT
			+ ", then sign-in again.";

	/**
	 * Shown by the login form's Help command; it also embeds CHAT_LIST_LABEL so the help names the
	 * actual menu entry.
	 */
	public static final String HOW_TO_SIGN_IN_TEXT = "How to sign in:\n"
			+ "Sigin-in Name - enter your hotmail (or msn) email address. Example: myName@hotmail.com OR myName@msn.com\n"
			+ "Password - enter your hotmail (or msn) password.\n" + "NOTE: name & password are low/UP case sensitive.\n\n"

			+ "How to have multiple chats at the same time:\n" + "Press the \"" + CHAT_LIST_LABEL + "\" option on the menu to show "
			+ "a list of all current chats, select one of them for chatting. "
			+ "You can switch between chats from the chat list at anytime.";

	/**
	 * Shown when sign-in fails; like the help text, it warns that name and password are case
	 * sensitive.
	 */
	public static final String SIGN_IN_FAILED_MSG = "Can not sign in " + MSN_LABEL + ". "
			+ "Please try again later, and make sure the name & password is correct. "
			+ "NOTE: name & password are low/UP case sensitive.";

	public static final String NETWORK_ERROR_MSG = "Network is currently unavalible, please try again later.";

	/**
	 * Assembled from APP_TITLE_SHORT and MSN_LABEL plus fixed text.
	 */
	public static final String ABOUT_TEXT = APP_TITLE_SHORT + " for " + MSN_LABEL + " v1.3m" + " (English)"
			+ "\n\n(C)2004 Example Software Inc.\nMSN & logos are trademarks of Microsoft Corporation.";

}
