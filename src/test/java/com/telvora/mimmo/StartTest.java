/*
 * Boots with in-memory storage and checks the start sequence: the lock screen first, then the
 * login form with its five items and six commands. It ends with the About alert opened from that
 * form.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.KeyLockScreen;

/** The splash, then the login form with its fields and commands; About. */
public class StartTest {
    @Test
    public void splashThenLoginFormAndAbout() throws Exception {
        Phone phone = Phone.boot("--rms", "memory");
        phone.await(KeyLockScreen.class, null);
        phone.await(Form.class, "Colibry IM 5.0");
        for (String label : new String[] {"User *", "Pass *", "Server", "IP ", "Save password?"}) {
            phone.item(label);
        }
        for (String label : new String[] {"Login", "Settings", "About", "History", "New account", "Exit"}) {
            assertTrue(label, phone.hasCommand(label));
        }
        phone.command("About");
        assertTrue(phone.alert("Colibry IM 5.0").startsWith("Design for Mobile Phone"));
    }
}
