/*
 * Builds a jabber:iq:auth set request, always with id 1000, once in the constructor. Each
 * credential is escaped, and any that is null is left out. toString returns that fixed text, and
 * openTag and closeTag return login tags that toString does not use.
 */
package unnamed;

public class LoginIq extends XmlElement
{
	private String xml;

	public LoginIq(String username, String password, String resource)
	{
		super();

		StringBuffer xmlBuffer = new StringBuffer(
			"<iq id=\"1000\" type=\"set\"><query xmlns=\"jabber:iq:auth\">");

		if (username != null)
		{
			xmlBuffer.append("<username>");
			xmlBuffer.append(XmlText.escapeXml(username));
			xmlBuffer.append("</username>");
		}

		if (password != null)
		{
			xmlBuffer.append("<password>");
			xmlBuffer.append(XmlText.escapeXml(password));
			xmlBuffer.append("</password>");
		}

		if (resource != null)
		{
			xmlBuffer.append("<resource>");
			xmlBuffer.append(XmlText.escapeXml(resource));
			xmlBuffer.append("</resource>");
		}

		xmlBuffer.append("</query></iq>");

		xml = xmlBuffer.toString();
	}

	public String toString()
	{
		return xml;
	}

	public String openTag()
	{
		return "<login>";
	}

	public String closeTag()
	{
		return "</login>";
	}
}
