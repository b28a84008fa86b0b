/*
 * Builds a full-screen black lock overlay stacked vertically: a small red mark, a filler container
 * that takes all spare height and is handed out through getLockFillerContainer, and a bottom strip
 * holding a LockSlider. Touches on the layout drive two gestures. Holding a finger down for 3
 * seconds starts SOS mode unless the shared AlertyApplication flag is already set. A rightward
 * fling faster than 500 px/s calls the listener's LockSliderUnlocked. Show and hide requests are
 * posted to lockHandler, and the lock flags and counter are changed under the lockSlider monitor.
 */
package com.sytaren.alerty.lock;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;

import eu.alerty.enterprise.R;

public  class LockLayout extends LinearLayout implements GestureDetector.OnGestureListener {
	 /**
	  * These two constants feed only showLockSlider, where integer division gives 5001/500 = 10
	  * for lockCount.
	  */
	 private static int CHECK_SCREEN_LOCKING_AFTER = 500;
	 private static int LOCK_THE_SCREEN_AFTER = 5001;
	 
	  int lockCount;
	  Thread lockTimer;
	  
	
	  
	 private LinearLayout lockFillerContainer=null;
	 private LinearLayout lockSliderContainer=null;
	 private View redView = null;
	 
	 private LockSlider.LockSliderListener lockSliderListener;
	 LockSlider lockSlider;
	 
	 
	 private Handler handler = new Handler();
	 /**
	  * Runs on handler 3000 ms after a finger goes down. Checking and then setting
	  * hasSosModeBeenStarted first means repeated long presses call doSetSoSMode only once while
	  * the flag stays set.
	  */
	 private Runnable startSOS = new Runnable() {
		 @Override
			 public void run() {
			 if(!AlertyApplication.hasSosModeBeenStarted) {
				 AlertyApplication.hasSosModeBeenStarted = true;
				 AlertScreenPS.getInstance().doSetSoSMode(true, false, 0, true);
			 }
		 }
	 };
	 boolean  lockEnabled;
	 boolean  lockStop;
	 
	 Handler lockHandler = new Handler();
	 private GestureDetectorCompat mDetector;

	public LockLayout(Context context, LockSlider.LockSliderListener listener) {
		 super(context);
		 this.lockSliderListener = listener;
		 this.mDetector = new GestureDetectorCompat(this.getContext(),this);
		 
		 this.setOrientation(LinearLayout.VERTICAL);
		 this.setBackgroundColor(Color.BLACK);
		 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT); 
		 
		 this.setLayoutParams(layoutParams);
		 
		 // 3dp in pixels, e.g. 6 px at density 2.0. This red square is shown by
		 // showLockSliderImmediatelly(false) only after SOS mode has started.
		 int sosViewExtent=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
		 redView= new View(context); 
		 redView.setBackgroundColor(Color.RED);
		 redView.setLayoutParams(new ViewGroup.LayoutParams(sosViewExtent,sosViewExtent));
		 addView(redView);
		 
		 lockFillerContainer = new LinearLayout(context);
		 lockFillerContainer.setOrientation(LinearLayout.VERTICAL);
		 // Zero height with weight 1 lets the filler absorb all height left after the red mark and
		 // the slider strip, which keeps the slider at the bottom.
		 LinearLayout.LayoutParams fillerLayoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
		 
		 fillerLayoutParams.weight = 1.0f;
		 lockFillerContainer.setLayoutParams(fillerLayoutParams);

		 
		 lockSliderContainer = new LinearLayout(context);
		 lockSliderContainer.setOrientation(LinearLayout.VERTICAL);
		 lockSliderContainer.setGravity(Gravity.CENTER);
		 lockSliderContainer.setBackgroundColor(0xff00ff11);
		 lockSliderContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		 lockSlider = new LockSlider(context,R.drawable.btn_lock_slider, listener, R.drawable.lock_slider_gradient, R.string.lock_slider_text);

