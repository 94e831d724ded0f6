/*
 * Tests the main screen. It shows the level and charging state with colours and speaks a low level
 * followed by a time-of-day message. It must not block while speech loads. It hands the work to
 * TBService and takes it back on resume. On boot with the startup preference set, it starts the
 * service once per process. Battery state arrives through sticky broadcasts from Phone, saved
 * settings sit in the TalkingBattery preferences file, and the static ALREADY_STARTED carries the
 * once-per-process state.
 */
package com.lorvavel.talkingbat.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TalkingBatteryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Phone.acceptAnyMedia();
		// This static survives from one test to the next, so it is reset to make each test behave
		// as a fresh process.
		TalkingBattery.ALREADY_STARTED = false;
	}

	private String text(TalkingBattery main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int color(TalkingBattery main, int id) {
		return ((TextView) main.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void mainScreenShowsLevelAndChargingAndOpensTheOtherScreens() {
		// Saves 30 as the low level, which is why 30 % below turns both texts red.
		app.getSharedPreferences("TalkingBattery", Context.MODE_PRIVATE).edit().putInt("level", 30).commit();
		Phone.battery(80, true);
		TalkingBattery main = Robolectric.buildActivity(TalkingBattery.class).setup().get();
		assertEquals("80%", text(main, R.id.batteryLevel));
		assertEquals(app.getColor(R.color.text_light), color(main, R.id.batteryLevel));
		assertEquals(app.getString(R.string.battery_charging), text(main, R.id.batteryCharging));
		assertEquals(app.getColor(R.color.text_dark), color(main, R.id.batteryCharging));

		Phone.battery(30, false);
		assertEquals("30%", text(main, R.id.batteryLevel));
		assertEquals(app.getColor(R.color.text_dark_red), color(main, R.id.batteryLevel));
		assertEquals(app.getString(R.string.battery_charging_not), text(main, R.id.batteryCharging));
		assertEquals(app.getColor(R.color.text_dark_red), color(main, R.id.batteryCharging));

		main.findViewById(R.id.ImageButton02).performClick();
		assertEquals(Options.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.imgAppList).performClick();
		assertEquals(AppList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lowLevelSpeaksTheLevelThenTheTimeOfDay() {
		Phone.clockAt(12);
		Phone.battery(80, false);
		Robolectric.buildActivity(TalkingBattery.class).setup();
		// 80 is above the default low level, so nothing is spoken.
		assertTrue(Phone.playing().isEmpty());

		Phone.battery(15, false);
		List<String> playing = Phone.playing();
		assertEquals(1, playing.size());
		// English speech carries no tl parameter on this screen.
		assertTrue(playing.get(0).startsWith(Phone.TTS + "q=") && playing.get(0).contains("15"));

		// After 1 s the 1 s clip has ended. With the clock at 12:30, the follow-up mentions noon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		playing = Phone.playing();
		assertEquals(1, playing.size());
		assertTrue(playing.get(0).startsWith(Phone.TTS + "q=") && playing.get(0).contains("noon"));
	}

	@Test
	public void slowSpeechPlaysOnceLoadedWithoutHoldingTheScreen() {
		Phone.clockAt(12);
		Phone.acceptAnyMedia(5000);
		Phone.battery(80, false);
		Robolectric.buildActivity(TalkingBattery.class).setup();
		long start = SystemClock.uptimeMillis();
		Phone.battery(15, false);
		// The broadcast returns before the 5 s load ends, so the screen is never held.
		assertTrue(SystemClock.uptimeMillis() - start < 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Phone.playing().get(0).contains("15"));

		// The follow-up also loads for 5 s, and starting it must not hold the screen either.
		start = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(SystemClock.uptimeMillis() - start < 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Phone.playing().get(0).contains("noon"));
	}

	@Test
	public void speechThatCannotLoadPlaysNothing() {
		Phone.clockAt(12);
		Phone.battery(80, false);
		TalkingBattery main = Robolectric.buildActivity(TalkingBattery.class).setup().get();
		String msg = main.getString(R.string.battery_msg).replace("{LEVEL}", "15");
		// setDataSource for exactly this URL throws, so the level message never reaches the
		// started state.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Phone.TTS + "q=" + URLEncoder.encode(msg)),
				new IOException("offline"));
		Phone.battery(15, false);
		assertTrue(Phone.playing().isEmpty());
	}

	@Test
	public void serviceButtonHandsOverToTheServiceUntilTheScreenComesBack() {
		Phone.battery(80, false);
		ActivityController<TalkingBattery> controller = Robolectric.buildActivity(TalkingBattery.class).setup();
		TalkingBattery main = controller.get();
		// Setting up the screen stops the service, so work returns to the screen whenever it is
		// shown.
		assertNotNull(shadowOf(main).getNextStoppedService());

		main.findViewById(R.id.ImageButton01).performClick();
		assertSame(main, TBService.MAIN_ACTIVITY);
		assertEquals(TBService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(main).isTaskMovedToBack());
		Phone.battery(70, false);
		// While the service has the work, the screen ignores new broadcasts and still shows 80 %.
		assertEquals("80%", text(main, R.id.batteryLevel));

		// Resuming stops the service again and reads the sticky 70 % broadcast.
		controller.pause().resume();
		assertEquals(TBService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals("70%", text(main, R.id.batteryLevel));
	}

	@Test
	public void bootWithStartupOnStartsTheServiceOncePerProcess() {
		// Without the startup preference, boot opens nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.getSharedPreferences("TalkingBattery", Context.MODE_PRIVATE).edit().putBoolean("startup", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		// The boot receiver marks the opened screen with the startup extra.
		assertTrue(opened.getBooleanExtra("startup", false));

		Phone.battery(80, false);
		TalkingBattery main = Robolectric.buildActivity(TalkingBattery.class, opened).setup().get();
		assertEquals(TBService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(main).isTaskMovedToBack());

		// ALREADY_STARTED was set by the first start, so the same intent starts no service and
		// only shows the level.
		TalkingBattery again = Robolectric.buildActivity(TalkingBattery.class, opened).setup().get();
		assertNull(shadowOf(again).getNextStartedService());
		assertEquals("80%", text(again, R.id.batteryLevel));
	}
}
