package unnamed;

import java.util.Hashtable;

public interface StanzaListener {

    /**
     * Receives an event name with its attributes in a table.
     */
    public void onEvent(String s, Hashtable event);

    public void onStatus(String s);

    public void onDisconnect(String s);

}
