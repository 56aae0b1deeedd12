/*
 * A form that first offers a choice among four external messaging services, then is rebuilt into
 * login, password and, for two of them, nickname fields. The caller must call updateFields before
 * hasCredentials, and getServerHost before getCredentials, because those methods read fields and a
 * service name that only the earlier calls set. applyResponse stores a server reply whose
 * instructions text updateFields then shows at the top of the form.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AccountForm extends Form
{
	private TextField loginField;
	private TextField passwordField;
	private TextField nicknameField;
	private ChoiceGroup serviceChoice;
	private String instructions;
	/**
	 * Registration key from the last applied reply; getCredentials includes it only when non-null.
	 */
	private String key=null;
	private boolean registered=false;

	private Hashtable data=new Hashtable();

	private String serviceName;
	private String domain;
	private String serverHost;

	public AccountForm(String title,String domainName)
	{
		super(title);

		// Without a domain name, "jabber.org" is taken.
		if(domainName==null)
			domainName="jabber.org";

		domain=new String(domainName);

		serviceChoice=new ChoiceGroup("You want to see your contacts on",ChoiceGroup.EXCLUSIVE);
		serviceChoice.append("ICQ",null);
		serviceChoice.append("Yahoo!",null);
		serviceChoice.append("MSN",null);
		serviceChoice.append("AIM",null);

		append(serviceChoice);
	}

	public boolean hasCredentials()
	{
		String l=loginField.getString();
		String p=passwordField.getString();

		if(l==null || p==null)
			return false;

		if(l.length()<=0 || p.length()<=0)
			return false;

		return true;
	}

	public void updateFields()
	{
		int selection=serviceChoice.getSelectedIndex();

		String loginLabel;
		int loginConstraints=TextField.ANY;

		if(selection==0)
		{
			loginLabel="ICQ# *";
			loginConstraints=TextField.NUMERIC;
		}
		else if(selection==3)
			loginLabel="Screen *";
		else
			loginLabel="User *";

		// Removes every item, including the service choice, so the form is rebuilt from scratch
		// with fields that start empty.
		while(this.size()>0)
			delete(0);

		append(instructions);

		loginField=new TextField(loginLabel,"",256,loginConstraints);
		passwordField=new TextField("Password *","",64,TextField.PASSWORD);
		nicknameField=new TextField("Nickname *","",64,TextField.ANY);

		append(loginField);
		append(passwordField);

		// Indices 0 and 2 match the two service names for which getCredentials adds the nickname.
		if(selection==0 || selection==2)
			append(nicknameField);
	}

	public Hashtable getCredentials()
	{
		Hashtable r=new Hashtable();

		r.put("username",loginField.getString());
		r.put("password",passwordField.getString());

		if(key!=null)
			r.put("key",key);

		if(serviceName.equals("ICQ") || serviceName.equals("MSN"))
			r.put("nick",nicknameField.getString());

		return r;
	}

	public String getServerHost()
	{
		// Drops the first label of the domain unless what is left has no dot: a.b.c gives b.c,
		// while the default two-label domain would leave a single label and so is used whole.
		String domainHost=domain.substring(domain.indexOf('.')+1);

		if(domainHost.indexOf('.')==-1)
			domainHost=domain;

		int selection=serviceChoice.getSelectedIndex();

		if(selection==0)
		{
			serviceName="ICQ";
			serverHost="icq."+domainHost;
		}
		else if(selection==1)
		{
			serviceName="Yahoo!";
			serverHost="yahoo."+domainHost;
		}
		else if(selection==2)
		{
			serviceName="MSN";
			serverHost="msn."+domainHost;
		}
		else if(selection==3)
		{
			serviceName="AIM";
			serverHost="aim."+domainHost;
		}

		return serverHost;
	}

	public boolean isRegistered()
	{
		return registered;
	}

	public void applyResponse(Hashtable data)
	{
		this.data=data;

		key=(String)data.get("key");
		instructions=(String)data.get("instructions");
		registered=(data.get("registered")!=null);
	}
}
