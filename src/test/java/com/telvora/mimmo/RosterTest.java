/*
 * Prepares alice's server roster over a raw session: 150 contacts, mutual subscriptions with bob
 * and carol, and an item for jimbob. The phone then logs in over file record stores, with
 * System.out copied so that the sound playback line can be searched. Presence changes must reorder
 * rows. Update must keep bob's name. The online-only view must hide rows without dropping
 * contacts. After Exit, c0 is removed on the server and bob comes online. main then runs in a new
 * JVM and requires the cached 153-contact roster, c0 included, and a top row index of 0.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.RosterScreen;

/**
 * The first login asks the server for the roster, presence moves rows, the online sound,
 * View "Online contacts", Update (jimbob's item leaves bob alone); Exit saves a roster of over
 * 4 KiB and the next start loads it from the cache without asking.
 */
public class RosterTest {
    @Test
    public void rosterPresenceAndCache() throws Exception {
        ChatServer server = Phone.server("alice", "bob", "carol");
        Peer self = new Peer(server, "alice", "secret");
        // Each roster set is awaited by its id, so the server has applied it before the next one
        // is sent.
        for (int i = 0; i < 150; i++) {
            self.send("<iq type='set' id='r" + i + "'><query xmlns='jabber:iq:roster'><item jid='c" + i
                + "@localhost' name='Contact " + i + "'/></query></iq>");
            self.expect("id='r" + i + "'");
        }
        Peer bob = new Peer(server, "bob", "secret");
        Peer carol = new Peer(server, "carol", "secret");
        Peer.friends(self, bob);
        Peer.friends(self, carol);
        self.send("<iq type='set' id='jb'><query xmlns='jabber:iq:roster'><item jid='jimbob@localhost' name='Jim'/></query></iq>");
        self.expect("id='jb'");
        self.close();
        // carol goes unavailable before the phone logs in, so only bob starts online.
        carol.send("<presence type='unavailable'/>");

        File home = Files.createTempDirectory("colibry").toFile();
        System.setProperty("user.home", home.getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Only println(String) is overridden; each such line goes both to the buffer, searched
        // later for the sound, and to the real console.
        System.setOut(new PrintStream(out, true) {
            public void println(String x) {
                super.println(x);
                console.println(x);
            }
        });
        Phone phone = Phone.boot("--rms", "file");
        phone.await(Form.class, "Colibry IM 5.0");
        phone.command("Settings");
        phone.await(Form.class, "Settings");
        phone.type("Server Port:", String.valueOf(server.port()));
        phone.choose("Sound Type:", "Melody 1");
        phone.command("Save");
        phone.login("alice", "secret");
        RosterScreen roster = (RosterScreen) phone.await(RosterScreen.class, null);
        // 150 contacts plus bob, carol and jimbob make 153, all of them rows in the full view.
        phone.until("the roster", () -> roster.contacts.size() == 153 && roster.size() == 153);
        phone.until("bob on top", () -> "bob@localhost".equals(jidAt(roster, 0)) && roster.getItemType(0) == 0);

        carol.send("<presence><show>away</show></presence>");
        // carol's away presence must put her on row 0, pushing bob to row 1.
        phone.until("carol on top, away", () -> roster.getItemType(0) == 2 && "bob@localhost".equals(jidAt(roster, 1)));
        assertEquals("carol@localhost", jidAt(roster, 0));
        assertTrue(out.toString().contains("play /images/online.mmf"));
        bob.send("<presence type='unavailable'/>");
        // Once bob is unavailable he must drop to row 152, the last of the 153 visible rows.
        phone.until("bob at the bottom", () -> roster.visibleIndexes.size() == 153
            && "bob@localhost".equals(jidAt(roster, 152)) && roster.getItemType(152) == 6);

        phone.command("Update");
        phone.selectRow("c0@localhost");
        phone.command("Info"); // answered after the roster: c0 has no account
        assertEquals("cancel404Not found", phone.alert("Error"));
        phone.dismiss();
        // jimbob's item is named Jim; bob's display name must not pick it up after Update.
        assertEquals("jimbob's item is not bob's", "bob",
            ((unnamed.ChatContact) roster.contacts.elementAt(roster.indexOfJid("bob@localhost"))).getDisplayName());

        phone.command("Settings");
        phone.await(Form.class, "Settings");
        phone.choose("View", "Online contacts");
        phone.command("Save");
        // In the online-only view only carol's row remains, while contacts must still hold all
        // 153.
        phone.until("only carol's row", () -> roster.size() == 1);
        phone.await(RosterScreen.class, null);
        phone.until("the roster again", () -> roster.size() == 1 && roster.contacts.size() == 153);

        phone.command("Logout");
        // After logout carol is offline too, so the online-only view has no rows.
        phone.until("carol offline", () -> roster.size() == 0);
        phone.command("Exit");
        // The .microemulator directory appears under home once the record stores are written.
        phone.until("the cache saved", () -> new File(home, ".microemulator").exists());

        Peer again = new Peer(server, "alice", "secret");
        // c0 is removed on the server after Exit, so a restarted app that still lists c0 shows
        // that its roster came from the cache.
        again.send("<iq type='set' id='rm'><query xmlns='jabber:iq:roster'><item jid='c0@localhost' "
            + "subscription='remove'/></query></iq>");
        again.expect("id='rm'");
        again.close();
        // bob comes online again, so the next start sees presence for both bob and carol.
        bob.online();
        Phone.restart(home, RosterTest.class, String.valueOf(server.port()));
    }

    static String jidAt(RosterScreen roster, int row) {
        // Maps a visible row through visibleIndexes to its position in contacts.
        return ((unnamed.ChatContact) roster.contacts.elementAt(((Integer) roster.visibleIndexes.elementAt(row))
            .intValue())).getBareJid();
    }

    /**
     * The next start: the roster comes from the cache (c0 is still there) and nothing is asked;
     * it shows its first row, though bob's and carol's presence moved the rows before its first
     * paint (the phone's event thread is busy until then).
     */
    public static void main(String[] args) {
        Phone.exit(() -> {
            Phone phone = Phone.boot("--rms", "file");
            phone.await(Form.class, "Colibry IM 5.0");
            RosterScreen roster = phone.app.rosterScreen;
            // Queues a task that occupies the event thread until two rows exist, for at most ten
            // seconds, so both presences reorder the rows before the roster's first paint.
            phone.app.display.callSerially(() -> {
                try {
                    phone.until("bob's and carol's rows", () -> roster.size() == 2);
                } catch (Throwable e) {
                    // the check below fails
                }
            });
            phone.login("alice", "secret");
            phone.await(RosterScreen.class, null);
            phone.until("the cached roster", () -> roster.contacts.size() == 153 && roster.size() == 2);
            // Gives the roster time to paint before topIndex is read.
            Thread.sleep(1000);
            return roster.contacts.size() == 153 && roster.indexOfJid("c0@localhost") != -1
                && Integer.valueOf(0).equals(Phone.shown(roster, "topIndex"));
        });
    }
}
