/*
 * A full-screen translucent black overlay with a centered white label. Any touch on it asks the
 * listener to hide it, and show and hide only change its visibility.
 */
package com.sytaren.alerty.lock;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FollowLayout extends RelativeLayout {
    private FollowLayoutListener listener;

    public FollowLayout(Context context, FollowLayoutListener listener){
        super(context);
        this.listener = listener;
        setBackgroundColor(0xB2000000);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView text = new TextView(context);
        text.setLayoutParams(layoutParams);
        text.setText("Touch to stop follow!");
        text.setTextColor(0xffffffff);
        text.setTextSize(20);
        addView(text);

    }

    public void show(){
        setVisibility(VISIBLE);
    }

    public void hide(){
        // INVISIBLE keeps the overlay's layout space, unlike GONE.
        setVisibility(INVISIBLE);
    }


    /**
     * Returning true consumes every touch, so views underneath get none while the overlay is
     * visible; hiding is left to the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(listener!=null)listener.hide();
        return true;
    }

    public interface FollowLayoutListener{
        public void hide();
    }

}
