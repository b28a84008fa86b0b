/*
 * Checks two settings screens: the motion screen stores its sensitivity and tilt choices and a new
 * screen shows them again, and the help screen stores a trimmed emergency message and auto-answer
 * when paused, with a blank message stored as null.
 */
package com.sytaren.alerty.settings;

import static com.sytaren.alerty.settings.SettingsApp.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.sytaren.alerty.AppHost;

import eu.alerty.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppHost.class)
public class SettingsMotionHelpTest {

	@Test
	public void motionSensitivityIsStoredForManDown() {
		SettingsApp.signIn("motion@example.org", "+3616666666");
		SettingsMotionActivity motion = Robolectric.buildActivity(SettingsMotionActivity.class).setup().get();
		SeekBar level = motion.findViewById(R.id.motion_level);
		level.setProgress(8);
		// The listener is called directly with fromUser true, as a drag by the user would report
		// it.
		shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 8, true);
		((Switch) motion.findViewById(R.id.motion_tilt)).performClick();
		((RadioButton) motion.findViewById(R.id.motion_tilt_200)).performClick();
		// Progress 8 is stored as motion level 10, while the new screen below shows 8 again, so
		// the screen maps between the two scales.
		assertEquals(10f, settings().getMotionlevel(), 0f);
		assertTrue(settings().getTiltEnabled());
		assertEquals(200, settings().getTiltLevel());

		SettingsMotionActivity again = Robolectric.buildActivity(SettingsMotionActivity.class).setup().get();
		assertEquals(8, ((SeekBar) again.findViewById(R.id.motion_level)).getProgress());
		assertTrue(((RadioButton) again.findViewById(R.id.motion_tilt_200)).isChecked());
	}

	@Test
	public void helpMessageAndAutoAnswerAreStored() {
		SettingsApp.signIn("help@example.org", "+3617777777");
		ActivityController<SettingsHelpActivity> help = Robolectric.buildActivity(SettingsHelpActivity.class).setup();
		((EditText) help.get().findViewById(R.id.help_message)).setText("  Call me on the landline  ");
		help.get().findViewById(R.id.help_auto_answer).performClick();
		// Pausing stores the fields; the text set above has spaces at both ends and is expected
		// trimmed.
		help.pause();
		assertEquals("Call me on the landline", settings().getEmergencyMessage());
		assertTrue(settings().getAutoAnswer());

		// an emptied message goes back to the default text
		help.resume();
		((EditText) help.get().findViewById(R.id.help_message)).setText(" ");
		help.pause();
		// A message of a single space is stored as null, not as an empty string.
		assertNull(settings().getEmergencyMessage());
	}
}
