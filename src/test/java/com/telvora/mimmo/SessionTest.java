/*
 * Checks one connection's life cycle against the local server. It answers a version query and
 * shows an error that has only a code and text. It sends away on pause and full presence on
 * resume, refuses Exit while connected, then logs out, reconnects and exits. Each phase waits on
 * the peer's view of alice's presence, or on the roster, before the next command.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import chatserver.ChatServer;
import unnamed.RosterScreen;

/**
 * Exit refused while connected, Logout, Reconnect; version, and an error with
 * only a code; pause and resume.
 */
public class SessionTest {
    @Test
    public void logoutReconnectVersionPause() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Peer bob = Peer.friendOf(server, "alice", "bob");
        Phone phone = Phone.online(server, "alice");
        RosterScreen roster = phone.app.rosterScreen;
        phone.until("bob online", () -> roster.size() == 1 && roster.getItemType(0) == 0);
        // The priority element marks alice's full available presence. The same fragment is awaited
        // again after resume and after reconnect.
        bob.expect("from='alice@localhost/Colibry5'><priority>");

        bob.send("<iq type='get' id='v1' to='alice@localhost/Colibry5'><query xmlns='jabber:iq:version'/></iq>");
        String reply = bob.expect("</iq>");
        assertEquals(true, reply.contains("<name>Colibry IM (C) Sample Labs 1995-2004</name><version>5.0</version><os>"));
        bob.send("<iq type='error' id='e1' to='alice@localhost/Colibry5'><error code='404'>Not here</error></iq>");
        // The error has a code and text but no type, so the alert shows the code and text run
        // together.
        assertEquals("404Not here", phone.alert("Error"));
        phone.dismiss();

        MIDletBridge.getMIDletAccess(phone.app).pauseApp();
        bob.expect("<show>away</show>");
        MIDletBridge.getMIDletAccess(phone.app).startApp();
        bob.expect("from='alice@localhost/Colibry5'><priority>");

        phone.command("Exit");
        assertEquals("Connection must be closed by Logout!", phone.alert("Error"));
        phone.dismiss();
        phone.command("Logout");
        bob.expect("type='unavailable'");
        phone.until("bob offline", () -> roster.getItemType(0) == RosterScreen.OFFLINE);
        // Reconnect is pressed only once no MessageDispatcher thread is left, so the new session
        // starts without the old dispatcher still running.
        phone.until("the stanza dispatcher ended", () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t instanceof unnamed.MessageDispatcher));
        phone.command("Reconnect");
        bob.expect("from='alice@localhost/Colibry5'><priority>");
        phone.until("bob online again", () -> roster.getItemType(0) == 0);
        phone.command("Logout");
        phone.until("logged out", () -> phone.app.connection.isClosed());
        phone.command("Exit");
        // Exit is accepted only after Logout has closed the connection. The test ends when the
        // bridge no longer reports this app as the current MIDlet.
        phone.until("the program ended", () -> MIDletBridge.getCurrentMIDlet() != phone.app);
    }
}
