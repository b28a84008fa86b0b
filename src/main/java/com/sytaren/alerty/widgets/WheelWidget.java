/*
 * Shows zero-padded multiples of step in a RecyclerView three rows tall and tracks the value in
 * the middle row. setCurrent fills the list and jumps to a value; whenever scrolling settles, the
 * scroll listener finds the row nearest the top, stores the position below it and smooth-scrolls
 * so the rows line up again.
 */
package com.sytaren.alerty.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * A number wheel of three rows; the middle row is the chosen value. Position 0 and the last
 * position are blank rows, so position p shows the value (p - 1) * step and getCurrentItem() - 1
 * is the chosen index.
 */
public class WheelWidget extends FrameLayout {
	private static final int ROWS = 3;

	/**
	 * Middle-row adapter position; the scroll listener clamps it to 1..count.
	 */
	public int currentPosition = 1;

	private final RecyclerView recyclerView;
	private final LinearLayoutManager layoutManager;
	private final int rowHeight;
	private int count = 0;
	private int step = 1;

	public WheelWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 40dp in pixels; at density 2.0 this is 80 px, making the wheel 240 px tall.
		rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		layoutManager = new LinearLayoutManager(context);
		recyclerView = new RecyclerView(context) {
			// Brings the given position into the middle row.
			@Override
			public void smoothScrollToPosition(int position) {
				LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
					@Override
					protected int getVerticalSnapPreference() {
						return SNAP_TO_START;
					}
				};
				// Putting position - 1 at the top edge puts position itself in the middle row; the
				// max keeps the target at 0 or above.
				scroller.setTargetPosition(Math.max(position - 1, 0));
				layoutManager.startSmoothScroll(scroller);
			}
		};
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(new WheelAdapter());
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
				if (newState != RecyclerView.SCROLL_STATE_IDLE)
					return;
				int first = layoutManager.findFirstVisibleItemPosition();
				View top = layoutManager.findViewByPosition(first);
				if (top == null)
					return;
				// When less than half of the top row is still visible, the next row counts as the
				// top; e.g. with 80 px rows a bottom edge at 30 px moves on.
				if (top.getBottom() < rowHeight / 2)
					first++;
				// The middle row is one below the top; clamping keeps the blank padding rows from
				// being chosen.
				currentPosition = Math.min(Math.max(first + 1, 1), count);
				// Snapping only when misaligned lets the scroll that ends aligned stop without
				// another snap.
				if (top.getTop() != 0)
					rv.smoothScrollToPosition(currentPosition);
			}
		});
		addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight * ROWS));
	}

	/**
	 * Fills the wheel with 0, step, 2 * step, ... below max and selects current.
	 */
	public void setCurrent(int current, int max, int step) {
		this.step = step;
		// Integer division: max 60 and step 5 give 12 values, 00 through 55; step 0 throws
		// ArithmeticException.
		this.count = max / step;
		// Current 20 with step 5 maps to position 5, which shows the value 20.
		currentPosition = current / step + 1;
		recyclerView.getAdapter().notifyDataSetChanged();
		layoutManager.scrollToPositionWithOffset(currentPosition - 1, 0);
	}

	public int getCurrentItem() {
		return currentPosition;
	}

	public RecyclerView getRecycleView() {
		return recyclerView;
	}

	private class WheelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			TextView tv = new TextView(parent.getContext());
			tv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			return new RecyclerView.ViewHolder(tv) {};
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			boolean blank = position == 0 || position > count;
			((TextView) holder.itemView).setText(blank ? "" : String.format(Locale.ENGLISH, "%02d", (position - 1) * step));
		}

		@Override
		public int getItemCount() {
			// Two extra blank rows pad the ends; an empty wheel has no rows at all.
			return count == 0 ? 0 : count + 2;
		}
	}
}
