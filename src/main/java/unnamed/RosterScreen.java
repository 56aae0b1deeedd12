/*
 * Keeps the roster's contacts and its visible rows. contacts holds every ChatContact in the order
 * it was added. visibleIndexes holds, for each list row, the Integer index of that row's contact,
 * so rows can move or be hidden while contact indexes stay fixed. Presence and contact updates go
 * through refreshRow, which moves one row, while rebuildList redraws them all; both place rows
 * through addRow and isOnTop.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main contact list. Each row maps through visibleIndexes to its contact in contacts; the row
 * icon is the contact's status code, or 5 while it has an unread message.
 */
public class RosterScreen extends ItemList
{
	/**
	 * Status codes double as indexes into the image strip, whose icons are loaded from
	 * /images/<code>.png.
	 */
	public static int ONLINE = 0;
	public static int OFFLINE = 6;
	public static int UNAVAILABLE = 7;

	public Vector contacts = new Vector();
	public Vector visibleIndexes = new Vector();
	public boolean alerts = false;

	private Colibry client;

	private int unreadCount = 0;
	private boolean showOffline = true;
	private boolean connecting = false;

	public RosterScreen(String title, Colibry client)
	{
		super(title);

		this.client = client;

		ImageStrip strip = new ImageStrip();

		try
		{
			// Loads 0.png to 7.png in order; a failed load ends the loop and prints a message, so
			// the strip keeps only the icons loaded before it.
			for (int i = 0; i < 8; i++)
				strip.addImage(Image.createImage("/images/" + i + ".png"));
		}
		catch (Exception e)
		{
			System.out.print("icons error load!");
		}

		setImageStrip(strip);
		// The own status starts as ONLINE, and the second and third header icons both use image 5.
		setFirstIcon(strip.getImage(ONLINE));
		setSecondIcon(strip.getImage(5));
		thirdIcon = strip.getImage(5);
	}

	public void setUnreadCount(int count)
	{
		unreadCount = count;
	}

	public int getUnreadCount()
	{
		return unreadCount;
	}

	public void setShowOffline(boolean value)
	{
		showOffline = value;
	}

	public boolean isShowOffline()
	{
		return showOffline;
	}

	public void setConnecting(boolean value)
	{
		connecting = value;
	}

	public boolean isConnecting()
	{
		return connecting;
	}

	public void setAlerts(boolean value)
	{
		alerts = value;
	}

	/** Shows the own status icon in the header. */
	public void setStatus(int code)
	{
		setFirstIcon(getImageStrip().getImage(code));
		repaint();
	}

	public void reset()
	{
		setStatus(ONLINE);
		setActiveMarker(false);
	}

	public void updateTitle(String title)
	{
		setListTitle(title);
	}

	/** The new message marker. */
	public void setComposing(boolean value)
	{
		setSecondIconVisible(value);
		repaint();
	}

	public void setActiveMarker(boolean value)
	{
		setSecondIconVisible(value);
		setThirdIconVisible(value);
		repaint();
	}

	public synchronized int indexOfJid(String bareJid)
	{
		// Linear search on the exact bare JID string; -1 when absent.
		for (int i = 0; i < contacts.size(); i++)
		{
			if (((ChatContact) contacts.elementAt(i)).getBareJid().equals(bareJid))
				return i;
		}

		return -1;
	}

	/** Returns the contact with the JID's bare JID, appending a new one when there is none. */
	public synchronized ChatContact findContact(String jid)
	{
		// Reduces the JID to its bare form first, so a full JID with a resource finds the same
		// contact. A new contact is appended at the end, which keeps all earlier indexes valid.
		String bareJid = new ChatContact(jid).getBareJid();
		int index = indexOfJid(bareJid);

		if (index == -1)
		{
			contacts.addElement(new ChatContact(bareJid));
			index = contacts.size() - 1;
		}

		return (ChatContact) contacts.elementAt(index);
	}

	public synchronized boolean isSubscribed(String jid)
	{
		int index = indexOfJid(new ChatContact(jid).getBareJid());

		if (index == -1)
			return false;

		String sub = ((ChatContact) contacts.elementAt(index)).getSubscription();

		// Only "both" and "to" count as subscribed; an unknown JID gives false.
		return sub.equals("both") || sub.equals("to");
	}

	public synchronized ChatContact getSelectedContact()
	{
		int row = getSelectedIndex();

		if (row == -1)
			return null;

		// The list row goes through visibleIndexes to the contact index; -1 means no row is
		// selected.
		return (ChatContact) contacts.elementAt(((Integer) visibleIndexes.elementAt(row)).intValue());
	}

	public String getSelectedJid()
	{
		ChatContact c = getSelectedContact();

		return (c != null) ? c.getBareJid() : null;
	}

	/** Redraws every row: online and unread contacts on top, offline ones at the bottom. */
	public synchronized void rebuildList()
	{
		// The first pass adds the on-top contacts and the second pass adds the rest, each in
		// contacts order; addRow with top false appends, so this order holds.
		pause();
		clear();

		for (int i = 0; i < contacts.size(); i++)
		{
			if (isOnTop((ChatContact) contacts.elementAt(i)))
				addRow(i, false);
		}

		for (int i = 0; i < contacts.size(); i++)
		{
			if (!isOnTop((ChatContact) contacts.elementAt(i)))
				addRow(i, false);
		}

		resume();
	}

	public synchronized void clear()
	{
		clearItems();
		visibleIndexes.removeAllElements();
	}

	public synchronized void clearContacts()
	{
		contacts.removeAllElements();
		clear();
	}

	public void updateContact(ChatContact c, int index, int oldStatus, int newStatus)
	{
		refreshRow(index);
	}

