/*
 * A FrameLayout that times each touch and calls a delegate when a press lasts longer than 200 ms.
 * It records the uptime at ACTION_DOWN and compares it at ACTION_UP. Every event still goes to
 * super, so child views receive it.
 */
package com.sytaren.alerty.incomingalert;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame layout that notifies a delegate when a touch gesture longer than a tap ends.
 */
public class TouchableWrapper extends FrameLayout {

    /**
     * Uptime in milliseconds of the most recent ACTION_DOWN.
     */
    private long lastTouched = 0;

    private static final long SCROLL_TIME = 200L; // 200 Milliseconds
    private UpdateMapAfterUserInterection updateMapAfterUserInterection = null;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be set before the first long press ends; otherwise the callback call throws
     * NullPointerException.
     */
    public void setDelegate(UpdateMapAfterUserInterection updateMapAfterUserInterection) {

        this.updateMapAfterUserInterection = updateMapAfterUserInterection;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // getAction includes the pointer index for multi-touch pointer events, so those fall
        // through to default.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            {
                long now = SystemClock.uptimeMillis();
                // A down at 1000 and an up at 1250 gives 250 > 200, so the delegate is notified.
                // An up at 1200 is not, because the test is strictly greater.
                if (now - lastTouched > SCROLL_TIME) {

                    updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                }
                break;
            }

            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }


    public interface UpdateMapAfterUserInterection
    {
        public void onUpdateMapAfterUserInterection();
    }

}
