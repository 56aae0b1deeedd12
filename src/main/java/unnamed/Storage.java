/*
 * Persists the contact list, chat messages, account and settings in separate record stores, each
 * written with DataOutputStream and read back field by field in the same order. Account and
 * settings each occupy a single record in a store that is deleted and recreated on every save;
 * contacts span several records, and each message is a record of its own. Apart from the two
 * contact methods, storage errors are printed or ignored rather than passed on. The loaders differ
 * on empty stores: loadMessages and loadAccount return null, loadSettings an empty table.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Storage
{
	/**
	 * Writes a list of contacts into a Microedition RecordStore.
	 * @param client A Colibry instance.
	 * @throws java.io.IOException
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	public static void saveContacts(Colibry client) throws IOException,
		RecordStoreException
	{
		RecordStore db = null;
		byte[] bytes = null;

		try
		{
			// The old store is dropped first so each save replaces the list rather than adding to
			// it; a failure, as when the store does not yet exist, is ignored.
			RecordStore.deleteRecordStore("contactlist");
		}
		catch (Exception e)
		{
		}

		db = RecordStore.openRecordStore("contactlist", true);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			for (int i = 0, size = client.rosterScreen.contacts.size(); i < size; i++)
			{
				ChatContact contact = (ChatContact) client.rosterScreen.
					contacts.elementAt(i);

				// Each contact is three writeUTF strings (address, display name, subscription),
				// each with a two-byte length prefix.
				dos.writeUTF(contact.getJid());
				dos.writeUTF(contact.getDisplayName());
				dos.writeUTF(contact.getSubscription());

				// The buffer is flushed after the contact that takes it to 4096 bytes or more, so
				// no contact is split across records; at 4000 bytes, a 150-byte entry yields a
				// 4150-byte record.
				if (baos.size() >= 4096)
				{
					bytes = baos.toByteArray();
					db.addRecord(bytes, 0, bytes.length);
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
				}
			}

			// Writes the remainder; with no contacts the store is left with no records.
			if (baos.size() > 0)
			{
				bytes = baos.toByteArray();
				db.addRecord(bytes, 0, bytes.length);
			}
		}
		finally
		{
			db.closeRecordStore();
		}
	}

	/**
	 * Loads a list of stored contacts from a RecordStore.
	 * @param client A Colibry instance.
	 * @throws java.lang.Exception
	 * @throws java.io.IOException
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	public static void loadContacts(Colibry client) throws Exception, IOException,
		RecordStoreException
	{
		RecordStore db = null;
		byte[] tmpBuffer = null;
		String[] rsNames = RecordStore.listRecordStores();
		boolean exists = false;

		for (int i = 0; i < rsNames.length; i++)
		{
			if (rsNames[i].equals("contactlist"))
			{
				exists = true;

				break;
			}
		}

		// A missing store throws a plain Exception before the roster is touched, so the current
		// contacts stay as they are.
		if (!exists)
		{
			throw new Exception();
		}

		db = RecordStore.openRecordStore("contactlist", false);
		// Record IDs are read from 1 to the record count, which matches a store that saveContacts
		// has just recreated, since a new store numbers its records from 1 upward.
		int recordNum = 1;

		System.gc();

		// The roster is emptied before reading, so contacts are replaced, not merged.
		client.rosterScreen.clearContacts();

		while (recordNum <= db.getNumRecords())
		{
			tmpBuffer = db.getRecord(recordNum++);

			ByteArrayInputStream bais = new ByteArrayInputStream(tmpBuffer);
			DataInputStream dis = new DataInputStream(bais);

			// Reads triples until the record's bytes run out, in the order saveContacts wrote
			// them.
			while (dis.available() > 0)
			{
				String jid = dis.readUTF();
				String name = dis.readUTF();
				String subscription = dis.readUTF();
				client.rosterScreen.contacts.addElement(new ChatContact(jid, name,
					subscription));
			}
		}

		System.gc();
		db.closeRecordStore();
	}

	/**
	 * Deletes a message record store.
	 */
	public static void deleteMessages()
	{
		try
		{
			RecordStore.deleteRecordStore("messages");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads user's messages from a record store.
	 * @return A <code>Vector</code> object with all the stored messages.
	 */
	public static Vector loadMessages()
	{
		RecordStore db = null;
		Vector v = new Vector();

		try
		{
			db = RecordStore.openRecordStore("messages", true);

			// An empty or newly created store yields null, not an empty Vector.
			if (db.getNumRecords() == 0)
			{
				db.closeRecordStore();

				return null;
			}

			// Without a comparator the API does not fix the enumeration order, so messages may not
			// come back in the order saved.
			RecordEnumeration re = db.enumerateRecords(null, null, false);

			while (re.hasNextElement())
			{
				ByteArrayInputStream bais =
					new ByteArrayInputStream(db.getRecord(re.nextRecordId()));
				DataInputStream dis = new DataInputStream(bais);

				// Each record holds one message string, trimmed of surrounding whitespace.
				v.addElement(new ChatMessage(dis.readUTF().trim()));
			}

			db.closeRecordStore();
		}
		catch (Exception e)
		{
			// Any failure discards what was read and returns null after trying to close the store.
			try
			{
				db.closeRecordStore();
			}
			catch (Exception ce)
			{
			}

			return null;
		}

		System.gc();

		return v;
	}

	/**
	 * Writes a chat message into a record store.
	 * @param msg Chat message to be written into a RecordStore.
	 */
	public static void saveMessage(String msg)
	{
		RecordStore db = null;

		try
		{
			// Opens or creates the store and appends one record per message, so messages
			// accumulate until deleteMessages removes the store.
			db = RecordStore.openRecordStore("messages", true);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			dos.writeUTF(msg);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		byte[] bytes = baos.toByteArray();

		try
		{
			db.addRecord(bytes, 0, bytes.length);
			db.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves account credentials into a RecordStore.
	 * @param username User's username.
	 * @param domain User's domain.
	 * @param password User's password.
	 * @param savePass Boolean flag that specifies whether the password is
	 * restored when loading the account.
	 */
	public static void saveAccount(String username, String domain,
		String password, boolean savePass, String ip)
	{
		RecordStore db = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			dos.writeUTF(username);
			dos.writeUTF(domain);
			// A password that is not to be saved is written empty; loadAccount drops it when the
			// flag beside it is false.
			dos.writeUTF(savePass ? password : "");
			// The flag follows the password so loadAccount can tell a saved empty password from
			// one left out.
			dos.writeBoolean(savePass);
			dos.writeUTF(ip);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		byte[] bytes = baos.toByteArray();

		try
		{
			// Deleting first means the reopened store is normally empty and addRecord runs.
			RecordStore.deleteRecordStore("mimaccount");
		}
		catch (Exception e)
		{
		}

		try
		{
			db = RecordStore.openRecordStore("mimaccount", true);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		try
		{
			if (db.getNumRecords() == 0)
			{
				db.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				// Reached only if the delete failed and left records; the first enumerated record
				// is overwritten.
				db.setRecord(db.enumerateRecords(null, null, false).
					nextRecordId(), bytes, 0, bytes.length);
			}
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		try
		{
			db.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads account credentials from a RecordStore.
	 * @return A <code>Hashtable</code> holding user's username, domain name and
	 * password.
	 */
	public static Hashtable loadAccount()
	{
		Hashtable h = new Hashtable();

		RecordStore db = null;

		try
		{
			db = RecordStore.openRecordStore("mimaccount", true);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		try
		{
			if (db.getNumRecords() == 0)
			{
				db.closeRecordStore();

				return null;
			}
			else
			{
				RecordEnumeration re = db.enumerateRecords(null, null, false);

				ByteArrayInputStream bais =
					new ByteArrayInputStream(db.getRecord(re.nextRecordId()));
				DataInputStream dis = new DataInputStream(bais);
				String username = dis.readUTF();
				String domain = dis.readUTF();
				String password = dis.readUTF();
				boolean savePass = dis.readBoolean();
				// Fields are read in the order saveAccount wrote them; any change to that order
				// must be made in both methods.
				String ip = dis.readUTF();

				if (savePass == false)
				{
					password = null;
				}

				// The table is filled only after all five reads succeed, so a truncated record
				// leaves it empty.
				h.put("login", new String(username));
				h.put("server", new String(domain));

				// A password that was not saved is left out.
				if (password != null)
				{
					h.put("pass", new String(password));
				}

				h.put("ip", new String(ip));
			}
		}
		catch (EOFException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			db.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		return h;
	}

	/**
	 * Saves both user's and application's preferences into a RecordStore.
	 * @param h Hashtable with user's preferences rules.
	 */
	public static void saveSettings(Hashtable h)
	{
		RecordStore db = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			// Every one of the ten keys must be present with the wrapper type cast here; a missing
			// key throws from intValue or booleanValue, which the IOException handler does not
			// catch.
			dos.writeInt(((Integer) h.get("Sound")).intValue());
			dos.writeBoolean(((Boolean) h.get("viewAll")).booleanValue());
			dos.writeInt(((Integer) h.get("serverPort")).intValue());
			dos.writeBoolean(((Boolean) h.get("AutoLogin")).booleanValue());
			dos.writeBoolean(((Boolean) h.get("Vibra")).booleanValue());
			dos.writeUTF((String) h.get("GSServ"));
			dos.writeUTF((String) h.get("GSNick"));
			dos.writeInt(((Integer) h.get("gmt")).intValue());
			dos.writeInt(((Integer) h.get("gmtl")).intValue());
			dos.writeInt(((Integer) h.get("prio")).intValue());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		byte[] bytes = baos.toByteArray();

		try
		{
			// As in saveAccount, the store is replaced so it holds one record.
			RecordStore.deleteRecordStore("mimsettings");
		}
		catch (Exception e)
		{
		}

		try
		{
			db = RecordStore.openRecordStore("mimsettings", true);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		try
		{
			if (db.getNumRecords() == 0)
			{
				db.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				db.setRecord(db.enumerateRecords(null, null, false).
					nextRecordId(), bytes, 0, bytes.length);
			}
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		try
		{
			db.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads both user's and application's preferences from a RecordStore and
	 * creates a hashtable with the rules stored.
	 * @return A <code>Hashtable</code> object with user's settings saved.
	 * @see #saveSettings(java.util.Hashtable)
	 */
	public static Hashtable loadSettings()
	{
		Hashtable h = new Hashtable();

		RecordStore db = null;

		try
		{
			db = RecordStore.openRecordStore("mimsettings", true);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		try
		{
			// No saved settings yields an empty table rather than null, unlike loadAccount.
			if (db.getNumRecords() == 0)
			{
				db.closeRecordStore();

				return h;
			}
			else
			{
				RecordEnumeration re = db.enumerateRecords(null, null, false);

				ByteArrayInputStream bais =
					new ByteArrayInputStream(db.getRecord(re.nextRecordId()));
				DataInputStream dis = new DataInputStream(bais);
				// Reads the ten values in exactly the order saveSettings writes them.
				int sound = dis.readInt();
				boolean viewAll = dis.readBoolean();
				int port = dis.readInt();
				boolean autoLog = dis.readBoolean();
				boolean vibra = dis.readBoolean();
				String chatServer = dis.readUTF();
				String chatNick = dis.readUTF();
				int gmt = dis.readInt();
				int gmtl = dis.readInt();
				int prio = dis.readInt();

				// Entries are added only after every read succeeds, so a short record leaves the
				// table empty.
				h.put("Sound", new Integer(sound));
				h.put("viewAll", new Boolean(viewAll));
				h.put("serverPort", new Integer(port));
				h.put("AutoLogin", new Boolean(autoLog));
				h.put("Vibra", new Boolean(vibra));
				h.put("GSServ", new String(chatServer));
				h.put("GSNick", new String(chatNick));
				h.put("gmt", new Integer(gmt));
				h.put("gmtl", new Integer(gmtl));
				h.put("prio", new Integer(prio));
			}
		}
		catch (EOFException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			db.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}

		return h;
	}
}
