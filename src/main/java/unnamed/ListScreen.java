package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListScreen extends Canvas {
	/** Default header colour (light grey, 0xD0D0D0), also used
	 * for the scrollbar track. */
	public static int defaultHeaderColor = 0xD0D0D0; 
	/** Default colour for header text (blue) */
	public static int defaultTextColor = 0xFF;
	/** Default list background colour (white, 0xFFFFFF) */
	public static int defaultBackgroundColor = 0xFFFFFF;
	/** Default selection mode (1=frame selected, 2=background selected, 3=scroll) */
	public static int defaultDisplayMode = 2;
	/** Default font size */
	public static int defaultFontSize = 0;
	
	/** The first icon (optional) that will be displayed in the
	 * header of a list, next to the text label. */
	public Image firstIcon = null;
	/** The second icon (optional) that will be displayed in the
	 * header of a list, next to the text label. */
	public Image secondIcon = null;
	/** The third icon (optional) that will be displayed in the
	 * header of a list, next to the text label. */
	public Image thirdIcon = null;
	
	// -- private
	/** Metamode, equivalent to two-line display in the
	 * message list screen. */
	private boolean twoLine = false;
	/** Flag; processing paint()? */
	private boolean painting = false;
	/** Is the canvas paused? */
	private boolean paused = false;
	/** A strip of images to be displayed alongside each item. */
	private ImageStrip imageStrip = null;
	/** The title of the canvas. */
	private String title;
	/** The height of the canvas. Do not override this value. */
	private int height = 0;
	/** The width of the canvas. Do not override this value. */
	private int width = 0;
	/** The index of the first (top) item currently displayed. */
	private int topIndex = 0;
	/** The index of the currently selected list item. */
	private int selectedIndex = 0;
	/** The number of visible rows. */
	private int visibleRows = 0;
	/** The cached height of the plain list font, set by
	 * getFontHeight(). */
	private int cachedFontHeight = -1;
	/** The font size of headers and items. */
	private int fontSize = 0;
	/** The background colour, 3 bytes, where hexadecimal
	 * colour bytes are organised: 0x00RRGGBB. */
	private int backgroundColor = 0xFFFFFF;
	/** The header's background colour, 3 bytes, organised
	 * like so: 0x00RRGGBB. */
	private int headerBackground = 0xD0;
	/** The header's text colour, 3 bytes, organised
	 * like so: 0x00RRGGBB. */
	private int headerText = 0xFFFFFF;
	/** The selection box's colour, 3 bytes, organised
	 * like so: 0x00RRGGBB. */
	private int selectionColor = 0x5ABDF7;
	/** How an item is shown selected, 1=frame, 2=selbg, 3=scroll */
	private int displayMode = 1;
	/** Not used. */
	private int scrollOffset = 0;
	/** Not used. */
	private int lastSelectedIndex = -1;
	/** The index of the first character shown of the selected
	 * item's text when it does not fit in one row. */
	public int textScrollOffset = 0;
	/** Working count of the characters of the selected item's
	 * text that fit in one row. */
	public int textVisibleChars = 1;
	/** The second icon is visible? */
	private boolean secondIconVisible = false;
	/** The third icon is visible? */
	private boolean thirdIconVisible = false;
	/** The previously selected index, used to check whether the
	 * selected item has changed. */
	private int savedSelectedIndex = 0;
	/** The previously "top item's" index, used to check whether
	 * the top item of the screen has changed. */
	private int savedTopIndex = 0;
	/** The style of the font last set on the graphics context
	 * while painting rows. */
	public int currentFontStyle;
	/** Off-screen buffer used when the canvas is not
	 * double-buffered by the device. */
	public static Image offscreenBuffer = null;
	
	/** Returns the item count. */
	public abstract int itemCount();
	/** Fills the given message with the item at the given
	 * index. message.reset() is called before each call. */
	public abstract void setItem(int index, ChatMessage message);
	
	/** Returns a row's height (in pixels). Do not override. */
	public int getRowHeight () {
		// A row is at least as tall as the plain font, or as an image-strip frame plus two pixels,
		// whichever is larger; two-line mode adds two medium-font lines on top of the font height.
		int h = getFontHeight();
		int imageHeight = 0;
		if (imageStrip != null)
			imageHeight = imageStrip.getFrameHeight() +2;
		if (twoLine)
			h += (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
			   .getHeight() *2);
		return ((h > imageHeight) ? h : imageHeight);
	}
	
	/** Repaints if this canvas is displayed. */
	public final void requestRepaint () {
		if (!this.paused && this.isShown())
			repaint();
	}
	
	/** Initialises a new ListScreen with the given
	 * title. */
	public ListScreen (String title) {
		super();
		this.title = title;
		
		// set defaults
		this.headerBackground = defaultHeaderColor;
		this.headerText = defaultTextColor;
		this.backgroundColor = defaultBackgroundColor;
		this.fontSize = defaultFontSize;
		this.displayMode = defaultDisplayMode;
	}
	
	/** Sets (and replaces) the current image strip. All images
	 * in the image strip must have the same padding, and they
	 * will be drawn next to the text of each list item,
	 * left-aligned. Pass null to disable. */
	public void setImageStrip (ImageStrip imageStrip) {
		this.imageStrip = imageStrip;
		repaint();
	}
	/** Returns the image strip. Do not override. */
	public ImageStrip getImageStrip () {
		return this.imageStrip;
	}
	
	/** Sets the first icon that will be displayed in the canvas, next to the
	 * title. Images will be padded on the right side by three pixels before
	 * the title text follows. */
	public void setFirstIcon (Image icon) {
		this.firstIcon = icon;
	}
	
	/** Sets the second icon, which is visible only while
	 * setSecondIconVisible(true) is in effect. */
	public void setSecondIcon (Image icon) {
		this.secondIcon = icon;
	}
	
	/** Sets whether the icon set to the second icon slot
	 * is currently visible or not. */
	public void setSecondIconVisible (boolean value) {
		this.secondIconVisible = value;
	}
	
	/** Sets whether the icon set to the third icon slot
	 * is currently visible or not. */
	public void setThirdIconVisible (boolean value) {
		this.thirdIconVisible = value;
	}
	
	/** This method ensures that the selectedIndex does not
	 * extend beyond the list's possible range, that is, if
	 * selectedIndex is less than 0, 0 is set, if selectedIndex
	 * is excessively large, it is set to (that is, decreased
	 * to) the last possible value. Do not override. */
	public void clampSelection () {
        if (this.selectedIndex < 0)
            this.selectedIndex = 0;
		// With an empty list this leaves selectedIndex at -1, because itemCount() - 1 is -1 and
		// that check runs after the one against zero.
		if (this.selectedIndex >= (itemCount() -1))
			this.selectedIndex = (itemCount() -1);
	}
	
	/** Adjusts the top index so that the selected item (or,
	 * in scroll mode, the end of the list) stays in view. */
	private void adjustTopIndex () {
		// In mode 3 there is no highlighted item, so topIndex alone is the scroll position and the
		// selection is not looked at.
		if (this.displayMode == 3) {
			// do not scroll past the last full view
			if ((itemCount() - this.topIndex) <= this.visibleRows) {
				// This clamps topIndex so the last page is full; for example, 20 items with 6
				// visible rows gives topIndex 14.
				this.topIndex = (itemCount() - this.visibleRows);
			}
		} else {
			// if the selected index is not visible, scroll it into view; before the first paint
			// visibleRows is 0 and no row is known to be out of view
			if (this.visibleRows > 0 && this.selectedIndex >= (this.topIndex + (this.visibleRows -1))) {
				// The selection is kept on the last visible row; for example, selectedIndex 10
				// with 6 visible rows gives topIndex 5.
				this.topIndex = ((this.selectedIndex -this.visibleRows) +1);
			}
			if (this.selectedIndex < this.topIndex) {
				this.topIndex = this.selectedIndex;
			}
		}
		// This runs last, so a list shorter than one screen still starts at item zero.
		if (this.topIndex < 0)
			this.topIndex = 0;
	}
	
	/** Saves the current state of the variables that are
	 * private to this class. */
	private void saveState () {
		this.savedSelectedIndex = this.selectedIndex;
		this.savedTopIndex = this.topIndex;
	}
	
	/** Maintains change in the selection. It is called
	 * after selecting some item in some way, shape or
	 * form. */
	private void selectionChanged () {
		// Compares against the values stored by saveState(), so every caller must call saveState()
		// before it changes any index.
		if (this.savedSelectedIndex != this.selectedIndex
		||  this.savedTopIndex != this.topIndex) {
			requestRepaint();
		}
		// onSelectionChanged() fires even when nothing moved, for example when the selection is
		// pressed against either end of the list.
		onSelectionChanged();
	}
	
	/** Called when the selection changes, ie. when the
	 * user scrolls up, down, etc. */
	public void onSelectionChanged () {}
	
	/** Adds the given delta (relative change) to the currently
	 * selected item index. */
	private void moveSelection (int delta) {
		saveState();
		// Moving to another item restarts horizontal text scrolling at the start of the text.
		this.textScrollOffset = 0;
		if (this.displayMode == 3) {
			// change scroll offset
			this.topIndex += delta;
			adjustTopIndex();
		} else {
			// move the selection
			this.selectedIndex += delta;
			clampSelection();
			adjustTopIndex();
		}
		selectionChanged();
	}
	
	/** Selects and scrolls the ListScreen to the last
	 * item. */
	private void selectLast () {
		saveState();
		// With an empty list this is -1; adjustTopIndex() then brings topIndex back to zero, but
		// selectedIndex stays at -1.
		int lastIndex = itemCount() -1;
		if (this.displayMode == 3)
			this.topIndex = lastIndex;
		else // by default, select the last item
			this.selectedIndex = lastIndex;
		adjustTopIndex();
		selectionChanged();
	}
	
	/** Selects and scrolls the ListScreen to the first
	 * item. */
	private void selectFirst () {
		saveState();
		// top index := 0, selected index := top index
		this.topIndex = 0;
		this.selectedIndex = this.topIndex;
		selectionChanged();
	}
	
	/** Scrolls the selected item's text right by five
	 * characters. */
	private void scrollTextRight () {
		// There is no upper bound here; paintItemText() pulls the offset back when it runs past
		// the end of the text.
		this.textScrollOffset = this.textScrollOffset +5;
		repaint();
	}
	/** Scrolls the selected item's text left by five
	 * characters, not past its start. */
	private void scrollTextLeft () {
		this.textScrollOffset = this.textScrollOffset -5;
		if (textScrollOffset < 0)
			textScrollOffset = 0;
		repaint();
	}
	
	/** Fired when a key is pressed. You may override
	 * this method in any subclass. */
	public void onKeyPressed (int keyCode) {}
	
	/** Fired when a key is pressed and hold. You may override
	 * this method in any subclass. */
	public void onKeyRepeated (int keyCode) {}
	
	/** Fired when the fire key is pressed or repeated.
	 * You may override this method in any subclass. */
	public void onFire () {}
	
	/** This method dispatches key events to other methods. */
	private void handleKey (int keyCode) {
		// Game actions and the number keys are checked separately, so a key mapped to both kinds
		// triggers both actions.
		switch(getGameAction(keyCode)) {
			case Canvas.LEFT:
				scrollTextLeft();
				break;
			case Canvas.RIGHT:
				scrollTextRight();
				break;
			case Canvas.UP:
				moveSelection(-1);
		        break;
			case Canvas.DOWN:
		        moveSelection(1);
		        break;
			case Canvas.FIRE:
				onFire();
				break;
		}
		switch(keyCode) {
			case Canvas.KEY_NUM7:
				selectLast();
		        break;
			case Canvas.KEY_NUM1:
				selectFirst();
		        break;
			case Canvas.KEY_NUM9:
				// These page by visibleRows, which is only worked out during paint, so paging
				// before the first paint moves by zero.
				moveSelection(this.visibleRows);
		        break;
			case Canvas.KEY_NUM3:
				moveSelection(-this.visibleRows);
		        break;
		}
	}
	
	/** Reads the supplied keycode and invokes
	 * relevant operations. */
	public void keyPressed (int keyCode) {
		handleKey(keyCode);
		onKeyPressed(keyCode);
	}
	
	/** Reads the supplied keycode and invokes
	 * relevant operations. */
	public void keyRepeated (int keyCode) {
		handleKey(keyCode);
		onKeyRepeated(keyCode);
	}
	
	/** Sets the title of this list. */
	public final void setListTitle (String title) {
		this.title = title;
		repaint();
	}
	
	/** Returns the title of this list. */
	public final String getListTitle () {
		return this.title;
	}
	
	/** Sets the selected index. */
	public final void setSelectedIndex (int index) {
		saveState();
		// The index is not clamped here; only topIndex is adjusted.
		this.selectedIndex = index;
		adjustTopIndex();
		selectionChanged();
	}
	/** Returns the selectedIndex as it is, also when the list is empty. */
	public final int getRawSelectedIndex () {
		return this.selectedIndex;
	}
	
	/** Paints the header and returns the y coordinate
	 * below it. */
	private int paintHeader (Graphics g) {
		Font f = getFont(Font.STYLE_BOLD);
		g.setFont(f);
		int headerY = f.getHeight();
		
		// 1. draw panel
		g.setColor(headerBackground);
		g.fillRect(0, 0, width, headerY +2);
		g.setColor(headerText);
		
		// 2. Draw the icons
		
		int xAnchor = 1;
		
		if (this.firstIcon != null) {
			// When any icon is present, the separator line is placed from a fixed 12 pixels
			// instead of the font height.
			headerY = 12;
			g.drawImage(this.firstIcon, xAnchor, 1,
				Graphics.TOP | Graphics.LEFT);
			xAnchor = this.firstIcon.getWidth() + 3;
		}
		if (this.secondIcon != null
		&&  this.secondIconVisible) {
			headerY = 12;
			g.drawImage(this.secondIcon, xAnchor, 1,
				Graphics.TOP | Graphics.LEFT);
	        xAnchor += this.secondIcon.getWidth() + 3;
		}
		if (this.thirdIcon != null
		&&  this.thirdIconVisible) {
			headerY = 12;
			g.drawImage(this.thirdIcon, xAnchor, 1,
				Graphics.TOP | Graphics.LEFT);
	        xAnchor += this.thirdIcon.getWidth() + 3;
		}
		
		// 3. Draw String
		
		g.drawString(this.title,
			xAnchor, 1, Graphics.TOP | Graphics.LEFT);
		// 4. draw a black line under the header,
		// followed by a line of background colour
		g.setColor(0);
		// The black line and the background-coloured line sit just below the header; rows start on
		// the pixel after them.
		int lineY = headerY + 1;
		g.drawLine(0, lineY, width, lineY);
		g.setColor(backgroundColor);
		lineY++;
		g.drawLine(0, lineY, width, lineY);
		return lineY + 1;
	}
	
	/** Called by paintRow() when the associated row
	 * is selected in display mode 2. The required row is
	 * filled with the selection colour, and the (initialised
	 * through a call to setItem()) message's colour is
	 * returned. */
	private int paintSelectionBackground (Graphics g, int x, int y,
		int w, int h, ChatMessage message) {
		g.setColor(this.selectionColor);
		g.fillRect(x, y, w, h);
		return message.color;
	}
	
	/** Called by paintRow() when the associated row
	 * is selected in display mode 1. The row is filled with
	 * the message's colour inside a frame of background
	 * colour with rounded corners; the background colour
	 * is returned. */
	private int paintFramedRow (Graphics g, int x, int y,
		int w, int h, ChatMessage message) {
		
		// In frame mode the fill is inset one pixel from each side, and the corner pixels are
		// painted over with the background colour so the frame looks rounded.
		int x1 = 1, x2 = (width -1);
		
		// fill three areas
		g.setColor(message.color);
		g.fillRect(x1, y, (x2 - x1), h);
		g.setColor(backgroundColor);
	    g.fillRect(0, y, x1, h);
	    g.fillRect(x2, y, (width - x2), h);
        
	    // round the corners
		g.fillRect(x1, y, 1, 1);
		g.fillRect(x1, (y + h) -1, 1, 1);
		g.fillRect((x2 -1), y, 1, 1);
		g.fillRect((x2 -1), (y + h) -1, 1, 1);
		return backgroundColor;
	}
	
	/** Paints one row. Pass a ChatMessage reference:
	 * It will be filled with the item before each paint
	 * operation. Return value: next y after painted row. */
	private int paintRow (int index, Graphics g, int y,
		int rowHeight, ChatMessage message, int textYAnchor) {
		
		boolean highlight = ((this.selectedIndex == index)
			&& (this.displayMode != 3));
		int textXAnchor = 0, color = 0;
		
		message.reset();
		setItem(index, message);

		// y is the top of the rows area; each row is placed from its offset to topIndex, so rows
		// must not be painted above topIndex.
		y += (rowHeight * (index - this.topIndex));
		
		// change text style
		if (this.currentFontStyle != message.style) {
			g.setFont(getFont(message.style));
			this.currentFontStyle = message.style;
		}
		
		// 1. Is the row selected?
		if (highlight) {
			switch (this.displayMode) {
			case 1: // 1=frame
				// Fill background colour sequence
				// with highlight color and paint frame
				color = paintFramedRow(g, 0, y, width,
					rowHeight, message);
				break;
			case 2: // 2=selection background
				// Only fill background
				color = paintSelectionBackground(g, 0, y,
					width, rowHeight, message);
				break;
			}
		} else {
			g.setColor(backgroundColor);
			g.fillRect(0, y, width, rowHeight);
			color = message.color;
		}
		switch(this.displayMode) {
		case 1: // frame:
			// The left text margin is a third of the row height in frame mode and 2 pixels in mode
			// 2; in mode 3 it stays 0.
			textXAnchor = (rowHeight / 3);
			break;
		case 2: // selection background
			textXAnchor = 2;
			break;
		}
		// 2. Set up color scheme
		g.setColor(color);
		g.setStrokeStyle(Graphics.SOLID);
		
		// 3. Paint the item's text
		paintItemText(g, message, highlight, index, textXAnchor, y,
			(width - (rowHeight/3)), y +rowHeight, textYAnchor);
		
		// 4. Return next y location
		return y+rowHeight;
	}
	
	/** Paints the scroll bar. */
	private void paintScrollbar (Graphics g, int scrollbarWidth, int headerY) {
		int rowHeight = getRowHeight();
		int selIndex = (this.displayMode == 3) ?
			this.topIndex : this.selectedIndex;
		// The denominator is the number of scroll positions; it is floored at 1 so the division
		// below cannot divide by zero.
		int scrollPositions = (this.displayMode == 3) ?
			(itemCount() - this.visibleRows) : (
			itemCount() - 1);
		if (scrollPositions < 1)
			scrollPositions = 1;
		// The thumb moves linearly from headerY down to height - rowHeight as the position goes
		// from 0 to its maximum.
		int cursorY = ((selIndex * (
			(height - rowHeight) - headerY)) / (
			scrollPositions)) + headerY;
		int cursorBottom = cursorY + rowHeight;
		g.setColor(defaultHeaderColor);
		g.fillRect(width, headerY, scrollbarWidth, cursorY);
		g.fillRect(width, cursorBottom, scrollbarWidth, (height - cursorBottom));
		g.setColor(0x0);
		g.fillRect(width, cursorY, scrollbarWidth,
			(cursorBottom - cursorY));
	}
	
	public int getFontHeight () {
		// The cache is never cleared, so a change to fontSize after the first call does not change
		// this height.
		if (this.cachedFontHeight != -1)
			return this.cachedFontHeight;
		this.cachedFontHeight = getFont(0).getHeight();
		return this.cachedFontHeight;
	}
	
	/** Paints rows into the given region. Returns end y
	 * of last item. */
	private int paintRows (Graphics g, int beginY, int textYAnchor) {
		int lastY = 0;
		ChatMessage message = new ChatMessage();
		int rowHeight = getRowHeight();
		int count = itemCount();
		// -1 is no font style, so the font gets set
		// for the first row.
		this.currentFontStyle = -1;
		lastY = beginY;
		// The loop stops once a row reaches the bottom of the canvas, so off-screen items are
		// never passed to setItem().
		for (int index = this.topIndex; index < count; index++) {
			lastY = paintRow(index, g, beginY,
				rowHeight, message, textYAnchor);
			if (lastY >= height) // last line
				break;
		}
		if (lastY < height) {
			// fill the rest with the background colour
			g.setColor(backgroundColor);
			g.fillRect(0, lastY, width, height);
		}
		return lastY;
	}
	
	/** Returns the proportional font of the specified style
	 * in this list's font size. */
	public final Font getFont (int style) {
		return Font.getFont(Font.FACE_PROPORTIONAL, style, this.fontSize);
	}
	
	/** Returns a value proportionate to the font height. Think
	 * of it as the "scrollbarWidth offset". This is what you
	 * must offset your textual strings by from the screen's
	 * width if you wish them not to cut off at the right end. */
	public final int getScrollbarWidth () {
		return (getFontHeight() / 5);
	}
	
	/** Paints the header, the rows and the scrollbar. */
	private void paintContent (Graphics g) {
		int rowsY = 0;
		int scrollbarWidth = getScrollbarWidth();
		this.height = getHeight();
		this.width = getWidth();
		
		// paint header
		rowsY = paintHeader(g);
		// visibleRows is worked out on every paint from the space left under the header; the
		// scroll and paging logic depends on it.
		this.visibleRows = ((this.height - rowsY) / getRowHeight());

		// reserve some slots on the side for a scrollbar
		// which is always visible
		this.width = (getWidth() - scrollbarWidth);
		// paint rows (and maybe images for them)
		paintRows(g, rowsY, getFontHeight());
		paintScrollbar(g, scrollbarWidth, rowsY);
	}
	
	/** Paints the canvas, through an off-screen buffer if
	 * the device does not double-buffer. */
	public final void paint (Graphics g) {
		if (this.paused) {
			return;
		}
		if (isDoubleBuffered())
			paintContent(g);
		else {
			try {
				// One buffer sized to the first canvas is shared by every ListScreen through a
				// static field.
				if (ListScreen.offscreenBuffer == null) {
					ListScreen.offscreenBuffer = Image.createImage(
						getWidth(), getHeight());
				}
				this.painting = false;
				paintContent(ListScreen.offscreenBuffer.getGraphics());
				g.drawImage(ListScreen.offscreenBuffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			} catch (Exception exc) {
				// fall back to painting directly
				paintContent(g);
			}
		}
		this.painting = false;
	}
	
	public void setTwoLine (boolean value) {
		this.twoLine = value;
	}
	
	/** Paints an item's text at the given XY location.
	 * Called by ListScreen.paintRow(). */
	public void paintItemText (Graphics g, ChatMessage message, boolean selected,
		int index, int marginLeft, int y, int width, int height, int textYAnchor) {
		
		ImageStrip imageStrip = getImageStrip();
		int textXAnchor = 0;
		// Rows whose image index is -1 get no image, and the text then starts at the margin.
		boolean hasImage = (imageStrip != null)
			&& (message.imageIndex != -1);
		
		// draw associated image, if any
		if (hasImage) {
			textXAnchor = (imageStrip.getFrameWidth() + 3);
			g.drawImage(imageStrip.getImage(message.imageIndex),
				(marginLeft + 1),
				((y + height) - imageStrip.getFrameHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		}
		// Two-line mode changes the colour for the sender and time lines; the row colour is put
		// back before the main text is drawn.
		int colorRestore = g.getColor();
		if (this.twoLine) {
			g.setColor(message.captionColor);
			Font font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			int fh = font.getHeight();
			g.setFont(font);
			height += 2;
			g.drawString(message.sender,
			(marginLeft + (textXAnchor)) , ((y + height) -
				textYAnchor - (fh * 2)) / 2,
				Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			height += 8;
			g.drawString(message.time,
				(marginLeft + (textXAnchor)),
				((y + ((height))
				- textYAnchor - fh) / 2),
				Graphics.TOP | Graphics.LEFT);
			height += 10;
		}
		Font font = getFont(message.style);
		g.setFont(font);
		g.setColor(colorRestore);
		// message text; the selected item scrolls if it is too wide
		if (message.text != null) {
			if (index == this.selectedIndex) {
				// Only the selected row scrolls horizontally; other rows that are too wide are
				// drawn whole and clipped.
				// the width left after the margin and the image
				int textWidth = this.width - (marginLeft + textXAnchor);
				if (font.stringWidth(message.text) > textWidth) {
					if (this.textScrollOffset + this.textVisibleChars > message.text.length())
						this.textScrollOffset = message.text.length() -1;
					// This grows the window one character at a time until it no longer fits, then
					// draws one fewer character; textVisibleChars is set back to 1 afterwards.
					while (this.textScrollOffset + this.textVisibleChars <= message.text.length()
					   && font.substringWidth(message.text, this.textScrollOffset,
						this.textVisibleChars) <= textWidth) {
						this.textVisibleChars += 1;
					}
					g.drawString(message.text.substring(this.textScrollOffset, this.textScrollOffset
						+ this.textVisibleChars -1), (marginLeft + textXAnchor),
						 (y +height - textYAnchor) / 2,
						 Graphics.TOP | Graphics.LEFT);
					this.textVisibleChars = 1;
				} else {
					g.drawString(message.text,
					 	(marginLeft + textXAnchor),
					 	(y +height - textYAnchor) / 2,
					 	Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.drawString(message.text,
				 	(marginLeft + textXAnchor),
				 	(y +height - textYAnchor) / 2,
				 	Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Pausing stops paint() and requestRepaint(); resume() queues one repaint.
	 */
	public synchronized void pause () {
		this.paused = true;
	}
	public synchronized void resume () {
		this.paused = false;
		requestRepaint();
	}
}
