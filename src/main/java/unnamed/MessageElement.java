package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageElement extends XmlElement
{
	public MessageElement(XmlElement parent, Hashtable attributes)
	{
		super(parent, attributes);
	}

	/** An outgoing message; the body must already be escaped. */
	public MessageElement(String to, String body, String type)
	{
		super(null, null);

		setAttribute("to", XmlText.escapeXml(to));
		setAttribute("type", type);

		XmlElement b = new XmlElement("body", this, null);
		b.appendText(body);
		addChild(b);
	}

	public String getTagName()
	{
		return "message";
	}

	/** Returns the text of the body child, or "" without one. */
	public String getBody()
	{
		XmlElement b = getChild("body", null);

		return (b != null) ? b.getText() : "";
	}

	/**
	 * Returns "HH:MM" of the jabber:x:delay stamp (CCYYMMDDThh:mm:ss, GMT), or of the current
	 * GMT time without one, plus gmtOffset hours.
	 */
	public String getDelayedStamp(int gmtOffset)
	{
		long minutes = System.currentTimeMillis() / 60000;
		XmlElement x = getChild("x", "jabber:x:delay");

		if (x != null && x.getAttribute("stamp") != null)
		{
			String stamp = x.getAttribute("stamp");
			// Only hours and minutes are read from the stamp, and the date is ignored. A stamp
			// ending "T23:08:25" gives 23 * 60 + 8 = 1388.
			minutes = Integer.parseInt(stamp.substring(9, 11)) * 60 + Integer.parseInt(stamp.substring(12, 14));
		}

		// formatTime wraps the result into one day.
		return KeyLockScreen.formatTime(minutes + gmtOffset * 60, -1);
	}

	private XmlElement getChild(String tag, String xmlns)
	{
		Vector v = getChildren();

		for (int i = 0; v != null && i < v.size(); i++)
		{
			XmlElement e = (XmlElement) v.elementAt(i);

			// A null xmlns matches any namespace, and the first match wins.
			if (e.getTagName().equals(tag) && (xmlns == null || xmlns.equals(e.getAttribute("xmlns"))))
				return e;
		}

		return null;
	}
}
