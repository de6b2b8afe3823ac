/*
 * Reads the setting that controls playback of recorded names and wires a record button. Each tap
 * on the button toggles a MediaRecorder that writes to the next name's file, using the same path
 * that AudioUtils plays from.
 */
package com.lorrevio.common;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;

public class Utils
{
	public static final String SWITCH_STATUS = "SwitchStatus";
	
	// whether recorded names are played
	public static boolean getSwitchStatus(Context context)
	{
		// Uses the same store as Sound, but an unset value counts as on.
		return context.getSharedPreferences(Sound.PREFERENCES, Context.MODE_PRIVATE).getBoolean(SWITCH_STATUS, true);
	}
	
	// A tap records the next name, the next tap stops. The names carry the board already; the only
	// caller has no play button and passes null.
	public static void InitRecord(final ImageButton recordBtn, String boardIndex, final String numOfObjects, final String[] recObjNames, ImageButton playBtn)
	{
		final Context context = recordBtn.getContext();
		final int recordImage = context.getResources().getIdentifier("recordbtn", "drawable", context.getPackageName());
		final int stopImage = context.getResources().getIdentifier("stoprecord", "drawable", context.getPackageName());
		recordBtn.setImageResource(recordImage);
		recordBtn.setOnClickListener(new View.OnClickListener()
		{
			// The recorder and the next index live in this listener, so each InitRecord call
			// starts again from the first name.
			private MediaRecorder mRecorder = null;
			private int mNextObj = 0;
			
			public void onClick(View view)
			{
				if(mRecorder == null)
				{
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					String filePath = AudioUtils.getFilePath(recObjNames[mNextObj], context.getPackageName());
					// The package folder may not exist yet, so it is created before the recorder
					// opens the file.
					new File(filePath).getParentFile().mkdirs();
					mRecorder.setOutputFile(filePath);
					// The index moves before prepare, so a failed start still skips to the next
					// name. It wraps at numOfObjects: with "6", index 5 goes back to 0.
					// numOfObjects must parse as an integer and must not exceed the length of
					// recObjNames.
					mNextObj = (mNextObj + 1) % Integer.valueOf(numOfObjects);
					try
					{
						mRecorder.prepare();
						mRecorder.start();
						recordBtn.setImageResource(stopImage);
					}
					catch(IOException e)
					{
						// The recorder is dropped so the next tap retries with a new one, and the
						// button keeps the record image.
						mRecorder.release();
						mRecorder = null;
					}
				}
				else
				{
					mRecorder.stop();
					mRecorder.release();
					mRecorder = null;
					recordBtn.setImageResource(recordImage);
				}
			}
		});
	}
}
