/*
 * Shows a paged tutorial in a ViewFlipper, with a Dismiss button that closes it and a Next button
 * that flips through the pages and closes the screen after the last one. At startup the two
 * content pages get margins based on screen size, so each one is offset by a quarter of the screen
 * width from a different side. Also offers static helpers that convert between dp and pixels using
 * the display's densityDpi.
 */
package com.sytaren.alerty;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import eu.alerty.enterprise.R;

public class TutorialActivity extends FragmentActivity {
	
	/**
	 * Scales by densityDpi over 160, e.g. 25 dp at 320 dpi gives 50 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Inverse of convertDpToPixel: 50 px at 320 dpi gives 25 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * Set once the flipper shows its last child; after that the next tap on Next closes the
	 * screen.
	 */
	private boolean isLast = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_refactored);
		RelativeLayout contentLayout_1 = (RelativeLayout) findViewById(R.id.tutorial_1);
		RelativeLayout contentLayout_2 = (RelativeLayout) findViewById(R.id.tutorial_2);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		// First page is pushed in from the left by a quarter of the screen width, and both pages
		// keep a 25 dp bottom margin.
		layoutParams.setMargins(width/4, 0, 0, (int) convertDpToPixel(25f, this));
		contentLayout_1.setLayoutParams(layoutParams);
		
		FrameLayout.LayoutParams layoutParams_1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		// Second page is mirrored, with the quarter-width margin on the right.
		layoutParams_1.setMargins(0, 0, width/4, (int) convertDpToPixel(25f, this));
		contentLayout_2.setLayoutParams(layoutParams_1);
		
		findViewById(R.id.tutorial_dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.tutorial_flipper);
		findViewById(R.id.tutorial_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three pages, the first tap shows page 2, the second shows page 3 and sets
				// isLast, and the third tap finishes.
				if(isLast)
					finish();

				if(!isLast)
					flipper.showNext();
				
				if (flipper.getDisplayedChild() == flipper.getChildCount() - 1)
					isLast = true;	
			}
		});
	}
}
