/*
 * Before alice logs in, bob registers at the icq.localhost gateway as 555 with nick Bobcat. Alice
 * then searches with no field filled, which the server refuses, and by nick and by number, each
 * giving one result that can be shown, added or opened as Info. A result with two items, one of
 * them away, must give a row for each. Last, alice registers at two gateways, the first failing on
 * empty fields, and a repeated registration is refused.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import chatserver.ChatServer;
import unnamed.ItemList;
import unnamed.RosterScreen;
import unnamed.SearchResultScreen;

/** Search at icq.SERVER (a found contact away has its row), and new gateways. */
public class GatewayTest {
    @Test
    public void searchAndNewGateway() throws Exception {
        ChatServer server = Phone.server("alice", "bob");
        Peer bob = new Peer(server, "bob", "secret");
        bob.send("<iq type='set' to='icq.localhost' id='g'><query xmlns='jabber:iq:register'><username>555"
            + "</username><password>x</password><nick>Bobcat</nick></query></iq>");
        bob.expect("id='g'");
        Phone phone = Phone.online(server, "alice");
        RosterScreen roster = phone.app.rosterScreen;

        phone.command("Search");
        phone.await(Form.class, "Search");
        phone.command("Join");
        // The server's error type, code and text come back together in one alert.
        assertEquals("modify406Not acceptable: fill in a field", phone.alert("Error"));
        phone.dismiss();

        // The lowercase bobcat still finds Bobcat.
        search(phone, "Nick ", "bobcat");
        phone.fire();
        // Show lists the number, then the email and nick fields, one per line.
        assertTrue(phone.alert("Show").startsWith("555\nemail: \nnick: Bobcat\n"));
        phone.dismiss();
        phone.command("Add");
        phone.until("the ICQ contact", () -> roster.size() == 1 && roster.indexOfJid("555@icq.localhost") != -1);

        search(phone, "UIN ", "555");
        phone.command("Info");
        ItemList info = (ItemList) phone.await(ItemList.class, "Info");
        assertEquals("JID 555@icq.localhost Nick: Bobcat", ContactTest.rows(info));
        phone.key(Phone.CLEAR);
        phone.await(SearchResultScreen.class, "Founded");
        phone.command("Cancel");
        phone.await(RosterScreen.class, null);

        // bob sends a search result addressed to alice's resource, and the phone opens a new
        // result screen from it.
        bob.send("<iq type='result' id='s2' to='alice@localhost/Colibry5'><query xmlns='jabber:iq:search'>"
            + found("888", "away") + found("999", "online") + "</query></iq>");
        SearchResultScreen both = (SearchResultScreen) phone.await(SearchResultScreen.class, "Founded");
        // The away item must get a row too, so both entries appear.
        phone.until("a row for each", () -> both.size() == 2);
        // Down selects the second row, the online contact 999.
        phone.gameKey(javax.microedition.lcdui.Canvas.DOWN);
        phone.fire();
        assertTrue(phone.alert("Show").startsWith("999\n"));
        phone.dismiss();
        phone.command("Cancel");
        phone.await(RosterScreen.class, null);

        gateway(phone, "ICQ");
        phone.command("Register");
        assertEquals("Check username and password!", phone.alert("Registration error"));
        phone.dismiss();
        phone.type("ICQ# *", "777");
        phone.type("Password *", "pw");
        phone.type("Nickname *", "Ally");
        phone.command("Register");
        assertEquals("You have registered on icq.localhost", phone.alert("Gateway OK"));
        phone.dismiss();
        gateway(phone, "Yahoo!");
        phone.type("User *", "ally");
        phone.type("Password *", "pw");
        phone.command("Register");
        assertEquals("You have registered on yahoo.localhost", phone.alert("Gateway OK"));
        phone.dismiss();

        // Submitting the form unchanged hits a service already registered above, so only a notice
        // comes back.
        phone.command("New gateway");
        phone.await(Form.class, "Gateway");
        phone.command("New gateway");
        assertEquals("Gateway already registered", phone.alert("Registration OK"));
    }

    static void search(Phone phone, String field, String value) throws Exception {
        phone.await(RosterScreen.class, null);
        phone.command("Search");
        phone.await(Form.class, "Search");
        phone.type(field, value);
        phone.command("Join");
        SearchResultScreen found = (SearchResultScreen) phone.await(SearchResultScreen.class, "Founded");
        assertEquals(1, found.size());
    }

    static String found(String number, String status) {
        // Builds one search item at icq.localhost with empty name and email fields and the given
        // status text.
        return "<item jid='" + number + "@icq.localhost'><nick>n</nick><first/><last/><email/><status>" + status
            + "</status><authreq>no</authreq></item>";
    }

    static void gateway(Phone phone, String service) throws Exception {
        phone.await(RosterScreen.class, null);
        phone.command("New gateway");
        phone.await(Form.class, "Gateway");
        phone.choose("You want to see your contacts on", service);
        phone.command("New gateway");
        // Waits for the gateway's Register command before the caller types any fields.
        phone.until("the gateway's fields", () -> phone.hasCommand("Register"));
        phone.key(javax.microedition.lcdui.Canvas.KEY_NUM1);
    }
}
