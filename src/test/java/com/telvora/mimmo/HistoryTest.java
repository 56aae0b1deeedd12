/*
 * Checks History before login, where it is empty and only alerts. It then saves bob's two messages
 * from the message view, and on the History screen opens, deletes and persists entries. Last, it
 * clears everything until History is empty again. Shown messages are read back through
 * ReceiveTest.shows.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.HistoryScreen;
import unnamed.MessageCanvas;
import unnamed.RosterScreen;

/** Saving messages and the History screen, down to an empty one that opens nothing. */
public class HistoryTest {
    @Test
    public void saveViewDeleteClear() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Phone phone = Phone.boot("--rms", "memory");
        phone.await(Form.class, "Colibry IM 5.0");
        phone.command("History");
        assertEquals("History is Empty", phone.alert("History"));
        phone.dismiss();
        phone.await(Form.class, "Colibry IM 5.0");
        phone.port(server.port());
        phone.login("alice", "secret");
        RosterScreen roster = (RosterScreen) phone.await(RosterScreen.class, null);

        Peer bob = new Peer(server, "bob", "secret");
        bob.online();
        bob.message("alice@localhost", "one");
        bob.message("alice@localhost", "two");
        // With one contact, the selected row is bob, and both messages must be in his thread.
        phone.until("two messages", () -> roster.size() == 1 && roster.getSelectedContact().getItemCount() == 2);
        phone.fire();
        MessageCanvas canvas = (MessageCanvas) phone.await(MessageCanvas.class, null);
        phone.command("Save");
        phone.alert("Save");
        phone.dismiss();
        // Right moves the view to the second message before it is saved.
        phone.gameKey(javax.microedition.lcdui.Canvas.RIGHT);
        ReceiveTest.shows(phone, canvas, "\ntwo");
        phone.command("Save");
        phone.alert("Save");
        phone.dismiss();
        phone.await(MessageCanvas.class, null);
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);

        phone.menu("History");
        HistoryScreen history = (HistoryScreen) phone.await(HistoryScreen.class, "History");
        // Two saves give two entries; the first one is kept for the later checks.
        assertEquals(2, history.itemCount());
        String kept = history.getItemText(0);
        phone.gameKey(javax.microedition.lcdui.Canvas.DOWN);
        phone.fire();
        MessageCanvas shown = (MessageCanvas) phone.await(MessageCanvas.class, null);
        ReceiveTest.shows(phone, shown, history.getItemText(1));
        phone.key(Phone.CLEAR);
        phone.await(HistoryScreen.class, "History");
        // Delete removes the selected second entry and leaves the first.
        phone.menu("Delete");
        phone.until("one entry", () -> history.itemCount() == 1);
        phone.fire();
        ReceiveTest.shows(phone, (MessageCanvas) phone.await(MessageCanvas.class, null), kept);
        phone.key(Phone.CLEAR);
        phone.await(HistoryScreen.class, "History");
        // Save on the History screen persists the list, so reopening it shows only the kept entry.
        phone.menu("Save");
        assertEquals("History was Saved", phone.alert("Save"));
        phone.dismiss();
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);

        phone.command("History");
        HistoryScreen again = (HistoryScreen) phone.await(HistoryScreen.class, "History");
        assertEquals(kept, again.getItemText(0));
        assertEquals(1, again.itemCount());
        // Key 0 also opens the selected entry.
        phone.key(javax.microedition.lcdui.Canvas.KEY_NUM0);
        ReceiveTest.shows(phone, (MessageCanvas) phone.await(MessageCanvas.class, null), kept);
        phone.key(Phone.CLEAR);
        phone.await(HistoryScreen.class, "History");
        phone.command("Clear All");
        assertEquals("All records deleted", phone.alert("History"));
        phone.dismiss();
        // On the emptied list, fire, key 0 and Copy must open nothing and leave the History screen
        // shown.
        phone.fire();
        phone.key(javax.microedition.lcdui.Canvas.KEY_NUM0);
        phone.command("Copy");
        phone.await(HistoryScreen.class, "History");
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);
        phone.command("History");
        assertEquals("History is Empty", phone.alert("History"));
    }
}
