/*
 * Full-screen canvas that word-wraps one message under a blue header bar and can swap smiley codes
 * for images from an ImageStrip. showMessage shows a single text view-only. showConversation shows
 * item i of a ChatContact and lets Left and Right step through its items, refreshing the header,
 * the text and the << >> markers. setMessage must run before paint: it builds the text, resets
 * scrolling and records every smiley occurrence in three parallel Vectors. During paint, drawText
 * wraps the text and caches line ends in lineStarts so that scrolled views can resume mid-text,
 * and lastLine bounds scrolling down.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageCanvas extends Canvas implements CommandListener{

	private Colibry app =null;
	private Font font = null;
	private int lineHeight = 0;
	private int maxWidth = 0;
	private int linesPerPage = 0;
	private String header = null;
	private String text;
	private String user;
	private boolean showNext = false;
	private boolean showPrev = false;
	private boolean smileys = false;
	private boolean viewOnly = false;
	private Command saveCommand = null;


	private int scrollLine = 0;
	private Displayable returnScreen;

	private ChatContact conversation = null;

	/**
	 * Image index is the code's position modulo 21, so the 42 codes share images 0..20; for
	 * example ":)" at position 21 uses image 0, like ":-)".
	 */
	public static String[] smileyCodes = {
		":-)",
		":-(",
		";-)",
		":-P",
		"*JOKINGLY*",
		":'(",
		"*KISSED*",
		":-*",
		":-[",
		"O:-)",
		":-X",
		":-\\",
		">:o",
		":-D",
		":-$",
		"=-O",
		"8-)",
		"*KISSING*",
		"@}->--",
		"*DRINK*",
		"*IN LOVE*",
		":)",
		":(",
		";)",
		":P",
		":o)",
		"'(",
		"*kissed*",
		":*",
		":[",
		"O:)",
		":X",
		":\\",
		">o",
		":D",
		":s",
		"=-O",
		"8)",
		":**:",
		"@}->-",
		"(C)",
		"*inlove*",
	};
	/**
	 * Entry k of each Vector describes one occurrence: its text offset, its image index and its
	 * code length. They are ordered by code rather than by position, so lookups use indexOf on the
	 * starts.
	 */
	public Vector smileyStarts = new Vector();
	public Vector smileyIndexes = new Vector();
	public Vector smileyLengths = new Vector();
	/**
	 * Entry n holds the offset where line n+1 begins; it is filled lazily the first time each line
	 * is drawn.
	 */
	public Vector lineStarts = new Vector();
	public ImageStrip smileyImages = new ImageStrip();
	/**
	 * Cursor state shared by drawText and drawSmiley within one paint; lineAdvance becomes 15
	 * after a smiley so the next line clears the image.
	 */
	public int cursorX, cursorY, lineAdvance, lastLine;
	public int offset = 0, index = 0, historyIndex;
	public int lineNo;

	public MessageCanvas(Colibry app)
	{
		this.app = app;
		header = "";
		this.font = Font.getFont(Font.FACE_PROPORTIONAL,
							     Font.STYLE_PLAIN,
							     Font.SIZE_MEDIUM);
		this.maxWidth = getWidth() - 2;
		lineHeight = font.getHeight()+1;
		linesPerPage = (getHeight() - 2) / lineHeight;
		// load the smiley images
 		try {
	 		// The catch sits outside the loop, so a failure at image 5 leaves only images 0..4
	 		// loaded.
	 		for (int i = 0; i < 21; i++)
	 		{
				smileyImages.addImage(Image.createImage("/smiles/" + Integer.toString(i) + ".png"));
	 		}
		} catch (Exception ex) {System.out.print("sen error load!");}

		// Only this constructor adds the Save command and registers the listener.
		saveCommand = new Command("Save", Command.OK, 99);
		this.addCommand(saveCommand);
		this.setCommandListener(this);
	}

	public MessageCanvas(String header, Colibry app)
	{
		this.app = app;
		this.header = header;
		this.font = Font.getFont(Font.FACE_PROPORTIONAL,
							     Font.STYLE_PLAIN,
							     Font.SIZE_MEDIUM);
		this.maxWidth = getWidth() - 2;
		lineHeight = font.getHeight()+1;
		linesPerPage = (getHeight() - 2) / lineHeight;
		// load the smiley images
 		try {
	 		for (int i = 0; i < 21; i++)
	 		{
				smileyImages.addImage(Image.createImage("/smiles/" + Integer.toString(i) + ".png"));
	 		}
		} catch (Exception ex) {System.out.print("sen error load!");}
	}

	public void setMessage(String msg, String time)
	{
		// The time, if given, becomes its own first line.
		text = "";
		// Time T and message M give the text "T \nM".
		if(time != null && time.length()>0)
			text+=(time+" \n");
		text+=(msg);
		offset = 0;
		lastLine = -1;
		int idx = 0;
		int len = smileyCodes.length;
		int smileyIndex = 0;
		// Old wrap points no longer match the new text.
		lineStarts.removeAllElements();

		if (smileys)
		{
			// Positions are recomputed for the new text.
			smileyStarts.removeAllElements();
			smileyIndexes.removeAllElements();
			smileyLengths.removeAllElements();

			int newIndx;
	    	for (idx = 0; idx < len; idx++)
	    	{
	    		newIndx = 0;
	    		// Each code is scanned left to right, resuming after each match, so its
	    		// occurrences never overlap one another.
	    		while ((newIndx = text.indexOf(smileyCodes[idx], newIndx)) != -1)
	    		{
		    		smileyStarts.addElement(new Integer(newIndx));
		    		smileyIndexes.addElement(new Integer(smileyIndex));
		    		smileyLengths.addElement(new Integer(smileyCodes[idx].length()));
		    		newIndx += smileyCodes[idx].length();
	    		}

	    		smileyIndex++;

	    		// Wraps after 21 codes so the second spelling set reuses images 0..20.
	    		if (smileyIndex > 20)
	    			smileyIndex = 0;
	    	}
		}

		scrollLine = 0;
	}

	public void setHeader(String hdr)
	{
		this.header = new String(hdr);
	}

	public ImageStrip getSmileyImages()
	{
		return smileyImages;
	}

	public String[] getSmileyCodes()
	{
		return smileyCodes;
	}

	private void drawSmiley(Graphics g, int indx)
	{
		// A 16-pixel image that won't fit wraps to a new line; the 17-pixel advance leaves a
		// 1-pixel gap.
		if (cursorX+16 > maxWidth)
		{
			cursorX = 1;
			cursorY += lineAdvance;
		}
		g.drawImage(smileyImages.getImage(indx), cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
		cursorX += 17;
		lineAdvance = 15;
	}

	/**
	 * Each pass grows a run from pos one character at a time until a newline, a smiley start or
	 * the width limit, then draws positionSpaces-1 characters. For "ab\ncd", the first run is
	 * "ab\n" and the next starts at offset 3.
	 */
	private synchronized void drawText(Graphics g, String msg)
	{
		int pos = 0, skip, smileIndexPos;
		boolean isSmiley;
		int positionSpaces=0;
		int lastSpace = 0;
		lineNo = 0;

		// Resumes at the cached start of scrollLine; if that line isn't cached yet, drawing starts
		// at 0 and skips lines until lineNo reaches scrollLine.
		if (scrollLine <= lineStarts.size()-1 && scrollLine > 0)
		{
			lineNo = scrollLine;
			pos = ((Integer) lineStarts.elementAt(scrollLine-1)).intValue();
		}

		while (true)
		{
			skip = 0;
			positionSpaces = 1;
			isSmiley = false;
			smileIndexPos = 0;

			while (pos+positionSpaces+skip <= msg.length())
			{
				// The newline is counted into the run so pos moves past it.
				if (msg.charAt(pos+positionSpaces+skip-1) == '\n')
				{
					positionSpaces++;
					break;
				}

				// Ends the text run just before the code; skip holds the code length so pos jumps
				// over it.
				if (smileys && (smileIndexPos = smileyStarts.indexOf(new Integer(pos+positionSpaces-1))) != -1)
				{
					skip = ((Integer) smileyLengths.elementAt(smileIndexPos)).intValue();
					isSmiley = true;
					break;
				}

				// Measures positionSpaces characters against the space left after cursorX, so the
				// run keeps one character fewer than the count that overflowed.
				if (font.substringWidth(msg, pos, positionSpaces) > (maxWidth-cursorX))
				{
					break;
				}

				positionSpaces++;
			}

			// Lines above scrollLine are measured to advance pos but not drawn.
			if (lineNo >= scrollLine)
			{
				String portion = msg.substring(pos, pos+positionSpaces-1);

				g.drawString(portion, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);

				if (!isSmiley)
				{
					cursorY += lineAdvance;
					lineAdvance = lineHeight;
					cursorX = 1;

					if (lineNo > lineStarts.size()-1)
						lineStarts.addElement(new Integer(pos+positionSpaces-1));
				}
				else
				{
					// Text before a smiley stays on the same line; lineNo is not bumped because
					// the line continues after the image.
					cursorX += font.substringWidth(msg, pos, positionSpaces-1);
					drawSmiley(g, ((Integer) smileyIndexes.elementAt(smileIndexPos)).intValue());
				}
			}

			if (!isSmiley)
				lineNo++;

			pos += positionSpaces-1+skip;
			positionSpaces = 1;

			// Records the final line number once the text is used up, which bounds DOWN.
			if (pos+positionSpaces+skip > msg.length())
			{
				lastLine = lineNo;
				System.out.print(lineNo);
			}

			// Stops at the end of the text or once the cursor passes the bottom edge.
			if (!((pos+positionSpaces+skip <= msg.length()) && cursorY < getHeight()))
				return;

		}
	}
	public void setShowNext(boolean next) {
		this.showNext = next;
	}
	public void setShowPrev(boolean prev) {
		this.showPrev = prev;
	}
	public void paint (Graphics g)
	{
		// Draw the text.
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0x003399);
		g.fillRect(0,0,getWidth(),lineHeight);
		g.setColor(0xFFFFFF);
		
		if(showNext)
		{
			g.setFont(font);
			g.drawString(">>",getWidth()-20, 1, Graphics.TOP | Graphics.LEFT);
		}
		if(showPrev)
		{
			g.setFont(font);
			g.drawString("<<",getWidth()-35, 1, Graphics.TOP | Graphics.LEFT);
		}
		if(header.length()>0)
		{
			g.setFont(font);
			g.drawString(header,1,1,Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0,0,0);
		g.setFont(font);
		cursorX = 1;
		// Text starts one pixel below the header bar.
		cursorY = lineHeight + 1;
		lineAdvance = lineHeight;

		drawText(g,text);
	}

	private void openChat() 
	{
		if (!viewOnly)
		{
			app.chatWindow.openFor(conversation, "", "chat");
		}
	}
	public void keyPressed ( int keycode )
	{
		switch (getGameAction(keycode))
		{
		case UP:
			if (scrollLine != 0)
			{
				scrollLine--;
				this.repaint();
			}

			break;

		case DOWN:
			// lastLine stays -1 until a paint reaches the end of the text, so until then DOWN is
			// unbounded.
			if (lastLine != -1 && scrollLine >= lastLine)
				break;

			scrollLine++;
			this.repaint();
			break;
		case LEFT: {
			scroll(-1);
			
			break;
		}
		case RIGHT: {
			scroll(1);
			break;
		}
		case FIRE: {
			openChat();
			break;
		}

		default: ;
		}
		
		// Raw key codes are checked separately from game actions; -8 closes.
		switch (keycode)
		{
		case -8:
				close();
				break;

		default: ;
		}
	}
	/**
	 * Moves historyIndex by one within 0..itemCount-1, judged by the conversation's current index.
	 * With 3 items and index 2, RIGHT reshows item 2.
	 */
	public void scroll(int dir) {
		if (viewOnly)
			return;
			
		if(dir>0) {
			if (conversation.getCurrentIndex() < conversation.getItemCount()-1) {
				historyIndex += 1;
			}
		}
		
		else {
			if (conversation.getCurrentIndex() != 0) {
				historyIndex -= 1;
			}
		}
		conversation.setCurrentIndex(historyIndex);
		setHeader(conversation.getItem(historyIndex).sender);
		setMessage(conversation.getItem(historyIndex).text, conversation.getItem(historyIndex).time);
		user = conversation.getItem(historyIndex).sender;
		app.rosterScreen.addOrUpdateContact(conversation);
		setShowNext(false);
		setShowPrev(false);
		if (conversation.getCurrentIndex() < conversation.getItemCount()-1)
			setShowNext(true);
		if (conversation.getCurrentIndex() != 0)
			setShowPrev(true);
		repaint();
	}

	private void close() {
		app.display.setCurrent(returnScreen);
		conversation = null;
		text = null;
	}

	public ChatContact getConversation() {
		return conversation;
	}
	
	public void showMessage(String msg, boolean smiles)
	{
		// Captured before setCurrent(this), so close returns to the caller's screen.
		returnScreen = app.display.getCurrent();
		smileys = smiles;
		viewOnly = true;
		setShowNext(false);
		setShowPrev(false);
		setMessage(msg, null);
		this.repaint();
		app.display.setCurrent(this); 
		System.gc();
	
	}
	
	
	public void showConversation(ChatContact c, int i, boolean smiles)
	{
		returnScreen = app.display.getCurrent();
		historyIndex = i;

		viewOnly = false;
		smileys = smiles;
		conversation = c;
		c.setCurrentIndex(i);
		app.rosterScreen.addOrUpdateContact(c);

		this.setHeader(conversation.getItem(i).sender);
		setMessage(c.getItem(i).text, c.getItem(i).time);

		setShowNext(false);
		setShowPrev(false);
		
		if (conversation.getCurrentIndex() < conversation.getItemCount()-1)
			setShowNext(true);
		if (conversation.getCurrentIndex() != 0)
			setShowPrev(true);
		
		this.repaint();
		app.display.setCurrent(this);
		
		System.gc();
	}
	
	
	/**
	 * Held keys repeat UP and DOWN with the same bounds as single presses.
	 */
	public void keyRepeated(int keycode) {
		switch (getGameAction(keycode))
		{
		case UP:
			if (scrollLine != 0)
			{
				scrollLine--;
				this.repaint();
			}

			break;

		case DOWN:
			if (lastLine != -1 && scrollLine >= lastLine)
				return;

			scrollLine++;
			this.repaint();
			break;

		default: break;
		}
		
		
	}
	public void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			// A single message shown view-only has no conversation; its text is saved as shown.
			Storage.saveMessage(viewOnly ? text : this.getConversation().getItem(historyIndex).sender+" \n"+text);
	    		
			app.display.setCurrent(new Alert("Save","Message was Saved",null,null));
		}
		
		
	}
}
