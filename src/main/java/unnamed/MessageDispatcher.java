package unnamed;

import java.util.Vector;

public class MessageDispatcher extends Thread {
	private MessageListener listener = null;
	private Vector queue = new Vector();
	private volatile boolean running = true;

	public MessageDispatcher () {
		super();
		// The thread starts inside the constructor, so the run loop can already be going before
		// setListener() is called.
		this.start();
	}

	/** Sets the event listener which will be
	 * notified of elements needing dispatch.
	 */
	public void setListener (MessageListener listener) {
		this.listener = listener;
	}
	
	/** Enqueues a message for dispatch to the currently set
	 * listener. */
	public void enqueue (XmlElement msg) {
		queue.addElement(msg);
	}
	
	public void run () {
		while (this.running) {
			// wait until something gets added, or until dispatching stops
			while (queue.size() == 0) {
				if (!this.running)
					return;
				try {
                    Thread.sleep(100);
                } catch (InterruptedException exc) {}
			}
			XmlElement elt = (XmlElement)queue.elementAt(0);
			queue.removeElementAt(0);
			if (listener != null)
				listener.onMessage(elt);
		}
	}
	public void stopDispatching () {
		this.running = false;
	}

	/** Handles the error's signalling.
	 */
	public void handleError (Exception exc) {
		stopDispatching();
		if (listener != null)
			listener.onError(exc);
	}
	
	// First signal
	public void signalReady () {
		if (listener != null)
			listener.onReady();
	}
}
