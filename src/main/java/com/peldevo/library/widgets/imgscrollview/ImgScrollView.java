/*
 * A View that shows a bitmap larger than itself and lets the user drag and fling it.
 * displacementVec holds the bitmap's top-left offset in view pixels. Drags add to that offset, and
 * onDraw clamps it to the image edges before drawing. On release, a velocity is estimated from
 * recent touch samples, and a Runnable posted on the main Handler keeps moving the offset while
 * the velocity decays. getCenter and setCenter convert between the offset and the image point
 * under the view's center, using the half sizes recorded in onMeasure.
 */
package com.peldevo.library.widgets.imgscrollview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.peldevo.library.utils.SysLog;

public class ImgScrollView extends View {
	protected SysLog sysLog = null;
	private Handler handlerMain = null;
	private int pickerWidth = 0;
	private int pickerHeight = 0;
	private int pickerHalfWidth = 0;
	private int pickerHalfHeight = 0;
	/**
	 * Delay in milliseconds between fling animation steps.
	 */
	private static final int rollWVSpeed = 10;
	// animation help vars for rollWithVelocity
	private long lastTime = 0;
	/**
	 * The sample before last is kept so that the release velocity spans two move intervals rather
	 * than only the last one.
	 */
	private long lastLastTime = 0;
	private Point lastCoordinate = null;
	private Point lastLastCoordinate = null;
	/**
	 * Offset of the image's top-left corner from the view's; onDraw keeps it between the view size
	 * minus the image size and 0.
	 */
	protected PointF displacementVec = null;
	private PointF velocityVec = null;
	private long tsCurrent;
	private long tsLastUpdate;
	private boolean isRollingWithVelocity = false;
	protected boolean drawDebugRect = false;
	private Paint debugPaint = null;
	protected Bitmap image = null;

