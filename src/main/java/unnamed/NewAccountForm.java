/*
 * A two-stage form for creating an account: it first asks only for a server, then buildForm
 * replaces its content with the server's instructions and empty fields for the new account's
 * details. The server field object outlives that rebuild, so getServer and showConnecting still
 * read what was typed. isValid and getCredentials read fields that exist only after buildForm has
 * run.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NewAccountForm extends Form
{
	private TextField serverField;
	private TextField usernameField;
	private TextField passwordField;
	private TextField confirmField;
	private TextField emailField;
	private TextField firstNameField;
	private TextField lastNameField;
	private TextField nickField;
	private String instructions;
	private String key;
	private boolean registered=false;

	private Hashtable data=new Hashtable();

	public NewAccountForm(String title)
	{
		super(title);

		serverField=new TextField("Jabber server","",256,TextField.ANY);

		append(serverField);
		// Shows the default server as plain text beneath the field.
		append("jabber.org");
	}

	public boolean isValid()
	{
		String u=usernameField.getString();
		String p1=passwordField.getString();
		String p2=confirmField.getString();

		if(u==null || p1==null || p2==null)
			return false;

		if(u.length()<=0 || p1.length()<=0 || p2.length()<=0)
			return false;

		// The password and its confirmation must match exactly, case included.
		if(!p1.equals(p2))
			return false;

		return true;
	}

	public void buildForm()
	{
		while(this.size()>0)
			delete(0);

		append(this.instructions);

		usernameField=new TextField("Username *","",256,TextField.ANY);
		passwordField=new TextField("Password *","",64,TextField.PASSWORD);
		confirmField=new TextField("Confirm *","",64,TextField.PASSWORD);
		emailField=new TextField("Email","",64,TextField.EMAILADDR);
		firstNameField=new TextField("First","",64,TextField.ANY);
		lastNameField=new TextField("Last","",64,TextField.ANY);
		nickField=new TextField("Nick","",64,TextField.ANY);

		append(usernameField);
		append(passwordField);
		append(confirmField);
		append(emailField);
		append(firstNameField);
		append(lastNameField);
		append(nickField);
	}

	public void showConnecting()
	{
		append("\n\nConnecting to "+serverField.getString());
	}

	public Hashtable getCredentials()
	{
		Hashtable r=new Hashtable();

		r.put("username",usernameField.getString());
		r.put("password",passwordField.getString());
		r.put("email",emailField.getString());
		r.put("first",firstNameField.getString());
		r.put("last",lastNameField.getString());
		r.put("nick",nickField.getString());

		if(key!=null)
			r.put("key",key);

		return r;
	}

	public String getServer()
	{
		String server=serverField.getString();

		// Up to four characters fall back to the default, so ab.c is replaced while abc.d is kept;
		// ContactForm keeps four-character servers.
		if(server==null || server.length()<=4)
			server="jabber.org";

		return server;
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
		// Any value under registered counts as registered; only its absence means not.
		registered=(data.get("registered")!=null);
	}
}
