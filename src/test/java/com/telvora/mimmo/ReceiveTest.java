/*
 * bob sends one message before alice logs in and two after. The test opens the first with FIRE,
 * walks with RIGHT and LEFT, and leaves with CLEAR. It then reopens the messages, and opens bob's
 * thread with key 0 to see three entries. Last, it hands onMessage a hand-built element from a
 * service with no contact row and expects an alert titled by the sender.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.MessageElement;
import unnamed.MessageCanvas;
import unnamed.MessageLogScreen;
import unnamed.RosterScreen;
import unnamed.XmlElement;

/** Receiving messages, the offline one with its delay time, and a service's alert. */
public class ReceiveTest {
    @Test
    public void receiveWalkAndThread() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Peer bob = new Peer(server, "bob", "secret");
        bob.online();
        // alice has no session yet, so this message arrives only when she logs in.
        bob.message("alice@localhost", "sent while offline");
        Phone phone = Phone.online(server, "alice");
        RosterScreen roster = phone.app.rosterScreen;
        phone.until("the stored message", () -> roster.size() == 1 && roster.getItemType(0) == 5);
        bob.message("alice@localhost", "second");
        bob.message("alice@localhost", "third");
        phone.until("three messages", () -> roster.getSelectedContact().getItemCount() == 3);

        phone.fire();
        MessageCanvas canvas = (MessageCanvas) phone.await(MessageCanvas.class, null);
        assertEquals("bob", Phone.shown(canvas, "header"));
        // The text must be an hh:mm time, a space, a newline and then the body.
        assertTrue((String) Phone.shown(canvas, "text"), ((String) Phone.shown(canvas, "text"))
            .matches("\\d\\d:\\d\\d \nsent while offline"));
        phone.gameKey(Canvas.RIGHT);
        // Two RIGHTs from the first of three messages reach the third; one LEFT goes back to the
        // second.
        phone.gameKey(Canvas.RIGHT);
        shows(phone, canvas, "\nthird");
        phone.gameKey(Canvas.LEFT);
        shows(phone, canvas, "\nsecond");

        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);
        // After reading, row 0 has the UNAVAILABLE item type.
        assertEquals(RosterScreen.UNAVAILABLE, roster.getItemType(0));
        phone.fire();
        // Reopening resumes at the message last shown, "second", not the first one.
        shows(phone, (MessageCanvas) phone.await(MessageCanvas.class, null), "\nsecond");
        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);
        phone.key(Canvas.KEY_NUM0);
        MessageLogScreen thread = (MessageLogScreen) phone.await(MessageLogScreen.class, "bob");
        assertEquals(3, thread.itemCount());
        phone.fire();
        phone.await(MessageCanvas.class, null);
        shows(phone, canvas, "\nsecond");

        Hashtable<String, String> from = new Hashtable<>();
        from.put("from", "icq.localhost");
        // The element has no parent, only a from attribute and a body child, so onMessage is
        // called without any traffic from the server.
        MessageElement notice = new MessageElement(null, from);
        XmlElement body = new XmlElement("body", notice, null);
        body.appendText("Welcome to the ICQ gateway");
        notice.addChild(body);
        phone.app.onMessage(notice);
        assertEquals("Welcome to the ICQ gateway", phone.alert("icq.localhost"));
    }

    static void shows(Phone phone, MessageCanvas canvas, String end) throws Exception {
        // The description is built once, so the bracketed text is the canvas text from when the
        // wait began.
        phone.until("the message ending " + end + " in [" + Phone.shown(canvas, "text") + "]", () -> String.valueOf(Phone.shown(canvas, "text")).endsWith(end));
    }
}