	public ImgScrollView(Context context) {
		super(context);
		doInitialize(context);
	}

	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInitialize(context);
	}

	public ImgScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doInitialize(context);
	}

	/**
	 * Shared by all three constructors; the no-argument Handler binds to the looper of the
	 * constructing thread, normally the UI thread.
	 */
	protected void doInitialize(Context context) {
		this.displacementVec = new PointF(0, 0);
		this.velocityVec = new PointF(0, 0);
		this.debugPaint = new Paint();
		this.debugPaint.setColor(Color.BLACK);
		this.debugPaint.setStrokeWidth(1);
		this.debugPaint.setStyle(Paint.Style.STROKE);
		sysLog = new SysLog(context, this.toString());
		handlerMain = new Handler();
	}

	/**
	 * Uses the spec sizes as the measured size whatever the mode, and stores the half sizes for
	 * getCenter and setCenter.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int myWidth = MeasureSpec.getSize(widthMeasureSpec);
		int myHeight = MeasureSpec.getSize(heightMeasureSpec);

		pickerWidth = myWidth;
		pickerHeight = myHeight;
		pickerHalfWidth = pickerWidth / 2;
		pickerHalfHeight = pickerHeight / 2;
		sysLog.log(String.format("map width:height -> %d:%d", myWidth, pickerHeight));

		setMeasuredDimension(myWidth, myHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clamping before each draw pulls back offsets that drags or flings pushed past an edge;
		// nothing is drawn until image is set.
		if (image != null) {
			hasReachedEdge();
			canvas.drawBitmap(image, displacementVec.x, displacementVec.y, null);
		}
	}

	/**
	 * For an image 1000 wide in a view 400 wide, x is held in [-600, 0], so -700 becomes -600. If
	 * the image is smaller than the view, the lower bound is positive and the later check sets x
	 * to 0, aligning the image left or top.
	 */
	private boolean hasReachedEdge() {
		boolean result = false;

		if (displacementVec.x < -image.getWidth() + pickerWidth) {
			displacementVec.x = -image.getWidth() + pickerWidth;
			result = true;
		}

		if (displacementVec.y < -image.getHeight() + pickerHeight) {
			displacementVec.y = -image.getHeight() + pickerHeight;
			result = true;
		}

		if (displacementVec.x > 0) {
			displacementVec.x = 0;
			result = true;
		}

		if (displacementVec.y > 0) {
			displacementVec.y = 0;
			result = true;
		}

		return result;
	}

	/**
	 * Clamping is left to onDraw; callers pass a zero distance just to force a redraw.
	 */
	private void reDrawByDistance(PointF pxDistance) {
		displacementVec.x += pxDistance.x;
		displacementVec.y += pxDistance.y;
		invalidate();
	}

	/**
	 * With an offset of (-300, -200) and a view of 400 by 300, the center is (500, 350).
	 */
	public PointF getCenter() {
		PointF p = new PointF(-displacementVec.x + pickerHalfWidth, -displacementVec.y + pickerHalfHeight);
		sysLog.logg(String.format("getCenter() : %f:%f", p.x, p.y));
		return p;
	}

	/**
	 * Inverse of getCenter; near an edge the next draw's clamp can move the offset, so getCenter
	 * may then return a different point.
	 */
	public void setCenter(PointF worldPos) {
		displacementVec.x = -worldPos.x + pickerHalfWidth;
		displacementVec.y = -worldPos.y + pickerHalfHeight;
		sysLog.logg(String.format("setCenter() : %f:%f", worldPos.x, worldPos.y));
		reDrawByDistance(new PointF(0, 0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new touch stops any running fling, and both samples are seeded with the down point, so
		// a tap with no move gives a zero delta.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isRollingWithVelocity) {
				invalidateAllTimers();
				doNotifyOnScrollEnd();
			}
			lastLastTime = lastTime = System.currentTimeMillis();
			lastLastCoordinate = lastCoordinate = new Point((int) event.getX(), (int) event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Point currentCoordinate = new Point((int) event.getX(), (int) event.getY());
			// The delta is taken from the previous sample, so the image follows the finger one to
			// one.
			int moveX = currentCoordinate.x - lastCoordinate.x;
			int moveY = currentCoordinate.y - lastCoordinate.y;
			reDrawByDistance(new PointF(moveX, moveY));

			// update touch states
			lastLastTime = lastTime;
			lastLastCoordinate = lastCoordinate;
			lastTime = System.currentTimeMillis();
			lastCoordinate = currentCoordinate;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Point currentCoordinate = new Point((int) event.getX(), (int) event.getY());
			// The delta is measured from the sample before last; for example 30 px over 15 ms
			// gives 2 px per ms.
			int xDelta = currentCoordinate.x - lastLastCoordinate.x;
			int yDelta = currentCoordinate.y - lastLastCoordinate.y;

			PointF dis = new PointF(xDelta, yDelta);

			// Held at 1 ms or more, since a very fast release can give 0 and float division would
			// then yield Infinity or NaN.
			long timeDelta = Math.max(1L, System.currentTimeMillis() - lastLastTime);

			velocityVec = new PointF(dis.x / timeDelta, dis.y / timeDelta);

			// Velocity is zero only when both deltas are zero, so this branch just redraws.
			if (velocityVec.x == 0 && velocityVec.y == 0) {
				reDrawByDistance(dis);
			} else {
				startRollWithVelocity();
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * tsLastUpdate is set before posting so that the first step measures from the release, and
	 * pending steps are removed first so that only one chain runs.
	 */
	private void startRollWithVelocity() {
		tsLastUpdate = System.currentTimeMillis();
		invalidateAllTimers();
		initRollWithVelocity();
		doNotifyOnScrollStart();
	}

	private void invalidateAllTimers() {
		invalidateRollWithVelocity();
	}

	private void invalidateRollWithVelocity() {
		isRollingWithVelocity = false;
		handlerMain.removeCallbacks(taskRollWithVelocity);
	}

	private void initRollWithVelocity() {
		isRollingWithVelocity = true;
		if (!handlerMain.post(taskRollWithVelocity)) {
			sysLog.doLogError("Failed to post 'taskRollWithVelocity' task.");
		}
	}

	private void stopRollWithVelocity() {
		invalidateRollWithVelocity();
		doNotifyOnScrollEnd();
	}

	/**
	 * Each step moves the offset by velocity times elapsed time and reposts itself every
	 * rollWVSpeed ms; the chain ends once the physics has zeroed both components.
	 */
	private Runnable taskRollWithVelocity = new Runnable() {
		public void run() {
			if (velocityVec.x == 0 && velocityVec.y == 0) {
				stopRollWithVelocity();
				reDrawByDistance(new PointF(0, 0));
				return;
			} else {
				tsCurrent = System.currentTimeMillis();
				// The real elapsed time is used instead of the nominal delay, so distance follows
				// the actual time between runs.
				int timeDelta = (int) (tsCurrent - tsLastUpdate);
				updateRollWithVelocityPhysics(timeDelta);
				reDrawByDistance(new PointF(0, 0));
				handlerMain.postDelayed(this, rollWVSpeed);
				tsLastUpdate = tsCurrent;
			}
		}
	};

	/**
	 * For example, 2 px per ms over 10 ms moves 20 px, and the velocity then becomes 1.84.
	 * Components below 0.01 snap to zero one by one, so from 2 a component lasts about 64 steps.
	 */
	private void updateRollWithVelocityPhysics(int timeDelta) {
		float xVecAbs = Math.abs(velocityVec.x);
		float yVecAbs = Math.abs(velocityVec.y);

		if (xVecAbs < 0.01) {
			velocityVec.x = 0;
		}

		if (yVecAbs < 0.01) {
			velocityVec.y = 0;
		}

		if (velocityVec.x == 0 && velocityVec.y == 0) {
			return;
		}

		float moveX = velocityVec.x * timeDelta;
		float moveY = velocityVec.y * timeDelta;

		displacementVec.x += moveX;
		displacementVec.y += moveY;

		velocityVec.x *= 0.92f;
		velocityVec.y *= 0.92f;
	}

	/**
	 * Helper for subclasses: draws b at image position (x, y) shifted by the current offset,
	 * outlines it when drawDebugRect is set, and returns the screen rect.
	 */
	protected RectF drawBitmap(Canvas c, float x, float y, Bitmap b) {
		float offsetX = this.displacementVec.x + x;
		float offsetY = this.displacementVec.y + y;

		RectF rect = new RectF(offsetX, offsetY, offsetX + b.getWidth(), offsetY + b.getHeight());
		if (drawDebugRect) {
			c.drawRect(rect, this.debugPaint);
		}

		c.drawBitmap(b, offsetX, offsetY, null);
		return rect;
	}

	/**
	 * Empty hook, called when a fling starts; its counterpart runs when a fling stops or a touch
	 * interrupts it.
	 */
	private void doNotifyOnScrollStart() {
	}

	private void doNotifyOnScrollEnd() {
	}

	public void drawOnBitmap(Canvas canvas) {
	}
}
