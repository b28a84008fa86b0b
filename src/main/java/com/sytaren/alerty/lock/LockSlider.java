/*
 * Draws a slide-to-unlock track: a knob bitmap that follows the finger between minx and maxx, and
 * centred text whose tint shifts toward red as the knob moves right. onTouch records the finger
 * position and calls LockSliderUnlocked once the knob passes 80% of the track. onSizeChanged sizes
 * the knob and text, and onDraw derives the track bounds and paints. Bitmaps are decoded in the
 * constructor and freed by releaseBitmaps, and onDraw decodes them again when hasLoadedBitmaps is
 * false.
 */
package com.sytaren.alerty.lock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.peldevo.library.utils.YWGUtils;
import com.peldevo.library.utils.YWLog;

import java.io.InputStream;

public class LockSlider extends View implements View.OnTouchListener {
	
	private Bitmap bmpSlider;
	private Bitmap bmpSliderBackground;
	private String sliderText;
	private int bmpSliderWidth, bmpSliderHeight, bmpSliderHalfWidth, bmpSliderHalfHeight, canvasWidth, canvasHeight, canvasHalfHeight;
	private boolean moving  =false;
	
	private int lastx = 0, maxx = 0, minx = 0, y = 0;
	
	private Paint paint, paintSliderText;
	private int sliderResourceId, sliderBackgroundResourceId;
	
	private LockSliderListener lockSliderListener;
	private Rect textBounds = new Rect();
	
	private boolean hasLoadedBitmaps = false;
	
	
	public LockSlider(Context context, int sliderResourceId, LockSliderListener lockSliderListener, int background, int textResId) {
		
		super(context);
		this.setContentDescription("lockslider");
		this.lockSliderListener = lockSliderListener; 
		
		this.setOnTouchListener(this);
		
		this.sliderResourceId = sliderResourceId;
		this.sliderBackgroundResourceId = background;
		
		this.sliderText = context.getString(textResId);
		
		paint = new Paint();
		paint.setColor(0xff800000);
		
		paintSliderText = new Paint();
		paintSliderText.setColor(Color.WHITE);
		paintSliderText.setShadowLayer(1, 1, 1, 0x80ffffff);
		
		loadBitmaps();
	}
	
	private void loadBitmaps() {
		
		YWLog.logg("Loading bitmaps..");
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		
		bmpSlider = YWGUtils.getBitmapFromResource(this.getContext(),sliderResourceId, opt);
		bmpSliderBackground = YWGUtils.getBitmapFromResource(this.getContext(),sliderBackgroundResourceId, opt);
	
		hasLoadedBitmaps = true;
	}
	
	
	public boolean onTouch(View v, MotionEvent event) {

		int eventaction = event.getAction();
		
		if (eventaction == MotionEvent.ACTION_MOVE) {

			int x = Math.round(event.getX());
			int delta = Math.abs(x - lastx);
			// A jump of half the track length or more per event snaps the knob back to minx. With
			// minx 20 and maxx 280, the limit is 130 px. Before the first onDraw both bounds are
			// 0, so the limit is 0 and no move registers.
			if (delta < (maxx - minx) / 2) {
				lastx = x;
				moving = true;
			} else {
				moving = false;
				lastx = minx;
			}

			// fire unlock event if necessary
			int leftx = lastx - minx;
			// Track length plus knob width, measured from minx. With minx 20, maxx 280 and knob
			// 40, rightx is 300 and abspercent is 240, so unlocking needs lastx above 260. The
			// check runs on every move event, so the listener can be called more than once per
			// drag.
			int rightx = maxx + bmpSliderWidth - minx;
			
			int abspercent = rightx * 80 / 100;
			
			if ((leftx > abspercent) && (moving == true)) {
				lockSliderListener.LockSliderUnlocked();
			}

		} else {
			// Down, up and cancel all return the knob to its start, so releasing before the
			// threshold springs it back.
			moving = false;
			lastx = minx;
		}

		invalidate();
		return true;

	}

