package com.telvora.mimmo;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import chatserver.ChatServer;

/** A second Jabber user: a raw-XML socket client of the stand-in server. */
public class Peer {
    public final String jid;
    private final Socket socket;
    private final OutputStream out;
    /**
     * Appended by the reader thread and read by the test thread, hence the synchronized
     * StringBuffer.
     */
    private final StringBuffer received = new StringBuffer();
    /**
     * Position in received just past the last match; expect searches only from here.
     */
    private int cursor;

    /** Opens a stream and logs in as user with resource "peer". */
    public Peer(ChatServer server, String user, String password) throws Exception {
        this(server.port(), user, password);
    }

    public Peer(int port, String user, String password) throws Exception {
        this(port, user + "@localhost/peer");
        send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
            + password + "</password><resource>peer</resource></query></iq>");
        // Returns once any reply with id auth arrives.
        expect("id='auth'");
    }

    private Peer(int port, String jid) throws IOException {
        this.jid = jid;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        // Reads until the stream ends or fails; daemon, so it never keeps the JVM alive.
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(buf)) > 0; ) {
                    received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
    }

    /** Registers an account over a stream that never logs in. */
    public static void register(ChatServer server, String user, String password, String nick) throws Exception {
        // A null jid: this stream never logs in, so bare() must not be called on it.
        Peer p = new Peer(server.port(), null);
        p.send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + user + "</username><password>"
            + password + "</password><nick>" + nick + "</nick><first>" + user + "</first></query></iq>");
        p.expect("id='reg'");
        p.close();
    }

    public void send(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void message(String to, String body) throws IOException {
        send("<message to='" + to + "' type='chat'><body>" + body + "</body></message>");
    }

    public String bare() {
        // The JID without its resource, e.g. bob@localhost/peer gives bob@localhost.
        return jid.substring(0, jid.indexOf('/'));
    }

    /** Logs in as name, a friend of user (subscription both on either side), and online. */
    public static Peer friendOf(ChatServer server, String user, String name) throws Exception {
        Peer self = new Peer(server, user, "secret");
        Peer friend = new Peer(server, name, "secret");
        friends(self, friend);
        // Only the friend stays logged in; the subscriptions outlive this stream.
        self.close();
        return friend;
    }

    /** Subscribes the two users to each other (subscription both on either side). */
    public static void friends(Peer a, Peer b) throws Exception {
        a.online();
        b.online();
        // Each direction in turn: subscribe, wait for it, approve, wait for the approval; after
        // both, each side has subscription both.
        for (Peer[] p : new Peer[][] {{a, b}, {b, a}}) {
            p[0].send("<presence to='" + p[1].bare() + "' type='subscribe'/>");
            p[1].expect("type='subscribe'");
            p[1].send("<presence to='" + p[0].bare() + "' type='subscribed'/>");
            p[0].expect("type='subscribed'");
        }
    }

    /** Sends available presence. */
    public void online() throws IOException {
        send("<presence/>");
    }

    /**
     * Waits up to ten seconds for the text to arrive after what was already expected; returns
     * the received text from there on and moves past the match.
     */
    public String expect(String fragment) throws InterruptedException {
        // 200 polls of 50 ms make the ten seconds.
        for (int i = 0; i < 200; i++) {
            int at = received.indexOf(fragment, cursor);
            if (at != -1) {
                // The returned text starts at the old cursor, so it includes what came before the
                // match.
                String rest = received.substring(cursor);
                // Moving past the match keeps the same fragment from matching twice.
                cursor = at + fragment.length();
                return rest;
            }
            Thread.sleep(50);
        }
        // fail throws; the return only satisfies the compiler.
        fail(jid + " expected " + fragment + " but got " + received.substring(cursor));
        return null;
    }

    /** Everything received after what was already expected. */
    public String unread() {
        return received.substring(cursor);
    }

    public void close() throws IOException {
        send("</stream:stream>");
        socket.close();
    }
}
