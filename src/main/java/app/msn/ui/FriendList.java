package app.msn.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A "friend list" panel in the instant messenger.
 *
 */
public class FriendList extends List implements CommandListener

{	
	/*
	 * Constants for the friend list images
	 */
	public static final String IMAGE_ONLINE = "1";
	/**
	 * These keys index ChatClient.statusIcons.
	 */
	public static final String IMAGE_AWAY = "2";
	public static final String IMAGE_BUSY = "3";
	public static final String IMAGE_OFFLINE = "4";
	public static final String IMAGE_FRIENDS = "5";
	public static final String IMAGE_GROUP = "6";
	
	/*
	 * ImageItem constants
	 */
	public static final String[] IMAGE_LAYOUT = {
		IMAGE_ONLINE,		"150",			"0",			"15",			"15",			"none",
		IMAGE_AWAY,			"165",			"0",			"15",			"15",			"none",
		IMAGE_BUSY,			"150",			"15",			"15",			"15",			"none",
		IMAGE_OFFLINE,		"165",			"15",			"15",			"15",			"none",
		IMAGE_FRIENDS,		"150",			"30",			"15",			"15",			"none",
		IMAGE_GROUP,		"165",			"30",			"15",			"15",			"none"
	};
	
	/*
	 * Variables for the forms, controlling the list
	 */
	public static boolean isAddingFriend;
	/**
	 * Hand-off fields: the forms write them on the UI thread just before runAction, and the action
	 * thread reads them in addFriend, changeName and changeStatus. A second request made before
	 * the thread reads them overwrites the first.
	 */
	public static String pendingFriendId;
	public static String newDisplayName;
	public static String newStatusIndex;
		
	private MsnController controller;
	
	//controls
	private Command sendMessageCommand = new Command(Strings.SEND_MESSAGE_LABEL, Command.SCREEN, 0);
	private Command chatListCommand = new Command(Strings.CHAT_LIST_LABEL, Command.SCREEN, 0);
	private Command friendEmailCommand = new Command(Strings.FRIEND_EMAIL_LABEL, Command.SCREEN, 0);
	private Command addFriendCommand = new Command(Strings.ADD_FRIEND_LABEL, Command.SCREEN, 0);
	private Command removeFriendCommand = new Command(Strings.REMOVE_FRIEND_LABEL, Command.SCREEN, 0);
	private Command changeNameCommand = new Command(Strings.CHANGE_NAME_LABEL, Command.SCREEN, 0);
	private Command changeStatusCommand = new Command(Strings.CHANGE_STATUS_LABEL, Command.SCREEN, 0);
	private Command settingsCommand = new Command(Strings.SETTINGS_LABEL, Command.SCREEN, 0);
	private Command signOutCommand = new Command(Strings.SIGN_OUT_LABEL, Command.SCREEN, 0);
	private Command exitCommand = new Command(Strings.EXIT_LABEL, Command.SCREEN, 0);
	
	/**
	 * Maps the index of a friend's row to the id, so friends of one name keep their own ids
	 */
	private Hashtable friendIdsByRow;
	
	/**
	 * Creates a friend list
	 * 
	 * @param controller The MsnController
	 */
	public FriendList(MsnController controller) 
	{
		super(Strings.FRIENDS_TITLE, List.IMPLICIT);
			
		this.controller = controller;

 		//add controls
		this.addCommand(sendMessageCommand);
		this.addCommand(chatListCommand);
		this.addCommand(friendEmailCommand);
		this.addCommand(addFriendCommand);
		this.addCommand(removeFriendCommand);
		this.addCommand(changeNameCommand);
		this.addCommand(changeStatusCommand);
		this.addCommand(settingsCommand);
		this.addCommand(signOutCommand);
		this.addCommand(exitCommand);
		
		this.setCommandListener(this);
	}

