/*
 * Boots a phone with an in-memory record store and opens the new account form three times. It
 * tries the taken name bob, then mismatched passwords, then erin with a password holding < and &,
 * which must register and then log in to the roster.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.RosterScreen;

/** A new account on a first start (its password holds markup), then a login with it. */
public class AccountTest {
    @Test
    public void newAccount() throws Exception {
        ChatServer server = Phone.server("bob");
        Phone phone = Phone.boot("--rms", "memory");
        phone.await(Form.class, "Colibry IM 5.0");
        phone.port(server.port());

        fields(phone);
        fill(phone, "bob", "pw", "pw");
        phone.command("Register");
        // The alert joins the error type, code and text with nothing between them.
        assertEquals("cancel409Conflict: the username is taken", phone.alert("Error"));
        phone.dismiss();

        fields(phone);
        fill(phone, "erin", "pw", "other");
        phone.command("Register");
        assertEquals("Check username and password!", phone.alert("Registration error"));
        phone.dismiss();
        // The form is still showing after the local check fails, so its fields are only filled
        // again.
        fill(phone, "erin", "p<&w", "p<&w");
        phone.command("Register");
        assertEquals("You have a new account on localhost", phone.alert("Registration OK"));
        phone.dismiss();

        phone.login("erin", "p<&w");
        phone.await(RosterScreen.class, null);
    }

    static void fields(Phone phone) throws Exception {
        // Opens the form, asks localhost for its registration fields and waits for Register to
        // appear before any typing.
        phone.await(Form.class, "Colibry IM 5.0");
        phone.command("New account");
        phone.await(Form.class, "New account");
        phone.type("Jabber server", "localhost");
        phone.command("Submit");
        phone.until("the server's fields", () -> phone.hasCommand("Register"));
        phone.key(Canvas.KEY_NUM1);
    }

    static void fill(Phone phone, String user, String password, String confirm) {
        phone.type("Username *", user);
        phone.type("Password *", password);
        phone.type("Confirm *", confirm);
    }
}
