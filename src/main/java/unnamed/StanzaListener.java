package unnamed;

import java.util.Hashtable;

public interface StanzaListener {

    /**
     * Receives a start tag's name with its attributes in a table.
     */
    public void onStartTag(String name, Hashtable attributes);

    public void onText(String text);

    public void onEndTag(String name);

}
