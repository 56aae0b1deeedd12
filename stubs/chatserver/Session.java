package chatserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Part of the stand-in Jabber server (see ChatServer): one client connection on its own thread.
 * Reads the client's stream with the JDK's StAX reader and hands each stanza to the server.
 */
public class Session implements Runnable {
    final ChatServer server;
    final Socket socket;
    final int id;
    private OutputStream out;

    /** Set once logged in. */
    Account account;
    String resource;
    boolean available;
    boolean invisible;
    boolean presenceSent;
    /** The show and priority of the last available presence, passed on to contacts. */
    Node presence;
    private boolean ended;
    private boolean streamStarted;

    Session(ChatServer server, Socket socket, int id) {
        this.server = server;
        this.socket = socket;
        this.id = id;
    }

    String jid() {
        return account.name + "@" + server.domain + "/" + resource;
    }

    public void run() {
        try {
            out = socket.getOutputStream();
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader r = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
            Deque<Node> open = new ArrayDeque<>();
            while (r.hasNext()) {
                int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    if (open.isEmpty() && "stream".equals(r.getLocalName()) && !streamStarted) {
                        streamStarted = true;
                        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream="
                            + "'http://etherx.jabber.org/streams' id='" + id + "' from='" + server.domain + "'>");
                        continue;
                    }
                    Node n = new Node(r.getLocalName());
                    n.ns = r.getNamespaceURI();
                    if (n.ns != null && !n.ns.equals(open.isEmpty() ? "jabber:client" : open.peek().ns)) {
                        n.set("xmlns", n.ns);
                    }
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        n.set(r.getAttributeLocalName(i), r.getAttributeValue(i));
                    }
                    if (!open.isEmpty()) {
                        open.peek().add(n);
                    }
                    open.push(n);
                } else if (event == XMLStreamConstants.CHARACTERS && !open.isEmpty()) {
                    open.peek().text.append(r.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    if (open.isEmpty()) {
                        break;
                    }
                    Node n = open.pop();
                    if (open.isEmpty()) {
                        server.handle(this, n);
                    }
                }
            }
        } catch (Exception e) {
            // a dropped socket or broken stream ends the session like a closing tag
        }
        end();
    }

    /** Ends the session once: unavailable to contacts and rooms, closing tag, socket closed. */
    void end() {
        synchronized (server) {
            if (ended) {
                return;
            }
            ended = true;
            server.ended(this);
            send("</stream:stream>");
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void send(Object xml) {
        synchronized (server) {
            if (out == null) {
                return;
            }
            try {
                out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                out = null;
            }
        }
    }
}
