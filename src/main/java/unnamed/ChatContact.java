package unnamed;

import java.util.Vector;

public class ChatContact {
	private Vector messages = new Vector();
    private int currentIndex = 0;
	private int pendingIndex = -1;
	private int lastReadIndex = -1;
	/** The contact's JID. */
	private String jid;
    private String nickname;
	private int status = 0;
	/** The subscription status of this buddy, used for determining whether we / he
	 * will receive presence notifications. */
	private String subscription;
	
    public void onPresence (String msg) {
	}
	
	/** Creates a contact with an empty JID and nickname
	 * and an empty message list.
	 */
	public ChatContact () {
		jid = "";
		nickname = "";

		this.status = RoomRosterScreen.SUBSCRIPTION_NONE;
		this.subscription = "none";
	}
	
	/** Creates a contact with the given JID and nickname.
	 */
	public ChatContact (String jid, String nick) {
		this.jid = jid;
		this.nickname = nick;
		this.status = RoomRosterScreen.SUBSCRIPTION_NONE;
		this.subscription = "none";
	}
	
	/** Full constructor.
	 */
	public ChatContact (String jid, String nick, String sub) {
		this.jid = jid;
		this.nickname = nick;
		this.status = RoomRosterScreen.SUBSCRIPTION_NONE;
		
		// apply business logic
		if (sub != null) {
			// A "both" or "to" subscription turns no subscription into unavailable, but only while
			// the status is still at the starting value.
			if ((sub.toLowerCase().equals("both")
			  || sub.toLowerCase().equals("to"))
			&& this.status == RoomRosterScreen.SUBSCRIPTION_NONE) {
				this.status = RoomRosterScreen.STATUS_UNAVAILABLE;
			}
			// fill subscription type
			this.subscription = new String(sub.toLowerCase());
		} else {
			this.subscription = "none";
		}
		
	}
	
	/** Constructor for direct setting of JID and creation of an
	 * empty message list. Sets the nickname to the username.
	 *
	 */
	public ChatContact (String jid) {		
		this.jid = jid;
		// The JID must be set before this line because getUsername() reads it; a JID with no '@'
		// gives a null nickname.
		this.nickname = getUsername();
		
		this.status = RoomRosterScreen.SUBSCRIPTION_NONE;
		this.subscription = "none";
	}
	
	/** Returns the service string, leading '@' excluded,
	 * of a user. The returned string is lower-cased.
	 *
	 */
	public String getDomain () {
		return jid.substring(
			jid.indexOf('@') +1,
			(jid.indexOf('/') == -1 ? jid.length() : 
				jid.indexOf('/')))
			.toLowerCase();
	}
	
	/** Returns the JID associated with this message list's
	 * contact, as it was set.
	 */
	public String getJid () {
		return jid;
	}
	
	/** Guess what? Returns the bare JID. The returned string
	 * is lower-cased.
	 */
	public String getBareJid () {
		int index = jid.indexOf('/');
		if (index == -1)
			return jid.toLowerCase();
		return jid.substring(0, index).toLowerCase();
	}
	
	/** Returns the nickname associated with this message list's
	 * user. */
	public String getNickname () {
		return nickname;
	}
	
	/** Returns the most appropriate contact label. */
	public String getDisplayName () {
		if (nickname == null) {
			return this.getUsername();
		} else if (nickname.trim().length() == 0) {
			return this.getUsername();
		} else {
			return nickname;
		}
	}
	
	/** Returns the resource of a full JID; or null for bare
	 * JIDs.
	 */
	public String getResource () {
		int index = jid.indexOf('/');
		if (index == -1)
			return null;
		return jid.substring(index +1);
	}
	
	/** Returns the subscription status of this buddy. */
	public String getSubscription () {
		return subscription.toLowerCase();
	}

	/** Returns a service's type.
	 *
	 *	@return	1 for ICQ, 2 for Yahoo, 3 for MSN, 4 for AIM;
	 *			or 0 for any other service.
	 */
	public int getServiceType () {
		String domain = getDomain();
		// Domains are matched by substring, so "icq.x.org" and "myicq.org" both give 1.
		if (domain.indexOf("icq.") != -1) {
			return 1;
		} else if (domain.indexOf("yahoo.") != -1 ) {
			return 2;
		} else if (domain.indexOf("msn.") != -1 ) {
			return 3;
		} else if (domain.indexOf("aim.") != -1 ) {
			return 4;
		}
		return 0;
	}
	
	/** Returns the username, or null if the JID has no '@'.
	 * The returned string is lower-cased.
	 */
	public String getUsername () {
		int index = jid.indexOf('@');
		if (index == -1)
			return null;
		return jid.substring(0, index).toLowerCase();
	}
	
	/** Returns true if this (current) contact is a service.
	 *
	 *	@return true if this (current) contact is a service.
	 */
	public boolean isService () {
		return jid.indexOf('@') == -1;
	}
	
	/** Returns true if the given address is a service,
	 * that is, has no '@'.
	 */
	public static boolean isServiceAddress (String jid) {
		return jid.indexOf('@') == -1;
	}	
	
	/** Sets the nickname associated with this message list's
	 * user.
	 */
	public void setNickname (String nick) {
		nickname = new String(nick);
	}
	
	/** Sets the user's subscription status.
	 *
	 */
	public void setSubscription (String sub) {
		if (sub == null) {
			return;
		}
		
		// apply business logic
		if ((sub.toLowerCase().equals("both")
		 || sub.equals("to"))
		&& this.status == RoomRosterScreen.SUBSCRIPTION_NONE) {
			this.status = RoomRosterScreen.STATUS_UNAVAILABLE;
		}
		
		// fill subscription type
		this.subscription = new String(sub);
	}
	
	/** Adds a message or system text to the room history. */
	public void addItem (String message, String timeString, String fromTo, int colour, boolean pending) {
		ChatMessage item = new ChatMessage();
		item.captionColor = colour;
		item.text = message;
		item.sender = fromTo;
		item.time = timeString;
		messages.addElement(item);
		if (pending) {
			pendingIndex = messages.size() -1;
		}
	}
	
	/** Clears the message history.
	 */
	public void clear () {
		messages.removeAllElements();
		pendingIndex = -1;
        lastReadIndex = -1;
		currentIndex = 0;
	}
	
	/** Returns true if and only the last message is not read at all. */
	public boolean hasPending () {
		// pendingIndex is the index of the latest pending message; lastReadIndex only grows
		// through setCurrentIndex().
		return pendingIndex > lastReadIndex;
	}
	
	public void selectLast (boolean scrollToPos) {
		if (!scrollToPos && messages.size() > 0) {
	        currentIndex = messages.size() -1;
	    }
	}
	
	/** Wrapper: Sets last read index as well. */
	public void setCurrentIndex (int value) {
        // lastReadIndex never goes down, so moving back through older messages keeps messages
        // counted as read.
        if (lastReadIndex < value && value != -1) {
            lastReadIndex = value;
        }
		currentIndex = value;
	}
	
    /** Returns the current message index. */
    public int getCurrentIndex () {
		return currentIndex;
	}

	/** Returns the all messages stored in this wrapper. */
	public Vector getItems () {
		return messages;
	}

	/** Returns a particular ChatMessage stored in this wrapper. */
	public ChatMessage getItem (int index) {
		return (ChatMessage)messages.elementAt(index);
	}
	
	/** Returns the count for the message history.
	 */
	public int getItemCount () {
		return messages.size();
	}
	
	/** Sets the contact's status code unless the value is
	 * negative, and returns the current status code. */
	public int setStatus (int status) {
		if (status > -1)
			this.status = status;
		return this.status;
	}
	
}
