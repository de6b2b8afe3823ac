/*
 * Builds the path of a recorded sound file on external storage, checks whether it exists, and
 * plays it with a MediaPlayer that releases itself when playback completes or when setup fails.
 */
package com.lorrevio.common;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioUtils
{
	private static final String AUDIO_EXTENSION = ".3gp";
	
	// a recording lives in a folder named after the package on external storage
	public static String getFilePath(String fileName, String packageName)
	{
		// Example: name "bcm_g1_r1" with package "com.x" gives <external
		// storage>/com.x/bcm_g1_r1.3gp.
		return new File(new File(Environment.getExternalStorageDirectory(), packageName), fileName + AUDIO_EXTENSION).getPath();
	}
	
	public static boolean isFileExist(String fileName, String packageName)
	{
		return new File(getFilePath(fileName, packageName)).exists();
	}
	
	// plays the recording, returns its length in ms
	public static int startPlayer(String fileName, String packageName)
	{
		MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
		try
		{
			player.setDataSource(getFilePath(fileName, packageName));
			player.prepare();
			player.start();
			// Only the length leaves the method, and the completion listener releases the player
			// when playback ends.
			return player.getDuration();
		}
		catch(IOException e)
		{
			player.release();
			// A length of 0 tells the caller that the file could not be set up or prepared.
			return 0;
		}
	}
}
