package unnamed;

import javax.microedition.lcdui.Font;

public class ChatMessage
{
	public String text;

	public String sender;

	public String time;

	public int style;

	public int kind;

	public int flags;

	public int id;

	public ChatMessage()
	{
		flags = 0;
		kind = 0;
		id = -1;
		style = Font.STYLE_PLAIN;
	}

	public ChatMessage(String txt)
	{
		text = txt;
		flags = 0;
		kind = 0;
		id = -1;
		style = Font.STYLE_PLAIN;
	}

	public void reset()
	{
		id = -1;
		text = "";
		time = "";
		sender = "";
		kind = 0;
		flags = 0;
	}

	public void copyTo(ChatMessage to)
	{
		to.text = text;
		to.time = time;
		to.sender = sender;
		to.flags = flags;
		to.kind = kind;
		to.id = id;
		to.style = style;
	}

}
