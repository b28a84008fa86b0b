/*
 * Checks that an ItemListAdapter subclass feeds a real ListView and that a null item list leaves
 * the list empty. The anonymous subclass supplies only getView and getItemId and shows each item
 * as the text of a TextView. After each data change the test lays the list out on a fixed 480x800
 * area, so the ListView creates one child view for each row that fits.
 */
package com.peldevo.library.lists;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest {

	/**
	 * Both steps are needed: measure sets the size, and the ListView adds its children during
	 * layout.
	 */
	private static void layout(ListView lv) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
	}

	@Test
	public void feedsListViewAndEmptiesOnNullList() {
		Context ctx = ApplicationProvider.getApplicationContext();
		ItemListAdapter<String> adapter = new ItemListAdapter<String>(ctx, null) {
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
				tv.setText(getItem(position));
				return tv;
			}
			@Override public long getItemId(int position) { return position; }
		};
		ListView lv = new ListView(ctx);
		lv.setAdapter(adapter);

		adapter.setItemList(Arrays.asList("first", "second"));
		// The test notifies itself before relayout so the ListView rereads the item count.
		adapter.notifyDataSetChanged();
		layout(lv);
		assertEquals(2, lv.getChildCount());
		assertEquals("second", ((TextView) lv.getChildAt(1)).getText().toString());

		// The cast fixes which setItemList signature the null literal binds to.
		adapter.setItemList((java.util.List<String>) null);
		adapter.notifyDataSetChanged();
		layout(lv);
		// With a null list the adapter reports no rows, so layout removes every child.
		assertEquals(0, lv.getChildCount());
	}
}
