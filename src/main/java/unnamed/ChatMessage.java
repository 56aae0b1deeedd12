/*
 * A mutable record for one list row or chat entry: text, sender, time, font style, two colours and
 * an image index, where -1 means no image. Rows are copied field by field with copyTo; reset
 * leaves style unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class ChatMessage
{
	public String text;

	public String sender;

	public String time;

	public int style;

	public int captionColor;

	public int color;

	public int imageIndex;

	public ChatMessage()
	{
		color = 0;
		captionColor = 0;
		imageIndex = -1;
		style = Font.STYLE_PLAIN;
	}

	public ChatMessage(String txt)
	{
		text = txt;
		color = 0;
		captionColor = 0;
		imageIndex = -1;
		style = Font.STYLE_PLAIN;
	}

	public void reset()
	{
		imageIndex = -1;
		text = "";
		time = "";
		sender = "";
		captionColor = 0;
		color = 0;
	}

	public void copyTo(ChatMessage to)
	{
		to.text = text;
		to.time = time;
		to.sender = sender;
		to.color = color;
		to.captionColor = captionColor;
		to.imageIndex = imageIndex;
		to.style = style;
	}

}
