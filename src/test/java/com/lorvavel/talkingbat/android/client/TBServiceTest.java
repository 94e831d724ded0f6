/*
 * Tests TBService, the background part that speaks, notifies, reacts to shakes and logs after the
 * main screen hands over. setUp opens the main screen and clicks the service button to capture the
 * intent it starts. It also adds an accelerometer so the service's ShakeListener has a sensor to
 * register with. Each test sets TalkingBattery statics, and start saves them, sends the battery
 * broadcast, and builds the service from the captured intent. Outcomes are read from the media
 * shadows through Phone, from the notification shadow, from sensor listeners, and from the log
 * file.
 */
package com.lorvavel.talkingbat.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class TBServiceTest {

	private TalkingBattery main;
	private Intent startedService;
	/**
	 * Added to the shadow sensor manager in setUp, before any service exists, so registration in
	 * the ShakeListener constructor finds it.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ShadowSensorManager sensors;

	/** The main screen, with the saved defaults loaded, hands over to the service. */
	@Before
	public void setUp() {
		Phone.acceptAnyMedia();
		Phone.battery(80, false);
		main = Robolectric.buildActivity(TalkingBattery.class).setup().get();
		main.findViewById(R.id.ImageButton01).performClick();
		startedService = shadowOf(main).getNextStartedService();
		sensors = shadowOf((SensorManager) main.getSystemService(SensorManager.class));
		sensors.addSensor(accelerometer);
	}

	/** Saves the statics the test set, as Options does, and lets the phone start the service. */
	private TBService start(int level, boolean plugged) {
		TalkingBattery.mOptionsManager.saveOptions();
		Phone.battery(level, plugged);
		// The broadcast is sticky and sent before create, so the service sees this level as soon
		// as it registers.
		return Robolectric.buildService(TBService.class, startedService).create().startCommand(0, 1).get();
	}

	private String message(int id, int level) {
		// Builds the expected text from a string resource whose {LEVEL} placeholder the app fills
		// in. For example, level 25 replaces {LEVEL} with 25.
		return main.getString(id).replace("{LEVEL}", Integer.toString(level));
	}

	private void shake(float acceleration) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { acceleration, 0, 0 }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void lowAndUnpluggedSpeaksAndNotifiesUntilCleared() {
		TalkingBattery.NOTIFICATION_CLEAR = true;
		TBService service = start(25, false);
		String msg = message(R.string.battery_msg, 25);
		// At 25 % and unplugged, the default low level of 25 is reached. English speech carries
		// tl=en.
		assertEquals(Collections.singletonList(Phone.TTS + "tl=en&q=" + URLEncoder.encode(msg)), Phone.playing());

		NotificationManager manager = service.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getNotification(111112345);
		assertEquals(R.drawable.iconstatus, notification.icon);
		assertEquals(msg, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(TalkingBattery.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// With NOTIFICATION_CLEAR on, the notification is gone after 20 s of looper time.
		idleFor(20);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void slowSpeechPlaysOnceLoadedWithoutHoldingTheBroadcast() {
		Phone.acceptAnyMedia(5000);
		long before = SystemClock.uptimeMillis();
		start(15, false);
		// The 5 s load must not delay start, so less than 5 s of uptime passes inside it.
		assertTrue(SystemClock.uptimeMillis() - before < 5000);
		idleFor(5);
		assertTrue(Phone.playing().get(0).contains("15"));
	}

	@Test
	public void selectedLanguageGivesItsMessageAndTlCodeAndNoFollowUp() {
		Phone.clockAt(12);
		TalkingBattery.SELECTED_LANG = 1;
		start(15, false);
		assertEquals(Collections.singletonList(Phone.TTS + "tl=es&q=" + URLEncoder.encode(message(R.string.battery_msg_es, 15))),
				Phone.playing());
		idleFor(1);
		// The 1 s clip has ended and nothing follows it. The noon follow-up plays only for
		// English.
		assertTrue(Phone.playing().isEmpty());
	}

	@Test
	public void englishFollowUpAtNoon() {
		Phone.clockAt(12);
		start(15, false);
		idleFor(1);
		// The follow-up URL has no tl parameter, unlike the English level message.
		assertEquals(Collections.singletonList(Phone.TTS + "q=" + URLEncoder.encode(main.getString(R.string.battery_msg_noon))),
				Phone.playing());
	}

	@Test
	public void pluggedStaysSilentUnlessShakenAndHasNoFollowUp() {
		Phone.clockAt(12);
		start(15, true);
		assertTrue(Phone.playing().isEmpty());
		// The default sensitivity 3 needs a force of 8, and 30.19 easily passes. Shaking speaks
		// even while plugged.
		shake(40);
		assertEquals(1, Phone.playing().size());
		idleFor(1);
		assertTrue(Phone.playing().isEmpty());
	}

	@Test
	public void whileTalkingBroadcastsAreIgnoredForAtMost15Seconds() {
		TalkingBattery.ADDITIONAL_MSGS = false;
		start(15, false);
		// Level 14 arrives while the first clip is still playing and produces nothing new.
		Phone.battery(14, false);
		List<String> playing = Phone.playing();
		assertEquals(1, playing.size());
		assertTrue(playing.get(0).contains("15"));

		// After 15 s speech is over, and with ADDITIONAL_MSGS off no follow-up plays, so level 13
		// speaks again.
		idleFor(15);
		assertTrue(Phone.playing().isEmpty());
		Phone.battery(13, false);
		assertTrue(Phone.playing().get(0).contains("13"));
	}

	@Test
	public void shakeForcesTheMessageAsHardAsTheSensitivityAsks() {
		// 80 is above the default low level of 25, so the start is silent.
		TBService service = start(80, false);
		assertTrue(Phone.playing().isEmpty());
		TalkingBattery.SHAKER_SENSITIVITY = 9;
		// The sensitivity is read at each reading, so the change applies at once. The threshold is
		// 20, and 25 gives 15.19, which is too little. 40 gives 30.19, which is enough.
		shake(25);
		assertTrue(Phone.playing().isEmpty());
		shake(40);
		assertTrue(Phone.playing().get(0).contains("80"));

		service.onDestroy();
		// Destroying the service unregisters its shake listener.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void shakeDoesNothingWithShakeToReportOff() {
		TalkingBattery.SHAKE_TO_RELOAD = false;
		start(80, false);
		shake(40);
		assertTrue(Phone.playing().isEmpty());
	}

	@Test
	public void logAppendsALinePerBroadcast() throws Exception {
		File log = new File("/sdcard/TalkingBattery/log.txt");
		// Deleted before the test so the file holds only this test's lines, and deleted again
		// after reading.
		log.delete();
		TalkingBattery.WRITE_LOG = true;
		start(42, false);
		Phone.battery(43, true);
		List<String> lines = Files.readAllLines(log.toPath());
		log.delete();
		assertEquals(2, lines.size());
		// Each line holds date and time, then the level, then 0 or 1 for unplugged or plugged.
		assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,42,0"));
		assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,43,1"));
	}
}
