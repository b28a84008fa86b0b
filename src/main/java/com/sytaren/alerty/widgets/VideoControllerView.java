/*
 * Builds in code a bottom bar over a video with a play/pause button, a seek bar on a 0..1000
 * scale, a time label and a full-screen button, and drives the player only through the
 * MediaPlayerControl callbacks. show makes the bar visible, starts a once-per-second progress
 * refresh and schedules an optional hide, all posted to one main-looper handler. Each control
 * checks for a null player, so the view works before setMediaPlayer is called.
 */
package com.sytaren.alerty.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Play/pause, position bar with times, and a full-screen button over a video; it works the player
 * through MediaPlayerControl and hides itself after the time given to show.
 */
public class VideoControllerView extends FrameLayout {

	public interface MediaPlayerControl {
		void start();
		void pause();
		boolean isPlaying();
		int getCurrentPosition();
		int getBufferPercentage();
		int getDuration();
		void seekTo(int pos);
		boolean canSeekForward();
		boolean canSeekBackward();
		boolean canPause();
		boolean isFullScreen();
		void toggleFullScreen();
	}

	private MediaPlayerControl player;
	private final ImageButton pauseButton;
	private final ImageButton fullscreenButton;
	private final SeekBar progress;
	private final TextView time;
	/**
	 * Main-looper handler, so the hide and the progress refresh change views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable hide = new Runnable() {
		public void run() {
			setVisibility(View.GONE);
		}
	};

	private final Runnable showProgress = new Runnable() {
		public void run() {
			setProgress();
			// Reposts itself only while visible and playing; after a pause or hide the loop ends
			// until show posts it again.
			if (getVisibility() == View.VISIBLE && player != null && player.isPlaying())
				handler.postDelayed(this, 1000);
		}
	};

	public VideoControllerView(Context context) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xCC000000);

		pauseButton = new ImageButton(context);
		pauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doPauseResume();
			}
		});
		bar.addView(pauseButton);

		progress = new SeekBar(context);
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// The seek bar value is per-mille of duration, multiplied in long because 1000
				// times a 3,600,000 ms duration would overflow int; e.g. value 250 on 120,000 ms
				// seeks to 30,000 ms.
				if (fromUser && player != null && (player.canSeekForward() || player.canSeekBackward()))
					player.seekTo((int) ((long) player.getDuration() * value / 1000L));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Zero width with weight 1 gives the seek bar all space left by the buttons and time
		// label.
		bar.addView(progress, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		time = new TextView(context);
		time.setTextColor(0xFFFFFFFF);
		bar.addView(time);

		fullscreenButton = new ImageButton(context);
		fullscreenButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		fullscreenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (player != null)
					player.toggleFullScreen();
			}
		});
		bar.addView(fullscreenButton);

		addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		updatePausePlay();
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePausePlay();
	}

	/**
	 * The controller is placed inside this view.
	 */
	public void setAnchorView(ViewGroup view) {
		view.addView(this);
	}

	/**
	 * Shows the controls; they hide after timeout ms, or stay while timeout is 0.
	 */
	public void show(int timeout) {
		setVisibility(View.VISIBLE);
		updatePausePlay();
		// Removing before posting keeps a single progress loop and a single pending hide, so
		// repeated calls restart the timeout instead of stacking.
		handler.removeCallbacks(showProgress);
		handler.post(showProgress);
		handler.removeCallbacks(hide);
		if (timeout != 0)
			handler.postDelayed(hide, timeout);
	}

	public void updatePausePlay() {
		boolean playing = player != null && player.isPlaying();
		pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// Disabled only when the player is playing and cannot pause; with no player it stays
		// enabled and a click does nothing.
		pauseButton.setEnabled(player == null || !playing || player.canPause());
	}

	private void doPauseResume() {
		if (player == null)
			return;
		if (player.isPlaying())
			player.pause();
		else
			player.start();
		updatePausePlay();
		// Timeout 0 cancels any pending hide, so the bar stays up after a tap.
		show(0);
	}

	private void setProgress() {
		if (player == null)
			return;
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// Skipped when duration is 0 or less to avoid dividing by zero; 45,000 of 180,000 ms gives
		// 250.
		if (duration > 0)
			progress.setProgress((int) (1000L * position / duration));
		// Buffer percent 0..100 times 10 fits the same 0..1000 scale.
		progress.setSecondaryProgress(player.getBufferPercentage() * 10);
		time.setText(stringForTime(position) + " / " + stringForTime(duration));
	}

	private static String stringForTime(int ms) {
		// Negative values clamp to 0; minutes are not wrapped into hours, so 3,725,000 ms prints
		// 62:05.
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
	}
}
