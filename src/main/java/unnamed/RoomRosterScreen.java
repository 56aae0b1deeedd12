/*
 * Keeps the occupant list of a group chat room in step with incoming presence stanzas.
 * handlePresence maps each stanza's type and show child to a status code, finds or creates the
 * matching ChatContact in contacts, and passes it to updateListPosition. That method removes,
 * replaces or inserts the displayed row between pause() and resume() and keeps onlineCount
 * current. visibleIndexes holds, for each displayed row, an index into contacts, so the two
 * vectors must change together. Firing on a row opens a groupchat window for that occupant, and
 * key code -8 returns to the group chat screen.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class RoomRosterScreen extends ItemList implements CommandListener {

    private Colibry client = null;

    public Vector contacts;
    /**
     * Row position maps to an Integer index into contacts; insertions at row 0 shift every later
     * mapping along with the list items.
     */
    public Vector visibleIndexes;

    private boolean initialized;

    private int unreadCount;
    private int onlineCount;
    public boolean showOffline;

    /**
     * Codes below OFFLINE_THRESHOLD count as online in updateListPosition; codes above it are
     * treated as offline.
     */
    public static int STATUS_ONLINE = 0;
    public static int STATUS_CHAT = 1;
    public static int STATUS_AWAY = 2;
    public static int STATUS_XA = 3;
    public static int STATUS_DND = 4;
    public static int OFFLINE_THRESHOLD = 5;
    public static int STATUS_UNAVAILABLE = 6;
    public static int SUBSCRIPTION_NONE = 7;

    public RoomRosterScreen(String title, Colibry c) {
        super(title);

        client = c;

        contacts = new Vector();
        visibleIndexes = new Vector();

        initialized = true;

        unreadCount = 0;
        onlineCount = 0;
        showOffline = false;

        // Takes its icons from the main roster screen's image strip, so client.rosterScreen must
        // already exist.
        setImageStrip(client.rosterScreen.getImageStrip());
    }

    public void commandAction(Command c, Displayable d) {
        
    }

    public void onKeyPressed(int keyCode) {
        switch (keyCode) {
            case -8:
                client.display.setCurrent(client.groupchatScreen);
                break;
            default:
                break;
        }
    }

    public void onFire() {
        client.chatWindow.openWith(client.groupJid.getJid(), getSelectedContact().getResource() + " ",client.groupJid.getBareJid(),"groupchat");
    }

    public ChatContact getSelectedContact() {
        int index = getSelectedIndex();
        if (index != -1) {
            // The selected row is translated through visibleIndexes, because row order differs
            // from the order of contacts.
            int contactId = ((Integer) visibleIndexes.elementAt(index)).intValue();
            return (ChatContact) contacts.elementAt(contactId);
        } else {
            return null;
        }
    }

    /**
     * Worked case: AWAY (2) to UNAVAILABLE (6) crosses the threshold, so a visible row is removed
     * and onlineCount drops by one with nothing re-added. UNAVAILABLE to ONLINE (0) usually finds
     * no row (index -1) and inserts one at the top.
     */
    public void updateListPosition(ChatContact c, int contactIndex, int oldStatus, int status) {
        String title = c.getResource();
        int itemIndex = visibleIndexes.indexOf(new Integer(contactIndex));
        boolean hasMessages = (c.getItemCount() > 0);

        pause();
        /* remove contact */
        if (itemIndex != -1) {
            // A status of exactly 5 satisfies neither side of these comparisons, so such a row is
            // left in place here.
            if ((oldStatus < OFFLINE_THRESHOLD && status > OFFLINE_THRESHOLD)
                    || (oldStatus > OFFLINE_THRESHOLD && status < OFFLINE_THRESHOLD)) {
                visibleIndexes.removeElementAt(itemIndex);
                removeItem(itemIndex);
            } else if (oldStatus > OFFLINE_THRESHOLD && status > OFFLINE_THRESHOLD && oldStatus != status) {
                /* remove offline item */
                visibleIndexes.removeElementAt(itemIndex);
                removeItem(itemIndex);
            }

            if (oldStatus < OFFLINE_THRESHOLD) {
                onlineCount--;
            }

            // Clamped so repeated offline-to-online bookkeeping cannot drive the count negative.
            if (onlineCount < 0) {
                onlineCount = 0;
            }
        }

        /* add contact */
        if (c.getUsername() != null) {
            if (status < OFFLINE_THRESHOLD) {
                /* contact got online */
                onlineCount++;

                if (hasMessages) {
                    // Contacts with pending messages are drawn with code 5 instead of their real
                    // status. Only the list item changes; the contact keeps its status.
                    status = OFFLINE_THRESHOLD;
                }

                // Online to online keeps the existing row. Any other transition puts the contact
                // on the first row and prepends its index to visibleIndexes.
                if (oldStatus < OFFLINE_THRESHOLD) {
                    replaceItem(itemIndex, title, status, false);
                } else {
                    insertItem(0, title, status, false);
                    visibleIndexes.insertElementAt(new Integer(contactIndex), 0);
                }
            }
        }

        resume();
    }

    /**
     * For "room@host/nick" this returns "nick". Without a slash it returns null.
     */
    public static String getResourcePart(String jid) {
        int index = jid.indexOf('/');
        if (index == -1) {
            return null;
        } else {
            return jid.substring(index + 1);
        }
    }

    public synchronized void handlePresence(PresenceElement presence) {
        String from = presence.getAttribute("from");
        int contactIndex = 0;
        int status = 0;
        int oldStatus = 0;
        String type = presence.getAttribute("type");

        // Presence types other than absent, "available" or "unavailable" are ignored entirely.
        if (type == null || type.equals("available")) {
            status = STATUS_ONLINE;
        } else if (type.equals("unavailable")) {
            status = STATUS_UNAVAILABLE;
        } else {
            return;
        }

        String child = "";

        try {
            Vector elements = presence.getChildren();
            if (elements != null) {
                int childCount = elements.size();
                // If several show children appear, the last one wins. A missing or unrecognised
                // value keeps the status taken from the type.
                for (int i = 0; i < childCount; i++) {
                    XmlElement element = (XmlElement) elements.elementAt(i);
                    if (element.getTagName().equals("show")) {
                        child = element.getText();
                    }
                }
            }
            if (child.equals("away")) {
                status = STATUS_AWAY;
            } else if (child.equals("xa")) {
                status = STATUS_XA;
            } else if (child.equals("chat")) {
                status = STATUS_CHAT;
            } else if (child.equals("dnd")) {
                status = STATUS_DND;
            }
        } catch (Exception e) {
        }

        // Contacts are matched on the full "from" JID, resource included, so each room nickname is
        // a separate entry.
        int count = contacts.size();
        int i;
        for (i = 0; i < count; i++) {
            ChatContact c = (ChatContact) contacts.elementAt(i);
            /* match the contact whose JID is the "from" attribute */
            if (from.equals(c.getJid())) {

                String subscription = c.getSubscription();
                // An unavailable contact whose subscription is neither "both" nor "to" gets
                // SUBSCRIPTION_NONE (7), which is still above the threshold.
                if (status == STATUS_UNAVAILABLE && !subscription.equals("both") && !subscription.equals("to")) {
                    status = SUBSCRIPTION_NONE;
                }
                // The value returned by setStatus(-1) is used as the previous status before the
                // real one is set.
                oldStatus = c.setStatus(-1);
                c.setStatus(status);

                /* update this contact's position on the list */
                updateListPosition(c, i, oldStatus, status);
                break;
            }
        }

        /* no contact was found, so we create a new one */
        if (i == count) {
            // Reached only when the loop ends without a match. The new contact is appended, so its
            // index is contacts.size() - 1.
            ChatContact c = new ChatContact(from);
            contacts.addElement(c);

            String subscription = c.getSubscription();
            if (status == STATUS_UNAVAILABLE && !subscription.equals("both") && !subscription.equals("to")) {
                status = SUBSCRIPTION_NONE;
            }
            oldStatus = c.setStatus(-1);
            c.setStatus(status);
            c.onPresence(getResourcePart(from));
            updateListPosition(c, contacts.size() - 1, oldStatus, status);

        }
    }
}