	/**
	 * Method to load the friend list
	 */
	public void refreshList()
	{
		int index = 0;
		
		Image img;
		
		//get list of friends
		Hashtable friends = ChatClient.friendInfoByLogin;
		
		//get group names
		Vector groupNames = ChatClient.friendOrder;
		
		//initialize map
		this.friendIdsByRow = new Hashtable();
		
		// The list is rebuilt from empty each time, so every row is appended: each group from
		// friendOrder, then its members. Friends whose group is not in friendOrder get no row.
		this.clearList();
		
		for (int j = 0; j < groupNames.size(); j++)
		{		
			//get a group
			String group = (String) groupNames.elementAt(j);
			
			//group icon
			img = (Image)ChatClient.statusIcons.get(IMAGE_GROUP);
			
			if (index < this.size())
			{
				this.set(index, "~ " + group + " ~", img);
			}					
			else
			{
				this.append("~ " + group + " ~", img);
			}
			index++;

			String login;

			String status;
						
			// Members within a group appear in Hashtable enumeration order, which is not sorted.
			Enumeration logins = friends.keys();
			while( logins.hasMoreElements() )
			{
				login = (String)logins.nextElement();
				
				//get the info
				Vector info = (Vector)friends.get(login);
				// Each friend entry holds display name, status and group name at positions 0, 1
				// and 2.
				String friend = (String)info.elementAt(0);
				status = (String)info.elementAt(1);
				
				if (((String)info.elementAt(2)).equals(group))
				{					
					//save ids
					this.friendIdsByRow.put(new Integer(index), login);
					
					img = this.getStatusImage(status);
					
					if (index < this.size())
					{
						this.set(index, friend, img);
					}					
					else
					{
						this.append(friend, img);
					}
					index++;
				}
			}
		}
	}
	
