/*
 * A form for entering or editing one contact and turning it into a ChatContact. Type 0 asks for a
 * user and a server; types 1 to 4 ask only for a user and take the host from the given domain or
 * from the existing contact. toContact joins user and host into an address, escaping the user and
 * the nickname.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

public class ContactForm extends Form
{
	private TextField userField;
	private TextField serverField;
	private TextField nickField;
	/**
	 * 0 selects a user-and-server form and 1 to 4 a service whose host is fixed; these numbers run
	 * one higher than the service choice indices in AccountForm.
	 */
	private int serviceType;
	private String serviceHost;

	public ContactForm(int serviceType,String domain)
	{
		super("Contact");

		this.serviceType=serviceType;

		String server=domain.substring(domain.indexOf('.')+1);

		server=domain;

		if(serviceType==0)
		{
			setTitle("Jabber contact");

			userField=new TextField("User *","",256,TextField.ANY);
			serverField=new TextField("Server","",256,TextField.ANY);

			append(userField);
			append(serverField);
		}
		else if(serviceType==1)
		{
			setTitle("ICQ contact");

			userField=new TextField("ICQ# *","",16,TextField.NUMERIC);

			// The host is the service prefix before the whole domain, so domain a.b gives a host
			// ending in .a.b.
			serviceHost="icq."+server;

			append(userField);
		}
		else if(serviceType==2)
		{
			setTitle("Yahoo! Messenger contact");

			userField=new TextField("User *","",256,TextField.ANY);

			serviceHost="yahoo."+server;

			append(userField);
		}
		else if(serviceType==3)
		{
			setTitle("MSN contact");

			userField=new TextField("User *","",256,TextField.ANY);

			serviceHost="msn."+server;

			append(userField);
		}
		else if(serviceType==4)
		{
			setTitle("AIM contact");

			userField=new TextField("Screen *","",256,TextField.ANY);

			serviceHost="aim."+server;

			append(userField);
		}

		nickField=new TextField("Nick","",64,TextField.ANY);

		append(nickField);
	}

	public ContactForm(ChatContact contact)
	{
		super("Contact");

		this.serviceType=contact.getServiceType();

		if(serviceType==0)
		{
			setTitle("Jabber contact");

			userField=new TextField("User *",contact.getUsername(),256,
					TextField.ANY);
			serverField=new TextField("Server",contact.getDomain(),256,
					TextField.ANY);

			append(userField);
			append(serverField);
		}
		else if(serviceType==1)
		{
			setTitle("ICQ contact");

			userField=new TextField("ICQ# *",contact.getUsername(),16,TextField.
					NUMERIC);

			// When editing, the host is reused from the contact's stored domain rather than
			// rebuilt.
			serviceHost=contact.getDomain();

			append(userField);
		}
		else if(serviceType==2)
		{
			setTitle("Yahoo! contact");

			userField=new TextField("User *",contact.getUsername(),256,TextField.
					ANY);

			serviceHost=contact.getDomain();

			append(userField);
		}
		else if(serviceType==3)
		{
			setTitle("MSN contact");

			userField=new TextField("User *",contact.getUsername(),256,TextField.
					ANY);

			serviceHost=contact.getDomain();

			append(userField);
		}
		else if(serviceType==4)
		{
			setTitle("AIM contact");

			userField=new TextField("User *",contact.getUsername(),256,TextField.
					ANY);

			serviceHost=contact.getDomain();

			append(userField);
		}

		nickField=new TextField("Nick",contact.getDisplayName(),64,TextField.
				ANY);

		append(nickField);
	}

	public ChatContact toContact()
	{
		if(serviceType==0)
		{
			serviceHost=serverField.getString();

			// A server under four characters, such as a.b, falls back to the default; ab.c is
			// kept.
			if(serviceHost==null || serviceHost.length()<4)
				serviceHost="jabber.org";
		}

		// Only the user part is escaped; the host is appended as it stands.
		String jid=XmlText.escapeXml(userField.getString())+'@'+
				serviceHost;

		String nickname=XmlText.escapeXml(nickField.getString());

		ChatContact contact=new ChatContact(jid,nickname);

		return contact;
	}
}
