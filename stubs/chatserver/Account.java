package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in Jabber server (see ChatServer): a user's account, kept in memory.
 */
public class Account {
    final String name;
    final String password;
    /** Registration fields: email, first, last, nick. */
    final Map<String, String> fields = new HashMap<>();
    /** Roster items by bare JID. */
    final Map<String, Item> roster = new LinkedHashMap<>();
    /** Subscription requests (presence stanzas) waiting for the next login. */
    final List<Node> waitingRequests = new ArrayList<>();
    /** Messages stored while offline. */
    final List<Node> stored = new ArrayList<>();
    /** Gateway registrations by gateway domain: username and nick. */
    final Map<String, Map<String, String>> gateways = new HashMap<>();

    Account(String name, String password) {
        this.name = name;
        this.password = password;
    }

    Item item(String jid) {
        Item i = roster.get(jid);
        if (i == null) {
            i = new Item(jid);
            roster.put(jid, i);
        }
        return i;
    }

    /** A roster entry: the subscription is none, to, from or both. */
    static class Item {
        final String jid;
        String name;
        boolean to;
        boolean from;
        boolean ask;

        Item(String jid) {
            this.jid = jid;
        }

        String subscription() {
            return to ? (from ? "both" : "to") : (from ? "from" : "none");
        }

        Node toNode() {
            Node n = new Node("item").set("jid", jid).set("subscription", subscription());
            if (name != null && name.length() > 0) {
                n.set("name", name);
            }
            return ask ? n.set("ask", "subscribe") : n;
        }
    }
}
