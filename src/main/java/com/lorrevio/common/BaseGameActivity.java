/*
 * Base screen for the games. onCreate scales a 1024x768 design area to the device and builds a
 * RelativeLayout holding a logo, an optional foreground picture and a hidden smiley. Subclasses
 * supply the foreground name, the smiley's place and the proportion rule. GameLayoutParams and
 * proportionalX/Y turn design units into pixels through two static ratios that onCreate sets, so
 * they give correct results only after it has run. One mIsAnimating flag is set when a fade, move
 * or game-over sequence starts and is cleared by the matching ...Done hook. A subclass that
 * overrides a hook must call super to clear the flag.
 */
package com.lorrevio.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public abstract class BaseGameActivity extends Activity
{
	// intent extra holding the board index
	public static final String BOARD_INDEX = "BoardIndex";
	
	// all games place their views in this default screen
	protected static final float DEFAULT_SCREEN_WIDTH = 1024f;
	protected static final float DEFAULT_SCREEN_HEIGHT = 768f;
	
	/**
	 * Pixels per design unit. This is static state shared by every instance and rewritten by each
	 * onCreate. For example, a 2048x1536 screen gives 2 for both ratios.
	 */
	protected static float RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN = 1f;
	protected static float RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN = 1f;
	
	protected static final int MOVE_DURATION = 300;
	protected static final int SMILEY_POP_DURATION = 500;
	protected static final int GAME_OVER_DURATION = 1500;
	
	protected RelativeLayout mBackground = null;
	protected ImageView mGameLogo = null;
	protected ImageView mSmiley = null;
	
	private boolean mIsAnimating = false;
	
	// true keeps the 1024:768 proportions, false scales width and height each on its own
	protected abstract boolean isUsingDefaultGamingAreaProportions();
	
	protected abstract String getForegoundFileName();
	
	protected abstract GameLayoutParams getSmileyLayoutParams();
	
	// layout params given in default screen units, kept in pixels
	public static class GameLayoutParams extends RelativeLayout.LayoutParams
	{
		public GameLayoutParams(int left, int top, int width, int height)
		{
			// Each dimension scales on its own. For example, 400x120 with ratios 2 and 1.5 gives
			// 800x180, and the margins scale the same way.
			super((int)(width * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN), (int)(height * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN));
			leftMargin = (int)(left * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN);
			topMargin = (int)(top * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN);
		}
		
		public GameLayoutParams(int width, int height)
		{
			this(0, 0, width, height);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN = metrics.widthPixels / DEFAULT_SCREEN_WIDTH;
		RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN = metrics.heightPixels / DEFAULT_SCREEN_HEIGHT;
		// Example: a 1280x720 screen gives 1.25 and 0.9375. With default proportions both become
		// 0.9375, so the whole 1024:768 area fits on the screen.
		if(isUsingDefaultGamingAreaProportions())
		{
			RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN = Math.min(RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN, RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN);
			RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN = RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN;
		}
		
		mBackground = new RelativeLayout(this);
		setContentView(mBackground);
		
		mGameLogo = new ImageView(this);
		// The logo is added first so that later views draw above it. Its image is not set here.
		mBackground.addView(mGameLogo);
		
		if(getForegoundFileName() != null)
		{
			ImageView foreground = new ImageView(this);
			foreground.setImageResource(getResources().getIdentifier(getForegoundFileName(), "drawable", getPackageName()));
			// The foreground covers the whole design area.
			mBackground.addView(foreground, new GameLayoutParams((int)DEFAULT_SCREEN_WIDTH, (int)DEFAULT_SCREEN_HEIGHT));
		}
		
		mSmiley = new ImageView(this);
		mSmiley.setImageResource(getResources().getIdentifier("smiley", "drawable", getPackageName()));
		mSmiley.setVisibility(View.INVISIBLE);
		// The smiley is added after the foreground so it draws above it.
		mBackground.addView(mSmiley, getSmileyLayoutParams());
	}
	
	protected String getBoardIndex()
	{
		String boardIndex = getIntent().getStringExtra(BOARD_INDEX);
		// When the extra is missing, the game uses board 1.
		return (boardIndex == null) ? "1" : boardIndex;
	}
	
	// 0..size-1 in random order
	protected int[] getRandomizedArray(int size)
	{
		int[] array = new int[size];
		Random random = new Random();
		for(int i = 0; i < size; i++)
		{
			// Inside-out shuffle: value i goes to a random slot j no greater than i, and the value
			// already there moves to i. Trace for size 3 with j = 0, 0, 1: [0], then [1,0], then
			// [1,2,0]. Size 0 gives an empty array.
			int j = random.nextInt(i + 1);
			array[i] = array[j];
			array[j] = i;
		}
		return array;
	}
	
	protected float proportionalX(float x)
	{
		return x * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN;
	}
	
	protected float proportionalY(float y)
	{
		return y * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN;
	}
	
	protected boolean isAnimating()
	{
		return mIsAnimating;
	}
	
	protected boolean isFirstFinger(MotionEvent motionEvent)
	{
		// The action index selects the pointer the event is about, so a second finger's POINTER_UP
		// carries id 1 and is not treated as the first finger.
		return motionEvent.getPointerId(motionEvent.getActionIndex()) == 0;
	}
	
	protected boolean pointInsideLayoutParams(float x, float y, GameLayoutParams layoutParams)
	{
		// The right and bottom edges are exclusive. Because the params hold pixels, x and y must
		// be in pixels too.
		return x >= layoutParams.leftMargin && x < layoutParams.leftMargin + layoutParams.width &&
				y >= layoutParams.topMargin && y < layoutParams.topMargin + layoutParams.height;
	}
	
	protected void fadeInView(final View view, int duration)
	{
		mIsAnimating = true;
		// Alpha is set to 0 before the view is made visible so it does not flash at full opacity.
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
		animator.setDuration(duration);
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				onFadeInViewAnimationDone(view);
			}
		});
		animator.start();
	}
	
	protected void onFadeInViewAnimationDone(View view)
	{
		mIsAnimating = false;
	}
	
	// stops the bouncing hint of the object picked up
	protected void initDragedObject(View draggedObj)
	{
		draggedObj.clearAnimation();
	}
	
	protected void moveDraggedObjBackToPlace(View draggedObj, float left, float top)
	{
		moveView(draggedObj, left, top, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Returning to place only clears the flag and calls no hook.
				mIsAnimating = false;
			}
		});
	}
	
	protected void moveDraggedObjToDropPoint(final View draggedObj, float left, float top)
	{
		moveView(draggedObj, left, top, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				onMoveDraggedObjToDropPointAnimationDone(draggedObj);
			}
		});
	}
	
	private void moveView(View view, float left, float top, AnimatorListenerAdapter listener)
	{
		mIsAnimating = true;
		AnimatorSet move = new AnimatorSet();
		// The view's "x" and "y" properties are left plus translation, so left and top are pixel
		// positions in the parent.
		move.playTogether(ObjectAnimator.ofFloat(view, "x", left), ObjectAnimator.ofFloat(view, "y", top));
		move.setDuration(MOVE_DURATION);
		move.addListener(listener);
		move.start();
	}
	
	protected void onMoveDraggedObjToDropPointAnimationDone(View draggedObj)
	{
		mIsAnimating = false;
	}
	
	// after the delay the smiley pops up and spins, and hides again when the game over time is up;
	// the only caller passes false
	protected void runGameOverAnimation(boolean flag, int delay)
	{
		mIsAnimating = true;
		// The Handler posts to the calling thread's looper. The flag stays set from this call
		// until the second runnable runs, delay + 1500 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				// bringToFront lifts the smiley above views that a subclass added after onCreate.
				mSmiley.bringToFront();
				mSmiley.setVisibility(View.VISIBLE);
				AnimatorSet smile = new AnimatorSet();
				smile.playTogether(ObjectAnimator.ofFloat(mSmiley, "scaleX", 0f, 1f), ObjectAnimator.ofFloat(mSmiley, "scaleY", 0f, 1f),
						ObjectAnimator.ofFloat(mSmiley, "rotation", 0f, 360f));
				smile.setDuration(SMILEY_POP_DURATION);
				smile.start();
			}
		}, delay);
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				mSmiley.setVisibility(View.INVISIBLE);
				onGameOverAnimationDone();
			}
		}, delay + GAME_OVER_DURATION);
	}
	
	protected void onGameOverAnimationDone()
	{
		mIsAnimating = false;
	}
}
