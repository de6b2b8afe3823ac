/*
 * Reads the mute setting from the app's private GamePreferences store; it counts as not muted
 * until it is saved.
 */
package com.lorrevio.common;

import android.content.Context;

public class Sound
{
	// the game's saved preferences
	public static final String PREFERENCES = "GamePreferences";
	public static final String MUTE_STATUS = "MuteStatus";
	
	public static boolean GetMuteStatus(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(MUTE_STATUS, false);
	}
}
