/*
 * Covers settings persistence with file-backed record stores under a temporary home directory. A
 * Save with an empty port fails with a NumberFormatException and leaves storage empty. The test
 * then logs in, saves every field and choice, and checks that Cancel discards an edit. Next it
 * starts the program again through Phone.restart, which is handed this class and the arguments
 * that main reads. Depending on those arguments, main asserts either the auto-login with the saved
 * values or the refused login.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.RosterScreen;
import unnamed.Storage;

/**
 * Every setting saved and used at the next start, which logs in by itself (and
 * shows the login form when the login is refused); an empty Server Port saves nothing; Cancel.
 */
public class SettingsTest {
    /**
     * A null value stands for the server's port, which is only known at run time. The loops in the
     * test and in main put in the real port and args[0] respectively.
     */
    static final String[][] FIELDS = {{"Server Port:", null}, {"GMT+ :", "2"}, {"LocGMT+ :", "3"},
        {"ChatServer:", "den@conference.localhost"}, {"ChatNick:", "ally"}, {"JPriority :", "5"}};
    static final String[][] CHOICES = {{"View", "Online contacts"}, {"Auto Login?", "Yes"},
        {"Sound Type:", "Melody 2"}, {"Using Vibra:", "Yes"}};

    @Test
    public void settingsAndAutoLogin() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Peer bob = Peer.friendOf(server, "alice", "bob");
        File home = Files.createTempDirectory("colibry").toFile();
        // The run's home is a fresh temporary directory, and the same directory is passed to
        // restart. That way, the second start sees what this one saved.
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.boot("--rms", "file");
        phone.await(Form.class, "Colibry IM 5.0");

        phone.command("Settings");
        phone.await(Form.class, "Settings");
        phone.type("Server Port:", "");
        phone.command("Save");
        assertTrue(phone.alert("Exception").contains("NumberFormatException"));
        phone.dismiss();
        phone.command("Cancel");
        phone.await(Form.class, "Colibry IM 5.0");
        assertTrue(Storage.loadSettings().isEmpty());

        phone.port(server.port());
        phone.login("alice", "secret");
        phone.await(RosterScreen.class, null);
        phone.command("Settings");
        phone.await(Form.class, "Settings");
        for (String[] f : FIELDS) {
            phone.type(f[0], f[1] == null ? String.valueOf(server.port()) : f[1]);
        }
        for (String[] c : CHOICES) {
            phone.choose(c[0], c[1]);
        }
        phone.command("Save");
        phone.await(RosterScreen.class, null);
        phone.command("Settings");
        phone.await(Form.class, "Settings");
        phone.type("GMT+ :", "9");
        phone.command("Cancel");
        phone.await(RosterScreen.class, null);
        // The second Settings visit typed 9 and then cancelled, so the saved offset of 2 is still
        // in use.
        assertEquals(2, phone.app.gmtOffset);

        phone.command("Logout");
        bob.expect("type='unavailable'");
        phone.command("Exit");
        // The stored priority of 5 must appear in the presence the peer receives after the
        // automatic login.
        Phone.restart(home, SettingsTest.class, String.valueOf(server.port()));
        bob.expect("<priority>5</priority>");

        // addAccount replaces alice's account under the same lower-cased key. The stored password
        // no longer matches, so the restarted program receives a 401 auth error.
        server.addAccount("alice", "changed");
        Phone.restart(home, SettingsTest.class, String.valueOf(server.port()), "refused");
    }

    /**
     * The next start: it logs in by itself with the saved settings, which the form shows again;
     * when the server refuses the stored login, its error stands over the login form.
     */
    public static void main(String[] args) {
        Phone.exit(() -> {
            Phone phone = Phone.boot("--rms", "file");
            // A second argument selects the refused case. It expects the error alert, then the
            // login form with the stored user name filled in.
            if (args.length > 1) {
                assertEquals("auth401Not authorized", phone.alert("Error"));
                phone.dismiss();
                phone.await(Form.class, "Colibry IM 5.0");
                return phone.field("User *").equals("alice");
            }
            RosterScreen roster = (RosterScreen) phone.await(RosterScreen.class, null);
            // The saved View choice of Online contacts means offline contacts are hidden.
            assertEquals(false, roster.isShowOffline());
            assertEquals(3, phone.app.localGmtOffset);
            assertEquals(Boolean.TRUE, Phone.shown(Colibry.alertManager, "vibrate"));
            // Melody 2, chosen in the test, must come back as a soundType of 3.
            assertEquals(3, Phone.shown(Colibry.alertManager, "soundType"));
            phone.command("Settings");
            phone.await(Form.class, "Settings");
            for (String[] f : FIELDS) {
                assertEquals(f[0], f[1] == null ? args[0] : f[1], phone.field(f[0]));
            }
            for (String[] c : CHOICES) {
                assertEquals(c[0], c[1], phone.chosen(c[0]));
            }
            return true;
        });
    }
}
