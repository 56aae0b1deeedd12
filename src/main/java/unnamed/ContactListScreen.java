/*
 * Lists conference rooms and joins the one picked. addItem appends the room to rooms and its name
 * as a row, so row i and rooms element i are the same room, and clearContacts empties both. Firing
 * a row passes the room's bare JID to openChat. openChat sets up the room's chat and occupant
 * screens, marks the group chat joined, sends the join presence and shows the chat.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.util.Vector;

/** The rooms of the conference server. */
public class ContactListScreen extends ItemList
{
	private Colibry client;

	private Vector rooms = new Vector();

	public ContactListScreen(String title, Colibry client)
	{
		super(title);

		this.client = client;
	}

	public synchronized void clearContacts()
	{
		clearItems();
		rooms.removeAllElements();
	}

	public synchronized void addItem(ContactData room)
	{
		rooms.addElement(room);
		addItem(room.getAttribute("name"), -1, false);
	}

	/** Joins the room with the configured nick and shows it. */
	public void openChat(String roomJid)
	{
		String nick = client.chatNick;

		// With no chat nick set, the login user becomes the nick after the slash in the room JID.
		if (nick == null || nick.length() == 0)
			nick = client.loginUser;

		client.groupJid = new ChatContact(roomJid + "/" + nick);
		client.groupchatScreen = new ChatScreen(client.groupJid.getUsername(), client);
		// the room's text, which its message view takes as header
		client.groupchatScreen.appendText(client.groupJid.getUsername());
		client.conferenceHandler = new RoomRosterScreen(roomJid, client);
		client.groupchatJoined = true;

		// In XMPP multi-user chat, a presence with no type addressed to room/nick is the join.
		PresenceElement p = new PresenceElement();
		p.setAttribute("to", XmlText.escapeXml(client.groupJid.getJid()));
		client.connection.sendNode(p);

		client.display.setCurrent(client.groupchatScreen);
	}

	public void onFire()
	{
		int index = getSelectedIndex();

		if (index != -1)
			openChat(((ContactData) rooms.elementAt(index)).getBareJid());
	}

	public void onKeyPressed(int keyCode)
	{
		// Key code -8 goes back to the roster.
		if (keyCode == -8)
			client.display.setCurrent(client.rosterScreen);
	}
}
