/*
 * Checks that a logged-in session still receives a chat message and answers a version query after
 * being left idle past the keep-alive interval.
 */
package com.telvora.mimmo;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.RosterScreen;

/** After the two-minute keep-alive the session is still up and receiving. */
public class KeepAliveTest {
    @Test
    public void stillReceivingAfterKeepAlive() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Phone phone = Phone.online(server, "alice");
        // 130000 ms is 130 s, ten seconds past two minutes, and bob connects only afterwards, so
        // his message can reach the phone only over the idle session.
        Thread.sleep(130000);
        Peer bob = new Peer(server, "bob", "secret");
        bob.online();
        bob.message("alice@localhost", "still there?");
        RosterScreen roster = phone.app.rosterScreen;
        phone.until("the message", () -> roster.size() == 1 && roster.getSelectedContact().getItemCount() == 1);
        // expect only waits for the matching id, so any reply type passes.
        bob.send("<iq type='get' id='v2' to='alice@localhost/Colibry5'><query xmlns='jabber:iq:version'/></iq>");
        bob.expect("id='v2'");
    }
}
