package unnamed;

import com.telvora.mimmo.Colibry;

public class MemoryJanitor implements Runnable {
	
	/** The owning thread. */
	public Thread thread;
	
	/** Flag; thread running? */
	private volatile boolean running = false;
	
	private Colibry client;
	
	/** Creates the thread that runs this janitor. */
	public MemoryJanitor () {
		this.thread = new Thread(this);
	}

	/** Starts the thread once client is assigned; the two-minute sleep comes before its first use. */
	public void start (Colibry client) {
		this.running = true;
		this.client = client;
		this.thread.start();
		System.gc();
	}
	
	public void stop () {
		this.running = false;
	}
	
	/** Every two minutes, sends the connection's keep-alive. */
	public void run () {
		// running is checked only once per sleep, so up to two minutes can pass after
		// stop() before the loop ends.
		while (this.running) {
			try {
				Thread.sleep(120000);
			} catch (InterruptedException exc) {
			}
			this.client.connection.sendKeepAlive();
		}
	}
}
