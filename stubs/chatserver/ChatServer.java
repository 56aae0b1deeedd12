package chatserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in Jabber server of the phone client's era, written from what the client sends and
 * reads: jabber:iq:auth login on a stream without a version, errors with code and type, rooms
 * that answer browse with 501 and disco with their list, and ICQ/Yahoo!/MSN/AIM gateways. Real
 * accounts, rosters, presence, routing, offline messages, vCards, rooms and gateway
 * registrations, all kept in memory. Plain Java SE, one thread a connection.
 *
 * Start: java -cp target/classes chatserver.ChatServer [port] [domain] [user:password ...]
 */
public class ChatServer {
    static final String[] GATEWAYS = {"icq.", "yahoo.", "msn.", "aim."};

    final String domain;
    private final ServerSocket listener;
    final Map<String, Account> accounts = new HashMap<>();
    final List<Session> sessions = new ArrayList<>();
    /** Rooms by bare JID, each with its occupants by nick; a room exists while it has one. */
    final Map<String, Map<String, Session>> rooms = new LinkedHashMap<>();
    private int nextId = 1;

    /** Listens on 127.0.0.1 only. */
    public ChatServer(int port, String domain) throws IOException {
        this.domain = domain;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222,
            args.length > 1 ? args[1] : "localhost");
        for (int i = 2; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            server.addAccount(account[0], account[1]);
        }
        System.out.println("chatserver: " + server.domain + " on 127.0.0.1:" + server.port());
        server.acceptLoop();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public synchronized void addAccount(String name, String password) {
        accounts.put(name.toLowerCase(), new Account(name.toLowerCase(), password));
    }

