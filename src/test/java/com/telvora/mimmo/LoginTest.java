/*
 * Runs one scenario over file record stores in a temporary user.home. It tries a stopped server,
 * then an empty password and a wrong password, then a good login with password saving off, a
 * logout, a failed reconnect and Exit. Phone.restart then runs this class's main in a new JVM over
 * the same home. That main, through Phone.exit, checks that the login form kept Server and IP but
 * no password.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import chatserver.ChatServer;
import unnamed.RosterScreen;

/**
 * Login, and its failures; a password that is not to be saved is not stored; Exit after a
 * failed connection ends the program, and the next start shows the saved Server and IP.
 */
public class LoginTest {
    @Test
    public void loginAndItsFailures() throws Exception {
        // A server started and then stopped yields a port that nothing listens on, so the first
        // login cannot connect.
        ChatServer gone = Phone.server();
        gone.stop();
        File home = Files.createTempDirectory("colibry").toFile();
        // Set before boot so the file record stores land in the directory that restart later hands
        // to the next JVM.
        System.setProperty("user.home", home.getPath());
        Vector<Throwable> uncaught = new Vector<>();
        // Collects exceptions that end any thread; the list must still be empty after the failed
        // connection and the empty password.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        Phone phone = Phone.boot("--rms", "file");
        phone.await(Form.class, "Colibry IM 5.0");
        phone.port(gone.port());
        phone.login("alice", "secret");
        assertEquals("Connection failed! Retry later.", phone.alert("Error"));
        phone.dismiss();

        ChatServer server = Phone.server("alice");
        phone.port(server.port());
        phone.login("alice", "");
        assertEquals("Insert username and password!", phone.alert("Error"));
        phone.dismiss();
        assertEquals("no thread failed", "[]", uncaught.toString());

        phone.login("alice", "wrong");
        assertEquals("auth401Not authorized", phone.alert("Error"));
        phone.dismiss();

        phone.await(Form.class, "Colibry IM 5.0");
        // The IP field's label ends in a space and must be matched exactly.
        phone.type("IP ", "127.0.0.1");
        phone.choose("Save password?", "no");
        phone.login("alice", "secret");
        RosterScreen roster = (RosterScreen) phone.await(RosterScreen.class, null);
        assertSame(roster.getImageStrip().getImage(RosterScreen.ONLINE), roster.firstIcon);
        RecordStore account = RecordStore.openRecordStore("mimaccount", false);
        // Reads the account store's first record as ISO-8859-1 bytes and requires that the
        // password text is absent.
        assertFalse(new String(account.enumerateRecords(null, null, false).nextRecord(), "ISO-8859-1").contains("secret"));
        account.closeRecordStore();

        phone.command("Logout");
        // The wait for the closed connection comes before the server stops, so that Reconnect
        // meets no server.
        phone.until("logged out", () -> phone.app.connection.isClosed());
        server.stop();
        phone.command("Reconnect");
        assertEquals("Connection failed! Retry later.", phone.alert("Error"));
        phone.dismiss();
        phone.command("Exit");
        // Exit counts as done once the emulator's current MIDlet is no longer this app.
        phone.until("the program ended", () -> MIDletBridge.getCurrentMIDlet() != phone.app);
        Phone.restart(home, LoginTest.class);
    }

    /** The next start: the form shows the saved Server and IP, and no password. */
    public static void main(String[] args) {
        Phone.exit(() -> {
            Phone phone = Phone.boot("--rms", "file");
            phone.await(Form.class, "Colibry IM 5.0");
            return phone.field("Server").equals("localhost") && phone.field("IP ").equals("127.0.0.1")
                && phone.field("Pass *").equals("");
        });
    }
}
