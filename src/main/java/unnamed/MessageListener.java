/*
 * Callbacks for a ready signal, each dispatched element, and an error.
 */
package unnamed;

public interface MessageListener {
	public void onReady();
	public void onMessage(XmlElement element);
	public void onError(Exception err);
}