	public synchronized void addOrUpdateContact(ChatContact c)
	{
		// indexOf finds the contact by equals; an unknown contact is appended.
		int index = contacts.indexOf(c);

		if (index == -1)
		{
			contacts.addElement(c);
			index = contacts.size() - 1;
		}

		// A contact with nothing pending leaves openChats, and once that list is empty the new
		// message marker is hidden.
		if (!c.hasPending())
			client.openChats.removeElement(c.getBareJid());

		if (client.openChats.isEmpty())
			setComposing(false);

		refreshRow(index);
	}

	public synchronized void setStatusText(int index, String nick)
	{
		((ChatContact) contacts.elementAt(index)).setNickname(nick);
		refreshRow(index);
	}

	/**
	 * Applies the status of a presence to the contact with the sender's bare JID; a sender that
	 * is not in the roster changes nothing.
	 */
	public synchronized void handlePresence(PresenceElement presence)
	{
		String type = presence.getAttribute("type");
		int status;

		// A missing type or "available" means online and "unavailable" means offline. Any other
		// type, such as a subscription request, returns before any contact is touched.
		if (type == null || type.equals("available"))
			status = RoomRosterScreen.STATUS_ONLINE;
		else if (type.equals("unavailable"))
			status = RoomRosterScreen.STATUS_UNAVAILABLE;
		else
			return;

		Vector elements = presence.getChildren();

		// Runs only while the status is still online, so the first known show value ends the loop;
		// an unknown value leaves the contact online.
		for (int i = 0; status == RoomRosterScreen.STATUS_ONLINE && elements != null && i < elements.size(); i++)
		{
			XmlElement element = (XmlElement) elements.elementAt(i);

			if (element.getTagName().equals("show"))
			{
				String show = element.getText();

				if (show.equals("away"))
					status = RoomRosterScreen.STATUS_AWAY;
				else if (show.equals("xa"))
					status = RoomRosterScreen.STATUS_XA;
				else if (show.equals("chat"))
					status = RoomRosterScreen.STATUS_CHAT;
				else if (show.equals("dnd"))
					status = RoomRosterScreen.STATUS_DND;
			}
		}

		// A sender not in contacts is ignored; a presence never adds a contact.
		int index = indexOfJid(new ChatContact(presence.getAttribute("from")).getBareJid());

		if (index == -1)
			return;

		ChatContact c = (ChatContact) contacts.elementAt(index);
		String sub = c.getSubscription();

		// An unavailable contact whose subscription is neither "both" nor "to" gets this class's
		// UNAVAILABLE code, and so icon 7.
		if (status == RoomRosterScreen.STATUS_UNAVAILABLE && !sub.equals("both") && !sub.equals("to"))
			status = UNAVAILABLE;

		// The value setStatus(-1) returns is taken as the status before the change and compared
		// with the new one below.
		int oldStatus = c.setStatus(-1);
		c.setStatus(status);

		// The online sound plays only with alerts on, and only when the status crosses from at or
		// above OFFLINE_THRESHOLD to below it.
		if (alerts && oldStatus >= RoomRosterScreen.OFFLINE_THRESHOLD && status < RoomRosterScreen.OFFLINE_THRESHOLD)
			Colibry.alertManager.playOnline();

		refreshRow(index);
	}

	public void onFire()
	{
		client.commandAction(List.SELECT_COMMAND, this);
	}

	public void onKeyPressed(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM0)
			client.openChat(true);
		else if (keyCode == Canvas.KEY_STAR)
			client.openChat(false);
	}

	/** Online and unread contacts stand on top. */
	private boolean isOnTop(ChatContact c)
	{
		// Reads the status through setStatus(-1), the same way handlePresence does.
		return c.setStatus(-1) < RoomRosterScreen.OFFLINE_THRESHOLD || c.hasPending();
	}

	/** Adds the contact's row when the row rule shows it: on top or at the bottom. */
	private void addRow(int index, boolean top)
	{
		ChatContact c = (ChatContact) contacts.elementAt(index);
		// A contact with pending messages shows OFFLINE_THRESHOLD as its icon code instead of its
		// status.
		int code = c.hasPending() ? RoomRosterScreen.OFFLINE_THRESHOLD : c.setStatus(-1);

		// With showOffline off, a contact that is neither online nor unread gets no row and no
		// visibleIndexes entry.
		if (!isOnTop(c) && !showOffline)
			return;

		// With top set, an on-top contact goes to row 0; an empty list and any bottom contact take
		// the end.
		if (top && isOnTop(c) && size() > 0)
		{
			insertItem(0, c.getDisplayName(), code, false);
			visibleIndexes.insertElementAt(new Integer(index), 0);
		}
		else
		{
			addItem(c.getDisplayName(), code, false);
			visibleIndexes.addElement(new Integer(index));
		}
	}

	/**
	 * Drops the contact's row, if any, and adds it again by the row rule; the highlight stays on
	 * the contact it was on.
	 */
	private synchronized void refreshRow(int index)
	{
		// The selection is remembered as a contact index, not a row. If rows map to contacts [2,
		// 0, 1] with row 1 (contact 0) selected, refreshing an on-top contact 1 gives [1, 2, 0],
		// and the highlight moves to row 2, still contact 0.
		int row = visibleIndexes.indexOf(new Integer(index));
		int selected = getSelectedIndex();
		// A selection outside visibleIndexes remembers null, so indexOf then finds no row and the
		// selection is left as it is.
		Object selectedContact = (selected >= 0 && selected < visibleIndexes.size())
			? visibleIndexes.elementAt(selected) : null;

		pause();

		if (row != -1)
		{
			visibleIndexes.removeElementAt(row);
			removeItem(row);
		}

		addRow(index, true);
		row = visibleIndexes.indexOf(selectedContact);

		if (row != -1)
			setSelectedIndex(row);

		resume();
	}
}
