/*
 * Form that shows one block of text, replaced whole by setText.
 */
package unnamed;

import javax.microedition.lcdui.Form;

public class TextForm extends Form {
	private String text = null;

	public TextForm()
	{
		super("");
	}
	public TextForm(String title)
	{
		super(title);
	}
	public void setText(String newText)
	{
		text = newText;

		// Removes every item so only the new text remains.
		while(this.size()>0)
		{
			this.delete(0);
		}

		this.append(text);
	}
}
