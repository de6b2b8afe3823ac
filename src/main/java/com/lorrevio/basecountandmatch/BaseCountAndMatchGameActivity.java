/*
 * A drag-and-drop counting game: onCreate builds the recording names and the drop-slot layouts
 * chosen by board index, then adds the drop image views and one dragged image view to the
 * background. startGame shuffles which slot each drop view occupies and fades in the first dragged
 * picture. onTouch moves it and, on release, tests it against the drop view at index mDropsCount;
 * a hit animates it into place. The animation callback plays the recording, swaps the drop image,
 * and either fades in the next picture or runs the game-over animation, whose end restarts
 * startGame. mDropsCount is the shared counter that orders all these steps.
 */
package com.lorrevio.basecountandmatch;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorrevio.common.AudioUtils;
import com.lorrevio.common.BaseGameActivity;
import com.lorrevio.common.Sound;
import com.lorrevio.common.Utils;

import java.util.Locale;

@TargetApi(11)
public class BaseCountAndMatchGameActivity extends BaseGameActivity implements View.OnTouchListener
{
	// number of objects to count and drag&drop
	protected static int NUM_OF_OBJECTS = 6;
	
	// dragged object
	protected ImageView   mDraggedObject = null;
	
	// dropped area
	protected ImageView[] mDroppedObjects = null;		
	/**
	 * Slot rectangles; each game, drop view i is placed in slot dragOrder[i].
	 */
	protected GameLayoutParams[] mDroppedAreas = null;
	
	/**
	 * Number of successful drops so far. It is also the index of the drop view the current dragged
	 * picture must hit, and one less than that picture's "_o" suffix.
	 */
	protected int mDropsCount = 0;			
		
	// Recorder  
	protected ImageButton mRecordBtn = null;	
	protected String[] mRecObjNames = null;

	/**
	 * Non-null only during an active drag, so a second ACTION_DOWN is ignored until release.
	 */
	protected ImageView mDraggedObj = null;
	/**
	 * Last raw pointer position, used to compute the delta on each move.
	 */
	protected float mMotionRawX = 0f;
    protected float mMotionRawY = 0f;
    /**
     * Position before the drag starts, restored when the drop misses.
     */
    protected float mOriginalLeft = 0f;
    protected float mOriginalTop = 0f;
    
    @Override
	protected boolean isUsingDefaultGamingAreaProportions()
	{
		return false;
	}

	@Override
	protected String getForegoundFileName() 
	{
		// no foreground
		return null;
	}

	@Override
	protected GameLayoutParams getSmileyLayoutParams()
	{
		// The board index is parsed as an integer. A remainder of 1 mod 4 selects the vertical
		// list layout, so board 5 gives 5 % 4 = 1; any other board uses the grid layout.
		if((Integer.valueOf(getBoardIndex()) % 4) == 1)
			return new GameLayoutParams(168, 304, 160, 160);
		else
			return new GameLayoutParams(432, 560, 160, 160);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mGameLogo.setVisibility(View.INVISIBLE);
		
		// init Record 
		mRecObjNames = new String[NUM_OF_OBJECTS];
		for(int iObj = 0; iObj < NUM_OF_OBJECTS; iObj++)
		{
			// For example, board 2 and iObj 0 give the lower-cased app code followed by "_g2_r1".
			mRecObjNames[iObj] = 
					getResources().getString(R.string.app_code).toLowerCase(Locale.ENGLISH) +
					"_g" + getBoardIndex() + "_r" + String.valueOf(iObj + 1);
		}
		mRecordBtn = new ImageButton(this);
		
		Utils.InitRecord(mRecordBtn, getBoardIndex(), String.valueOf(NUM_OF_OBJECTS), mRecObjNames, null);
		
		// compute dropped area
		mDroppedObjects = new ImageView[NUM_OF_OBJECTS];
		
		mDroppedAreas = new GameLayoutParams[NUM_OF_OBJECTS];
		for(int iObj = 0; iObj < NUM_OF_OBJECTS; iObj++)
		{
			// List layout: slots are stacked 120 high, so iObj 2 gets top 2 * 120 + 24 = 264.
			if((Integer.valueOf(getBoardIndex()) % 4) == 1)
				mDroppedAreas[iObj] = new GameLayoutParams(536, iObj * 120 + 24, 400, 120);
			else
				mDroppedAreas[iObj] = new GameLayoutParams((iObj % 3) * 341, (iObj / 3) * 256, 341, 256);
		}
		
		// create drop views to hold dropped items
		for(int iObj = 0; iObj < NUM_OF_OBJECTS; iObj++)
		{
			mDroppedObjects[iObj] = new ImageView(this);
			mBackground.addView(mDroppedObjects[iObj]);  
		}		
		
		// the dragged object should be in front of the drop objects
		mDraggedObject = new ImageView(this);	 
		// Hidden until fadeInNextDraggedObject shows it.
		mDraggedObject.setVisibility(View.INVISIBLE);
		mBackground.addView(mDraggedObject);
		
		startGame();
	}
	