	/**
	 * Method to automatically refresh the list.
	 * 
	 * @param friends The changed friends
	 */
	public void updateEntries(Hashtable friends)
	{
		//check for updates
		for (int j = 0; j < this.size(); j++)
		{
			// Group rows have no entry and are skipped.
			String target = (String) this.friendIdsByRow.get(new Integer(j));
			
			if (target != null)
			{
				Enumeration logins = friends.keys();
				
				while( logins.hasMoreElements() )
				{
					String friendLogin = (String) logins.nextElement();
					
					//get the info
					Vector info = (Vector)friends.get(friendLogin);
					
					String displayName = (String)info.elementAt(0);
					String status = (String)info.elementAt(1);
					
					if (target.equals(friendLogin))
					{
						//update
						this.set(j, displayName, this.getStatusImage(status));
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Method to clear the list.
	 */
	public void clearList()
	{
		// Deleting from the end keeps the remaining indices valid.
		for (int j = this.size() - 1; j >= 0; j--)
		{
			this.delete(j);
		}
	}
	
	/**
	 * Method to get the associated decorator image for the status
	 * 
	 * @param status The status of the user
	 * @return Image
	 */
	private Image getStatusImage(String status)
	{
		Image i = null;
		
		if (status.equals(ChatClient.ONLINE))
		{
			i = (Image)ChatClient.statusIcons.get(IMAGE_ONLINE);
		}
		else if (status.equals(ChatClient.OFFLINE))
		{
			i = (Image)ChatClient.statusIcons.get(IMAGE_OFFLINE);
		}
		else if (status.equals(ChatClient.BUSY))
		{
			i = (Image)ChatClient.statusIcons.get(IMAGE_BUSY);
		}
		else if (status.equals(ChatClient.ON_THE_PHONE))
		{
			i = (Image)ChatClient.statusIcons.get(IMAGE_BUSY);
		}
		else if (status.equals(ChatClient.AWAY))
		{
			i = (Image)ChatClient.statusIcons.get(IMAGE_AWAY);
		}
		else if (status.equals(ChatClient.BE_BACK))
		{
			i = (Image)ChatClient.statusIcons.get(IMAGE_AWAY);
		}
		else if (status.equals(ChatClient.INVISIBLE))
		{
			i = (Image)ChatClient.statusIcons.get(IMAGE_OFFLINE);
		}
		else
		{
			// Any unknown status falls back to the away icon; INVISIBLE shows as offline.
			i = (Image)ChatClient.statusIcons.get(IMAGE_AWAY);
		}
		
		return i;
	}
		
	/**
	 * When a command is selected
	 */
	public void commandAction(Command c, Displayable d) 
	{
		if (d == this)
		{
			if (c == sendMessageCommand)
			{
				if (this.size() != 0)
				{
					Image img;
					
					//get selected friend					
					int index = this.getSelectedIndex();
					img = this.getImage(index);
					
					// Group rows are told apart only by carrying the group image.
					if (img.equals(ChatClient.statusIcons.get(IMAGE_GROUP)))
					{
						this.controller.showTimedMessage(Strings.GROUP_NAME_MSG, this);
						
						return;
					}

					String selectedFriend = this.getString(index);
					
					//get friend id
					String target = (String) this.friendIdsByRow.get(new Integer(index));
										
					String status = (String) ((Vector)ChatClient.friendInfoByLogin.get(target)).elementAt(1);
					
					// Only OFFLINE blocks a chat; other statuses, including INVISIBLE, are
					// allowed.
					if (status.equals(ChatClient.OFFLINE))
					{
						this.controller.showTimedMessage(Strings.FRIEND_OFFLINE_MSG, this);
											
						return;
					}
					
					//keep the messages of the current session if there are sessions and one is on show
					if (ChatClient.sessionToLogin.size() != 0 && ChatClient.sessionToken != null)
					{
						Vector v = new Vector();					
						
						//save the current data to a hashtable
						for (int i = 0; i < this.controller.chatForm.getMessages().size(); i++)
						{
							v.addElement(this.controller.chatForm.getMessages().elementAt(i));
						}
						
						ChatClient.sessionMessages.put(ChatClient.sessionToken, v);
					}
					
					//check if the id is found in the cache
					if (ChatClient.sessionToLogin.contains(target))
					{
						//get appropriate session
						String session = ChatClient.findSessionByLogin(target);
						
						//pull up the session
						ChatClient.sessionToken = session;
						// A known session gets its saved messages back and resumes from its last
						// index.
						ChatClient.loginToken = target;
						//reset the pointer
						ChatClient.chatLastIndex = ((String) ChatClient.sessionLastIndex.get(ChatClient.sessionToken));
						
						Vector v = (Vector) ChatClient.sessionMessages.get(session);
						this.controller.chatForm.setMessages(v);
					}
					else
					{
						//new chat
						ChatClient.sessionToken = "newId";
						ChatClient.loginToken = target;
						ChatClient.chatLastIndex = "0";
						
						this.controller.chatForm.clearMessages();
					}
					
					this.controller.messageForm.returnScreen = this;
					// The recipient is shown as name<login>.
					this.controller.messageForm.toField.setText(selectedFriend + "<" + target + ">");
					this.controller.messageForm.loadIcon();
					
					this.controller.setScreen(this.controller.messageForm);
				}
			}
			
			else if (c == chatListCommand)
			{
				// The status canvas holds no thread. Chat list polling makes its first fetch after
				// one second, and openChatList then shows the chat list.
				StatusCanvas c1 = new StatusCanvas(this.controller, null, this, Strings.UPDATING_MSG);
				
		    	this.controller.setScreen(c1);
		    	this.controller.startPolling(MsnController.ACTION_OPEN_CHAT_LIST);
			}
			
			else if (c == friendEmailCommand)
			{			
				if (this.size() != 0)
				{
					Image img;
					
					//get selected friend
					int index = this.getSelectedIndex();
					img = this.getImage(index);
					
					if (img.equals(ChatClient.statusIcons.get(IMAGE_GROUP)))
					{
						this.controller.showTimedMessage(Strings.GROUP_NAME_MSG, this);
						
						return;
					}

					//get friend id
					String target = (String) this.friendIdsByRow.get(new Integer(index));
									
					//show the friend id
					this.controller.showTimedMessage(target, this);
				}
			}
			
			else if (c == addFriendCommand)
			{
				AddFriendForm ua = new AddFriendForm(this, true, null, null);
				this.controller.setScreen(ua);			
			}
			
			else if (c == removeFriendCommand)
			{			
				if (this.size() != 0)
				{
					Image img;
				
					//get selected friend
					int index = this.getSelectedIndex();
					img = this.getImage(index);
					
					if (img.equals(ChatClient.statusIcons.get(IMAGE_GROUP)))
					{
						this.controller.showTimedMessage(Strings.GROUP_NAME_MSG, this);
						
						return;
					}
					
					String selectedFriend = this.getString(index);
					
					//get friend id
					String target = (String) this.friendIdsByRow.get(new Integer(index));
									
					// In remove mode the login id, not the display name, is what the form later
					// sends.
					AddFriendForm ua = new AddFriendForm(this, false, target, selectedFriend);
					this.controller.setScreen(ua);		
				}		
			}
			
			else if (c == changeNameCommand)
			{
				ProfileForm cn = new ProfileForm(this, ProfileForm.NAME_MODE);
				this.controller.setScreen(cn);
			}
			
			else if (c == changeStatusCommand)
			{
				ProfileForm cs = new ProfileForm(this, ProfileForm.STATUS_MODE);
				this.controller.setScreen(cs);				
			}
			
			else if (c == settingsCommand)
			{
				this.controller.showSettings(this);				
			}
			
			else if (c == signOutCommand)
			{				
				this.controller.runAction(MsnController.ACTION_SIGN_OUT, Strings.SIGNING_OUT_MSG, this);
			}
			
			else if (c == exitCommand)
			{
				this.controller.quit();				
			}
		}
	}
	
	/**
	 * Class for changing name or status.
	 *
	 */
	static class ProfileForm extends Form implements CommandListener
	{		
		/*
		 * Constants for panels
		 */
		public static final String NAME_MODE = "1";
		public static final String STATUS_MODE = "2";
		
		//field for information
		public TextField nameField;
		public ChoiceGroup statusChoice;
		
		private String mode;
		private Command confirmNameCommand;
		private Command confirmStatusCommand;
		private Command cancelCommand;
		
		private FriendList outer;
		
		/**
		 * Constructor with mode
		 * 
		 * @param outer FriendList
		 * @param mode The mode to determine which form to display
		 */
		public ProfileForm(FriendList outer, String mode)
		{
			super(Strings.FRIENDS_TITLE);
			
			this.outer = outer;
			
			//prepare field
			this.nameField = new TextField(Strings.NEW_NAME_LABEL, "", 50, TextField.ANY);
			this.statusChoice = new ChoiceGroup(Strings.NEW_STATUS_LABEL, ChoiceGroup.EXCLUSIVE);
	    	
			//add command
			this.confirmNameCommand = new Command(Strings.CHANGE_LABEL, Command.SCREEN, 0);
			// Both confirm commands share a label; commandAction tells the modes apart by which
			// object fired.
			this.confirmStatusCommand = new Command(Strings.CHANGE_LABEL, Command.SCREEN, 0);
			this.cancelCommand = new Command(Strings.CANCEL_LABEL, Command.SCREEN, 0);
			
			//set up
			if (mode.equals(NAME_MODE))
			{				
				this.append(Strings.DISPLAY_NAME_LABEL + "\n");
				this.append(ChatClient.displayName);
				this.append("\n\n");						
				
		    	this.append(this.nameField);
				
				//add command
		    	this.addCommand(this.confirmNameCommand);
			}
			else if (mode.equals(STATUS_MODE))
			{
				//prepare list items
		    	this.statusChoice.append(Strings.STATUS_ONLINE, (Image)ChatClient.statusIcons.get(IMAGE_ONLINE));
		    	// The position in this order, 0 for Online to 6 for Offline, is what the confirm
		    	// command sends as newStatusIndex.
		    	this.statusChoice.append(Strings.STATUS_BUSY, (Image)ChatClient.statusIcons.get(IMAGE_BUSY));
		    	this.statusChoice.append(Strings.STATUS_BRB, (Image)ChatClient.statusIcons.get(IMAGE_AWAY));
		    	this.statusChoice.append(Strings.STATUS_AWAY, (Image)ChatClient.statusIcons.get(IMAGE_AWAY));
		    	this.statusChoice.append(Strings.STATUS_ON_PHONE, (Image)ChatClient.statusIcons.get(IMAGE_BUSY));
		    	this.statusChoice.append(Strings.STATUS_OUT_TO_LUNCH, (Image)ChatClient.statusIcons.get(IMAGE_AWAY));
		    	this.statusChoice.append(Strings.STATUS_OFFLINE, (Image)ChatClient.statusIcons.get(IMAGE_OFFLINE));
		    	
				this.append(Strings.DISPLAY_STATUS_LABEL);
				
				// presenceInfo goes through the list's icon rules, so an unknown value shows the
				// away icon.
				Image img = outer.getStatusImage(ChatClient.presenceInfo);
				
				this.append(new ImageItem("", img, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, ""));
				
				this.append("\n\n");				
				
				// Index 2, "Be right back", is preselected whatever the current status is.
				this.statusChoice.setSelectedIndex(2, true);
				
		    	this.append(this.statusChoice);
		    	
				//add command
		    	this.addCommand(this.confirmStatusCommand);
			}
			
			//add command
			this.addCommand(this.cancelCommand);			
			
			//set commands
			this.setCommandListener(this);	
		}
		
		/**
		 * When a command is selected
		 */
		public void commandAction(Command c, Displayable d) 
		{			
			if (c == this.confirmNameCommand)
			{
				//get info 
				String dn = this.nameField.getString();
				// Empty input is sent as a single space.
				if (dn.equals("")) dn = " ";
				
				newDisplayName = dn;
				
				//start the thread
				outer.controller.runAction(MsnController.ACTION_CHANGE_NAME, Strings.PLEASE_WAIT_MSG, this);
			}
			else if (c == this.confirmStatusCommand)
			{
				//get info 
				newStatusIndex = String.valueOf(this.statusChoice.getSelectedIndex());
				
				//start the thread
				outer.controller.runAction(MsnController.ACTION_CHANGE_STATUS, Strings.PLEASE_WAIT_MSG, this);
			}
			else if (c == this.cancelCommand)
			{				
				this.outer.controller.setScreen(this.outer.controller.friendList);
			}
		}
	}
	
	/**
	 * A form to add/remove a friend
	 *
	 */
	static class AddFriendForm extends Form implements CommandListener
	{
		//panel information
		public TextField emailField;
		public StringItem exampleItem;
		private Command addCommand;
		private Command yesCommand;
		private Command cancelCommand;
		
		private String friendId;
		
		private FriendList outer;
		
		/**
		 * Constructor with add/remove mode
		 * 
		 * @param outer The FriendList object
		 * @param addMode true if this form is for adding friend. 
		 * false if this form is for removing friend
		 * @param friendId The id of the friend. Pass null if addMode is true
		 * @param name The name of the friend
		 */
		public AddFriendForm(FriendList outer, boolean addMode, String friendId, String name)
		{
			super(Strings.FRIENDS_TITLE);
			
			this.outer = outer;
			
			//prepare field
			this.emailField = new TextField(Strings.FRIEND_SIGN_IN_NAME_LABEL, "", 50, TextField.ANY);
			this.exampleItem = new StringItem(Strings.EXAMPLE_LABEL, "john@hotmail.com");
			
			//prepare commands
			this.addCommand = new Command(Strings.ADD_LABEL, Command.SCREEN, 0);
			this.yesCommand = new Command(Strings.YES_LABEL, Command.SCREEN, 0);
			this.cancelCommand = new Command(Strings.CANCEL_LABEL, Command.SCREEN, 0);
			
			//set up
			if (addMode)
			{
				this.append(this.emailField);
				this.append(this.exampleItem);

				this.addCommand(this.addCommand);
			}
			else
			{
				//store friend info for later
				this.friendId = friendId;
				
				this.append(Strings.CONFIRM_REMOVE_PREFIX + name + Strings.CONFIRM_REMOVE_SUFFIX);
				
				this.addCommand(this.yesCommand);
			}
			
			//add command
			this.addCommand(this.cancelCommand);	
			
			//set commands
			this.setCommandListener(this);	
		}
		
		/**
		 * When a command is selected
		 */
		public void commandAction(Command c, Displayable d) 
		{			
			// The mode and the id are both set before runAction so the action thread reads them
			// together.
			if (c == this.addCommand)
			{
				//mark
				isAddingFriend = true;
				
				//get info
				String email = this.emailField.getString();
				// Empty input is sent as a single space.
				if (email.equals("")) email = " ";
				
				pendingFriendId = email;
				
				//start the thread
				outer.controller.runAction(MsnController.ACTION_ADD_FRIEND, Strings.PLEASE_WAIT_MSG, this);
			}
			else if (c == this.yesCommand)
			{
				//mark
				isAddingFriend = false;
				
				//store id
				pendingFriendId = this.friendId;
				
				//start the thread
				outer.controller.runAction(MsnController.ACTION_ADD_FRIEND, Strings.PLEASE_WAIT_MSG, this);
			}
			else if (c == this.cancelCommand)
			{				
				this.outer.controller.setScreen(this.outer.controller.friendList);
			}
		}
	}
}
