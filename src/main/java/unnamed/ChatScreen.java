/*
 * A list of group chat messages with commands and keys for replying to the group, viewing one
 * message in full, showing the contact list and leaving the group. It works through the shared
 * client object, reading its group address and setting its display and groupchat flags.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChatScreen extends ItemList implements CommandListener
{
	private int counter=0;
	private int mode=0;
	private Colibry client=null;
	private Command contactsCommand,exitCommand,messageCommand;

	public ChatScreen(String title,Colibry client)
	{
		super(title);

		this.client=client;

		// Command priorities are character codes (96 for the backquote, then 97 and 99), and lower
		// values are more important in this API, so Message ranks first.
		contactsCommand=new Command("Contacts",Command.OK,'a');
		exitCommand=new Command("Exit",Command.OK,'c');
		messageCommand=new Command("Message",Command.OK,'`');

		addCommand(messageCommand);
		addCommand(contactsCommand);
		addCommand(exitCommand);

		setCommandListener(this);
	}

	public void onFire()
	{
	}

	public void onKeyPressed(int key)
	{
		switch(getGameAction(key))
		{
			case Canvas.FIRE:
				if(getSelectedIndex()>-1)
					new MessageCanvas(getText(),client).showMessage(getItemText(getSelectedIndex()),true);
				break;
			default:
		}

		switch(key)
		{
			case Canvas.KEY_STAR:
				client.chatWindow.openWith(client.groupJid.getUsername(),"",client.groupJid.getBareJid(),"groupchat");
				break;

			case Canvas.KEY_NUM0:
				if(getSelectedIndex()>-1)
					new MessageCanvas(getText(),client).showMessage(getItemText(getSelectedIndex()),true);
				break;

			// Key code -8 returns to the roster without leaving the group, only clearing the
			// hidden flag.
			case -8:
				client.groupchatHidden=false;
				client.rosterScreen.updateTitle(" ");
				client.display.setCurrent(client.rosterScreen);
				break;

			default:
		}
	}

	public void commandAction(Command c,Displayable d)
	{
		if((c)==List.SELECT_COMMAND)
		{
			if(getSelectedIndex()>-1)
			{
				Alert alert;
				alert=new Alert(getText(),getItemText(getSelectedIndex()),null,null);
				client.display.setCurrent(alert);
			}
		}
		else if((c)==contactsCommand)
			client.display.setCurrent(client.conferenceHandler);
		else if((c)==messageCommand)
			client.chatWindow.openWith(client.groupJid.getUsername(),"",client.groupJid.getBareJid(),"groupchat");
		else if((c)==exitCommand)
		{
			// Leaving sends an unavailable presence to the group's bare address; a send failure is
			// ignored, so the screen still closes and the joined flag is still cleared.
			PresenceElement presence=new PresenceElement();
			presence.setAttribute("to",XmlText.escapeXml(client.groupJid.getBareJid()));
			presence.setAttribute("type","unavailable");
			try
			{
				client.connection.sendNode(presence);
			}
			catch(Exception ex)
			{
			}
			clearItems();
			client.display.setCurrent(client.rosterScreen);

			client.groupchatJoined=false;
		}
	}

	public void appendMessage(String message)
	{
		pause();

		// Removing one item before an add keeps the list at no more than 51 entries: with 51, the
		// oldest goes and the new one makes 51 again.
		if(size()>50)
			removeItem(0);

		addItem(message,-1,false);

		resume();
	}
}
