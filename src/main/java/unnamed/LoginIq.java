package unnamed;

public class LoginIq extends XmlElement
{
	private String xml;

	public LoginIq(String username, String password, String resource)
	{
		super();

		StringBuffer xmlBuffer = new StringBuffer(
			"<iq id=\"1000\" type=\"set\"><query xmlns=\"jabber:iq:auth\">");

		String put1 = new String("<username>");
		String put2 = new String("</username>");

		if (username != null)
		{
			xmlBuffer.append(put1);
			xmlBuffer.append(XmlText.escapeXml(username));
			xmlBuffer.append(put2);
		}

		put1 = new String("<password>");
		put2 = new String("</password>");

		if (password != null)
		{
			xmlBuffer.append(put1);
			xmlBuffer.append(XmlText.escapeXml(password));
			xmlBuffer.append(put2);
		}

		put1 = new String("<resource>");
		put2 = new String("</resource>");

		if (resource != null)
		{
			xmlBuffer.append(put1);
			xmlBuffer.append(XmlText.escapeXml(resource));
			xmlBuffer.append(put2);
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
