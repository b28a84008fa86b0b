/*
 * Edits the alert message and the auto-answer switch: the switch is saved on every change, while
 * the message is saved only in onPause.
 */
package com.sytaren.alerty.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.sytaren.alerty.comm.AlertySettingsMgr;

import eu.alerty.enterprise.R;

/**
 * How help reaches the user: the message sent to the contacts with an alert (empty = the default
 * text) and answering calls automatically during an alert.
 */
public class SettingsHelpActivity extends Activity {
	private AlertySettingsMgr settingsMgr;
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_help);
		settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());

		message = (EditText) findViewById(R.id.help_message);
		message.setText(settingsMgr.getEmergencyMessage());

		Switch autoAnswer = (Switch) findViewById(R.id.help_auto_answer);
		autoAnswer.setChecked(settingsMgr.getAutoAnswer());
		// Each toggle is written immediately, so the switch needs no separate save step.
		autoAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settingsMgr.setAutoAnswer(isChecked);
			}
		});
	}

	@Override
	protected void onPause() {
		String text = message.getText().toString().trim();
		// Saving in onPause covers leaving by back, home or another screen. The text is trimmed
		// and an empty result is stored as null; for example, three spaces become null.
		settingsMgr.setEmergencyMessage(text.length() == 0 ? null : text);
		super.onPause();
	}
}
