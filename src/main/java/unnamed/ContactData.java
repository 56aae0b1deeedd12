/*
 * Reads contact details from the given attribute table, cutting the bare JID and username out of
 * its "jid" entry. Every lookup calls toString on the value, so each key asked for must be
 * present.
 */
package unnamed;

import java.util.Hashtable;

public class ContactData {
	private Hashtable attributes;
	
	public ContactData (Hashtable attributes) {
		this.attributes = attributes;
	}
	
	/** Returns the bare JID of this contact. */
	public String getBareJid () {
		String jid = attributes.get("jid").toString();
		int slash = jid.indexOf('/');
		if (slash == -1) {
			return jid;
		}
		// For "a@b/c" the slash sits at index 3, giving "a@b".
		return jid.substring(0, slash);
	}
	
	/** Returns the username. */
	public String getUsername () {
		String jid = attributes.get("jid").toString();
		int at = jid.indexOf('@');
		if (at == -1) {
			return null;
		}
		return jid.substring(0, at);
	}
	
	public String getAttribute (String key) {
		return attributes.get(key).toString();
	}
}