	protected void startGame()
	{
		mDropsCount = 0;
		
		// drop objects
		int[] dragOrder = getRandomizedArray(NUM_OF_OBJECTS);				
		for(int iObj = 0; iObj < NUM_OF_OBJECTS; iObj++)
		{
			String IMAGE_NAME =	getResources().getString(R.string.app_code).toLowerCase(Locale.ENGLISH) + "_g" + getBoardIndex() + "_q" + String.valueOf(iObj + 1);						
			int IMAGE_ID = getResources().getIdentifier(IMAGE_NAME, "drawable", getPackageName()); 
			
			mDroppedObjects[iObj].setImageResource(IMAGE_ID);
			mDroppedObjects[iObj].setLayoutParams(mDroppedAreas[dragOrder[iObj]]);
		}
		
		fadeInNextDraggedObject();
	}
	
	protected void fadeInNextDraggedObject()
	{
		float x = 0;
		float y = 0;
		int w = 0;
		int h = 0;
		// Start position and size of the dragged picture, in design coordinates matching the
		// layout chosen for the board.
		if((Integer.valueOf(getBoardIndex()) % 4) == 1)
		{
			x = 40f;
			y =  500f;
			w = 400;
			h = 120;
		}
		else
		{
			x = 341f;
			y = 512f;
			w = 341;
			h = 256;
		}
		
		String IMAGE_NAME =	getResources().getString(R.string.app_code).toLowerCase(Locale.ENGLISH) + "_g" + getBoardIndex() + "_o" + String.valueOf(mDropsCount + 1);
		int IMAGE_ID = getResources().getIdentifier(IMAGE_NAME, "drawable", getPackageName());
		
		mDraggedObject.setImageResource(IMAGE_ID);
		mDraggedObject.setLayoutParams(new GameLayoutParams(w, h));	
		// Only the size goes in the layout params; the position is set separately, scaled by
		// proportionalX and proportionalY.
		mDraggedObject.setX(proportionalX(x));
		mDraggedObject.setY(proportionalY(y));
		mDraggedObject.setOnTouchListener(this);
		
		fadeInView(mDraggedObject, 400);
	}
	
