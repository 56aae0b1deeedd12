package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.RosterScreen;

/** Job 2: login, and its failures. */
public class LoginTest {
    @Test
    public void loginAndItsFailures() throws Exception {
        ChatServer gone = Phone.server();
        gone.stop();
        Phone phone = Phone.boot("--rms", "memory");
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

        phone.login("alice", "wrong");
        assertEquals("auth401Not authorized", phone.alert("Error"));
        phone.dismiss();

        phone.login("alice", "secret");
        RosterScreen roster = (RosterScreen) phone.await(RosterScreen.class, null);
        assertSame(roster.getImageStrip().getImage(RosterScreen.ONLINE), roster.firstIcon);
    }
}
