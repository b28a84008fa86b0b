/*
 * Binds three motion settings to controls, each saved as soon as the user changes it: a seek bar
 * for the impact level, a radio group for the tilt level, and a switch that turns tilt on and off
 * and enables or disables the radio group with it.
 */
package com.sytaren.alerty.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import com.sytaren.alerty.comm.AlertySettingsMgr;

import eu.alerty.enterprise.R;

/**
 * Man-down sensitivity, read by MandownHandler: the impact level (force threshold; lower is more
 * sensitive) and the tilt detection with its angle levels 0, 100 and 200.
 */
public class SettingsMotionActivity extends Activity {
	private static final int MOTION_LEVEL_MIN = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_motion);
		final AlertySettingsMgr settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());

		SeekBar level = (SeekBar) findViewById(R.id.motion_level);
		// The bar runs from 0 to 18 and maps to levels 2 to 20 by adding MOTION_LEVEL_MIN; for
		// example, a stored level 5 shows as progress 3, and progress 3 saves 5 again.
		level.setMax(20 - MOTION_LEVEL_MIN);
		level.setProgress((int) settingsMgr.getMotionlevel() - MOTION_LEVEL_MIN);
		level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only changes made by the user are saved; changes made by code are not.
				if (fromUser)
					settingsMgr.setMotionLevel(progress + MOTION_LEVEL_MIN);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final RadioGroup tiltLevel = (RadioGroup) findViewById(R.id.motion_tilt_level);
		// Any stored value other than 100 or 200 is shown as level 0.
		switch (settingsMgr.getTiltLevel()) {
		case 100: tiltLevel.check(R.id.motion_tilt_100); break;
		case 200: tiltLevel.check(R.id.motion_tilt_200); break;
		default: tiltLevel.check(R.id.motion_tilt_0); break;
		}
		tiltLevel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				settingsMgr.setTiltLevel(checkedId == R.id.motion_tilt_200 ? 200 : checkedId == R.id.motion_tilt_100 ? 100 : 0);
			}
		});

		Switch tilt = (Switch) findViewById(R.id.motion_tilt);
		tilt.setChecked(settingsMgr.getTiltEnabled());
		tiltLevel.setEnabled(tilt.isChecked());
		tilt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settingsMgr.setTiltEnabled(isChecked);
				tiltLevel.setEnabled(isChecked);
			}
		});
	}
}
