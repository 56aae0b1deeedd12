package com.samsung.util;

/**
 * Stand-in for the Samsung phone's AudioClip (a device API): it plays nothing and prints one line
 * saying what the phone would play.
 */
public class AudioClip
{
	public static final int TYPE_MMF = 1;

	private String name;

	public AudioClip(int type, String name)
	{
		this.name = name;
	}

	public void play(int loop, int volume)
	{
		System.out.println("[phone] play " + name + " loop " + loop + " volume " + volume);
	}
}
