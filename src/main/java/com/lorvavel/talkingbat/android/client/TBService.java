/*
 * Runs in the background to turn battery-change broadcasts into spoken messages and a status-bar
 * notification. startService registers mBatInfoReceiver, which records level and plug state, may
 * append a log line and then calls notifyUser. notifyUser builds a message, plays it from a remote
 * speech URL on soundMessage and posts the notification. When soundMessage finishes,
 * completionListener can queue a time-of-day follow-up on soundMessage2. The talking flag is
 * shared by these paths so that only one message sequence runs at a time. TalkingBattery must set
 * MAIN_ACTIVITY before the service starts, or createNotification posts nothing.
 */
package com.lorvavel.talkingbat.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TBService extends Service {

	// Sound
	private MediaPlayer soundMessage = null;
	/**
	 * soundMessage speaks the level message and soundMessage2 speaks the time-of-day follow-up;
	 * completionListener tells them apart by identity.
	 */
	private MediaPlayer soundMessage2 = null;

	/**
	 * createNotification builds its PendingIntent from this activity and its intent; it is
	 * assigned in TalkingBattery.startTBService.
	 */
	public static TalkingBattery MAIN_ACTIVITY;

	// Values
	private int currentBatteryLevel = 0;
	private int currentBatteryTemperature = 0;
	/**
	 * True for any nonzero EXTRA_PLUGGED value; while true, neither the low-battery message nor
	 * the follow-up is spoken.
	 */
	private boolean currentBatteryPlugged = false;

	// notify user by voice message
	private boolean talking = false;

	/**
	 * These values are indexes into languages and the values TalkingBattery.SELECTED_LANG is
	 * compared against.
	 */
	private static final int LANG_EN = 0;
	private static final int LANG_ES = 1;
	private static final int LANG_DE = 2;
	private static final int LANG_FR = 3;
	private static final int LANG_IT = 4;
	private static final int LANG_RU = 5;
	private static final int LANG_HR = 6;
	private static final int LANG_PT = 7;

	/**
	 * Filled by initData, which must run before notifyUser builds a URL; only indexes 0 to 7 are
	 * assigned.
	 */
	String[] languages;

	// msg notification
	private String notifyMsg1 = "";
	private String notifyMsg2 = "";
	/**
	 * A single fixed id, so each notify replaces the previous notification.
	 */
	private static final int NOTIFY_ID = 111112345;
	private NotificationManager mManager;

	// Shake
	private ShakeListener mShaker;

	// Handlers
	private Handler mHandler = new Handler();
	/**
	 * mRunnable clears the notification after a delay; mRunnable2 resets talking. Each holds the
	 * most recent callback so stopService can remove it.
	 */
	private Runnable mRunnable;
	private Handler mHandler2 = new Handler();
	private Runnable mRunnable2;

	@Override
	public void onCreate() {
		super.onCreate();
		// load options
		try {
			// mOptionsManager is static and set in TalkingBattery.onCreate; if it is null the
			// exception is swallowed and the static option defaults stay in effect.
			TalkingBattery.mOptionsManager.loadOptions();
		} catch (NullPointerException ex) {
		}

		// init data
		initData();

		// start the service
		startService();

	}

	private void initData() {
		// language codes for the speech requests
		languages = new String[11];
		languages[LANG_EN] = "en";
		languages[LANG_ES] = "es";
		languages[LANG_DE] = "de";
		languages[LANG_FR] = "fr";
		languages[LANG_IT] = "it";
		languages[LANG_RU] = "ru";
		languages[LANG_HR] = "hr";
		languages[LANG_PT] = "pt";
	}

	/**
	 * Both players and the listener must exist before the receiver is registered, because the
	 * sticky battery intent is delivered to it right after registration.
	 */
	private void startService() {

		// Connect the MediaPlayer to the STREAM_MUSIC
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int musicVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// sound alert
		soundMessage = new MediaPlayer();
		soundMessage.setAudioStreamType(AudioManager.STREAM_MUSIC);
		soundMessage.setVolume(musicVolume, musicVolume);
		// Both players share one completion listener, which branches on which player finished.
		soundMessage.setOnCompletionListener(completionListener);

		soundMessage2 = new MediaPlayer();
		soundMessage2.setAudioStreamType(AudioManager.STREAM_MUSIC);
		soundMessage2.setVolume(musicVolume, musicVolume);
		soundMessage2.setOnCompletionListener(completionListener);

		// notify message
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// register receiving battery change status
		this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		// for starting immediate actions
		registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// shake listening
		mShaker = new ShakeListener(this);
		// A shake passes force=true, so the message is spoken whatever the level or plug state,
		// but still only when talking is false.
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {

			// Shaking the phone forces a new message!
			public void onShake() {
				if (TalkingBattery.SHAKE_TO_RELOAD) {
					notifyUser(true);
				}
			}

		});
	}

	private void stopService() {
		try {
			if (mManager != null) {
				mManager.cancel(NOTIFY_ID);
				mManager.cancelAll();
			}

			if (mRunnable != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			if (mRunnable2 != null) {
				mHandler2.removeCallbacks(mRunnable2);
			}

			// stop shaker listener
			mShaker.stopListening();

			// Unregistering is done last; if the receiver was never registered, the exception is
			// caught after the steps above have already run.
			this.unregisterReceiver(this.mBatInfoReceiver);
		} catch (IllegalArgumentException ex) {
			// receiver was not registered
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopService();
		// The players are released after the receiver is unregistered, so no new broadcast reaches
		// notifyUser with a released player.
		soundMessage.release();
		soundMessage2.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started and stopped.
		return null;
	}

	/**
	 * Does nothing at all while talking is true, not even a notification update. Because && binds
	 * tighter than ||, the speech condition is (level <= LOW_BATTERY_LEVEL && unplugged) || force.
	 * For example, level 40 with the default threshold 150 while plugged and unforced gives no
	 * speech, but the notification is still posted.
	 */
	private void notifyUser(boolean force) {
		if (!talking) {
			// read battery status
			int level = currentBatteryLevel;

			// check the battery level
			notifyMsg1 = "";
			notifyMsg2 = "";

			// ***
			// voice message
			String msg = "";

			// customizable message
			msg = getResources().getString(R.string.battery_msg);
			// LANG_EN and any value without a case keep the default battery_msg.
			switch (TalkingBattery.SELECTED_LANG) {
			case LANG_ES:
				msg = getResources().getString(R.string.battery_msg_es);
				break;
			case LANG_DE:
				msg = getResources().getString(R.string.battery_msg_de);
				break;
			case LANG_FR:
				msg = getResources().getString(R.string.battery_msg_fr);
				break;
			case LANG_IT:
				msg = getResources().getString(R.string.battery_msg_it);
				break;
			case LANG_RU:
				msg = getResources().getString(R.string.battery_msg_ru);
				break;
			case LANG_HR:
				msg = getResources().getString(R.string.battery_msg_hr);
				break;
			case LANG_PT:
				msg = getResources().getString(R.string.battery_msg_pt);
				break;
			}

			// The {LEVEL} placeholder receives the raw level, so level 42 turns "{LEVEL}" into
			// "42".
			msg = msg.replace("{LEVEL}", Integer.toString(level));

			// change message
			notifyMsg1 = msg;

			if (level <= TalkingBattery.LOW_BATTERY_LEVEL
					&& !currentBatteryPlugged || force) {
				// change message
				notifyMsg1 = msg;

				// The tl parameter takes the two-letter code for the selected language; the
				// message text is URL-encoded into q.
				String languageUrl = "http://translate.google.com/translate_tts?tl="
						+ languages[TalkingBattery.SELECTED_LANG]
						+ "&q="
						+ URLEncoder.encode(msg);
				// setSoundWeb returns at once; the message plays when its stream is ready.
				setSoundWeb(languageUrl, soundMessage);

				// timer for unlocking talking variable
				mRunnable2 = new Runnable() {

					public void run() {
						talking = false;
					}
				};
				// After 15 seconds talking is reset even if no completion callback arrives, so a
				// failed stream cannot block later messages.
				mHandler2.postDelayed(mRunnable2, 15000);

				// send msg sound
				talking = true;
			}

			// display notification on bar
			createNotification();
		}
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		// A finished soundMessage2 ends the sequence. A finished soundMessage leads to a follow-up
		// only when the device is unplugged, extra messages are on and English is selected.
		public void onCompletion(MediaPlayer mp) {

			if (mp == soundMessage2) {
				talking = false;
			}
			if (mp != null
					&& mp == soundMessage
					&& !currentBatteryPlugged
					&& TalkingBattery.ADDITIONAL_MSGS
					&& TalkingBattery.SELECTED_LANG == LANG_EN) {
				// Cleared here, and set again below only if there is a follow-up to play.
				talking = false;
				// customizable message
				String msg = "";

				// values
				int level = currentBatteryLevel;

				// current hour
				java.util.Date date = new java.util.Date();
				// "HH" gives the hour 0..23 in the default time zone. Evening is 19..23, night
				// 1..2 (hour 0 is excluded), morning 8..9, noon 12, afternoon 16..17. At most one
				// window matches.
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
				String hour = dateFormat.format(date);
				// At 20:xx with level 30 and threshold 150, only the evening check below matches.
				int hourInt = Integer.parseInt(hour);

				// additional messages when the battery level is low
				if (hourInt >= 19
						&& level <= TalkingBattery.LOW_BATTERY_LEVEL) {
					msg += getResources().getString(
							R.string.battery_msg_evening);
				}
				if (hourInt > 0 && hourInt <= 2
						&& level <= TalkingBattery.LOW_BATTERY_LEVEL) {
					msg += getResources().getString(R.string.battery_msg_night);
				}
				if (hourInt > 7 && hourInt <= 9
						&& level <= TalkingBattery.LOW_BATTERY_LEVEL) {
					msg += getResources().getString(
							R.string.battery_msg_morning);
				}
				if (hourInt == 12 && level <= TalkingBattery.LOW_BATTERY_LEVEL) {
					msg += getResources().getString(R.string.battery_msg_noon);
				}
				if (hourInt >= 16 && hourInt <= 17
						&& level <= TalkingBattery.LOW_BATTERY_LEVEL) {
					msg += getResources().getString(
							R.string.battery_msg_afternoon);
				}

				// change message
				notifyMsg2 = msg;

				// An empty message stays empty after encoding, so the length test below skips
				// playback and talking stays false.
				msg = URLEncoder.encode(msg);

				// This URL has no tl parameter, unlike the level message.
				String url = "http://translate.google.com/translate_tts?q="
						+ msg;
				// send msg sound
				if (msg.length() > 0) {
					talking = true;
					setSoundWeb(url, soundMessage2);
				}

			}
		}

	};

	/**
	 * reset() returns the player to idle so setDataSource is accepted again. prepareAsync()
	 * returns at once, and the player starts when the stream is ready.
	 */
	private void setSoundWeb(String path, MediaPlayer snd) {
		if (snd != null) {
			snd.reset();
			try {
				snd.setDataSource(path);
				// One prepared listener is shared by both players and starts whichever player
				// became ready.
				snd.setOnPreparedListener(preparedListener);
				snd.prepareAsync();
			} catch (IOException e) {
				// If nothing can be played, play nothing.
				MediaPlayer mp = new MediaPlayer();
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int musicVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				// sound alert

				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setVolume(musicVolume, musicVolume);
				// The temporary player is released straight away; snd keeps whatever state the
				// failed setDataSource left, and the next call resets it.
				mp.release();

			}

		}
	}

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	};

	/**
	 * Title and ticker are notifyMsg1. notifyMsg2 is always empty here, because notifyUser clears
	 * it just before calling this method.
	 */
	private void createNotification() {
		// new notification
		try {
			Intent notificationIntent = new Intent(this, TalkingBattery.class);

			Notification notification = new Notification(R.drawable.iconstatus,
					this.notifyMsg1, System.currentTimeMillis());
			// If MAIN_ACTIVITY is null the outer catch swallows the exception and no notification
			// is posted.
			PendingIntent contentIntent = PendingIntent.getActivity(
					TBService.MAIN_ACTIVITY, 1,
					TBService.MAIN_ACTIVITY.getIntent(), 0);

			notification.setLatestEventInfo(this, this.notifyMsg1,
					this.notifyMsg2, contentIntent);
			// Cancelling first leaves at most one notification from this service.
			mManager.cancel(NOTIFY_ID);
			mManager.cancelAll();
			mManager.notify(NOTIFY_ID, notification);

			// auto clear?
			if (TalkingBattery.NOTIFICATION_CLEAR) {
				mRunnable = new Runnable() {

					public void run() {
						mManager.cancel(NOTIFY_ID);
						mManager.cancelAll();
					}
				};
				// When auto-clear is on, the notification is removed 20 seconds after it is
				// posted.
				mHandler.postDelayed(mRunnable, 20000);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Appends one line of the form timestamp,level,plugged, for example a timestamp followed by
	 * ",35,0" for level 35 unplugged.
	 */
	private void writeLog() {
		if (TalkingBattery.WRITE_LOG) {
			try {
				// Create the File object, & create it on the SDCard if it
				// doesn't already exist.
				File logDir = new File("/sdcard/TalkingBattery/");
				// mkdirs does nothing when the directory already exists.
				logDir.mkdirs();
				File logData = new File(logDir, "log.txt");
				// The second argument opens the file in append mode, so earlier lines are kept.
				FileWriter dataWriter = new FileWriter(logData, true);
				BufferedWriter out = new BufferedWriter(dataWriter);

				String toappend = "";

				// Write in the data in the following order:
				// Timestamp (format), battery level & plugged
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				toappend += dateFormat.format(new Date());
				toappend += ("," + Integer.toString(currentBatteryLevel));
				if (currentBatteryPlugged) {
					toappend += ",1";
				} else {
					toappend += ",0";
				}
				toappend += "\n";

				// writes one line
				out.append(toappend);
				out.flush();
				out.close();
			} catch (IOException ioe) {
				Log.d("IOE", ioe.getMessage());
			}
		}
	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			// A missing extra reads as 0, which is at or below any non-negative threshold.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			currentBatteryLevel = level;
			final int temperature = intent.getIntExtra(
					BatteryManager.EXTRA_TEMPERATURE, 0);
			currentBatteryTemperature = temperature;
			final boolean plugged = intent
					.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			currentBatteryPlugged = plugged;

			// write on log

			if (TalkingBattery.WRITE_LOG) {
				writeLog();
			}

			// Runs on every broadcast; notifyUser decides whether to speak.
			notifyUser(false);

		}
	};

}
