/*
 * An XmlElement tagged presence; the no-argument form has no parent and no attributes.
 */
package unnamed;

import java.util.Hashtable;

public class PresenceElement  extends XmlElement
{
	public PresenceElement(XmlElement node, Hashtable attributes)
	{
		super(node, attributes);
	}

	public PresenceElement()
	{
		this(null, null);
	}

	public String getTagName()
	{
		return "presence";
	}
}
