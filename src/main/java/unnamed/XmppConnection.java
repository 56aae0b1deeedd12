/*
 * Owns one socket stream to an XMPP server and a worker thread that both writes to it and reads
 * from it. open builds a socket URL and starts the thread. run connects on its first pass, then
 * loops until closed is set, writing at most one queued string per pass and then calling the
 * parser. Start, text and end events build an XmlElement tree through currentNode, and each
 * finished top-level element goes to the dispatcher. disconnect closes the streams, drops the
 * parser and dispatcher and marks roster contacts offline or unavailable.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class XmppConnection implements StanzaListener, Runnable
{
	private String lastOutgoing;

	/**
	 * The thread is created once with the object, and a Thread can be started only once, so open
	 * works once per instance.
	 */
	private Thread worker = new Thread(this);

	private OutputStream out = null;

	private InputStream in = null;

	private MessageDispatcher dispatcher = null;

	private XmlElement currentNode = null;

	// true until open(): a connection that was never opened counts as closed
	public volatile boolean closed = true;

	private MarkupParser parser = null;

	private int depth = 0;

	private boolean flagC = false;

	private boolean flagB = false;

	private Vector outQueue = null;

	private StreamConnection connection = null;

	private Colibry app;

	public String url = null;

	public String host = null;

	public synchronized void connect()
	{
	
		try
		{
			// connect is called from run, so the socket is opened on the worker thread rather than
			// on open's caller.
			connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE);
			in = connection.openInputStream();
			out = connection.openOutputStream();

			// The queue, dispatcher and parser are created fresh for each connection, and
			// disconnect nulls the parser and dispatcher.
			outQueue = new Vector();
			dispatcher = new MessageDispatcher();

			parser = new MarkupParser(in, this);
			parser.app = app;
			addListener(app);

			StringBuffer sb = new StringBuffer("<stream:stream to=\"");
			sb.append(host);
			sb.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">");

			// sendRaw first writes a single space straight to out, then queues the header, which
			// run writes on its first loop pass.
			sendRaw(sb.toString());
		}
		catch (	java.io.IOException ee)
		{
			// With closed true, run's loop never starts.
			closed = true;
			app.onDisconnected();
		}

		
	}

	public synchronized void open(String host, int port, Colibry app)
	{

		this.app = app;

		StringBuffer sb = new StringBuffer("socket://");
		sb.append(host);
		sb.append(":");
		sb.append(port);

		url = sb.toString();
		this.host = host;

		connection = null;
		// closed must be false before the thread starts, or run would leave its loop at once.
		closed = false;

		System.gc();

		worker.start();
	}

	public void sendKeepAlive()
	{
		try
		{
			// A lone space between stanzas is ignorable whitespace in the XML stream, so it tests
			// the socket without sending a stanza. It bypasses the queue and is written on the
			// caller's thread.
			out.write(" ".getBytes());
			System.out.println("send");
		}
		catch (java.io.IOException ee)
		{
			app.rosterScreen.updateTitle("Error Con");
			app.rosterScreen.setStatus(RosterScreen.OFFLINE);

			disconnect();
		}
	}

	public void run()
	{
		if (connection == null)
			connect();

		while (closed == false)
		{

			// Each pass writes at most one queued string and then reads, so sending and reading
			// alternate on this one thread.
			if (outQueue.isEmpty() == false)
			{
				lastOutgoing = (String)outQueue.firstElement();

				// The string leaves the queue only after a successful write, and an empty string
				// is dropped without being written.
				if (lastOutgoing.equals("") == false)
					try
					{
						out.write(lastOutgoing.getBytes());
						out.flush();
					}
					catch (java.io.IOException ee)
					{
						app.rosterScreen.setStatus(RosterScreen.OFFLINE);
						app.rosterScreen.updateTitle("Error Con");
						disconnect();
						return;
					}

				outQueue.removeElementAt(0);
			}

			try
			{
				parser.parse();
			}
			catch (java.io.IOException ee)
			{
				// a stream that disconnect() closed ends the loop; a read error disconnects
				if (!closed)
				{
					app.rosterScreen.setStatus(RosterScreen.OFFLINE);
					app.rosterScreen.updateTitle("Error Con");
					disconnect();
				}
			}

			// Yielding lets other threads run between passes.
			Thread.yield();
		}
	}

	public void disconnect()
	{
		Notifier.playError();

		app.keepAlive.stop();

		dispatcher.setListener(null);
		dispatcher.handleError(null);
		// Because closed is set before the streams are closed, the read loop treats the resulting
		// IOException as a normal end.
		closed = true;

		parser = null;
		dispatcher = null;
		depth = 0;

		app.rosterScreen.setActiveMarker(false);

		int count = app.rosterScreen.contacts.size();
		int status;

		for (int i = 0; i < count; i++)
		{
			String sub = ((ChatContact)app.rosterScreen.contacts.elementAt(i)).getSubscription();
			status = RosterScreen.OFFLINE;

			// Contacts with subscription both or to show as OFFLINE, and any other subscription
			// shows as UNAVAILABLE.
			if (!sub.equals("both") && !sub.equals("to"))
				status = RosterScreen.UNAVAILABLE;

			((ChatContact)app.rosterScreen.contacts.elementAt(i)).setStatus(status);
		}

		app.rosterScreen.rebuildList();

		// A close error skips the rest of this block, leaving the queue, out and connection set,
		// while in is nulled regardless below.
		try
		{
			in.close();
			out.close();
			connection.close();
			outQueue = null;
			out = null;
			connection = null;
		}
		catch (Exception e)
		{
		}

		//when offline frees the connection
		in = null;

		System.gc();
	}

	public void closeStream()
	{
		try
		{
			sendRaw("</stream:stream>");
		}
		catch (Exception e)
		{}
	}

	public void sendRaw(String message)
	{
		sendKeepAlive();
		// Strings are queued already passed through XmlText.encodeUtf8, and run writes them with
		// getBytes.
		outQueue.addElement(XmlText.encodeUtf8(message));
	}

	public void sendNode(XmlElement node)
	{
		sendRaw(node.toString());
	}

	public void addListener(MessageListener listener)
	{
		dispatcher.setListener(listener);
	}

	public void onStartTag(String elementName, Hashtable attributes)
	{
		// The opening stream element opens no node; it signals the dispatcher instead.
		if (elementName.equals("stream:stream"))
			dispatcher.signalReady();
		else if (elementName.equals("message"))
			currentNode = new MessageElement(currentNode, attributes);
		else if (elementName.equals("iq"))
			currentNode = new IqElement(currentNode, attributes);
		else if (elementName.equals("presence"))
			currentNode = new PresenceElement(currentNode, attributes);
		else
			currentNode = new XmlElement(elementName, currentNode, attributes);
	}

	public void onText(String txt)
	{
		if (currentNode != null)
			currentNode.appendText(txt);
	}

	public void onEndTag(String elementName)
	{
		// A closing stream tag disconnects; with no open node the method then returns.
		if (elementName.equals("stream:stream"))
		{
			app.rosterScreen.setStatus(RosterScreen.OFFLINE);
			disconnect();
		}

		if (currentNode == null)
			return;

		XmlElement parentNode = currentNode.getParent();

		// A node without a parent is a complete stanza and goes to the dispatcher, while a nested
		// node joins its parent, which becomes current again. For example, in a message containing
		// a body, the body's end tag adds the body to the message, and the message's end tag
		// enqueues the message.
		if (parentNode == null)
			dispatcher.enqueue(currentNode);
		else
			parentNode.addChild(currentNode);

		currentNode = parentNode;
	}

	public boolean isClosed()
	{
		return closed;
	}
}
