/*
 * Displays Video items as history rows with a title, a date and an optional description. Each row
 * view is tagged with its current Video, and its click listener, attached once when the view is
 * inflated, passes that tag to the display delegate.
 */
package com.sytaren.alerty.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldevo.library.lists.ItemListAdapter;

import eu.alerty.enterprise.R;

public class PreviousAlertsListAdapter extends ItemListAdapter<Video>
{

	public PreviousAlertsListAdapter(Context context, ItemListAdapter.ItemDisplayDelegate itemDisplayDelegate)
	{
		super(context, itemDisplayDelegate);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflation and the listener happen only for new views; because the listener reads the
			// tag at click time, a recycled row reports the item it now shows.
			convertView = inflater.inflate(R.layout.list_history_item, parent, false);
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (itemDisplayDelegate != null)
						itemDisplayDelegate.displayItem(view, view.getTag());
				}
			});
		}

		Video current = getItem(position);
		TextView tvVideoName = (TextView) convertView.findViewById(R.id.TVVideoName);
		TextView tvVideoDescription = (TextView) convertView.findViewById(R.id.TVVideoDescription);
		TextView tvVideoDate = (TextView) convertView.findViewById(R.id.TVVideoDate);

		tvVideoName.setText(current.getVideoTitle());
		tvVideoDate.setText(current.getVideoDate());
		tvVideoDescription.setText((current.getVideoDescription() == null) ? "" : current.getVideoDescription());
		// A null description hides its view entirely instead of leaving an empty line.
		tvVideoDescription.setVisibility((current.getVideoDescription() == null) ? View.GONE : View.VISIBLE);
		convertView.setTag(current);
		
		return (convertView);
	}

	@Override
	public long getItemId(int arg0)
	{
		// Every row reports id 0.
		return 0;
	}
}