	@Override
	protected void onFadeInViewAnimationDone(View view)
	{
		super.onFadeInViewAnimationDone(view);		
		
		// The bounce hint runs only before the first drop of a game.
		if(mDropsCount == 0)
		{
			// bouncing effect to indicate to make the first move
			TranslateAnimation animation = new TranslateAnimation(0, 0, -50 * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN, 0);
			animation.setInterpolator(new BounceInterpolator());
			animation.setDuration(2000);
			mDraggedObject.startAnimation(animation);
		}
	}
   
    
    public boolean onTouch(View view, MotionEvent motionEvent)
	{
    	// Events arriving during an animation or from a second finger are ignored. Returning true
    	// still keeps this view receiving the rest of the gesture.
    	if(!isAnimating() && isFirstFinger(motionEvent))
    	{
	    	switch (motionEvent.getActionMasked())
	    	{
	        	case MotionEvent.ACTION_DOWN:
	        	{     		        		
	        		if(mDraggedObj == null)
	        		{
	        			mDraggedObj = (ImageView)view;
	        			  
	    	            mOriginalLeft = mDraggedObj.getX();
	    	            mOriginalTop = mDraggedObj.getY();
	    	            		 
	    	            mMotionRawX = motionEvent.getRawX();
	    	            mMotionRawY = motionEvent.getRawY();
	    	            
	    	            initDragedObject(mDraggedObj);
	        		}
	        		
	        		break;
	        	}
	
	        	// Falls through, so lifting the first finger is handled the same way as
	        	// ACTION_POINTER_UP.
	        	case MotionEvent.ACTION_UP:	        		
	        		
	        	case MotionEvent.ACTION_POINTER_UP:
	        	{	        		

	        		if(mDraggedObj != null)
	        		{
	        			// The release counts as a hit only if the dragged view's centre lies
	        			// inside the current target's layout params.
	        			float DRAG_CENTER_X  = mDraggedObj.getX() + (mDraggedObj.getWidth() / 2);
	        			float DRAG_CENTER_Y = mDraggedObj.getY() + (mDraggedObj.getHeight() / 2);
	        			
	        			GameLayoutParams dropLayoutParams = (GameLayoutParams)mDroppedObjects[mDropsCount].getLayoutParams();
	        			if(!pointInsideLayoutParams(DRAG_CENTER_X, DRAG_CENTER_Y, dropLayoutParams))
	        			{  
	        				// drop area is not here, move dragged view back to its default location   					 
	        				moveDraggedObjBackToPlace(mDraggedObj, mOriginalLeft, mOriginalTop);
						}
						else
						{
							// drop area is here, hoorary!!!

							// forbid to move the draged object but still do the animation
							mDraggedObj.setOnTouchListener(null);
							// Incremented before the drop animation, so the callback reads the
							// just-filled index as mDropsCount - 1.
							mDropsCount++;

							// move dragged object to position.
							moveDraggedObjToDropPoint(mDraggedObj, dropLayoutParams.leftMargin, dropLayoutParams.topMargin);
	        			}
	        			
	        			// Cleared on both hit and miss so the next ACTION_DOWN can start a drag.
	        			mDraggedObj = null;
	        		}
	        		
        			break;
				}
	        	
	        	case MotionEvent.ACTION_MOVE:
				{	
	        		if(mDraggedObj != null)
	        		{
	        			// move object
	        			mDraggedObj.setX(mDraggedObj.getX() + motionEvent.getRawX() - mMotionRawX);
	        			mDraggedObj.setY(mDraggedObj.getY() + motionEvent.getRawY() - mMotionRawY);
	        			
	        			mMotionRawX = motionEvent.getRawX();
	        			mMotionRawY = motionEvent.getRawY();

	        		}
	        		
        			break;
				}
	        	
				default:
					break;
	    	}
    	}
    	
		return true;
	}
	
	@Override
	protected void onMoveDraggedObjToDropPointAnimationDone(View draggedObj)
	{
		super.onMoveDraggedObjToDropPointAnimationDone(draggedObj);
		
		// play recorded short name
		int duration = 0;
		// mDropsCount was already incremented on the hit, so this reads the recording for the drop
		// just made.
		String fileName = mRecObjNames[mDropsCount - 1];
		
		// The recording plays only when sound is unmuted, the switch is on, and the file exists.
		// Its returned duration plus a 500 ms pause delays the game-over animation.
		if(!Sound.GetMuteStatus(this) && Utils.getSwitchStatus(this) && 
			AudioUtils.isFileExist(fileName, getApplicationContext().getPackageName()))
		{
			// add a little pause between quidly match and record pronunciation
			duration = 500 + AudioUtils.startPlayer(fileName, getApplicationContext().getPackageName()); 				
		}	    
		
		mDraggedObject.setVisibility(View.INVISIBLE);

		// The "_c" image replaces the target's "_q" image, using the 1-based drop count as its
		// suffix.
		String IMAGE_NAME =	getResources().getString(R.string.app_code).toLowerCase(Locale.ENGLISH) + "_g" + getBoardIndex() + "_c" + String.valueOf(mDropsCount);					
	    int IMAGE_ID = getResources().getIdentifier(IMAGE_NAME, "drawable", getPackageName()); 
	    
	    // select the corresponding picture in the drop area.
	    mDroppedObjects[mDropsCount - 1].setImageResource(IMAGE_ID);
		
		// all objects dropped, run the game over animation
		if(mDropsCount == NUM_OF_OBJECTS)
		{			
			// With no recording, duration stays 0 and the delay is 400.
			runGameOverAnimation(false, 400 + duration);
			
   		}
   		else 
   		{
   			fadeInNextDraggedObject();
   		}		
	}
	
	@Override
	protected void onGameOverAnimationDone()
	{
		super.onGameOverAnimationDone();
		
		// Restarts with a fresh shuffle, so play loops indefinitely.
		startGame();
	}

}