		 // 30dp rounded to pixels: at density 2.0, (int)(60.5) = 60, so the slider is 120 px tall.
		 int margin = (int) (30 * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
         lockSlider.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,margin*2));
         lockSlider.setBackgroundColor(0xffff0011);
		 
		 lockSliderContainer.addView(lockSlider);

		 
		 this.addView(lockFillerContainer);
		 this.addView(lockSliderContainer);
		 lockEnabled = false;
		 lockStop = false;
	}


	public LinearLayout getLockFillerContainer() {
		return lockFillerContainer;
	}

	public void releaseLockSliderResources() {
		lockSlider.releaseBitmaps();
	}
	public void stop(){
		synchronized (lockSlider) {
			lockStop = true;
		}
	}
	
	public void showLockSlider() {
		synchronized (lockSlider) {
			lockCount=LOCK_THE_SCREEN_AFTER/CHECK_SCREEN_LOCKING_AFTER;
		}
	}

	/**
	 * Posting lets callers on any thread ask for the change. The runnable runs on the looper of
	 * the thread that constructed this layout, since Handler() binds to it.
	 */
	public void showLockSliderImmediatelly() {
		lockHandler.post(new Runnable(){
			@Override
			public void run() {
				LockLayout.this.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * With showUnlock true, the slider strip shows and the red mark is hidden. With false, the
	 * strip becomes INVISIBLE, keeping its space, and the red mark shows only once SOS mode has
	 * started.
	 */
	public void showLockSliderImmediatelly(final boolean showUnlock) {
		lockHandler.post(new Runnable(){
			@Override
			public void run() {
				LockLayout.this.setVisibility(View.VISIBLE);
				lockSliderContainer.setVisibility(showUnlock ? View.VISIBLE : View.INVISIBLE);
				redView.setVisibility(showUnlock || !AlertyApplication.hasSosModeBeenStarted ? View.GONE : View.VISIBLE);
			}
		});
	}
	/**
	 * Besides hiding, this frees the slider bitmaps. LockSlider.onDraw decodes them again on its
	 * next draw, so showing the layout later needs no extra call.
	 */
	public void hideLockSlider() {
		lockHandler.post(new Runnable(){
			@Override
			public void run() {
				LockLayout.this.setVisibility(View.GONE);
				lockSlider.releaseBitmaps();
			}
		});
	}

	public void resetLockSlider() {
		if (lockSlider!=null) {
		synchronized (lockSlider) {
				lockCount=0;
			}
		}
	}

	public void enableLockSlider() {
		if (lockSlider!=null) {
			synchronized (lockSlider) {
				lockEnabled=true;
				lockCount=0;
			}
		}
	}
	public void disableLockSlider() {
		if (lockSlider!=null) {
			synchronized (lockSlider) {
				lockEnabled=false;
				lockCount=0;	
			}
		}
	}
	public boolean isVisible(){
		synchronized (lockSlider) {
			return (this.getVisibility()==View.VISIBLE);
		}
	}

	public void LockSliderUnlocked() {
		hideLockSlider();
	}
	
	/**
	 * Gaining or losing window focus enables or disables the lock, and both paths reset lockCount
	 * to 0.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus) {
		if (hasWindowFocus) {
			enableLockSlider();
		} else {
			disableLockSlider();
		}
	}

	/**
	 * The detector sees every event first so it can report flings. Returning true for all events
	 * keeps this view receiving the rest of each gesture, even though onDown returns false. The
	 * SOS timer is re-armed on each down and dropped on up or cancel, so only an unbroken 3-second
	 * hold fires it.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		this.mDetector.onTouchEvent(event);

		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			handler.removeCallbacks(startSOS);
			handler.postDelayed(startSOS, 3000);
		}
		if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
			handler.removeCallbacks(startSOS);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY) {
		Log.e("LockLayout", String.format("onFling: %.2f", velocityX));
		// Only rightward flings count; a negative velocityX never unlocks.
		if (velocityX > 500.0f){
			lockSliderListener.LockSliderUnlocked();
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
