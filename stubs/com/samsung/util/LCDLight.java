package com.samsung.util;

/**
 * Stand-in for the Samsung phone's LCDLight (a device API): prints what the backlight would do.
 */
public class LCDLight
{
	public static void on(int duration)
	{
		System.out.println("[phone] light on " + duration + " ms");
	}

	public static void off()
	{
		System.out.println("[phone] light off");
	}
}
