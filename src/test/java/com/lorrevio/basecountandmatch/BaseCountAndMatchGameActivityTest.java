/*
 * Robolectric tests drive BaseCountAndMatchGameActivity on a 1024x768 landscape screen, where the
 * asserted positions equal the design units. They check layout, dragging, matching, playback of
 * recorded names, the end of a round and the record button. Helpers start the activity from its
 * launch intent with an optional board extra and send touch events to the dragged object.
 * Simulated main-looper time is advanced so that animations and delayed posts run. A recording is
 * faked by creating an empty file and registering its length with ShadowMediaPlayer.
 */
package com.lorrevio.basecountandmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

import com.lorrevio.common.AudioUtils;
import com.lorrevio.common.BaseGameActivity;
import com.lorrevio.common.Sound;
import com.lorrevio.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class BaseCountAndMatchGameActivityTest
{
	private static final String PACKAGE = "com.lorrevio.basecountandmatch";
	
	private static void idle(int ms)
	{
		// Runs the tasks and animation frames that fall due within ms of simulated time; nothing
		// advances without this call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	private static BaseCountAndMatchGameActivity start(String board)
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
		if(board != null)
			intent.putExtra(BaseGameActivity.BOARD_INDEX, board);
		BaseCountAndMatchGameActivity activity = Robolectric.buildActivity(BaseCountAndMatchGameActivity.class, intent).setup().get();
		// Idles past start-up so the first object is fully shown before a test touches it.
		idle(500);
		return activity;
	}
	
	private static String imageName(ImageView view)
	{
		// Gets the resource name from the id that the drawable's shadow recorded when the image
		// was set.
		return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}
	
	private static String place(View view)
	{
		BaseGameActivity.GameLayoutParams params = (BaseGameActivity.GameLayoutParams)view.getLayoutParams();
		// The result reads like "536,24 400x120".
		return params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height;
	}
	
	// checks that slot k shows picture k + 1 of the board, and gives the places of the slots
	private static Set<String> slotPlaces(BaseCountAndMatchGameActivity activity, int board)
	{
		Set<String> places = new HashSet<String>();
		for(int k = 0; k < 6; k++)
		{
			assertEquals("bcm_g" + board + "_q" + (k + 1), imageName(activity.mDroppedObjects[k]));
			// Only the set of places is returned, so the check does not depend on which slot sits
			// where.
			places.add(place(activity.mDroppedObjects[k]));
		}
		return places;
	}
	
	private static ImageView smiley(BaseCountAndMatchGameActivity activity)
	{
		// The object's parent is the background layout that holds every game view.
		ViewGroup background = (ViewGroup)activity.mDraggedObject.getParent();
		for(int i = 0; i < background.getChildCount(); i++)
		{
			ImageView child = (ImageView)background.getChildAt(i);
			// Children without a drawable are skipped before a resource name is read.
			if(child.getDrawable() != null && imageName(child).equals("smiley"))
				return child;
		}
		return null;
	}
	
	private static void touch(View view, int action, float x, float y)
	{
		// x and y are relative to the view, and the event carries a single pointer with id 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
	
	private static BaseGameActivity.GameLayoutParams slot(BaseCountAndMatchGameActivity activity, int n)
	{
		return (BaseGameActivity.GameLayoutParams)activity.mDroppedObjects[n - 1].getLayoutParams();
	}
	
	// drags the object, still held, until its top left is (dx, dy) off the slot of picture n
	private static void dragOnto(BaseCountAndMatchGameActivity activity, int n, int dx, int dy)
	{
		View object = activity.mDraggedObject;
		touch(object, MotionEvent.ACTION_DOWN, 0, 0);
		// The down is at (0,0), so the move equals the gap to the slot corner plus the offset.
		// Example: object at 40,500, a slot at 536,24 and offset 100,40 give a move of 596,-436.
		touch(object, MotionEvent.ACTION_MOVE, slot(activity, n).leftMargin + dx - object.getX(), slot(activity, n).topMargin + dy - object.getY());
	}
	
	private static void drop(BaseCountAndMatchGameActivity activity, int n)
	{
		dragOnto(activity, n, 0, 0);
		touch(activity.mDraggedObject, MotionEvent.ACTION_UP, 0, 0);
	}
	
	// drops object n on its slot and waits for the glide and the next fade-in
	private static void match(BaseCountAndMatchGameActivity activity, int n)
	{
		drop(activity, n);
		// 800 ms covers the 300 ms glide and the steps that follow it.
		idle(800);
	}
	
	private static void addRecording(String name, int lengthMs) throws Exception
	{
		String path = AudioUtils.getFilePath(name, PACKAGE);
		new File(path).getParentFile().mkdirs();
		assertTrue(new File(path).createNewFile());
		// The empty file makes isFileExist true, and the shadow supplies the length that the
		// player reports.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
	}
	
	// the media players created from now on
	private static List<MediaPlayer> players()
	{
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The listener is static in ShadowMediaPlayer, so only players created after this call are
		// collected.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow)
			{
				players.add(player);
			}
		});
		return players;
	}
	
	private static void setPreference(String key, boolean value)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences(Sound.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
	
	@Test
	public void launcherStartsBoardOneInAColumn()
	{
		BaseCountAndMatchGameActivity activity = start(null);
		
		// only the slots and the object show: the logo and the smiley are hidden
		ViewGroup background = (ViewGroup)activity.mDraggedObject.getParent();
		int visible = 0;
		for(int i = 0; i < background.getChildCount(); i++)
			visible += (background.getChildAt(i).getVisibility() == View.VISIBLE) ? 1 : 0;
		assertEquals(7, visible);
		Set<String> expected = new HashSet<String>();
		for(int k = 0; k < 6; k++)
			expected.add("536," + (24 + k * 120) + " 400x120");
		assertEquals(expected, slotPlaces(activity, 1));
		
		ImageView object = activity.mDraggedObject;
		assertEquals("bcm_g1_o1", imageName(object));
		assertEquals(View.VISIBLE, object.getVisibility());
		assertEquals(1f, object.getAlpha(), 0f);
		assertEquals(40f, object.getX(), 0f);
		assertEquals(500f, object.getY(), 0f);
		assertEquals(400, object.getWidth());
		assertEquals(120, object.getHeight());
		// The first animation on the object is the bouncing hint.
		assertTrue(shadowOf(object).getAnimations().get(0).getInterpolator() instanceof BounceInterpolator);
		assertEquals("168,304 160x160", place(smiley(activity)));
	}
	
	@Test
	public void otherBoardsUseTheGrid()
	{
		BaseCountAndMatchGameActivity activity = start("2");
		
		Set<String> expected = new HashSet<String>();
		for(int k = 0; k < 6; k++)
			expected.add((k % 3) * 341 + "," + (k / 3) * 256 + " 341x256");
		assertEquals(expected, slotPlaces(activity, 2));
		assertEquals("bcm_g2_o1", imageName(activity.mDraggedObject));
		assertEquals(341f, activity.mDraggedObject.getX(), 0f);
		// The object starts just below the grid, under its middle column.
		assertEquals(512f, activity.mDraggedObject.getY(), 0f);
		assertEquals(341, activity.mDraggedObject.getWidth());
		assertEquals("432,560 160x160", place(smiley(activity)));
	}
	
	@Test
	public void objectFollowsTheFingerAndMatchesOnlyItsOwnSlot()
	{
		BaseCountAndMatchGameActivity activity = start(null);
		ImageView object = activity.mDraggedObject;
		
		touch(object, MotionEvent.ACTION_DOWN, 100, 560);
		touch(object, MotionEvent.ACTION_MOVE, 130, 580);
		assertEquals(70f, object.getX(), 0f);
		// A move of 30,20 from the down point shifts the object to 40 + 30 = 70 and 500 + 20 =
		// 520.
		assertEquals(520f, object.getY(), 0f);
		touch(object, MotionEvent.ACTION_UP, 130, 580);
		// 400 ms covers the 300 ms glide back.
		idle(400);
		assertEquals(40f, object.getX(), 0f);
		assertEquals(500f, object.getY(), 0f);
		
		// released inside its slot, off the slot's middle, it glides onto the slot
		BaseGameActivity.GameLayoutParams slot = slot(activity, 1);
		dragOnto(activity, 1, 100, 40);
		touch(object, MotionEvent.ACTION_UP, 0, 0);
		ShadowChoreographer.setPaused(true);
		// Ten 16 ms steps catch the glide before it ends, between the release point and the slot's
		// corner.
		for(int frame = 0; frame < 10; frame++)
			idle(16);
		assertTrue(object.getX() > slot.leftMargin && object.getX() < slot.leftMargin + 100);
		assertTrue(object.getY() > slot.topMargin && object.getY() < slot.topMargin + 40);
		ShadowChoreographer.setPaused(false);
		idle(800);
		// After the match, the slot shows c1 and the next object, o2, appears at the starting
		// place.
		assertEquals("bcm_g1_c1", imageName(activity.mDroppedObjects[0]));
		assertEquals("bcm_g1_o2", imageName(object));
		assertEquals(View.VISIBLE, object.getVisibility());
		assertEquals(40f, object.getX(), 0f);
		
		// a drop on the slot of another picture sends the object back
		drop(activity, 3);
		idle(800);
		assertEquals(40f, object.getX(), 0f);
		assertEquals(500f, object.getY(), 0f);
		assertEquals("bcm_g1_q3", imageName(activity.mDroppedObjects[2]));
		// Only the first drop counts as a match.
		assertEquals(1, activity.mDropsCount);
	}
	
	@Test
	public void matchPlaysTheRecordedNameAndWaitsForIt() throws Exception
	{
		BaseCountAndMatchGameActivity activity = start(null);
		// Only the sixth name has a recording, so the first five matches create no player.
		addRecording("bcm_g1_r6", 2000);
		List<MediaPlayer> players = players();
		
		for(int n = 1; n <= 5; n++)
			match(activity, n);
		assertEquals(0, players.size());
		drop(activity, 6);
		idle(300);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		
		// the smiley waits 400 ms, the pause of 500 ms and the recording's 2000 ms
		idle(2850);
		assertEquals(View.INVISIBLE, smiley(activity).getVisibility());
		idle(100);
		assertEquals(View.VISIBLE, smiley(activity).getVisibility());
	}
	
	@Test
	public void roundOverShowsTheSmileyThenStartsAgain()
	{
		BaseCountAndMatchGameActivity activity = start(null);
		for(int n = 1; n <= 6; n++)
			match(activity, n);
		
		assertEquals("bcm_g1_c6", imageName(activity.mDroppedObjects[5]));
		assertEquals(View.INVISIBLE, activity.mDraggedObject.getVisibility());
		assertEquals(View.VISIBLE, smiley(activity).getVisibility());
		assertEquals("168,304 160x160", place(smiley(activity)));
		
		// 2000 ms passes the 1500 ms game-over time, after which the round restarts.
		idle(2000);
		assertEquals(View.INVISIBLE, smiley(activity).getVisibility());
		assertEquals(0, activity.mDropsCount);
		assertEquals(6, slotPlaces(activity, 1).size());
		assertEquals("bcm_g1_o1", imageName(activity.mDraggedObject));
		assertEquals(View.VISIBLE, activity.mDraggedObject.getVisibility());
		match(activity, 1);
		assertEquals("bcm_g1_c1", imageName(activity.mDroppedObjects[0]));
	}
	
	@Implements(MediaRecorder.class)
	public static class ShadowLastMediaRecorder extends ShadowMediaRecorder
	{
		/**
		 * Static so the test can reach the recorder that is created inside the click listener.
		 */
		static ShadowLastMediaRecorder sLast = null;
		
		@Implementation
		protected void start()
		{
			// Only recorders that reach start are captured.
			sLast = this;
			super.start();
		}
	}
	
	@Test
	@Config(shadows = ShadowLastMediaRecorder.class)
	public void recordButtonRecordsTheNextNameIntoTheFilePlayed()
	{
		BaseCountAndMatchGameActivity activity = start(null);
		
		activity.mRecordBtn.performClick();
		ShadowLastMediaRecorder recorder = ShadowLastMediaRecorder.sLast;
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(AudioUtils.getFilePath("bcm_g1_r1", PACKAGE), recorder.getOutputPath());
		assertEquals("stoprecord", imageName(activity.mRecordBtn));
		
		activity.mRecordBtn.performClick();
		// The second tap stops and releases the recorder and restores the record image.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals("recordbtn", imageName(activity.mRecordBtn));
		
		activity.mRecordBtn.performClick();
		// The third tap writes the second name because the index advanced on the first tap.
		assertEquals(AudioUtils.getFilePath("bcm_g1_r2", PACKAGE), ShadowLastMediaRecorder.sLast.getOutputPath());
	}
	
	@Test
	public void layoutRuleIsTheBoardIndexModuloFour()
	{
		BaseCountAndMatchGameActivity activity = start("5");
		// Board 5 gets board 1's column layout because 5 mod 4 is 1.
		assertEquals(400, activity.mDroppedObjects[0].getLayoutParams().width);
		assertEquals(40f, activity.mDraggedObject.getX(), 0f);
	}
	
	@Test
	public void secondFingerAndTouchesDuringAnAnimationAreIgnored()
	{
		BaseCountAndMatchGameActivity activity = start(null);
		ImageView object = activity.mDraggedObject;
		
		// the second finger lifts while the first still holds the object
		dragOnto(activity, 2, 0, 0);
		float heldX = object.getX();
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		properties[1].id = 1;
		// The event is a POINTER_UP for index 1 with id 1, so it is not the first finger and the
		// object stays held.
		object.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
		idle(400);
		assertEquals(heldX, object.getX(), 0f);
		
		// the first finger lifts, and a new drag while the object glides back does nothing
		touch(object, MotionEvent.ACTION_UP, 0, 0);
		// The up starts the glide back. While it runs, isAnimating is true, so the new down and
		// move leave the object where it was.
		touch(object, MotionEvent.ACTION_DOWN, 0, 0);
		touch(object, MotionEvent.ACTION_MOVE, 100, 100);
		assertEquals(heldX, object.getX(), 0f);
		idle(800);
		assertEquals(40f, object.getX(), 0f);
		assertEquals(500f, object.getY(), 0f);
	}
	
	@Test
	public void recordedNameIsNotPlayedWhenMutedSwitchedOffOrMissing() throws Exception
	{
		BaseCountAndMatchGameActivity activity = start(null);
		addRecording("bcm_g1_r1", 1000);
		addRecording("bcm_g1_r2", 1000);
		List<MediaPlayer> players = players();
		
		setPreference(Sound.MUTE_STATUS, true);
		match(activity, 1);
		setPreference(Sound.MUTE_STATUS, false);
		setPreference(Utils.SWITCH_STATUS, false);
		match(activity, 2);
		setPreference(Utils.SWITCH_STATUS, true);
		match(activity, 3);
		
		assertEquals(3, activity.mDropsCount);
		// None of the three matches creates a player: the first is muted, the second is switched
		// off, and the third has no recording.
		assertEquals(0, players.size());
	}
}
