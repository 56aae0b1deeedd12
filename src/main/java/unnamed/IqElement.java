/*
 * An XmlElement whose tag always reads iq, whatever tag the base constructor stores.
 */
package unnamed;

import java.util.Hashtable;

public class IqElement extends XmlElement
{
    public IqElement(XmlElement parent, Hashtable attributes)
    {
        super(parent, attributes);
    }
    
    public String getTagName()
    {
        return "iq";
    }
}
