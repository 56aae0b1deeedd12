/*
 * Plays alert sounds, vibrates and lights the screen through the device's util classes. configure
 * stores the vibrate, light and sound choices. playNotification then plays one of three tone files
 * for sound types 1 to 3, and none for any other value. It vibrates if vibration is enabled and
 * supported, and calls LCDLight.on(15000) if the light is enabled. The static helpers play fixed
 * clips without reading any settings.
 */
package unnamed;

import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

public class Notifier
{
	private boolean vibrate;

	private boolean lightOn;

	private boolean unusedFlag;

	private int soundType;

    public Notifier()
    {
		try
		{
			unusedFlag = false;
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

	public static void turnOnLight()
	{
		try
		{
			LCDLight.on(15000);
		}
		catch (Exception me)
		{
		}
	}

	public static void turnOffLight()
	{
		// Unlike turnOnLight, this does not catch exceptions, so they reach the caller.
		LCDLight.off();
	}

	public static void playSent()
	{
		// No try surrounds these clips, so exceptions from loading or playing reach the caller.
		new AudioClip(AudioClip.TYPE_MMF, "/images/msgG.mmf").
			play(1, 5);
	}

	public static void playError()
	{
		new AudioClip(AudioClip.TYPE_MMF, "/images/error.mmf").
			play(1, 5);
	}

	public void playNotification()
	{
		
		
		// Each sound type is tried separately and a failing clip is skipped silently, so vibration
		// and light still run.
		if (soundType == 1)
		{
			try 
			{
				new AudioClip(AudioClip.TYPE_MMF, "/images/msg.mmf").
					play(1, 5);
			}
			
			catch (Exception ee)
			{
			}
		}
		
		if (soundType == 2)
		{
			try 
			{
				new AudioClip(AudioClip.TYPE_MMF, "/images/msg1.mmf").
					play(1, 5);
			}
			
			catch (Exception ee)
			{
			}
		}
		
		if (soundType == 3)
		{
			try 
			{
				new AudioClip(AudioClip.TYPE_MMF, "/images/msg2.mmf").
					play(1, 5);
			}
			
			catch (Exception ee)
			{
			}
		}
		

		if (vibrate)
			try
			{
				if (Vibration.isSupported())
				{
					Vibration.start(500, 500);
				}
			}
			catch (Exception e)
			{
			}
		if (lightOn)
			try
			{
				LCDLight.on(15000);
			}
			catch (Exception e)
			{
			}
	}

	

	public void configure(boolean vibrate, boolean lightOn, int soundTypePar)
	{
		this.soundType = soundTypePar;
		this.vibrate = vibrate;
		this.lightOn = lightOn;
		
	}
	
	

	public void notifyNow()
	{
		playNotification();
	}

	public void playOnline()
	{
		// Only sound type 2 has an online tone.
		if (soundType == 2)
		{
			try 
			{
				new AudioClip(AudioClip.TYPE_MMF, "/images/online.mmf").
					play(1, 5);
			}
			
			catch (Exception ee)
			{
			}
		}
		
		
	}
}
