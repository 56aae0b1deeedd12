/*
 * A list screen that holds ChatMessage rows in a Vector. It can add, insert, replace and remove
 * rows, and it shifts the selection index so that it keeps pointing at the same row. Text can
 * arrive as whole rows or through wrapText, which splits a long string into rows that fit the
 * visible width in the font for the given style. setItem copies a row into the caller's object
 * rather than handing out the stored one. The title doubles as a text value through appendText and
 * getText.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class ItemList
extends ListScreen
{
	private Vector items = new Vector();

	public Display display;

	public Displayable current;

	public int itemCount()
	{
		return items.size();
	}

	/**
	 * Copies the stored row at index into to, leaving the stored row untouched; an out-of-range
	 * index throws from the Vector.
	 */
	public void setItem(int index, ChatMessage to)
	{
		((ChatMessage)items.elementAt(index)).copyTo(to);
	}

	public void clearItems()
	{
		items.removeAllElements();
		setSelectedIndex(0);
	}

	public int size()
	{
		return items.size();
	}

	public void removeItem(int index)
	{
		// Indices past the last row are ignored.
		if (index > (size() - 1))
			return;

		this.items.removeElementAt(index);
		pause();

		// If the removed row was selected, the selection moves to the row before it, or stays at 0
		// when row 0 was removed; for example, removing selected row 3 selects row 2.
		if (getRawSelectedIndex() == index)
		{
			if ((index - 1) < 0)
			{
				setSelectedIndex(0);
			}
			else
			{
				setSelectedIndex(index - 1);
			}
		}
		else if (getRawSelectedIndex() > index)
		{
			// the selected item moved up one place
			setSelectedIndex(getRawSelectedIndex() - 1);
		}

		resume();
	}

	/**
	 * Returns -1 for an empty list, so callers can tell that no row is selected even though the
	 * raw index stays 0 after clearItems.
	 */
	public int getSelectedIndex()
	{
		if (size() > 0)
			return getRawSelectedIndex();
		else
			return -1;
	}

	/**
	 * state is ignored, and the selection simply moves to index.
	 */
	public void selectItem(int index, boolean state)
	{
		setSelectedIndex(index);
	}

	public void replaceItem(int index, String txt, int imageIndex, boolean emphasized)
	{
		if (index > (size() - 1) || index < 0)
		{
			System.out.print("SET EXC");
			return;
		}

		ChatMessage msg = new ChatMessage();

		// Emphasized rows get colour 255 and others get 0; a new ChatMessage replaces the old row,
		// so its sender and time are dropped.
		if (emphasized)
			msg.color = 255;
		else
			msg.color = 0;

		msg.imageIndex = imageIndex;
		msg.text = txt;
		msg.style = Font.STYLE_PLAIN;
		items.setElementAt(msg, index);
		requestRepaint();
	}

	public int getItemType(int index)
	{
		return ((ChatMessage)items.elementAt(index)).imageIndex;
	}

	public void insertItem(int index, String str, int imageIndex, boolean emphasized)
	{
		// An index equal to the item count appends.
		if (index > size())
			index = size();

		if (index < 0)
			index = 0;

		int sel = getSelectedIndex();

		ChatMessage msg = new ChatMessage();

		if (emphasized)
			msg.color = 255;
		else
			msg.color = 0;

		msg.imageIndex = imageIndex;
		msg.text = str;
		msg.style = Font.STYLE_PLAIN;

		items.insertElementAt(msg, index);

		// sel is read before the insert. A selected row at or after the insert point has shifted
		// down one, so the selection follows it; for example, with row 2 selected, an insert at 1
		// makes the selection 3.
		if ((sel > -1) && (sel < size() - 1) && sel >= index)
		{
			setSelectedIndex(sel + 1);
		}
		else
		{
			requestRepaint();
		}

	}

	public int addItem(String txt, int imageIndex, boolean emphasized)
	{
		ChatMessage msg = new ChatMessage();

		if (emphasized)
			msg.color = 255;
		else
			msg.color = 0;

		msg.imageIndex = imageIndex;
		msg.text = txt;
		msg.style = Font.STYLE_PLAIN;
		items.addElement(msg);
		requestRepaint();
		// Returns the index of the new row, which is always the last.
		return items.size() - 1;
	}

	public void appendText(String txt)
	{
		// Replaces the title with txt.
		setTitle(txt);
	}

	public String getText()
	{
		return getTitle();
	}

	public String getItemText(int index)
	{
		return ((ChatMessage)items.elementAt(index)).text;
	}

	public void addLine(String str, int color, int imageIndex)
	{
		// addEntry does not repaint, so addLine repaints after its one row, while wrapText adds
		// all its rows without repainting.
		addEntry(str, color, imageIndex, Font.STYLE_PLAIN);
		requestRepaint();
	}

	private void addEntry(String txt, int color, int imageIndex, int style)
	{
		// Rows added this way have no time or sender and caption colour 0.
		addEntryFull(txt, null, null, color, 0, imageIndex, style);
	}

	private void addEntryFull(String txt, String timeStamp, String sender, int color, int captionColor, int imageIndex, int style)
	{
		ChatMessage msg = new ChatMessage();
		msg.color = color;
		msg.captionColor = captionColor;
		msg.imageIndex = imageIndex;
		msg.text = txt;
		msg.sender = sender;
		msg.time = timeStamp;
		msg.style = style;
		this.items.addElement(msg);
	}

	

	public ItemList(String title)
	{
		super(title);
	}

	public ItemList(String title, Display display, Displayable current)
	{
		super(title);

		this.display = display;
		this.current = current;
	}

	/**
	 * Splits the text into lines that fit the list width, breaking at
	 * line ends or at the last space that still fits.
	 */
	public void wrapText(String str, int color, int style)
	{
		int i0 = 0, i1 = 0;
		char c = ' ';
		boolean ln = false;
		boolean eof = false;
		boolean sp = false;
		int l = str.length();
		int found = -1;
		String temp = null;

		// The usable width is the list width minus the scrollbar width and 3 more pixels; for
		// example, a list 176 wide with a 6-pixel bar gives 167.
		int wrapWidth = (getWidth() - getScrollbarWidth()) - 3;
		Font zFont = getFont(style);

		while (i1 < l)
		{
			c = str.charAt(i1);
			sp = c == ' ';
			ln = c == '\n' || c == '\r';
			eof = i1 == l - 1;

			// At the last character i1 is advanced first, so that the substring includes that
			// character.
			if (eof)
				i1++;

			// A line end or the end of text flushes the pending text as one row when it fits, and
			// i0 then skips past the line-end character.
			if (ln || eof)
			{
				temp = str.substring(i0, i1);

				if (zFont.stringWidth(temp) <= wrapWidth)
				{
					addEntry(temp, color, -1, style);
					i0 = i1 + 1;
					i1++;
					found = -1;
					continue;
				}
			}

			// When the text up to a space, a line end or the end is too wide, it breaks at the
			// last space that fitted; without one, i1 backs off character by character until the
			// prefix fits, hard-splitting a long word.
			if (sp || ln || eof)
			{
				temp = str.substring(i0, i1);

				if (zFont.stringWidth(temp) > wrapWidth)
				{
					if (found == -1)
					{
						for (; i1 >= 1; i1--)
						{
							temp = str.substring(i0, i1);

							if (zFont.stringWidth(temp) <= wrapWidth)
								break;
						}

						addEntry(temp, color, -1, style);
						i0 = i1;
					}
					else
					{
						addEntry(str.substring(i0, found), color, -1, style);
						// Scanning restarts at the character after the break space.
						i0 = found + 1;
						i1 = i0;
					}

					found = -1;
					continue;
				}
			}

			// This remembers the latest space seen while the text still fit, as the preferred
			// break point.
			if (sp)
				found = i1;

			i1++;
		}
	}
}
