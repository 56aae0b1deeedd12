package unnamed;

import com.telvora.mimmo.Colibry;

import java.util.Vector;

import javax.microedition.lcdui.Alert;

public class SearchResultScreen extends ItemList {
	
	private Vector contacts;
	
	private int rosterOffset = 0;
	
	private int rosterWidth = 0;
	
	/** A list of known XMPP contact data attributes, used in this
	 * class only for display. */
	private String [] infoKeys = {"email",
		"nick", "first", "last", "status",
		"authreq"};
	
	/** The owning client. */
	private Colibry client;
	
    /** Shows the selected contact's details. */
    public void onFire () {
        // The alert holds the username, then one "key: value" line per entry of infoKeys, in that
        // order.
        client.display.setCurrent(new Alert("Show",
			buildContactInfo(), null, null));
    }
    
	public SearchResultScreen (String title, Colibry client) {
		super(title);
		// The strip is taken through the parameter, so client.rosterScreen must already exist; the
		// client field is set only afterwards.
		this.contacts = new Vector();
		
		// get roster screen's icons
		this.setImageStrip(client.rosterScreen.getImageStrip());
		this.client = client;
	}
	
	public synchronized void clearContacts () {
		try {
			this.clearItems();
			this.contacts.removeAllElements();
		} catch (Exception exc) {}
	}
	
	public ContactData getSelectedContact () {
		int index = getSelectedIndex();
		if (index != -1) {
			// contacts must stay in the same order as the list items; addContacts() adds to both
			// only when a matching item is shown.
			return (ContactData)contacts.elementAt(index);
		}
		return null;
	}
	
	public String buildContactInfo () {
		StringBuffer str = new StringBuffer("");
		str.append(getSelectedContact().getUsername());
		str.append('\n');
		// Each of the six keys must be present in every contact's attributes, or getAttribute()
		// will fail.
		for (int x = 0; x < this.infoKeys.length; x++) {
			str.append(this.infoKeys[x]);
			str.append(": ");
			str.append(getSelectedContact().getAttribute(this.infoKeys[x]));
			str.append('\n');
		}
		return str.toString();
	}
	
	public synchronized void addContacts (Vector contacts) {
		// Null or empty input changes nothing.
		if (contacts == null
		|| contacts.size() < 1) {
			return;
		}
		if (this.contacts == null) {
			this.contacts = new Vector();
		}
		int size = contacts.size();
		for (int x = 0; x < size; x++) {
			// Each element must be a ContactData. It is stored before its row is added, so
			// contacts and rows keep the same order.
			ContactData contact = (ContactData)contacts.elementAt(x);

			this.contacts.addElement(contact);
			// authreq "yes" takes priority over the status; any status but online shows as
			// offline, so every stored contact has its list item.
			if (contact.getAttribute("authreq").equals("yes")) {
				// authreq yes: no, even if contact is
				// shown as online!
				addItem(contact.getUsername(),
					RosterScreen.UNAVAILABLE, false);
			} else {
				if (contact.getAttribute("status").equals("online")) {
					addItem(contact.getUsername(),
						RosterScreen.ONLINE, false);
				} else {
					addItem(contact.getUsername(),
						RosterScreen.OFFLINE, false);
				}
			}
		}
	}
}
