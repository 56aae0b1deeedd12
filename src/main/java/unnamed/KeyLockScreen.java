/*
 * Draws a white screen with a title, a status message, a progress bar, a clock with seconds and an
 * optional new-message notice. Each setter stores its value and asks for a repaint, and paint
 * reads the values back. formatTime is also used by MessageElement for message times.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The splash and connection progress screen. */
public class KeyLockScreen extends Canvas
{
	private Colibry client;

	private String message = "";

	private int progress = 0;

	private boolean notice = false;

	public KeyLockScreen(Colibry client)
	{
		this.client = client;
	}

	public void setMessage(String message)
	{
		this.message = message;
		repaint();
	}

	public void setProgress(int percent)
	{
		this.progress = percent;
		repaint();
	}

	public void showNotice()
	{
		this.notice = true;
		repaint();
	}

	/** The current time "HH:MM" (":SS" when seconds is set) at GMT plus the local offset. */
	public String getTimeString(boolean seconds)
	{
		long now = System.currentTimeMillis();

		// Takes minutes since the epoch plus the offset in hours times 60, so an offset of 2 adds
		// 120 minutes. Without seconds it passes -1, which ends the output after the minutes.
		return formatTime(now / 60000 + client.localGmtOffset * 60, seconds ? (int) (now / 1000 % 60) : -1);
	}

	/** "HH:MM" of a time given in minutes, wrapped to one day, and ":SS" unless seconds is -1. */
	static String formatTime(long minutes, int seconds)
	{
		// The double modulo wraps negative values too: -30 gives -30 % 1440 = -30, then 1410,
		// which prints as "23:30".
		int m = (int) (((minutes % 1440) + 1440) % 1440);
		int[] parts = {m / 60, m % 60, seconds};
		StringBuffer sb = new StringBuffer();

		// Parts stop at the first -1, so seconds -1 yields "HH:MM". Each part is padded to two
		// digits, so m 605 with seconds 7 gives "10:05:07".
		for (int i = 0; i < 3 && parts[i] != -1; i++)
		{
			if (i > 0)
				sb.append(':');
			if (parts[i] < 10)
				sb.append('0');
			sb.append(parts[i]);
		}

		return sb.toString();
	}

	protected void paint(Graphics g)
	{
		int w = getWidth();
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int fh = f.getHeight();

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, getHeight());
		g.setFont(f);
		g.setColor(0x003399);
		g.drawString("Colibry IM 5.0", w / 2, fh, Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0);
		g.drawString(message, w / 2, fh * 3, Graphics.TOP | Graphics.HCENTER);
		// Rows are placed at multiples of the font height. The bar width (w - 21) * progress / 100
		// multiplies first, so w 176 at 50 percent fills 77 pixels.
		g.drawRect(10, fh * 5, w - 21, fh / 2);
		g.fillRect(10, fh * 5, (w - 21) * progress / 100, fh / 2);
		g.drawString(getTimeString(true), w / 2, fh * 6, Graphics.TOP | Graphics.HCENTER);

		if (notice)
			g.drawString("New message", w / 2, fh * 8, Graphics.TOP | Graphics.HCENTER);
	}
}
