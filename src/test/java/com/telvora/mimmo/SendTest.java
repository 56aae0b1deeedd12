/*
 * Drives one logged-in session through each way of sending. It sends from the roster, opens and
 * cancels the compose box with the star key, and answers a reply from the message canvas. It then
 * sends to an account the server lacks and finally sends after logout. Each step awaits the next
 * screen or the peer's copy of the stanza before acting, so a screen's commands and fields are
 * used only after it is shown.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.MessageCanvas;
import unnamed.RosterScreen;

/** Sending from the roster and the message canvas; an unknown recipient; not sent offline. */
public class SendTest {
    @Test
    public void sendFromRosterAndCanvas() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Peer bob = Peer.friendOf(server, "alice", "bob");
        Phone phone = Phone.online(server, "alice");
        // Makes sure the peer has seen alice's presence from her full JID before the roster is
        // used.
        bob.expect("from='alice@localhost/Colibry5'");
        RosterScreen roster = phone.app.rosterScreen;
        phone.until("bob's row", () -> roster.size() == 1);

        phone.fire();
        phone.await(TextBox.class, "bob");
        phone.compose("hello bob");
        phone.command("Send");
        bob.expect("<body>hello bob</body>");
        phone.await(RosterScreen.class, null);

        phone.key(Canvas.KEY_STAR);
        phone.await(TextBox.class, "bob");
        phone.command("Cancel");
        phone.await(RosterScreen.class, null);

        bob.message("alice@localhost", "reply");
        // The incoming reply turns the row's item type to 5, which the test labels the message
        // icon. Firing on that row then opens the message canvas instead of the compose box
        // reached at the first fire.
        phone.until("the message icon", () -> roster.getItemType(0) == 5);
        phone.fire();
        MessageCanvas canvas = (MessageCanvas) phone.await(MessageCanvas.class, null);
        phone.fire();
        phone.await(TextBox.class, "bob");
        phone.compose("answer");
        phone.command("Send");
        bob.expect("<body>answer</body>");
        phone.await(MessageCanvas.class, null);
        assertEquals(Boolean.TRUE, Phone.shown(canvas, "showNext"));

        phone.key(Phone.CLEAR);
        phone.await(RosterScreen.class, null);
        assertEquals("the shown message is read", 0, roster.getItemType(0));
        phone.command("Add contact");
        phone.await(List.class, "Choose contact type");
        phone.pick("Jabber");
        phone.await(Form.class, "Jabber contact");
        phone.type("User *", "ghost");
        phone.type("Server", "localhost");
        phone.command("Add");
        // Waiting for both the new JID and a size of 2 ensures the add has finished before the row
        // is selected.
        phone.until("ghost's row", () -> roster.indexOfJid("ghost@localhost") != -1 && roster.size() == 2);
        phone.selectRow("ghost@localhost");
        phone.key(Canvas.KEY_STAR);
        phone.await(TextBox.class, "ghost");
        phone.compose("anyone?");
        phone.command("Send");
        // The server has no ghost account, so it answers with a 404 cancel error. The alert text
        // starts with the error type followed by the code.
        assertTrue(phone.alert("alice@localhost").startsWith("Undelivered: cancel404"));
        phone.dismiss();

        phone.command("Logout");
        phone.until("logged out", () -> phone.app.connection.isClosed());
        phone.selectRow("ghost@localhost");
        phone.key(Canvas.KEY_STAR);
        phone.await(TextBox.class, "ghost");
        phone.compose("offline now");
        phone.command("Send");
        // The connection is already closed, so the send fails on the phone itself. After
        // dismissing the alert, the compose box returns with the typed text kept.
        assertEquals("Message not sent!", phone.alert("Error"));
        phone.dismiss();
        assertEquals("offline now", ((TextBox) phone.await(TextBox.class, "ghost")).getString());
    }
}
