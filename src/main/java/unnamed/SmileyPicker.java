/*
 * Full-screen Canvas that lays the chat's smiley images out in a grid with a 16-pixel pitch and
 * lets the user pick one with the game keys. open() records the chat compose box, resets the view
 * and shows the canvas. keyPressed moves the cursor through moveCursor, which scrolls one row at a
 * time. FIRE inserts the chosen code at the compose box's caret and returns there. paint clears
 * the screen, draws the highlight cell, then draws the images over it.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Grid picker over the smiley strip; selection is relative to scrollOffset, so the chosen code is
 * codes[scrollOffset + selection].
 */
public class SmileyPicker
extends Canvas
{
    public int imageCount;
    public ImageStrip images;
    public String []codes;
    /**
     * Image size in pixels; each cell is one pixel wider, so cells repeat every 16 pixels.
     */
    public int cellSize;
    public int rows;
    public int columns;
    public int totalRows;
    public int selection;
    /**
     * Index of the first image shown; it moves only in steps of columns, so it stays a multiple of
     * columns.
     */
    public int scrollOffset = 0;
    
    private Colibry client;
    
    public int screenHeight;
    public int screenWidth;
    
    private Displayable returnScreen;

    public SmileyPicker(Colibry c)
    {
        client = c;
        
        images = client.chatCanvas.getSmileyImages();
        codes = client.chatCanvas.getSmileyCodes();

        selection = 0;

        screenHeight = getHeight();
        screenWidth = getWidth();

        imageCount = images.getCount();
        cellSize = 15;
        // Counts of whole 16-pixel cells that fit, e.g. a 128x160 screen gives 8 columns and 10
        // rows.
        columns = screenWidth / (cellSize + 1);
        rows = screenHeight / (cellSize + 1);

        totalRows = imageCount / (cellSize + 1);
    }
    
    private void drawImages(Graphics g)
    {
        // Images start at (1,1), one pixel inside the 16x16 highlight that starts at (0,0), so the
        // highlight frames each 15-pixel image.
        int currentRow = 0, currentColumn = 0, curImageX = 1, curImageY = 1, curImage = scrollOffset;
        while((currentRow < rows) && (curImage < imageCount))
        {
            while((currentColumn < columns) && (curImage < imageCount))
            {
                g.drawImage(images.getImage(curImage), curImageX, curImageY, Graphics.TOP | Graphics.LEFT);
                curImage++;
                currentColumn++;
                curImageX += (cellSize + 1);
            }
            curImageX = 1;
            currentColumn = 0;
            currentRow += 1;
            curImageY += (cellSize + 1);
        }
    }
    
    private void drawSelection(Graphics g)
    {
        int iwidth = 16;
        int iheight = 16;
        
        int currentRow = 0, currentColumn = 0, curImageX = 0, curImageY = 0, curImage = scrollOffset;
        while((currentRow < rows) && (curImage < imageCount))
        {
            while((currentColumn < columns) && (curImage < imageCount))
            {
                if(curImage == selection + scrollOffset)
                {
                    g.setColor(0x5ABDF7);
                    g.fillRect(curImageX, curImageY, iwidth, iheight);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.setColor(0);
                    g.drawRect(curImageX, curImageY, iwidth, iheight);
                }

                curImage++;
                currentColumn++;
                curImageX += (cellSize + 1);
            }
            curImageX = 0;
            currentColumn = 0;
            currentRow += 1;
            curImageY += (cellSize + 1);
        }
    }
    
    public void paint(Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The highlight is drawn first so the image is painted over it.
        drawSelection(g);
        drawImages(g);
    }

    /**
     * Example with 8 columns, 10 rows (80 cells) and 100 images: selection 75 at offset 0 plus
     * DOWN gives 83, past the page. Since 0+80<100, the offset becomes 8 and the selection returns
     * to 75. LEFT at selection 0, offset 8 gives -1, so the offset becomes 0 and the selection 7.
     */
    private void moveCursor(int amount)
    {
        selection += amount;
        if(selection < 0)
        {
            if(scrollOffset == 0)
            {
                selection = 0;
            }
            else
            {
                scrollOffset -= columns;
                if(scrollOffset < 0)
                    scrollOffset = 0;
    
                // the same column in the row now on top
                selection += columns;
            }
        }
        // A selection past the page scrolls one row and keeps its column, unless the page
        // already shows the last image.
        if(selection >= (columns * rows))
        {
            if(scrollOffset + columns * rows >= imageCount)
            {
                selection = (columns * rows) - 1;
            }
            else
            {
                scrollOffset += columns;
                selection -= columns;
            }
        }
        // Keeps the cursor on an existing image: at offset 24 with 100 images the selection is
        // capped at 75.
        if(selection >= (imageCount - scrollOffset))
            selection = (imageCount - scrollOffset) - 1;

        repaint();
    }

    public void keyPressed(int code)
    {
        switch(getGameAction(code))
        {
            case LEFT:
                moveCursor(-1);
                break;

            case RIGHT:
                moveCursor(1);
                break;

            case UP:
                moveCursor(-columns);
                break;

            case DOWN:
                moveCursor(columns);
                break;

            case FIRE:
                // insert the selected smiley code at the caret of the chat text box
                client.chatWindow.insert(codes[scrollOffset + selection], client.chatWindow.getCaretPosition());
                client.display.setCurrent(returnScreen);
                break;
        }
        // Raw key -8 is checked apart from game actions and closes without inserting anything.
        switch(code)
        {
            case -8:
                close();
        }
    }

    public void open()
    {
        // Close and FIRE return to the compose box the smiley goes into.
        returnScreen = client.chatWindow;

        // Each opening starts on the first page with the first smiley selected.
        scrollOffset = 0;
        selection = 0;

        repaint();

        client.display.setCurrent(this);
        System.gc();
    }

    private void close()
    {
        client.display.setCurrent(returnScreen);
    }
}
