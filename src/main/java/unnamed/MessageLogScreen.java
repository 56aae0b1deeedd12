/*
 * Shows one contact's messages in two-line rows, reading the count and items straight from the
 * ChatContact given to openThread; before that it reports no items. Firing a row opens the
 * conversation view at that message, and key code -8 returns to the roster.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

/** One conversation, two lines a message: sender and time, then the text. */
public class MessageLogScreen extends ItemList
{
	private Colibry client;

	private ChatContact contact = null;

	public MessageLogScreen(String title, Colibry client)
	{
		super(title);

		this.client = client;

		setTwoLine(true);
	}

	public int itemCount()
	{
		return (contact != null) ? contact.getItemCount() : 0;
	}

	public void setItem(int index, ChatMessage to)
	{
		contact.getItem(index).copyTo(to);
	}

	public void openThread(ChatContact c)
	{
		contact = c;

		setListTitle(c.getDisplayName());
		setSelectedIndex(c.getCurrentIndex());
		client.display.setCurrent(this);
	}

	public void onFire()
	{
		if (itemCount() > 0)
			client.chatCanvas.showConversation(contact, getRawSelectedIndex(), true);
	}

	public void onKeyPressed(int keyCode)
	{
		if (keyCode == -8)
			client.display.setCurrent(client.rosterScreen);
	}
}
