/*
 * Checks how TalkingBattery's static settings move through saved preferences. The first test
 * starts with nothing saved and sees the defaults overwrite whatever the statics held. The second
 * test changes settings on the Options screen, clobbers the statics, and restarts the main screen
 * to show the values came back from storage. Both tests rely on the main activity loading the
 * statics when it is set up.
 */
package com.lorvavel.talkingbat.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@Test
	public void nothingSavedLoadsTheDefaults() {
		// Each value differs from its default, so every assertion below proves that the load
		// replaced it.
		TalkingBattery.LOW_BATTERY_LEVEL = 99;
		TalkingBattery.SHAKE_TO_RELOAD = false;
		TalkingBattery.ADDITIONAL_MSGS = false;
		TalkingBattery.SHAKER_SENSITIVITY = 9;
		TalkingBattery.NOTIFICATION_CLEAR = true;
		TalkingBattery.WRITE_LOG = true;
		TalkingBattery.AUTO_STARTUP = true;
		TalkingBattery.SELECTED_LANG = 5;
		Robolectric.buildActivity(TalkingBattery.class).setup();
		assertEquals(25, TalkingBattery.LOW_BATTERY_LEVEL);
		assertTrue(TalkingBattery.SHAKE_TO_RELOAD && TalkingBattery.ADDITIONAL_MSGS);
		assertEquals(3, TalkingBattery.SHAKER_SENSITIVITY);
		assertFalse(TalkingBattery.NOTIFICATION_CLEAR || TalkingBattery.WRITE_LOG || TalkingBattery.AUTO_STARTUP);
		assertEquals(0, TalkingBattery.SELECTED_LANG);
	}

	@Test
	public void everyChangeSavesAllSettingsForTheNextStart() {
		// Loads the defaults first. The level of 40 is then set only in memory, and Options must
		// show it from the static.
		Robolectric.buildActivity(TalkingBattery.class).setup();
		TalkingBattery.LOW_BATTERY_LEVEL = 40;
		Options options = Robolectric.buildActivity(Options.class).setup().get();
		SeekBar shaker = options.findViewById(R.id.SeekBar02);
		Spinner lang = options.findViewById(R.id.Spinner01);
		assertEquals(40, ((SeekBar) options.findViewById(R.id.SeekBar01)).getProgress());
		assertEquals("40 %", ((TextView) options.findViewById(R.id.tvBatteryLevel)).getText().toString());
		// Sensitivity 3, the default, shows as Geek on the slider label. Progress 9 below shows
		// Headbanger.
		assertEquals("Geek", ((TextView) options.findViewById(R.id.txt01)).getText().toString());
		assertEquals(8, lang.getCount());

		shaker.setProgress(9);
		assertEquals("Headbanger", ((TextView) options.findViewById(R.id.txt01)).getText().toString());
		lang.setSelection(6);
		// The spinner reports the selection through the main looper, so the looper must idle
		// before the next step.
		shadowOf(Looper.getMainLooper()).idle();
		// One click is enough to save every setting, the slider and spinner changes included. The
		// reload below proves that.
		options.findViewById(R.id.CheckBox04).performClick();

		// Wipes the statics so the values asserted after the reload can only come from what was
		// saved.
		TalkingBattery.SHAKER_SENSITIVITY = 0;
		TalkingBattery.SELECTED_LANG = 0;
		TalkingBattery.WRITE_LOG = false;
		TalkingBattery.LOW_BATTERY_LEVEL = 0;
		Robolectric.buildActivity(TalkingBattery.class).setup();
		assertEquals(9, TalkingBattery.SHAKER_SENSITIVITY);
		assertEquals(6, TalkingBattery.SELECTED_LANG);
		assertTrue(TalkingBattery.WRITE_LOG);
		assertEquals(40, TalkingBattery.LOW_BATTERY_LEVEL);
		// CheckBox01 was never clicked, so it still shows the value set when Options was built.
		assertTrue(((CheckBox) options.findViewById(R.id.CheckBox01)).isChecked());
	}
}
