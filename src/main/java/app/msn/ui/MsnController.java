package app.msn.ui;

import a.MiniChatMIDlet;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

/**
 * MSN Controller
 *
 */
public class MsnController {

	/**
	 * The MIDlet object
	 */
	public static MiniChatMIDlet midlet;
	
	/**
	 * The instance of the chat form
	 */
	public static ChatCanvas chatForm;
	
	/**
	 * The instance of the start form
	 */
	public static MainMenu startForm;
	
	/**
	 * The instance of the sign in form
	 */
	public static LoginForm signInForm;
	
	/**
	 * The instance of the friend list
	 */
	public static FriendList friendList;
	
	/**
	 * The instance of the message form
	 */
	public static ComposeForm messageForm;
	
	/**
	 * The instance of the chat list
	 */
	public static ChatListScreen sessionListForm;
	
	/**
	 * The flag to indicate there is an error in login.
	 */
	public static final String SIGN_IN_FAILED = "login_exp";
	
	/**
	 * The flag to indicate the thread should connect to the server.
	 */
	public static final String ACTION_CONNECT = "0";
	
	/**
	 * The flag to indicate the thread should do sign in.
	 */
	public static final String ACTION_SIGN_IN = "1";
	
	/**
	 * The flag to indicate the thread should join chat.
	 */
	public static final String ACTION_JOIN_CHAT = "2";
	
	/**
	 * The flag to indicate the thread should refresh chat.
	 */
	public static final String ACTION_REFRESH_CHAT = "3";
	
	/**
	 * The flag to indicate the thread should load friends.
	 */
	public static final String ACTION_LOAD_FRIENDS = "4";
	
	/**
	 * The flag to indicate the thread should update friends.
	 */
	public static final String ACTION_UPDATE_FRIENDS = "5";
	
	/**
	 * The flag to indicate the thread should open the session list.
	 */
	public static final String ACTION_OPEN_CHAT_LIST = "6";
	
	/**
	 * The flag to indicate the thread should add a friend.
	 */
	public static final String ACTION_ADD_FRIEND = "7";
	
	/**
	 * The flag to indicate the thread should change the user's display name.
	 */
	public static final String ACTION_CHANGE_NAME = "8";
	
	/**
	 * The flag to indicate the thread should change the user's status.
	 */
	public static final String ACTION_CHANGE_STATUS = "9";
	
	/**
	 * The flag to indicate the thread should end a chat.
	 */
	public static final String ACTION_END_CHAT = "10";
	
	/**
	 * The flag to indicate the thread should load the emoticons.
	 */
	public static final String ACTION_LOAD_EMOTICONS = "11";
	
	/**
	 * The flag to indicate the thread should sign out.
	 */
	public static final String ACTION_SIGN_OUT = "12";
	
	/**
	 * The flag to indicate the thread should send the feedback and show the reply.
	 */
	public static final String ACTION_SEND_FEEDBACK = "13";
	
	/**
	 * Constructor with the MIDlet.
	 * 
	 * @param midlet MIDlet
	 */
	public MsnController(MiniChatMIDlet midlet)
	{
		// Stored in a static field, so the last controller built sets the MIDlet seen by every
		// user of this class.
		MsnController.midlet = midlet;
	}
	
	/**
	 * Method to initialize the UI of MSN.
	 */
	public void initialize()
	{
		//init app
		runAction(ACTION_LOAD_EMOTICONS, null, null);
		
		//get instances
		startForm = new MainMenu(this);
		// The emoticon-loading thread started above may still be running while these forms are
		// built.
		signInForm = new LoginForm(this);
		friendList = new FriendList(this);
		messageForm = new ComposeForm(this);
		chatForm = new ChatCanvas(this);
		sessionListForm = new ChatListScreen(this);
		
		//display
		this.setScreen(startForm);
	}
	
