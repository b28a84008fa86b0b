/*
 * A ViewPager subclass that adds no behaviour of its own. Its two constructors pass straight to
 * ViewPager, so it can be built in code or inflated from layout XML.
 */
package com.sytaren.alerty.lock;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class VideoPager extends ViewPager {

    public VideoPager(@NonNull Context context) {
        super(context);
    }

    public VideoPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