	/**
	 * The recycled bitmaps stay referenced. Clearing hasLoadedBitmaps makes onDraw decode fresh
	 * ones before drawing.
	 */
	public synchronized void releaseBitmaps() {
		
		YWLog.logg("Releasing bitmaps..");
		
		if(bmpSlider != null) {
			bmpSlider.recycle();
		}

		if(bmpSliderBackground != null) {
			bmpSliderBackground.recycle();
		}
		hasLoadedBitmaps = false;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		if(bmpSlider != null) {
            // Knob width is fixed at 40dp (80 px at density 2.0) whatever the bitmap's own width.
            // Height comes from the bitmap, and the text size is two thirds of it.
            int margin = (int) (40 * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
			bmpSliderWidth = margin;
			bmpSliderHeight = bmpSlider.getHeight();
			bmpSliderHalfWidth = bmpSliderWidth / 2;
			bmpSliderHalfHeight = bmpSliderHeight / 2;

			paintSliderText.setTextSize(bmpSliderHeight * 2/3);
			paintSliderText.getTextBounds(sliderText, 0, sliderText.length(), textBounds);

		}

		canvasWidth = w;
		canvasHeight = h;
				
		canvasHalfHeight = h / 2; 

		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		if(!hasLoadedBitmaps) {
			loadBitmaps();
		}
		
		if (bmpSlider != null) {
			
			// Bounds are recomputed on the first draw, or when the canvas size differs from what
			// onSizeChanged recorded. The vertical inset y doubles as the left margin. With height
			// 120 and knob height 80, y = 60 - 40 = 20, so minx = 20 and maxx = width - 20 - knob
			// width.
			if(maxx == 0 && minx == 0 || canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight()) {
				
				y = canvasHalfHeight - bmpSliderHalfHeight;
				minx = y;
				maxx = canvasWidth - y - bmpSliderWidth;
			}
			
			float current_pos_x = minx;
			
			if (moving == true) {
				// Centres the knob under the finger, clamped to minx..maxx.
				current_pos_x = Math.max(current_pos_x, lastx - bmpSliderHalfWidth);
				current_pos_x = Math.min(current_pos_x, maxx);
			}
			
			// Grey falls from 255 as the knob moves right and stays 0 past x = 255. The filter
			// multiplies the white text by ff, 00 and 11 per channel, then adds this grey. At x =
			// 20 the grey is 235, giving (255, 235, 252); at the far end the text is (255, 0, 17).
			int shadecolor = Math.max(0, 255 - (int)current_pos_x);
			int bgcolor = android.graphics.Color.rgb(shadecolor, shadecolor, shadecolor);
			

			LightingColorFilter lcf = new LightingColorFilter(0xffff0011,bgcolor);
			paintSliderText.setColorFilter(lcf);
			canvas.drawText(sliderText, (canvasWidth - textBounds.width()) / 2, (canvasHeight + textBounds.height() *0.8f) / 2f, paintSliderText);


			canvas.drawBitmap(bmpSlider, current_pos_x, y, paint);
			
			
		}
	}
	
	/**
	 * Opens the raw resource, decodes it with the given options and closes the stream in finally.
	 * It returns null for a non-positive id, or after logging when opening or decoding throws.
	 */
	public static Bitmap getBitmapFromResource(Context context, int resourceId, BitmapFactory.Options opt) {
		
		Bitmap bmp = null;
		InputStream is = null;
		if (resourceId > 0) {
			try {
				is = context.getResources().openRawResource(resourceId);
				bmp = BitmapFactory.decodeStream(is,null,opt);
			} catch (Exception e) {
				YWLog.log(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						YWLog.log(e);
					}
				}
			}
		}

		return bmp;
	}
	
	 public interface LockSliderListener {
		 public void LockSliderUnlocked();
	 }	
	
}
