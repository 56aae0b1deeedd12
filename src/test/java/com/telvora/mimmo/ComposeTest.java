/*
 * Gets a message from bob, saves it and copies it from History. It then opens a reply to bob and
 * checks that a smiley from the picker and the pasted text both reach the text box.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.HistoryScreen;
import unnamed.MessageCanvas;
import unnamed.RosterScreen;
import unnamed.SmileyPicker;

/** A smiley from the grid, and Paste of the text copied in History. */
public class ComposeTest {
    @Test
    public void smileAndPaste() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Peer bob = new Peer(server, "bob", "secret");
        bob.online();
        Phone phone = Phone.online(server, "alice");
        bob.message("alice@localhost", "copy me");
        RosterScreen roster = phone.app.rosterScreen;
        // One row with item type 5, the roster's unread icon, shows that the message arrived.
        phone.until("bob's message", () -> roster.size() == 1 && roster.getItemType(0) == 5);

        phone.fire();
        phone.await(MessageCanvas.class, null);
        phone.command("Save");
        assertEquals("Message was Saved", phone.alert("Save"));
        phone.dismiss();
        phone.await(MessageCanvas.class, null);
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);
        phone.command("History");
        phone.await(HistoryScreen.class, "History");
        phone.command("Copy");
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);

        phone.fire();
        phone.await(MessageCanvas.class, null);
        // Firing on the message view opens the reply box titled with bob's name.
        phone.fire();
        TextBox box = (TextBox) phone.await(TextBox.class, "bob");
        phone.compose("hi ");
        phone.command("Smile");
        phone.await(SmileyPicker.class, null);
        // The first smiley of the grid adds ":-)" after the typed text.
        phone.fire();
        phone.await(TextBox.class, "bob");
        assertEquals("hi :-)", box.getString());
        phone.command("Paste");
        // Only the start and the end are checked, so the test holds whatever Copy places before
        // the message text.
        phone.until("the pasted text", () -> box.getString().startsWith("hi :-)") && box.getString().endsWith("copy me"));
    }
}
