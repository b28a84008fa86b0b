/*
 * Plays a video from the URL passed in the K_VIDEO_URL extra in a VideoView, with a
 * VideoControllerView overlay. Tapping the video shows or hides the controls. The playback
 * position is kept in a field: it is saved in onPause and restored in onResume, and it also goes
 * through the saved instance state under the key "Position". The controller drives the VideoView
 * through an adapter that reports no forward or backward seeking, always claims full screen, and
 * leaves the screen through the back action when full screen is toggled.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sytaren.alerty.widgets.VideoControllerView;

import eu.alerty.enterprise.R;

public class VideoViewActivity extends Activity {
	public static final String K_VIDEO_URL = "K_VIDEO_URL";
	
	private VideoView videoViewActivity;
	private VideoControllerView mediaControls;
	private int position = 0;
	private boolean autoPlay;
	/**
	 * Value passed to the controller's show call each time the video is ready.
	 */
	private final int VISIBLE_TIME = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		
		videoViewActivity = (VideoView) findViewById(R.id.videoViewActivity);
		videoViewActivity.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press itself toggles the controls and is consumed; other touch actions
				// go on to the view.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(mediaControls.getVisibility() == View.VISIBLE)
						mediaControls.setVisibility(View.GONE);
					else
						mediaControls.setVisibility(View.VISIBLE);
					return true;
				}
				return false;
			}
		});
		
		try {
			Intent intent = getIntent(); 
			String videoURL = intent.getStringExtra(K_VIDEO_URL);
			position = 0;
			// autoPlay is only ever set to false in this code, so after preparing, playback starts
			// only from position 0.
			autoPlay = false;
			videoViewActivity.setVideoURI(Uri.parse(videoURL)); 
		}
		catch (Exception e) {
			Log.e("Error", e.getMessage());
		}
		
		videoViewActivity.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Goes back to the last kept position; at 0 playback starts, otherwise the video
				// stays paused there.
				videoViewActivity.seekTo(position);
				if(position == 0 || autoPlay)
					videoViewActivity.start();
				else
					videoViewActivity.pause();
				// Guards against the prepared callback coming before setupControler has created
				// the controls.
				if(mediaControls != null) {
					mediaControls.updatePausePlay();
					mediaControls.show(VISIBLE_TIME);
				}
			}
		});

		this.setupControler();
	}
	
	@Override
	protected void onPause() {
       super.onPause();
       if(videoViewActivity != null) {
	       // Remembers where playback stopped so onResume and the prepared callback can return to
	       // it.
	       position = videoViewActivity.getCurrentPosition();
	       videoViewActivity.pause();
       }
    }

    @Override
    protected void onResume() {
       super.onResume();
       if(videoViewActivity != null) {
	       videoViewActivity.seekTo(position);
	       videoViewActivity.resume();
       }
    }

    @Override 
    public void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    } 
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Position is read from the player at save time and restored into the field by
      // onRestoreInstanceState.
      savedInstanceState.putInt("Position", videoViewActivity.getCurrentPosition());
      videoViewActivity.pause();
    } 

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      position = savedInstanceState.getInt("Position");
      videoViewActivity.seekTo(position);
    } 
	
	/**
	 * Builds the controller, pins it to the bottom of the container view and connects it to the
	 * VideoView through the player control adapter.
	 */
	private void setupControler() {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		mediaControls = new VideoControllerView(this);
		mediaControls.setAnchorView((ViewGroup) findViewById(R.id.linearLayoutVideoViewContainer));
		mediaControls.setLayoutParams(layoutParams);
		mediaControls.setMediaPlayer(new VideoControllerView.MediaPlayerControl() {
			@Override
			public void start() {
				videoViewActivity.start();
			}
			
			@Override
			public void pause() {
				videoViewActivity.pause();
			}
			
			@Override
			public boolean isPlaying() {
				return videoViewActivity.isPlaying();
			}
			
			@Override
			public int getCurrentPosition() {
				return videoViewActivity.getCurrentPosition();
			}
			
			@Override
			public int getBufferPercentage() {
				return videoViewActivity.getBufferPercentage();
			}
			
			@Override
			public int getDuration() {
				return videoViewActivity.getDuration();
			}
			
			@Override
			public void seekTo(int pos) {
				videoViewActivity.seekTo(pos);
			}
			
			// The controller is told that seeking forward and backward are both unavailable.
			@Override
			public boolean canSeekForward() {
				return false; 
			}
			
			@Override
			public boolean canSeekBackward() {
				return false; 
			}
			
			@Override
			public boolean canPause() {
				return videoViewActivity.canPause();
			}

			@Override
			public boolean isFullScreen() {
				return true;
			}

			@Override
			public void toggleFullScreen() {
				// Leaving full screen means leaving this screen, so the toggle acts as the back
				// button.
				onBackPressed();
			}
		});
		mediaControls.show(0);
	}
}
