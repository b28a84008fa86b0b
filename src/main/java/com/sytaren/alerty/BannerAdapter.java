/*
 * Keeps the ordered list of banners on the home screen and binds each one to a text row. Typed
 * banners, at most one per type, are added at the end and removed by type. Alert banners come
 * through the presenter callbacks, are posted to the main thread and go to the front. RecyclerView
 * adapters must be changed on the main thread, so addBanner and removeBanner need callers there
 * too. A tap calls back into AlertScreenPS by banner kind.
 */
package com.sytaren.alerty;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytaren.alerty.comm.AlertInfo;
import com.sytaren.alerty.comm.AlertManagerPresenter;

import eu.alerty.enterprise.R;

import java.util.ArrayList;

/**
 * The banners on the home screen: follow-me state, man-down and timer reminders, and one banner
 * per incoming alert (as AlertManager's presenter). Tapping a banner opens what it tells of.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerHolder> implements AlertManagerPresenter {

	public enum BannerType {
		BANNER_TYPE_FOLLOWME,
		BANNER_TYPE_FOLLOWME_ACCEPTED,
		BANNER_TYPE_FOLLOWME_RECEIVED,
		BANNER_TYPE_MANDOWN,
		BANNER_TYPE_TIMER
	}

	private static class Banner {
		BannerType type;		// null for an alert banner
		String text;
		/**
		 * Set only for alert banners and matched by identity on removal.
		 */
		AlertInfo alert;
	}

	static class BannerHolder extends RecyclerView.ViewHolder {
		TextView text;

		BannerHolder(View v) {
			super(v);
			text = (TextView) v.findViewById(R.id.banner_text);
		}
	}

	private final AlertScreenPS activity;
	private final ArrayList<Banner> banners = new ArrayList<>();
	/**
	 * Lets the presenter callbacks be called from any thread while the list is only touched on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BannerAdapter(AlertScreenPS activity) {
		this.activity = activity;
	}

	/**
	 * Shows the banner of this type, replacing one of the same type; text is a name where the
	 * type has one.
	 */
	public void addBanner(BannerType type, String text) {
		// Removing first keeps one banner per type. Adding FOLLOWME twice leaves a single FOLLOWME
		// banner, at the end, with the newer text.
		removeBanner(type);
		Banner b = new Banner();
		b.type = type;
		b.text = text;
		banners.add(b);
		notifyItemInserted(banners.size() - 1);
	}

	public void removeBanner(BannerType type) {
		for (int i = 0; i < banners.size(); i++) {
			// A null type would match the first alert banner, since alert banners have no type.
			if (banners.get(i).type == type) {
				banners.remove(i);
				notifyItemRemoved(i);
				// Stops at the first match, which is enough while addBanner keeps one banner per
				// type.
				return;
			}
		}
	}

	@Override
	public void addAlarmBanner(final AlertInfo alertInfo) {
		handler.post(new Runnable() {
			public void run() {
				Banner b = new Banner();
				b.alert = alertInfo;
				b.text = alertInfo.userName;
				// New alerts go to the top and push the typed banners down.
				banners.add(0, b);
				notifyItemInserted(0);
			}
		});
	}

	@Override
	public void removeAlarmBanner(final AlertInfo alertInfo) {
		handler.post(new Runnable() {
			public void run() {
				for (int i = 0; i < banners.size(); i++) {
					// Matches by identity, so the same AlertInfo object that was added must be
					// passed.
					if (banners.get(i).alert == alertInfo) {
						banners.remove(i);
						notifyItemRemoved(i);
						return;
					}
				}
			}
		});
	}

	@NonNull
	@Override
	public BannerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new BannerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull BannerHolder holder, int position) {
		final Banner b = banners.get(position);
		// A missing text shows as empty; for FOLLOWME an empty name picks the unnamed wording.
		String name = b.text != null ? b.text : "";
		if (b.type == null) {
			holder.text.setText(activity.getString(R.string.banner_alert, name));
		} else {
			switch (b.type) {
			case BANNER_TYPE_FOLLOWME: holder.text.setText(name.length() > 0 ? activity.getString(R.string.banner_followme, name) : activity.getString(R.string.banner_followme_unnamed)); break;
			case BANNER_TYPE_FOLLOWME_ACCEPTED: holder.text.setText(R.string.banner_followme_accepted); break;
			case BANNER_TYPE_FOLLOWME_RECEIVED: holder.text.setText(activity.getString(R.string.banner_followme_received, name)); break;
			case BANNER_TYPE_MANDOWN: holder.text.setText(R.string.banner_mandown); break;
			case BANNER_TYPE_TIMER: holder.text.setText(R.string.banner_timer); break;
			}
		}
		// Set again on every bind because holders are reused for other banners; the listener keeps
		// this bind's banner.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MANDOWN and TIMER banners have no tap action.
				if (b.type == null) {
					activity.showAlert(b.alert);
				} else if (b.type == BannerType.BANNER_TYPE_FOLLOWME || b.type == BannerType.BANNER_TYPE_FOLLOWME_ACCEPTED) {
					// stopping follow-me asks for the PIN
					activity.addFollowmePin();
				} else if (b.type == BannerType.BANNER_TYPE_FOLLOWME_RECEIVED) {
					activity.startFollowMeReceived();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return banners.size();
	}
}