	/**
	 * Method to set the current screen.
	 * 
	 * @param  d Displayable
	 */
	public void setScreen(Displayable d)
	{
		//detect polling needed forms
		/*
		 * Requires the following polling methods:
		 * 
		 * friendList = refresh friend list
		 * chat (from clicking a friend) = messages
		 * sessionList = refresh status
		 */
		if (d instanceof FriendList && !(this.getCurrentScreen() instanceof FriendList))
		{
			//load friend list
			this.startPolling(ACTION_UPDATE_FRIENDS);
		}
		else if (!(d instanceof FriendList) && this.getCurrentScreen() instanceof FriendList)
		{
			//stop loading friend list
			this.stopPolling(ACTION_UPDATE_FRIENDS);
		}
		
		// Polling starts only when moving onto this screen type from another and stops only when
		// leaving it. The cache in startPolling also makes a repeated start harmless.
		if (d instanceof ChatCanvas && !(this.getCurrentScreen() instanceof ChatCanvas))
		{
			//load messages
			this.startPolling(ACTION_REFRESH_CHAT);
		}
		else if (!(d instanceof ChatCanvas) && this.getCurrentScreen() instanceof ChatCanvas)
		{
			//stop loading messages
			this.stopPolling(ACTION_REFRESH_CHAT);
		}
				
		// Chat list polling starts only when arriving from a status canvas or the settings form,
		// and stops on any other screen but a status canvas, the way to the chat list.
		if (d instanceof ChatListScreen && this.getCurrentScreen() instanceof StatusCanvas
				|| d instanceof ChatListScreen && this.getCurrentScreen() instanceof RefreshSpeedForm)
		{
			//load status
			this.startPolling(ACTION_OPEN_CHAT_LIST);
		}
		else if (!(d instanceof ChatListScreen) && !(d instanceof StatusCanvas))
		{
			//stop loading status
			this.stopPolling(ACTION_OPEN_CHAT_LIST);
		}
		
		// The switch comes last because the checks above compare against the screen still showing.
		MiniChatMIDlet.display.setCurrent(d);
	}
	
	/**
	 * Method to get a reference to the current screen.
	 * 
	 * @return Displayable
	 */
	public Displayable getCurrentScreen()
	{
		return MiniChatMIDlet.display.getCurrent();
	}
	
	/**
	 * Method to display an alert on a screen.
	 * 
	 * @param a Alert
	 * @param next Displayable
	 */
	public static void showAlert(final Alert a, final Displayable next)
	{
		// Set after what the display has queued: picking a command from the device's menu queues
		// the return to the screen under the menu, which would cover an alert set at once.
		MiniChatMIDlet.display.callSerially(new Runnable()
		{
			public void run()
			{
				MiniChatMIDlet.display.setCurrent(a, next);
			}
		});
	}
	
	/**
	 * Method to get a reference to the MIDlet.
	 * 
	 * @return MiniChatMIDlet
	 */
	public MiniChatMIDlet getMidlet()
	{
		return midlet;
	}
	
	/**
	 * Method to show the settings screen.
	 * 
	 * @param d Displayable
	 */
	public void showSettings(Displayable d)
	{
		// The settings form gets d as its return screen. Reaching the chat list from it restarts
		// chat list polling.
		this.setScreen(new RefreshSpeedForm(this, d));
	}
	
	/**
	 * Method to exit the midlet.
	 */
	public void quit()
	{
		// notifyDestroyed does not call destroyApp, so the MIDlet runs its own cleanup first.
		this.getMidlet().destroyApp(false);
		this.getMidlet().notifyDestroyed();		
	}
	
	/**
	 * Method to run the action in a new thread.
	 * 
	 * @param  action The flag
	 * @param  text The displayed action message
	 * @param  next The next displayable after the thread has completed
	 */
	public void runAction(String action, String text, Displayable next)
	{
		// The thread is handed to the status canvas, which starts it once shown, so the action's
		// own screen change or alert comes after it. With a null next, no progress screen
		// appears, the thread starts at once and any screen change is left to the action.
		Thread t = new ActionThread(this, action);
		
		if (next != null)
		{
			this.setScreen(new StatusCanvas(this, t, next, text));
		}
		else
		{
			t.start();
		}
	}
	
