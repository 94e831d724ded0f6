/*
 * Stands in for the phone in tests. It sends the sticky battery broadcast, feeds the Robolectric
 * media player a fixed clip for any URL, and lists the URLs currently playing. It also moves the
 * default time zone so the local clock reads a chosen hour. All of its state is static and shared
 * within a test run, so acceptAnyMedia must be called first to reset the player list.
 */
package com.lorvavel.talkingbat.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part in the tests and the start example: the sticky battery broadcast, a media
 * player that accepts any URL, the URLs being played, and the hour of day.
 */
final class Phone {

	/**
	 * The speech URL prefix the app is expected to build. The tests append the query to it and
	 * compare whole URLs.
	 */
	static final String TTS = "http://translate.google.com/translate_tts?";

	/**
	 * Holds every player created since the last acceptAnyMedia, in creation order.
	 */
	static final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** Each URL plays for 1 s once it has loaded after loadMillis; a wrong call errors, as on the phone. */
	static void acceptAnyMedia(int loadMillis) {
		players.clear();
		// Every source reports a duration of 1000 ms and a preparation delay of loadMillis.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, loadMillis));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
	}

	static void acceptAnyMedia() {
		acceptAnyMedia(0);
	}

	static void battery(int level, boolean plugged) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		// Sticky, so a screen or service that registers later still receives the latest level. The
		// idle delivers the broadcast to current receivers at once.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the default time zone so that the local time is now hour:30. */
	static void clockAt(int hour) {
		ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
		// Shifting by 720 before the floorMod keeps the offset between -720 and 719 minutes. For
		// hour 12 at 09:45 UTC: 750 - 585 = 165, plus 720 is 885, mod 1440 is 885, minus 720 is
		// 165. That gives UTC+2:45, and the local time becomes 12:30.
		int minutes = Math.floorMod(hour * 60 + 30 - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720;
		TimeZone.setDefault(new SimpleTimeZone(minutes * 60000, "clock"));
	}

	static List<String> playing() {
		List<String> urls = new ArrayList<String>();
		for (ShadowMediaPlayer player : players) {
			// A clip that has run its 1 s ends in a later state, so it drops out of the list. That
			// is how the tests see silence after idling.
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				// The URL string sits in a private field of the shadow's DataSource.
				urls.add(ReflectionHelpers.getField(player.getDataSource(), "dataSource"));
			}
		}
		return urls;
	}
}
