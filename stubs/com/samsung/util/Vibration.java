package com.samsung.util;

/**
 * Stand-in for the Samsung phone's Vibration (a device API): prints what the vibra would do.
 */
public class Vibration
{
	/**
	 * Always true here, while the phone reports whether the device can vibrate.
	 */
	public static boolean isSupported()
	{
		return true;
	}

	public static void start(int duration, int strength)
	{
		System.out.println("[phone] vibra " + duration + " ms strength " + strength);
	}
}
