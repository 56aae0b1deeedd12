/*
 * A text-entry screen for composing one chat message. openFor or openWith records the screen to
 * return to, the recipient address and the thread id, pre-fills the text and shows the box; one of
 * them must run before Send, since they set the recipient. Send escapes the text and wraps it in a
 * MessageElement for the shared connection. When a contact was given, Send also logs the message
 * in that contact's history and refreshes the chat canvas's next and previous markers. Cancel
 * returns to the saved screen, Paste inserts app.nickname at the caret and Smile opens the smiley
 * picker.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChatBox
extends TextBox
implements CommandListener
{
	private int flagA = 0;
	private int flagB = 0;
	private Colibry app = null;

	
	private Command cancelCommand;
	private Command sendCommand;
	private Command pasteCommand;
	private Command smileCommand;
	
	private Displayable returnScreen;

	private String toJid;

	private String threadId;

	private  ChatContact contact;
	

	public ChatBox(String title, Colibry app)
	{
		// The box starts empty and holds up to 1024 characters of any input type.
		super(title,"",1024,TextField.ANY);
			
		this.app = app;

		// All four commands share type OK, so only their priorities rank them, a lower number
		// counting as more important: Send 95, Smile 96, Paste 97, Cancel 99.
		cancelCommand = new Command("Cancel",Command.OK,99);
		smileCommand = new Command("Smile",Command.OK,96);
		sendCommand = new Command("Send",Command.OK,95);
		pasteCommand = new Command("Paste",Command.OK,97);
		addCommand(smileCommand);
		addCommand(sendCommand);
		addCommand(pasteCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == sendCommand)
		{
			String messageTxt = getString();
			String messageTo = this.toJid;

			// When the text or the recipient is null or empty nothing is sent, and the box closes
			// back to returnScreen just as Cancel does.
			if (messageTxt != null)
				if (messageTo != null)
					if (messageTxt.length() > 0)
						if (messageTo.length() > 0)
							try
							{
								// The text is XML-escaped before it goes into the stanza, and any
								// exception from building or queuing it lands in the catch below.
								app.connection.sendNode(new MessageElement(this.toJid,
								XmlText.escapeXml(messageTxt), threadId));

								if (contact != null)
								{
									// The history stores the unescaped text, stamped with the
									// current time and the own address.
									contact.addItem(messageTxt, 
									app.loginScreen.getTimeString(false), 
									app.ownJid.getJid(), 255, false);

									if (app.chatCanvas.getConversation() != null)
									{
										app.chatCanvas.setShowNext(false);
										app.chatCanvas.setShowPrev(false);

										// Next shows only when the current entry is not the last,
										// and Prev only when it is not the first; for example,
										// index 0 of 3 items shows Next but not Prev.
										if (app.chatCanvas.getConversation().getCurrentIndex() <
										app.chatCanvas.getConversation().getItemCount() - 1)
											app.chatCanvas.setShowNext(true);

										if (app.chatCanvas.getConversation().getCurrentIndex() != 0)
											app.chatCanvas.setShowPrev(true);

										app.chatCanvas.repaint();
									}
								}
							}
							catch (Exception ee)
							{
								// The text stays in the box, and the user is told it was not sent.
								app.display.setCurrent(new Alert("Error", "Message not sent!", null,
									AlertType.ERROR), this);
								// Passing this box as the alert's next screen makes the box
								// reappear once the alert is dismissed, instead of returning to
								// returnScreen.
								return;
							}
			System.gc();
			app.display.setCurrent(returnScreen);
		}
		else
		if (c == cancelCommand)
		{
			System.gc();
			app.display.setCurrent(returnScreen);			
		}
		else if (c == pasteCommand)
		{
			System.gc();
			insert(app.nickname, getCaretPosition());
		}

		else if (c == smileCommand)
		{
			System.gc();
			app.smileyPicker.open();	
		}
		
	}

	public void openFor(ChatContact contact, String toWho, String srcThreadId)
	{
		// Whatever screen is showing at call time becomes the one that Send and Cancel return to.
		returnScreen = app.display.getCurrent();
		threadId = srcThreadId;

		this.contact = contact;

		// toWho pre-fills the message text, not the recipient; the address comes from the
		// contact's bare address.
		this.setString(toWho);
		this.setTitle(contact.getDisplayName());
		this.toJid = contact.getBareJid();

		app.display.setCurrent(this);
	}

	public void openWith(String title, String toWho, String toJid, String srcThreadId)
	{
		// With contact cleared, a later Send writes nothing into any contact history.
		contact = null;
		
		returnScreen = app.display.getCurrent();
		threadId = srcThreadId;

		this.setString(toWho);
		this.setTitle(title);
		this.toJid = toJid;

		app.display.setCurrent(this);
	}
	
}
