/*
 * bob joins lobby and den at conference.localhost before alice logs in. Alice's Groupchat lists
 * the rooms, a later disco answer replaces the list, and firing a row joins lobby through
 * ContactListScreen.openChat. The test then checks a room message both ways, the occupant list and
 * a reply to one occupant, and leaving with Exit. Last, it joins a room and nick set in Settings
 * straight from Groupchat.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.ChatScreen;
import unnamed.ContactListScreen;
import unnamed.MessageCanvas;
import unnamed.RosterScreen;
import unnamed.RoomRosterScreen;

/** Rooms listed through browse then disco, joined, messages both ways, occupants, exit. */
public class GroupchatTest {
    @Test
    public void roomsOfTheConferenceServer() throws Exception {
        ChatServer server = Phone.server("alice", "bob", "carol");
        Peer bob = new Peer(server, "bob", "secret");
        bob.send("<presence to='lobby@conference.localhost/bob'/>");
        bob.send("<presence to='den@conference.localhost/bob'/>");
        bob.expect("from='den@conference.localhost/bob'");
        Phone phone = Phone.online(server, "alice");

        phone.command("Groupchat");
        ContactListScreen rooms = (ContactListScreen) phone.await(ContactListScreen.class, "conference.localhost");
        // The first list has both rooms, shown by name, with lobby first.
        phone.until("the rooms", () -> rooms.size() == 2);
        assertEquals("lobby", rooms.getItemText(0));
        bob.send("<iq type='result' id='gcdisco' to='alice@localhost/Colibry5'><query "
            + "xmlns='http://jabber.org/protocol/disco#items'><item jid='lobby@conference.localhost'/></query></iq>");
        // The disco items answer replaces the list; its one item has no name, so the row shows the
        // room JID.
        phone.until("a room without a name, by its jid", () -> rooms.size() == 1
            && "lobby@conference.localhost".equals(rooms.getItemText(0)));
        phone.fire();
        ChatScreen room = (ChatScreen) phone.await(ChatScreen.class, "lobby");
        // Joining sends presence to the room as alice, the login user, because no chat nick is
        // set.
        bob.expect("from='lobby@conference.localhost/alice'");
        Peer carol = new Peer(server, "carol", "secret");
        carol.send("<presence to='lobby@conference.localhost/bobcat'/>");
        bob.expect("from='lobby@conference.localhost/bobcat'");

        bob.send("<message to='lobby@conference.localhost' type='groupchat'><body>hello room</body></message>");
        phone.until("bob's line", () -> room.size() == 1 && "bob> hello room".equals(room.getItemText(0)));
        // A room message also changes the roster title.
        assertEquals("msg GChat!", phone.app.rosterScreen.getListTitle());
        phone.fire();
        MessageCanvas line = (MessageCanvas) phone.await(MessageCanvas.class, null);
        // The header is the room name that openChat appends to the chat screen.
        assertEquals("lobby", Phone.shown(line, "header"));
        ReceiveTest.shows(phone, line, "bob> hello room");
        phone.key(Phone.CLEAR);
        phone.await(ChatScreen.class, "lobby");
        phone.command("Message");
        phone.await(TextBox.class, "lobby");
        phone.compose("hi all ");
        phone.menu("Smile");
        phone.await(unnamed.SmileyPicker.class, null);
        phone.fire();
        phone.await(TextBox.class, "lobby");
        phone.command("Send");
        // The smiley is appended to the typed text, and the message reaches bob from alice's room
        // JID.
        bob.expect("from='lobby@conference.localhost/alice'><body>hi all :-)</body>");

        phone.await(ChatScreen.class, "lobby");
        phone.command("Contacts");
        RoomRosterScreen occupants = (RoomRosterScreen) phone.await(RoomRosterScreen.class, null);
        // bob, bobcat and alice make three; bobcat must not be merged with bob.
        phone.until("three occupants, bobcat not taken for bob", () -> occupants.size() == 3);
        phone.fire();
        TextBox box = (TextBox) phone.await(TextBox.class, "lobby@conference.localhost/alice");
        // The reply box to an occupant is titled with alice's room JID and prefilled with the
        // occupant's nick and a space.
        assertEquals(occupants.getSelectedContact().getResource() + " ", box.getString());
        phone.command("Cancel");
        phone.await(RoomRosterScreen.class, null);
        phone.key(Phone.CLEAR);
        phone.await(ChatScreen.class, "lobby");
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);
        phone.command("Groupchat");
        // While joined, Groupchat goes straight back to the room.
        phone.await(ChatScreen.class, "lobby");
        phone.command("Exit");
        bob.expect("from='lobby@conference.localhost/alice' type='unavailable'");
        phone.await(RosterScreen.class, null);

        phone.command("Settings");
        phone.await(Form.class, "Settings");
        phone.type("ChatServer:", "den@conference.localhost");
        phone.type("ChatNick:", "ally");
        phone.command("Save");
        phone.await(RosterScreen.class, null);
        phone.command("Groupchat");
        phone.await(ChatScreen.class, "den");
        // With ChatServer set to a room JID, Groupchat joins that room directly under the ChatNick
        // ally.
        bob.expect("from='den@conference.localhost/ally'");
        assertEquals("the room left is no contact", -1, phone.app.rosterScreen.indexOfJid("lobby@conference.localhost"));
    }
}
