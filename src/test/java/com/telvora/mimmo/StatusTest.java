/*
 * Checks alice's own status from both sides: for each status picked from the menu, the presence
 * the peer receives and the first icon on the roster. It then checks how the client answers
 * subscription requests. Accepting carol's request sends subscribed and a subscribe back, while
 * cancelling dave's sends him no subscribed. bob's unsubscribe is answered with unsubscribed while
 * the roster stays on screen.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.RosterScreen;
import unnamed.TextForm;

/** Own status as the peer sees it; subscription requests. */
public class StatusTest {
    @Test
    public void statusAndSubscriptionRequests() throws Exception {
        ChatServer server = Phone.server("alice", "bob", "carol", "dave");
        Peer bob = Peer.friendOf(server, "alice", "bob");
        Phone phone = Phone.online(server, "alice");
        RosterScreen roster = phone.app.rosterScreen;
        bob.expect("from='alice@localhost/Colibry5'");

        // Each row holds the menu label, a fragment of the presence the peer must receive, and the
        // image-strip index expected as the first icon. Invisible reaches others as unavailable.
        String[][] statuses = {{"Away", "<show>away</show>", "2"}, {"NA", "<show>xa</show>", "3"},
            {"DND", "<show>dnd</show>", "4"}, {"Invisible", "type='unavailable'", "7"}, {"Online", "<priority>", "0"}};
        for (String[] status : statuses) {
            phone.menu("Status");
            List list = (List) phone.await(List.class, "Choose status");
            // NA is selected at index 2 and confirmed with Set, the other path through the status
            // list.
            if (status[0].equals("NA")) {
                list.setSelectedIndex(2, true);
                phone.command("Set");
            } else {
                phone.pick(status[0]);
            }
            bob.expect(status[1]);
            phone.await(RosterScreen.class, null);
            assertSame(status[0], roster.getImageStrip().getImage(Integer.parseInt(status[2])), roster.firstIcon);
        }

        Peer carol = new Peer(server, "carol", "secret");
        carol.online();
        carol.send("<presence to='alice@localhost' type='subscribe'/>");
        phone.await(TextForm.class, "Subscription request");
        phone.command("Yes");
        carol.expect("type='subscribed'");
        carol.expect("type='subscribe'");
        phone.await(RosterScreen.class, null);

        Peer dave = new Peer(server, "dave", "secret");
        dave.online();
        dave.send("<presence to='alice@localhost' type='subscribe'/>");
        phone.await(TextForm.class, "Subscription request");
        phone.command("Cancel");
        phone.await(RosterScreen.class, null);

        bob.send("<presence to='alice@localhost' type='unsubscribe'/>");
        bob.expect("type='unsubscribed'");
        // After Cancel, dave must not have received a subscribed answer.
        assertFalse(dave.unread().contains("type='subscribed'"));
        assertSame(RosterScreen.class, phone.current().getClass());
    }
}
