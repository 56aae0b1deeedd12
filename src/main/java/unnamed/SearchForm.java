/*
 * A form of ten text fields whose non-empty entries become a jabber:iq:search set request.
 * buildQuery pairs the form item at position i with fieldNames[i], so the append order in the
 * constructor must match that array. For example, the first field, labelled UIN, fills username.
 * Empty fields are left out of the query.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SearchForm
extends Form
{
	private String fieldNames[] = {"username", "email", "nick",
		"first", "last", "age_min", "age_max", "city", "sex", "online"}; 

	public SearchForm(String title)
	{
		super(title);

		this.append(new TextField("UIN ", 
			"", 50, TextField.NUMERIC));
		this.append(new TextField("Email ", 
			"", 50, TextField.ANY));
		this.append(new TextField("Nick ", 
			"", 50, TextField.ANY));
		this.append(new TextField("First ", 
			"", 50, TextField.ANY));
		this.append(new TextField("Last ", 
			"", 50, TextField.ANY));
		this.append(new TextField("Age Min ", 
			"", 10, TextField.NUMERIC));
		this.append(new TextField("Age Max ", 
			"", 10, TextField.NUMERIC));
		this.append(new TextField("City ", 
			"", 256, TextField.ANY));
		this.append(new TextField("Sex ", 
			"", 7, TextField.ANY));
		this.append(new TextField("Online ", 
			"", 7, TextField.ANY));
	}

	public IqElement buildQuery(String agentId)
	{
		IqElement iq = new IqElement(null, null);
		XmlElement query = new XmlElement("query", iq, null);
		
		iq.setAttribute("id", "1010");
		iq.setAttribute("type", "set");
		// The request is addressed to agentId with icq. in front.
		iq.setAttribute("to", "icq." + agentId);

		query.setAttribute("xmlns", "jabber:iq:search");

		for (int i = 0; i < fieldNames.length; i++)
		{
			XmlElement field = new XmlElement(fieldNames[i], null, null);

			// The cast relies on the form items being exactly these text fields in this order.
			if (!"".equals(((TextField)get(i)).getString()))
			{
				field.appendText(XmlText.escapeXml(
					((TextField)get(i)).getString())); 
				query.addChild(field);
			}
		}

		iq.addChild(query);

		return iq;
	}
}
