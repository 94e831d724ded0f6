/*
 * Moves the app's settings between TalkingBattery's static fields and the private "TalkingBattery"
 * preferences file. loadOptions reads each key with a default and assigns the matching field.
 * saveOptions writes the fields back under the same keys and commits. The "startup" key is also
 * read by MyStartupIntentReceiver, so its name must stay in step.
 */
package com.lorvavel.talkingbat.android.client;

import android.content.Context;
import android.content.SharedPreferences;

public class OptionsManager {

	private TalkingBattery MAIN_ACTIVITY;

	public OptionsManager(TalkingBattery tb) {
		MAIN_ACTIVITY = tb;
	}

	public void loadOptions() {
		SharedPreferences settings = MAIN_ACTIVITY.getSharedPreferences("TalkingBattery", Context.MODE_PRIVATE);
		
		
		// Defaults apply when a key was never saved. For example, a fresh install gets a low level
		// of 25, shake on, sensitivity 3 and language index 0.
		TalkingBattery.LOW_BATTERY_LEVEL = settings.getInt("level", 25);
		TalkingBattery.SHAKE_TO_RELOAD = settings.getBoolean("shake", true);
		TalkingBattery.ADDITIONAL_MSGS = settings.getBoolean("additional", true);
		TalkingBattery.SHAKER_SENSITIVITY = settings.getInt("shakersens", 3);
		TalkingBattery.NOTIFICATION_CLEAR = settings.getBoolean("notifclear", false);
		TalkingBattery.WRITE_LOG = settings.getBoolean("writelog", false);
		TalkingBattery.AUTO_STARTUP = settings.getBoolean("startup", false);
		TalkingBattery.SELECTED_LANG = settings.getInt("selectedlang", 0);
		
		
	}

	public void saveOptions() {

		SharedPreferences settings = MAIN_ACTIVITY.getSharedPreferences("TalkingBattery", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("level", TalkingBattery.LOW_BATTERY_LEVEL);

		editor.putBoolean("shake", TalkingBattery.SHAKE_TO_RELOAD);
		editor.putBoolean("additional", TalkingBattery.ADDITIONAL_MSGS);
		editor.putInt("shakersens", TalkingBattery.SHAKER_SENSITIVITY);
		editor.putBoolean("notifclear", TalkingBattery.NOTIFICATION_CLEAR);
		editor.putBoolean("writelog", TalkingBattery.WRITE_LOG);
		editor.putBoolean("startup", TalkingBattery.AUTO_STARTUP);
		editor.putInt("selectedlang", TalkingBattery.SELECTED_LANG);
		// commit writes synchronously, so the values are stored before saveOptions returns.
		editor.commit();

	}

}