    /** Accepts connections on a daemon thread. */
    public void start() {
        Thread t = new Thread(this::acceptLoop, "chatserver");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        listener.close();
        for (Session s : new ArrayList<>(sessions)) {
            s.end();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = listener.accept();
                Session s;
                synchronized (this) {
                    s = new Session(this, socket, nextId++);
                    sessions.add(s);
                }
                Thread t = new Thread(s, "session " + s.id);
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // listener closed
        }
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    static String resourceOf(String jid) {
        int slash = jid.indexOf('/');
        return slash == -1 ? null : jid.substring(slash + 1);
    }

    static String hostOf(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    static String userOf(String jid) {
        String b = bare(jid);
        return b.indexOf('@') == -1 ? "" : b.substring(0, b.indexOf('@'));
    }

    private static String text(Node parent, String child) {
        String t = parent.childText(child);
        return t == null ? "" : t.trim();
    }

    private String bareJid(Account a) {
        return a.name + "@" + domain;
    }

    /** The local account of a JID, or null. */
    private Account accountOf(String jid) {
        return hostOf(jid).equals(domain) ? accounts.get(userOf(jid)) : null;
    }

    private List<Session> sessionsOf(Account a, boolean availableOnly) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.account == a && a != null && (!availableOnly || s.available)) {
                list.add(s);
            }
        }
        return list;
    }

    synchronized void handle(Session s, Node stanza) {
        String to = stanza.attr("to");
        if (stanza.name.equals("iq")) {
            iq(s, stanza, to);
        } else if (s.account == null) {
            return;
        } else if (stanza.name.equals("presence")) {
            presence(s, stanza, to);
        } else if (stanza.name.equals("message") && to != null) {
            message(s, stanza, to);
        }
    }

    /** A session has ended: it goes offline for its contacts and leaves its rooms. */
    void ended(Session s) {
        sessions.remove(s);
        if (s.account == null) {
            return;
        }
        if (s.available) {
            s.available = false;
            broadcast(s);
        }
        for (String room : new ArrayList<>(rooms.keySet())) {
            leave(s, room);
        }
    }

    // ---- iq

    private Node result(Session s, Node iq, Node query) {
        Node r = new Node("iq").set("type", "result").set("id", iq.attr("id"))
            .set("from", iq.attr("to")).set("to", s.account == null ? null : s.jid());
        return query == null ? r : r.add(query);
    }

    private void error(Session s, Node stanza, int code, String type, String text) {
        Node e = new Node(stanza.name).set("type", "error").set("id", stanza.attr("id"))
            .set("from", stanza.attr("to")).set("to", s.account == null ? null : s.jid());
        for (Node c : stanza.children) {
            e.add(c);
        }
        Node err = new Node("error").set("code", String.valueOf(code)).set("type", type);
        err.text.append(text);
        s.send(e.add(err));
    }

    private static Node query(String ns) {
        return new Node("query").set("xmlns", ns);
    }

    private void iq(Session s, Node iq, String to) {
        Node q = iq.first();
        String ns = q == null || q.ns == null ? "" : q.ns;
        String type = iq.attr("type");
        boolean set = "set".equals(type);
        if (to == null || to.equalsIgnoreCase(domain)) {
            if (ns.equals("jabber:iq:auth")) {
                auth(s, iq, q, set);
            } else if (ns.equals("jabber:iq:register")) {
                register(s, iq, q, set);
            } else if (s.account == null) {
                error(s, iq, 401, "auth", "Not authorized");
            } else if (ns.equals("jabber:iq:roster")) {
                roster(s, iq, q, set);
            } else if (!"result".equals(type) && !"error".equals(type)) {
                error(s, iq, 501, "cancel", "Not implemented");
            }
            return;
        }
        if (s.account == null) {
            error(s, iq, 401, "auth", "Not authorized");
            return;
        }
        String host = hostOf(to);
        boolean get = "get".equals(type);
        if (host.equals("conference." + domain) && userOf(to).isEmpty()) {
            if (get && ns.equals("http://jabber.org/protocol/disco#items")) {
                Node items = query(ns);
                for (String room : rooms.keySet()) {
                    items.add(new Node("item").set("jid", room).set("name", userOf(room)));
                }
                s.send(result(s, iq, items));
            } else {
                error(s, iq, 501, "cancel", "Not implemented");
            }
        } else if (isGateway(host)) {
            gateway(s, iq, q, ns, to, set);
        } else if (get && ns.equals("vcard-temp") && resourceOf(to) == null) {
            Account a = accountOf(to);
            if (a == null) {
                error(s, iq, 404, "cancel", "Not found");
                return;
            }
            Node vcard = new Node("vCard").set("xmlns", "vcard-temp");
            String fn = (a.fields.getOrDefault("first", "") + " " + a.fields.getOrDefault("last", "")).trim();
            if (!fn.isEmpty()) {
                vcard.add("FN", fn);
            }
            if (!a.fields.getOrDefault("nick", "").isEmpty()) {
                vcard.add("NICKNAME", a.fields.get("nick"));
            }
            s.send(result(s, iq, vcard));
        } else {
            route(s, iq, to);
        }
    }

    /** An iq to another user's full JID (and its answer) goes to that session only. */
    private void route(Session s, Node iq, String to) {
        for (Session target : sessions) {
            if (target.account != null && target.jid().equalsIgnoreCase(to)) {
                target.send(copy(iq, s.jid()));
                return;
            }
        }
        if (!"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"))) {
            error(s, iq, 503, "cancel", "Service unavailable");
        }
    }

    private static Node copy(Node stanza, String from) {
        Node c = new Node(stanza.name);
        c.attrs.putAll(stanza.attrs);
        c.set("from", from);
        c.children.addAll(stanza.children);
        c.text.append(stanza.text);
        return c;
    }

    private void auth(Session s, Node iq, Node q, boolean set) {
        if (!set) {
            s.send(result(s, iq, query("jabber:iq:auth").add("username", "").add("password", "").add("resource", "")));
            return;
        }
        Account a = accounts.get(text(q, "username").toLowerCase());
        if (a == null || !a.password.equals(text(q, "password"))) {
            error(s, iq, 401, "auth", "Not authorized");
            return;
        }
        String resource = text(q, "resource").isEmpty() ? "default" : text(q, "resource");
        for (Session old : sessionsOf(a, false)) {
            if (old != s && resource.equals(old.resource)) {
                old.end();
            }
        }
        s.account = a;
        s.resource = resource;
        s.send(result(s, iq, null));
    }

    private static final String[] REGISTER_FIELDS = {"username", "password", "email", "first", "last", "nick"};

    private void register(Session s, Node iq, Node q, boolean set) {
        if (!set) {
            Node fields = query("jabber:iq:register").add("instructions",
                "Choose a username and password to register with this server.");
            for (String f : REGISTER_FIELDS) {
                fields.add(f, "");
            }
            s.send(result(s, iq, fields));
            return;
        }
        String name = text(q, "username").toLowerCase();
        if (name.isEmpty() || text(q, "password").isEmpty()) {
            error(s, iq, 406, "modify", "Not acceptable");
        } else if (accounts.containsKey(name)) {
            error(s, iq, 409, "cancel", "Conflict: the username is taken");
        } else {
            Account a = new Account(name, text(q, "password"));
            for (int i = 2; i < REGISTER_FIELDS.length; i++) {
                a.fields.put(REGISTER_FIELDS[i], text(q, REGISTER_FIELDS[i]));
            }
            accounts.put(name, a);
            s.send(result(s, iq, null));
        }
    }

    private void roster(Session s, Node iq, Node q, boolean set) {
        Account me = s.account;
        if (!set) {
            Node items = query("jabber:iq:roster");
            for (Account.Item i : me.roster.values()) {
                items.add(i.toNode());
            }
            s.send(result(s, iq, items));
            return;
        }
        Node item = q.child("item");
        String jid = bare(item.attr("jid"));
        if ("remove".equals(item.attr("subscription"))) {
            me.roster.remove(jid);
            Account other = accountOf(jid);
            Account.Item theirs = other == null ? null : other.roster.get(bareJid(me));
            if (theirs != null) {
                theirs.to = theirs.from = theirs.ask = false;
                push(other, theirs.toNode());
                deliver(other, new Node("presence").set("from", bareJid(me)).set("type", "unavailable"));
            }
            push(me, new Node("item").set("jid", jid).set("subscription", "remove"));
        } else {
            Account.Item i = me.item(jid);
            i.name = item.attr("name");
            push(me, i.toNode());
        }
        s.send(result(s, iq, null));
    }

    /** A roster change goes to every session of the owner. */
    private void push(Account a, Node item) {
        for (Session s : sessionsOf(a, false)) {
            s.send(new Node("iq").set("type", "set").set("id", "push").set("to", s.jid())
                .add(query("jabber:iq:roster").add(item)));
        }
    }

    private static boolean isGateway(String host) {
        for (String g : GATEWAYS) {
            if (host.startsWith(g)) {
                return true;
            }
        }
        return false;
    }

    private void gateway(Session s, Node iq, Node q, String ns, String to, boolean set) {
        String host = hostOf(to);
        Map<String, String> registration = s.account.gateways.get(host);
        if (!userOf(to).isEmpty()) {
            Node vcard = new Node("vCard").set("xmlns", "vcard-temp");
            for (Account a : accounts.values()) {
                Map<String, String> r = a.gateways.get(host);
                if (r != null && r.get("username").equals(userOf(to))) {
                    vcard.add("NICKNAME", r.get("nick"));
                }
            }
            s.send(result(s, iq, vcard));
        } else if (ns.equals("jabber:iq:register") && !set) {
            Node fields = query(ns).add("instructions", "Enter your account on " + host + ".");
            fields.add("username", registration == null ? "" : registration.get("username"));
            fields.add("password", "").add("nick", registration == null ? "" : registration.get("nick"));
            s.send(result(s, iq, registration == null ? fields : fields.add("registered", "")));
        } else if (ns.equals("jabber:iq:register")) {
            Map<String, String> r = new HashMap<>();
            r.put("username", text(q, "username").toLowerCase());
            r.put("nick", text(q, "nick"));
            s.account.gateways.put(host, r);
            s.send(result(s, iq, null));
        } else if (ns.equals("jabber:iq:search") && set && host.startsWith("icq.")) {
            search(s, iq, q, host);
        } else {
            error(s, iq, 501, "cancel", "Not implemented");
        }
    }

    /** Items for the ICQ registrations whose number and nick match every field given. */
    private void search(Session s, Node iq, Node q, String host) {
        Map<String, String> given = new HashMap<>();
        for (Node f : q.children) {
            if (!f.text.toString().trim().isEmpty()) {
                given.put(f.name, f.text.toString().trim());
            }
        }
        if (given.isEmpty()) {
            error(s, iq, 406, "modify", "Not acceptable: fill in a field");
            return;
        }
        Node items = query("jabber:iq:search");
        for (Account a : accounts.values()) {
            Map<String, String> r = a.gateways.get(host);
            boolean match = r != null;
            for (Map.Entry<String, String> f : given.entrySet()) {
                match = match && f.getValue().equalsIgnoreCase(r.getOrDefault(f.getKey(), ""));
            }
            if (match) {
                items.add(new Node("item").set("jid", r.get("username") + "@" + host)
                    .add("nick", r.get("nick")).add("first", "").add("last", "").add("email", "")
                    .add("status", sessionsOf(a, false).isEmpty() ? "offline" : "online").add("authreq", "no"));
            }
        }
        s.send(result(s, iq, items));
    }

    // ---- presence

    /** The session's presence as its contacts see it. */
    private static Node availability(Session s) {
        Node p = new Node("presence").set("from", s.jid());
        if (!s.available || s.invisible) {
            return p.set("type", "unavailable");
        }
        for (Node c : s.presence.children) {
            if (c.name.equals("show") || c.name.equals("priority") || c.name.equals("status")) {
                p.add(c.name, c.text.toString());
            }
        }
        return p;
    }

    /** Sends the session's presence to the contacts subscribed to it (from or both). */
    private void broadcast(Session s) {
        for (Account.Item i : s.account.roster.values()) {
            Account other = accountOf(i.jid);
            if (i.from && other != null) {
                deliver(other, availability(s));
            }
        }
    }

    /** Sends a stanza to every available session of the account; false when there is none. */
    private boolean deliver(Account a, Node stanza) {
        List<Session> targets = sessionsOf(a, true);
        for (Session t : targets) {
            t.send(stanza);
        }
        return !targets.isEmpty();
    }

    private void presence(Session s, Node p, String to) {
        String type = p.attr("type");
        if (to == null) {
            if (type == null || type.equals("invisible")) {
                boolean first = !s.presenceSent;
                s.presenceSent = s.available = true;
                s.invisible = type != null;
                s.presence = p;
                broadcast(s);
                if (first) {
                    welcome(s);
                }
            } else if (type.equals("unavailable")) {
                s.available = false;
                broadcast(s);
            }
        } else if (hostOf(to).equals("conference." + domain)) {
            roomPresence(s, to, type);
        } else if (type != null && (type.startsWith("subscribe") || type.startsWith("unsubscribe"))) {
            subscription(s.account, bare(to), type);
        } else {
            Account other = accountOf(to);
            for (Session t : sessionsOf(other, true)) {
                if (resourceOf(to) == null || t.resource.equals(resourceOf(to))) {
                    t.send(copy(p, s.jid()));
                }
            }
        }
    }

    /** After the first presence: contacts' presence, waiting requests, stored messages. */
    private void welcome(Session s) {
        for (Account.Item i : s.account.roster.values()) {
            for (Session o : sessionsOf(i.to ? accountOf(i.jid) : null, true)) {
                if (!o.invisible) {
                    s.send(availability(o));
                }
            }
        }
        for (Node request : s.account.waitingRequests) {
            s.send(request);
        }
        s.account.waitingRequests.clear();
        for (Node m : s.account.stored) {
            s.send(m);
        }
        s.account.stored.clear();
    }

    /** Moves both rosters through none/to/from/both, with pushes, and tells the other user. */
    private void subscription(Account me, String jid, String type) {
        Account other = accountOf(jid);
        Account.Item mine = me.item(jid);
        Account.Item theirs = other == null ? null
            : type.equals("subscribed") ? other.item(bareJid(me)) : other.roster.get(bareJid(me));
        Node notice = new Node("presence").set("from", bareJid(me)).set("type", type);
        if (type.equals("subscribe")) {
            mine.ask = true;
            theirs = null;
            if (other != null && !deliver(other, notice)) {
                other.waitingRequests.add(notice);
            }
        } else if (type.equals("subscribed")) {
            mine.from = true;
            if (theirs != null) {
                theirs.to = true;
                theirs.ask = false;
                deliver(other, notice);
                for (Session s : sessionsOf(me, true)) {
                    deliver(other, availability(s));
                }
            }
        } else if (type.equals("unsubscribe")) {
            mine.to = mine.ask = false;
            if (theirs != null) {
                theirs.from = false;
                deliver(other, notice);
            }
        } else if (type.equals("unsubscribed")) {
            mine.from = false;
            if (theirs != null) {
                theirs.to = theirs.ask = false;
                deliver(other, notice);
                for (Session s : sessionsOf(me, true)) {
                    deliver(other, new Node("presence").set("from", s.jid()).set("type", "unavailable"));
                }
            }
        } else {
            return;
        }
        push(me, mine.toNode());
        if (theirs != null) {
            push(other, theirs.toNode());
        }
    }

    // ---- rooms

    private void roomPresence(Session s, String to, String type) {
        String room = bare(to);
        String nick = resourceOf(to);
        if ("unavailable".equals(type)) {
            leave(s, room);
            return;
        }
        if (nick == null || type != null) {
            return;
        }
        Map<String, Session> occupants = rooms.computeIfAbsent(room, r -> new LinkedHashMap<>());
        Session holder = occupants.get(nick);
        if (holder != null && holder != s) {
            Node err = new Node("error").set("code", "409").set("type", "cancel");
            err.text.append("Conflict: the nick is in use");
            s.send(new Node("presence").set("from", to).set("type", "error").add(err));
            return;
        }
        leave(s, room);
        occupants = rooms.computeIfAbsent(room, r -> new LinkedHashMap<>());
        for (String other : occupants.keySet()) {
            s.send(new Node("presence").set("from", room + "/" + other));
        }
        occupants.put(nick, s);
        for (Session o : occupants.values()) {
            o.send(new Node("presence").set("from", room + "/" + nick));
        }
    }

    private static String nickIn(Session s, Map<String, Session> occupants) {
        for (Map.Entry<String, Session> e : occupants.entrySet()) {
            if (e.getValue() == s) {
                return e.getKey();
            }
        }
        return null;
    }

    private void leave(Session s, String room) {
        Map<String, Session> occupants = rooms.get(room);
        String nick = occupants == null ? null : nickIn(s, occupants);
        if (nick == null) {
            return;
        }
        Node gone = new Node("presence").set("from", room + "/" + nick).set("type", "unavailable");
        for (Session o : occupants.values()) {
            o.send(gone);
        }
        occupants.remove(nick);
        if (occupants.isEmpty()) {
            rooms.remove(room);
        }
    }

    // ---- messages

    private void message(Session s, Node m, String to) {
        if (hostOf(to).equals("conference." + domain)) {
            Map<String, Session> occupants = rooms.get(bare(to));
            String nick = occupants == null ? null : nickIn(s, occupants);
            if (nick == null) {
                error(s, m, 404, "cancel", "Not in the room");
            } else if (resourceOf(to) == null) {
                for (Session o : occupants.values()) {
                    o.send(copy(m, bare(to) + "/" + nick).set("type", "groupchat"));
                }
            } else if (occupants.containsKey(resourceOf(to))) {
                occupants.get(resourceOf(to)).send(copy(m, bare(to) + "/" + nick));
            }
            return;
        }
        Account other = accountOf(to);
        if (other == null) {
            error(s, m, 404, "cancel", "Not found: no such user");
            return;
        }
        Node copy = copy(m, s.jid());
        for (Session t : sessionsOf(other, true)) {
            if (t.resource.equals(resourceOf(to))) {
                t.send(copy);
                return;
            }
        }
        if (!deliver(other, copy)) {
            SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            stamp.setTimeZone(TimeZone.getTimeZone("GMT"));
            other.stored.add(copy.add(new Node("x").set("xmlns", "jabber:x:delay").set("stamp", stamp.format(new Date()))));
        }
    }
}
