/*
 * Starts alice with bob, carol and dave as friends, and dana online but not in her roster, then
 * drives the roster's contact commands and checks both server traffic and rows. Adding dana must
 * send her a subscribe, and an edited nick, the vCard nick and a deleted contact all show in the
 * rows. carol is selected before her presence moves her row, so ReAuthorize reaching carol shows
 * that the highlight followed her.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.ItemList;
import unnamed.RosterScreen;

/**
 * Add, edit, delete, reauthorize a contact; its vCard. The highlight stays
 * on the selected contact when rows move.
 */
public class ContactTest {
    @Test
    public void addEditDeleteReauthorizeInfo() throws Exception {
        ChatServer server = Phone.server("alice", "bob", "carol", "dave");
        Peer.register(server, "dana", "secret", "Dee");
        for (String name : new String[] {"bob", "carol", "dave"}) {
            Peer.friendOf(server, "alice", name).close();
        }
        Peer dana = new Peer(server, "dana", "secret");
        dana.online();
        Phone phone = Phone.online(server, "alice");
        RosterScreen roster = phone.app.rosterScreen;
        // Three rows for the three friends; dana is not in the roster yet.
        phone.until("three rows", () -> roster.size() == 3);

        add(phone, "Jabber", "User *", "dana");
        dana.expect("from='alice@localhost' type='subscribe'");
        add(phone, "ICQ", "ICQ# *", "12345");
        phone.until("five rows", () -> roster.size() == 5 && roster.indexOfJid("12345@icq.localhost") != -1);

        phone.selectRow("bob@localhost");
        phone.command("Edit contact");
        phone.await(Form.class, "Jabber contact");
        phone.type("Nick", "Bobby");
        phone.command("Add");
        phone.until("bob renamed", () -> "Bobby".equals(textOf(roster, "bob@localhost")));

        Peer carol = new Peer(server, "carol", "secret");
        carol.online();
        phone.until("carol online on top", () -> "carol@localhost".equals(RosterTest.jidAt(roster, 0)));
        phone.selectRow("carol@localhost");
        carol.send("<presence><show>away</show></presence>");
        // Item type 2 is the icon code that carol's away presence sets.
        phone.until("carol away", () -> roster.getItemType(0) == 2);
        phone.command("ReAuthorize");
        carol.expect("from='alice@localhost' type='subscribe'");

        phone.selectRow("dana@localhost");
        phone.command("Info");
        ItemList info = (ItemList) phone.await(ItemList.class, "Info");
        assertEquals("JID dana@localhost Name: dana Nick: Dee", rows(info));
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);
        // After Info, the roster row shows the vCard nick Dee instead of the name.
        phone.until("the nick as row text", () -> "Dee".equals(textOf(roster, "dana@localhost")));

        phone.selectRow("dave@localhost");
        phone.command("Delete contact");
        // Deleting removes both the row and the contact, so both counts fall to four together.
        phone.until("four rows", () -> roster.size() == 4 && roster.contacts.size() == 4);
        assertEquals(-1, roster.indexOfJid("dave@localhost"));
        String lowest = roster.getItemText(3);
        phone.key(Canvas.KEY_NUM7);
        // Key 7 must move the highlight to the last row, which then opens as a text box titled
        // with that row's text.
        phone.until("the lowest row", () -> roster.getSelectedIndex() == 3);
        phone.fire();
        phone.await(TextBox.class, lowest);
    }

    static void add(Phone phone, String type, String field, String user) throws Exception {
        phone.command("Add contact");
        phone.await(List.class, "Choose contact type");
        phone.pick(type);
        phone.await(Form.class, null);
        phone.type(field, user);
        if (type.equals("Jabber")) {
            phone.type("Server", "localhost");
        }
        phone.command("Add");
        phone.await(RosterScreen.class, null);
    }

    static String textOf(RosterScreen roster, String jid) {
        // Goes from JID to contact index to row through visibleIndexes; returns null when the
        // contact has no row.
        int row = roster.visibleIndexes.indexOf(Integer.valueOf(roster.indexOfJid(jid)));
        return row == -1 ? null : roster.getItemText(row);
    }

    static String rows(ItemList list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? " " : "").append(list.getItemText(i));
        }
        return sb.toString();
    }
}
