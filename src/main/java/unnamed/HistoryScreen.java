/*
 * Shows chat messages loaded from Storage.loadMessages in a Vector and gives their count, text and
 * copies by index. Save rewrites storage from the in-memory list. Clear All empties both the list
 * and storage. Copy puts the selected text into app.nickname, and Delete removes the selected
 * entry from memory only. Fire or key 0 opens the selected text in a MessageCanvas with smileys
 * on. Raw key -8 returns to the screen passed to the constructor and drops the Vector.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class HistoryScreen extends ListScreen implements CommandListener{
	private Displayable returnScreen;
	private Colibry app;
	
	private Command copyCommand   = null;
	private Command deleteCommand = null;
	private Command saveCommand   = null;
	private Command clearCommand  = null;
	
	private Vector entries = new Vector();
	/**
	 * Guards against the null left by the -8 key, so the count reads 0 after leaving instead of
	 * throwing.
	 */
	public int itemCount () {
		if (entries==null)
			return 0;
		else
			return entries.size();
	}
	/**
	 * Fills the caller-supplied item through copyTo rather than handing out the stored object.
	 */
	public void setItem(int i, ChatMessage item) {
		((ChatMessage)entries.elementAt(i)).copyTo(item);
	}
	public ChatMessage getEntry(int i){
		return (ChatMessage)entries.elementAt(i);
	}

	
	public HistoryScreen(String title, Colibry app, Displayable returnScreen){
		super(title);
		this.app = app;
		// The screen History was opened from, so the back key returns to it.
		this.returnScreen = returnScreen;
		
		entries = Storage.loadMessages();
		
		// Priorities 1, 2, 3 and 99 rank Copy, Delete, Save and Clear All; the order of addCommand
		// calls does not set that rank.
		copyCommand = new Command("Copy", Command.OK, 1);
		saveCommand = new Command("Save", Command.OK, 3);
		clearCommand = new Command("Clear All", Command.OK, 99);
		deleteCommand = new Command("Delete", Command.OK, 2);
		this.addCommand(deleteCommand);
		this.addCommand(copyCommand);
		this.addCommand(saveCommand);
		this.addCommand(clearCommand);
		this.setCommandListener(this);	
}
	
	/**
	 * -1 marks an empty list; each caller checks for it before indexing entries.
	 */
	public int getSelected(){
		
		if (itemCount() > 0) {
			return getRawSelectedIndex();
		} else
			return -1;
	}

	
	public void commandAction(Command c, Displayable d) {
		
		if (c == saveCommand){
			// Old records are deleted first, then each entry's text is stored in list order, so
			// entries removed with Delete are gone from storage only after this runs.
			Storage.deleteMessages();
			for (int i=0; i<entries.size(); i++){
			Storage.saveMessage(getEntry(i).text);
			}
		
			app.display.setCurrent(new Alert("Save","History was Saved",null,null));
		} else if (c == clearCommand) {
			entries.removeAllElements();
			setSelectedIndex(0);
			
			try
			  {
				
			    Storage.deleteMessages();
			    app.display.setCurrent(new Alert("History", "All records deleted", null, null));
			    System.gc();
			  }
			catch (Exception e)
			  {
			  }
			
		} else if (c == copyCommand) {
				// An empty list has nothing to copy.
				if (getSelected() != -1)
					app.nickname = getEntry(getSelected()).text;
		}
		// Deletion touches only the in-memory list; storage follows on the next Save.
		if (c == deleteCommand){
			try
			  {
			    // Exceptions from an invalid selection are ignored, so Delete on an empty list
			    // does nothing; the selection then stays within the list.
			    entries.removeElementAt(getRawSelectedIndex());
			    clampSelection();
			  }
			catch (Exception e)
			  {
			  }
		} 
		
	}
	
	
	public String getItemText(int i) {
		return ((ChatMessage)entries.elementAt(i)).text;
	}

	
	public void onKeyPressed(int keyCode)
	{
		// Fire and key 0 both open the selected item full screen; an empty list opens nothing.
		switch (getGameAction(keyCode))
		{
		
		case FIRE:
			if (getSelected() == -1)
				break;
			// true turns on smiley matching for the shown text.
			new MessageCanvas("History", app).showMessage(getItemText (getSelected()), true);
			break;

			default: break;
		}

		switch (keyCode)

		{
			case KEY_NUM0: {
				if (getSelected() == -1)
					break;
				new MessageCanvas("History", app).showMessage(getItemText (getSelected()), true);
				break;}

            case -8:
            	app.display.setCurrent(returnScreen);
            	// Releases the loaded messages; itemCount then reports 0.
            	entries = null;
            	break;

			default: ;
		}

	}
	
}
