/*
 * Prints the level and charging text of the main screen after one sticky broadcast, then every URL
 * playing right after setup. Only media and the battery are simulated.
 */
package com.lorvavel.talkingbat.android.client;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as the phone, which does only the phone's part, and prints what
 * the main screen shows and plays. Not run by the test command:
 * mvn -q test -Dtest=StartExample -Dlevel=15 -Dplugged=0
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Phone.acceptAnyMedia();
		// The system properties level and plugged default to 15 and 0. Any nonzero plugged value
		// sends the AC plug type.
		Phone.battery(Integer.getInteger("level", 15), Integer.getInteger("plugged", 0) != 0);
		TalkingBattery main = Robolectric.buildActivity(TalkingBattery.class).setup().get();
		System.out.println("Level: " + ((TextView) main.findViewById(R.id.batteryLevel)).getText());
		System.out.println("Charging: " + ((TextView) main.findViewById(R.id.batteryCharging)).getText());
		// Reads the list straight after setup, so a follow-up message that starts after the first
		// clip ends is never printed.
		for (String url : Phone.playing()) {
			System.out.println("Played: " + url);
		}
	}
}
