/*
 * Opens the TalkingBattery activity when a broadcast arrives, but only if the "startup" preference
 * saved by OptionsManager is true; otherwise it does nothing.
 */
package com.lorvavel.talkingbat.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MyStartupIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences settings = context.getSharedPreferences("TalkingBattery", Context.MODE_PRIVATE);
		boolean start = settings.getBoolean("startup", false);
		if (start) {
			Intent myStarterIntent = new Intent(context, TalkingBattery.class);
			// NEW_TASK is required to start an activity from a receiver's context, which is not an
			// activity. The bundle marks this launch with startup=true.
			myStarterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle b = new Bundle();
			b.putBoolean("startup", true);
			myStarterIntent.putExtras(b); // Put extras into the intent as usual
			context.startActivity(myStarterIntent);
		}
	}
}