	/**
	 * Method to start a polling task.
	 * 
	 * @param action The flag
	 */
	public void startPolling(String action)
	{
		//get task
		Object task = ChatClient.pollTasks.get(action);
		
		// One task per action: it is cached in ChatClient.pollTasks under the action string, so
		// a start while one is running does nothing. refreshSpeed is in seconds, so 5 gives a 5000
		// ms period, and pollRunLimit becomes the run limit.
		if (task == null)
		{
			//create task
			task = new PollTask(action, ChatClient.pollRunLimit, this);
			((PollTask) task).start(ChatClient.refreshSpeed * 1000);
			
			//cache task
			ChatClient.pollTasks.put(action, task);
		}
	}
	
	/**
	 * Method to stop a polling task.
	 * 
	 * @param action The flag
	 */
	public void stopPolling(String action)
	{
		//get task
		Object task = ChatClient.pollTasks.get(action);
		
		// Removing the entry lets the next startPolling build a new task; a cancelled TimerTask
		// cannot be scheduled again. An action with no entry is ignored.
		if (task != null)
		{
			//stop the task
			((PollTask) task).stop();
			
			//remove
			ChatClient.pollTasks.remove(action);
		}
	}
	
	/**
	 * Method to show an alert that expires after 3 sec.
	 * 
	 * @param text The message
	 * @param returnTo The next displayable
	 */
	public static void showTimedMessage(String text, Displayable returnTo)
	{
		Alert a = new Alert(Strings.APP_TITLE_SHORT, text, null, null); 
		a.setTimeout(3000);
		
		showAlert(a, returnTo);
	}
	
	/**
	 * Method to show an alert that does not expire.
	 * 
	 * @param text The message
	 * @param returnTo The next displayable
	 */
	public static void showMessage(String text, Displayable returnTo)
	{
		Alert a = new Alert(Strings.APP_TITLE_SHORT, text, null, null); 
		a.setTimeout(Alert.FOREVER);
		
		showAlert(a, returnTo);
	}
	
	/**
	 * Method to connect to the server.
	 * 
	 * @throws Exception
	 */
	private void connect() throws Exception
	{
		//load config settings
		ChatClient.loadConfig();
	    
		//load user's saved refresh speed
	    String opt = ChatClient.loadRecord(5);
	    		
	    // An empty record 5 means no saved speed. Otherwise it must hold an integer, or parseInt
	    // throws and the login branch shows its network message.
	    if (opt.equals(""))
	    {
	    	//new user, load default setting
		    ChatClient.refreshSpeed = ChatClient.mediumSpeed;
	    }
	    else
	    {
	    	//switch user's preference
		    RefreshSpeedForm.applySpeed(Integer.parseInt(opt));
	    }
	    
		// When noticeFlag is "Y", noticeText is shown as a non-expiring alert that then
		// leads to the sign-in form.
		if (ChatClient.noticeFlag.equals(ChatClient.STATE_Y))
    	{
    		this.showMessage(ChatClient.noticeText, this.signInForm);    		
    	}		    	
		else
		{
		    setScreen(signInForm);
		}
	}
	
	/**
	 * Method to do the sign in.
	 * 
	 * @throws Exception
	 */
	private void signIn() throws Exception
	{		    		    		    	
    	//get user name and password
    	String loginName = this.signInForm.nameField.getString().trim();
    	// An empty name or password is sent as a single space; the name is trimmed, the password
    	// is not.
    	if (loginName.equals("")) loginName = " ";
    	String password = this.signInForm.passwordField.getString();
    	if (password.equals("")) password = " ";
    	ChatClient.loginName = loginName;
		ChatClient.password = password;
		
		boolean result = ChatClient.login();
		
		// A false result becomes an exception with SIGN_IN_FAILED as its message, which
		// ActionThread matches to show the sign-in failure alert.
		if (!result)
		{
			//prepare for feedback
			throw new Exception(SIGN_IN_FAILED);
		}
		else
		{
			//show friend list
			this.friendList.refreshList();

		    //go to friend list
		    this.setScreen(this.friendList);
		}
	}
	
	/**
	 * Method to send a message and load the chat.
	 * 
	 * @throws Exception
	 */
	private void joinChat() throws Exception
	{
		String text = this.messageForm.messageField.getString();
		
		if (text.length() == 0) text = " ";
		
		// The reply is either SESSION_NOT_EXIST or the session token to use from now on. For a new
		// chat the token sent is "newId".
		String result = ChatClient.sendMessage(ChatClient.loginToken, ChatClient.sessionToken, text, "BLUE", ChatClient.chatLastIndex);
		
		if (!result.equals(ChatClient.SESSION_NOT_EXIST)) //session exists
		{
			// chatLastIndex is re-read for the new token so the next poll continues from that
			// session's last index.
			ChatClient.sessionToken = result;
			
			//reset the pointer
			ChatClient.chatLastIndex = ((String) ChatClient.sessionLastIndex.get(ChatClient.sessionToken));
			
			Vector v = this.chatForm.parseChatLog(ChatClient.sessionToken);
			this.chatForm.addMessages(v);
	
			//clear field
			this.messageForm.messageField.setString("");
			
			// A pending chat request replaces the screen switch: the alert, once dismissed, leads
			// to the chat form, past setScreen, so the chat starts its polling when shown. The flag
			// is cleared so each request alerts once.
			if (ChatClient.hasPendingAlert)
			{
				this.chatForm.pollWhenShown = true;
				this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.chatForm);

				ChatClient.hasPendingAlert = false;
			}
			else
			{
				//show chat form
				this.setScreen(this.chatForm);
			}
		}
		else
		{
			this.showTimedMessage(Strings.CHAT_ENDED_MSG, this.chatForm);
		}
	}
	
	/**
	 * Method to refresh the chat session.
	 * 
	 * @throws Exception
	 */
	private void refreshChat() throws Exception
	{
		String result = ChatClient.pollMessages(ChatClient.sessionToken, ChatClient.chatLastIndex);

		if (!result.equals(ChatClient.SESSION_NOT_EXIST))
		{
			ChatClient.sessionToken = result;
			
			//reset the pointer
			ChatClient.chatLastIndex = ((String) ChatClient.sessionLastIndex.get(ChatClient.sessionToken));
			
			Vector v = this.chatForm.parseChatLog(ChatClient.sessionToken);
			this.chatForm.addMessages(v);			

			if (ChatClient.hasPendingAlert)
			{
				this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.chatForm);

				ChatClient.hasPendingAlert = false;
			}
			else
			{
				// The switch happens only when another screen is showing, so a poll pulls the user
				// back to the chat.
				if (!(this.getCurrentScreen() instanceof ChatCanvas))
				{
					//show chat form
					this.setScreen(this.chatForm);
				}
				
				this.chatForm.repaint();
			}
		}
		else
		{
			this.showTimedMessage(Strings.CHAT_ENDED_MSG, this.chatForm);
		}
	}
	
	/**
	 * Method to load the friend list.
	 * 
	 * @throws Exception
	 */
	private void loadFriends() throws Exception
	{
		//load friend list
		ChatClient.refreshFriendList();
		
		this.friendList.refreshList();
		
		if (ChatClient.hasPendingAlert)
		{
			// the alert leads to the friend list past setScreen
			this.startPolling(ACTION_UPDATE_FRIENDS);
			this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.friendList);

			ChatClient.hasPendingAlert = false;
		}
		else
		{
			//show friend list
			this.setScreen(this.friendList);
		}
	}
	
	/**
	 * Method to update the friend list.
	 * 
	 * @throws Exception
	 */
	private void updateFriendList() throws Exception
	{
		ChatClient.pollFriendList();
		
		// friendsByLogin holds only the changes from this poll and is cleared after being applied,
		// so they are not applied twice. Unlike loadFriends, no screen switch happens here.
		this.friendList.updateEntries(ChatClient.friendsByLogin);
		
		ChatClient.friendsByLogin.clear();
		
		if (ChatClient.hasPendingAlert)
		{
			this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.friendList);

			ChatClient.hasPendingAlert = false;
		}
	}
	
	/**
	 * Method to open the chat list.
	 * 
	 * @throws Exception
	 */
	private void openChatList() throws Exception
	{				
		// Cleared first so only a request reported by this fetch raises the alert below.
		ChatClient.hasPendingAlert = false;
		
		ChatClient.fetchStatusUpdate();

		//fetch sessions
		this.sessionListForm.refreshChats();

		if (ChatClient.hasPendingAlert)
		{
			this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.sessionListForm);

			ChatClient.hasPendingAlert = false;
		}
		else if (!(this.getCurrentScreen() instanceof ChatListScreen))
		{
			//show chat list
			this.setScreen(this.sessionListForm);
		}
	}
	
	/**
	 * Method to add/remove a friend.
	 * 
	 * @throws Exception
	 */
	private void addFriend() throws Exception
	{
		//execute action
		if (FriendList.isAddingFriend)
		{
			//add
			ChatClient.addFriend(FriendList.pendingFriendId);
		}
		else
		{
			//remove
			ChatClient.removeFriend(FriendList.pendingFriendId);
		}
		
		//refresh screen
		this.friendList.refreshList();
		
		if (ChatClient.hasPendingAlert)
		{
			// the alert leads to the friend list past setScreen
			this.startPolling(ACTION_UPDATE_FRIENDS);
			this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.friendList);

			ChatClient.hasPendingAlert = false;
		}
		else
		{
			//show friend list
			this.setScreen(this.friendList);
		}
	}
	
	/**
	 * Method to change the user's name.
	 * 
	 * @throws Exception
	 */
	private void changeName() throws Exception
	{
		ChatClient.setDisplayName(FriendList.newDisplayName);
		
		//refresh screen
		this.friendList.refreshList();
		
		if (ChatClient.hasPendingAlert)
		{
			// the alert leads to the friend list past setScreen
			this.startPolling(ACTION_UPDATE_FRIENDS);
			this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.friendList);

			ChatClient.hasPendingAlert = false;
		}
		else
		{
			//show friend list
			this.setScreen(this.friendList);
		}
	}
	
	/**
	 * Method to change the user's status.
	 * 
	 * @throws Exception
	 */
	private void changeStatus() throws Exception
	{
		ChatClient.setStatus(FriendList.newStatusIndex);
		
		//refresh screen
		this.friendList.refreshList();
		
		if (ChatClient.hasPendingAlert)
		{
			// the alert leads to the friend list past setScreen
			this.startPolling(ACTION_UPDATE_FRIENDS);
			this.showMessage(ChatClient.pendingAlert + Strings.CHAT_REQUEST_MSG, this.friendList);

			ChatClient.hasPendingAlert = false;
		}
		else
		{
			//show friend list
			this.setScreen(this.friendList);
		}
	}
	
	/**
	 * Method to end a chat.
	 * 
	 * @throws Exception
	 */
	private void endChat() throws Exception
	{
		//close the session to update the log
		ChatClient.closeSession(this.sessionListForm.selectedChatKey);
		
		//update status
		this.sessionListForm.refreshChats();
		
		//show session
		this.setScreen(this.sessionListForm);
	}

	/**
	 * Method to load the emoticons.
	 * 
	 * @throws Exception
	 */
	private void loadEmoticons() throws Exception
	{
		ChatClient.loadEmoticons();
	}
	
	/**
	 * Method to sign out and the reset all fields.
	 * 
	 * @throws Exception
	 */
	private void signOut() throws Exception
	{
		ChatClient.signOut();
		
		//reset form fields
		this.signInForm.passwordField.setString(ChatClient.loadRecord(ChatClient.PASSWORD_SLOT));
		this.friendList.clearList();
		this.sessionListForm.clearList();
		this.chatForm.clearMessages();
		
		this.setScreen(this.startForm);
	}
	
	/**
	 * Method to send the feedback and show the reply.
	 * 
	 * @throws Exception
	 */
	private void sendFeedback() throws Exception
	{
		// An empty saved name is sent as "n".
		String name = ChatClient.loadRecord(ChatClient.NAME_SLOT).equals("") ? "n" : ChatClient.loadRecord(ChatClient.NAME_SLOT);
		
		// The alert text is the reply returned by sendSupportComment.
		this.showTimedMessage(ChatClient.sendSupportComment(this.startForm.feedbackText, name), this.startForm);
	}

	/**
	 * Polling task for the client
	 *
	 */
	public static class PollTask extends TimerTask 
	{
		private String action;
		/**
		 * Each task owns its own Timer, so every active poll action has its own background thread.
		 */
		private Timer timer;
		private int runCount;
		private int maxRuns;
		private MsnController controller;
		
		/**
		 * Constructor with action and run limit
		 * 
		 * @param action The flag
		 * @param maxRuns The number of runs before the task snoozes
		 * @param controller The MSN Controller
		 */
		public PollTask(String action, int maxRuns, MsnController controller) 
		{
			//initialize the timer
			this.runCount = 0;
			this.controller = controller;
			this.action = action;
			this.timer = new Timer();
			this.maxRuns = maxRuns;			
		}
			
		/**
		* Starts the timer for the first time.
		* 
		* @param delay The refresh rate
		*/
		public void start(int delay) 
		{
			// The first run comes after 1000 ms, then every delay ms counted from when the
			// previous run actually started, since this schedule form is fixed-delay. A TimerTask
			// can be scheduled only once, so call start once per instance.
			this.timer.schedule(this, 1000, delay);
		}
		
		public void run() 
		{
			// Any exception from a poll ends this task silently. Polling for the action resumes
			// only when startPolling is called again, for example on the next move into the
			// matching screen.
			try {

				// refreshHalted is a one-shot signal: the first poll task to see it stops itself
				// and clears the flag, so any other running poll tasks keep going.
				if (ChatClient.refreshHalted)
				{
					//stop the thread
					controller.stopPolling(action);
					this.stop();
					
					//reset flag
					ChatClient.refreshHalted = false;
					
					return;
				}
			
				// runCount counts only runs that finished without an exception, so the task
				// snoozes after maxRuns successful polls. With maxRuns 20 and a 5-second speed,
				// the 21st run, at 1 + 20 × 5 = 101 seconds, snoozes. A maxRuns of 0 snoozes on
				// the first run, and a negative one never snoozes.
				if (runCount == maxRuns)
				{
					//stop the thread
					controller.stopPolling(action);
					
					//wait for the alert to finish
					while (controller.getCurrentScreen() instanceof Alert)
					{
						// Waits on the timer thread while an alert is showing, so the snooze
						// canvas returns to the screen under the alert and not to the alert
						// itself.
						Thread.sleep(1000);
					}
						
					//shutdown screen
					StatusCanvas c = new StatusCanvas(this.controller, null, controller.getCurrentScreen(), Strings.SNOOZE_LABEL);
					c.setBackground(0xEDFFE8);
					// Going through setScreen also stops friend list or chat polling if the screen
					// being left is one of those. This task's own cache entry is already gone, so
					// stopping it again does nothing.
					controller.setScreen(c);
					
					this.stop();
					
					return;
				}
				
				// Only these three actions are polled; any other action does nothing but still
				// counts as a run.
				if (action.equals(ACTION_REFRESH_CHAT))
				{
					controller.refreshChat();
				}
				else if (action.equals(ACTION_UPDATE_FRIENDS))
				{
					controller.updateFriendList();
				}
				else if (action.equals(ACTION_OPEN_CHAT_LIST))
				{
					controller.openChatList();
				}
				
				runCount++; 
		
			} catch (Exception e) {
				
				//stop the thread
				controller.stopPolling(action);
				this.stop();
			}
		}
		
		/**
		 * Stops the timer and the task
		 * 
		 */
		public void stop() 
		{
			// Cancelling the Timer ends its background thread. Repeated calls, as when run calls
			// stopPolling and then stop, have no further effect.
			this.timer.cancel();
			this.cancel();
		}
	}
	
	/**
	 * Thread to run an action
	 *
	 */
	static class ActionThread extends Thread
	{
		private String action;
		private MsnController controller;
		
		/**
		 * Constructor with action
		 * 
		 * @param controller The MsnController
		 * @param action The flag of the action to run
		 */
		public ActionThread(MsnController controller, String action)
		{
			this.controller = controller;
			this.action = action;
		}
		
		/**
		 * Method for the new thread.
		 */
		public void run()
		{
			// Actions are matched by string value. ACTION_UPDATE_FRIENDS has no branch here and
			// runs only from PollTask. A failure outside the login catch is told in the catch
			// below.
			try
			{
				//connect
				if (action.equals(ACTION_CONNECT))
				{					
					try
					{
						this.controller.connect();				    
					}					    
				    catch (Exception ex)
				    {
				    	// Any failure in login, including a bad saved speed, returns to the start
				    	// form with this message; a server code has shown its own alert instead.
				    	if (!ChatClient.MSN_END.equals(ex.getMessage()))
				    	{
				    		MsnController.showTimedMessage(Strings.NETWORK_ERROR_MSG, this.controller.startForm);
				    	}
				    }
				}
				
				//sign in				    
			    else if (action.equals(ACTION_SIGN_IN))
			    {
			    	try
			    	{
			    		this.controller.signIn();	
			    	}
				    catch (Exception ex)
				    {
				    	// A failure carrying SIGN_IN_FAILED shows the sign-in alert; any other goes on
				    	// to the catch below.
				    	if (SIGN_IN_FAILED.equals(ex.getMessage()))
				    	{
				    		MsnController.showTimedMessage(Strings.SIGN_IN_FAILED_MSG, this.controller.signInForm);
				    	}
				    	else
				    	{
				    		throw ex;
				    	}

				    }
			    }
			    
			    //join chat
			    else if (action.equals(ACTION_JOIN_CHAT))
			    {
			    	this.controller.joinChat();
			    }
			    
			    //refresh chat
			    else if (action.equals(ACTION_REFRESH_CHAT))
			    {
			    	this.controller.refreshChat();
			    }
			    
			    //load friend list
			    else if (action.equals(ACTION_LOAD_FRIENDS))
			    {
			    	this.controller.loadFriends();
			    }
			    
			    //open chat list
			    else if (action.equals(ACTION_OPEN_CHAT_LIST))
			    {					
					this.controller.openChatList();
			    }
			    
			    //add/remove friend
			    else if (action.equals(ACTION_ADD_FRIEND))
			    {
			    	this.controller.addFriend();
			    }
			    
			    //change info
			    else if (action.equals(ACTION_CHANGE_NAME))
			    {
			    	this.controller.changeName();
			    }
			    
			    //change status
			    else if (action.equals(ACTION_CHANGE_STATUS))
			    {
			    	this.controller.changeStatus();
			    }
			    
			    //end chat
			    else if (action.equals(ACTION_END_CHAT))
			    {
			    	this.controller.endChat();
			    }
			    
			    //load emoticons
			    else if (action.equals(ACTION_LOAD_EMOTICONS))
			    {
			    	this.controller.loadEmoticons();
			    }
			    
			    //sign out
			    else if (action.equals(ACTION_SIGN_OUT))
			    {
			    	this.controller.signOut();
			    }
			    
			    //send feedback
			    else if (action.equals(ACTION_SEND_FEEDBACK))
			    {
			    	this.controller.sendFeedback();
			    }

			}
			catch(Exception e)
			{
				// Told over the progress screen, which a key then leaves; a server code has shown
				// its own alert.
				if (!ChatClient.MSN_END.equals(e.getMessage()))
				{
					MsnController.showTimedMessage(Strings.NETWORK_ERROR_MSG, this.controller.getCurrentScreen());
				}
			}
		}
	}
}
