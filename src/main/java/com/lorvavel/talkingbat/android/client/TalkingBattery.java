/*
 * Main screen: shows battery level and charging state, and holds public static options that
 * TBService reads directly. onCreate builds the views and players, loads options and starts a
 * TextToSpeech engine that is only configured and shut down here. onResume either hands monitoring
 * to TBService (once, on a startup extra) or stops the service and registers its own receiver.
 * That receiver updates the text and, when the level is low, plays a message from a remote speech
 * URL on soundMessage; completionListener then plays a time-of-day phrase on soundMessage2. The
 * receiver is unregistered in onPause, onStop, onDestroy and before the service starts, so the
 * activity and the service do not both speak.
 */
package com.lorvavel.talkingbat.android.client;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TalkingBattery extends Activity implements TextToSpeech.OnInitListener {

    // General
    private TextView tvBatteryLevel;
    /**
     * Shows the charging or not-charging label.
     */
    private TextView tvBatteryCurrent;

    // Icons
    private ImageButton ibService;
    private ImageButton ibInfo;
    private ImageButton ibAppList;

    // Options
    public static int LOW_BATTERY_LEVEL = 150;
    /**
     * Static so TBService can read options without an instance. LOW_BATTERY_LEVEL is compared with
     * the raw EXTRA_LEVEL value; with the default 150, any level at or below 150 counts as low.
     */
    public static boolean SHAKE_TO_RELOAD = true;
    public static boolean ADDITIONAL_MSGS = true;
    public static int SHAKER_SENSITIVITY = 3;
    public static boolean NOTIFICATION_CLEAR = false;
    public static boolean WRITE_LOG = false;
    public static boolean AUTO_STARTUP = false;
    /**
     * Static, so it outlives a recreated activity in the same process and makes the startup extra
     * take effect once.
     */
    public static boolean ALREADY_STARTED = false;
    /**
     * Index into TBService's language table; 0 selects English.
     */
    public static int SELECTED_LANG = 0;
    private NotificationManager mManager;
    /**
     * Created in onCreate and also used by TBService.onCreate.
     */
    public static OptionsManager mOptionsManager;

    // text to speech
    private TextToSpeech mTts;

    // Sound
    private MediaPlayer soundMessage = null;
    private MediaPlayer soundMessage2 = null;

    // Values
    private int currentBatteryLevel = 0;
    private int currentBatteryTemperature = 0;
    private boolean currentBatteryPlugged = false;

    /**
     * requestWindowFeature must precede setContentView, and initControls must run before the views
     * get their default text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title !
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // load layout
        setContentView(R.layout.main);

        // init controls
        initControls();

        // default values
        tvBatteryLevel.setText("Reading...");
        tvBatteryCurrent.setText("");


//Don't need to create more than one OptionsManager
mOptionsManager = new OptionsManager(this);
// load options
mOptionsManager.loadOptions();

// Passing this makes onInit receive the engine status asynchronously.
mTts = new TextToSpeech(this, this);

}

    /**
     * A missing or unsupported language is only logged; nothing else depends on the result.
     */
    public void onInit(int status) {
  // Check the documentation for other possible status codes.
if (status == TextToSpeech.SUCCESS) {
   // Set preferred language to English.
   // Note that a language may not be available, and the result will indicate this.
   int result = mTts.setLanguage(Locale.ENGLISH);
   if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
    Log.e("MYTTS", "Language is not available.");
   }
} else {
   Log.e("MYTTS", "Could not initialize TextToSpeech.");
}
}

	/**
	 * Startup extra set to true and not yet started: start the service. Every other case stops
	 * TBService and registers this activity's own receiver, so resuming the screen takes over
	 * monitoring from the service.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// check if auto startup is enabled
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("startup")) {
			if (b.getBoolean("startup") && !ALREADY_STARTED) {
				// Set before starting, so a later resume that still sees the extra takes the else
				// branch.
				ALREADY_STARTED = true;
				// remove intent
				b.remove("startup");
				getIntent().putExtras(b);

				startTBService();
			} else {
				ALREADY_STARTED = true;

				// check service
				stopService(new Intent(getApplicationContext(), TBService.class));

				// receiver
				registerReceiver(mBatInfoReceiver, new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED));
				// forces the receiver to be called immediately
				registerReceiver(null, new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED));
			}
		} else {
			ALREADY_STARTED = true;

			// check service
			stopService(new Intent(getApplicationContext(), TBService.class));

			// receiver
			registerReceiver(mBatInfoReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			// forces the receiver to be called immediately
			registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));

		}

	}

    /**
     * The TTS engine and both players are released before the activity is destroyed.
     */
    @Override
    public void onDestroy() {

// Don't forget to shutdown tts!
if (mTts != null) {
   mTts.stop();
   mTts.shutdown();
}
        soundMessage.release();
        soundMessage2.release();
        try {
            // May already be unregistered by onPause or onStop; the resulting
            // IllegalArgumentException is ignored.
            unregisterReceiver(mBatInfoReceiver);
        } catch (IllegalArgumentException ex) {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // stop receiving battery updates
        try {
            // Battery updates stop whenever the screen is paused; onResume registers the receiver
            // again.
            unregisterReceiver(mBatInfoReceiver);
        } catch (IllegalArgumentException ex) {
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // stop receiving battery updates
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (IllegalArgumentException ex) {
        }

        super.onStop();
    }

    private void initControls() {
        // General
        tvBatteryLevel = (TextView) findViewById(R.id.batteryLevel);
        tvBatteryCurrent = (TextView) findViewById(R.id.batteryCharging);

        // Icons
        ibService = (ImageButton) findViewById(R.id.ImageButton01);
        ibInfo = (ImageButton) findViewById(R.id.ImageButton02);
        ibAppList = (ImageButton) findViewById(R.id.imgAppList);

        // clicks
        ibService.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // start the service
                startTBService();
            }
        });

        ibInfo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // open the options
                startOptions();
            }
        });

        ibAppList.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // open the app list
                startAppList();
            }
        });

        // Connect the MediaPlayer to the STREAM_MUSIC
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int musicVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        // sound alert
        soundMessage = new MediaPlayer();
        soundMessage.setAudioStreamType(AudioManager.STREAM_MUSIC);
        soundMessage.setVolume(musicVolume, musicVolume);
        // Both players share completionListener, which reacts only to soundMessage.
        soundMessage.setOnCompletionListener(completionListener);

        soundMessage2 = new MediaPlayer();
        soundMessage2.setAudioStreamType(AudioManager.STREAM_MUSIC);
        soundMessage2.setVolume(musicVolume, musicVolume);
        soundMessage2.setOnCompletionListener(completionListener);

        // notify message
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Unregisters the activity's receiver so only the service speaks. MAIN_ACTIVITY is set before
     * the start request so the service's notification has an activity to open. moveTaskToBack puts
     * the task in the background without finishing it.
     */
    private void startTBService() {
        // unregister receiver
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (IllegalArgumentException ex) {
        }

        // set main activity
        TBService.MAIN_ACTIVITY = this;
        // start service
        startService(new Intent(getApplicationContext(), TBService.class));

        moveTaskToBack(true);

    }

    private void startOptions() {
        // intent
        Intent i = new Intent(this, Options.class);
        startActivity(i);
    }
    
    private void startAppList() {
        // intent
        Intent i = new Intent(this, AppList.class);
        startActivity(i);
    }

    /**
     * Returns the reader's value only when it is negative, otherwise 0. For example, -250 returns
     * -250, while 120, null or a missing reader return 0.
     */
    private Long readCharge() {
        ICurrentReader currentReader = CurrentReaderFactory.getCurrentReader();

        if (currentReader == null)
            return 0L;
        else {
            Long value = currentReader.getValue();

            if (value == null) {
                return 0L;
            } else {
                if (value < 0) {
                    return value;
                }
            }
        }

        return 0L;

    }

    private void setSoundWeb(String path, MediaPlayer snd) {
        if (snd != null) {
            snd.reset();
            try {
                snd.setDataSource(path);
                // prepareAsync returns at once; the player starts when its stream is ready.
                snd.setOnPreparedListener(preparedListener);
                snd.prepareAsync();
            } catch (IOException e) {
                MediaPlayer mp = new MediaPlayer();
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int musicVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);

                // sound alert

                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setVolume(musicVolume, musicVolume);
                // Nothing is played; the temporary player is released at once.
                mp.release();

            }
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        public void onPrepared(MediaPlayer mp) {
            // send msg sound
            mp.start();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {
            // Unlike the service, this does not check ADDITIONAL_MSGS or the language. Windows: 20
            // to 23, 0 to 2, 8 to 9, 12, and 16 to 17, each phrase prefixed by ". ". setSoundWeb
            // is called even when no window matches and msg is empty.
            if (mp != null && mp == soundMessage && !currentBatteryPlugged) {
                // customizable message
                String msg = "";

                // values
                int level = currentBatteryLevel;

                // current hour
                java.util.Date date = new java.util.Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
                String hour = dateFormat.format(date);
                int hourInt = Integer.parseInt(hour);

                // additional messages when the battery level is low
                if (hourInt >= 20 && level <= LOW_BATTERY_LEVEL) {
                    msg += ". ";
                    msg += getResources().getString(
                            R.string.battery_msg_evening);
                }
                if (hourInt >= 0 && hourInt <= 2 && level <= LOW_BATTERY_LEVEL) {
                    msg += ". ";
                    msg += getResources().getString(R.string.battery_msg_night);
                }
                if (hourInt > 7 && hourInt <= 9 && level <= LOW_BATTERY_LEVEL) {
                    msg += ". ";
                    msg += getResources().getString(
                            R.string.battery_msg_morning);
                }
                if (hourInt == 12 && level <= LOW_BATTERY_LEVEL) {
                    msg += ". ";
                    msg += getResources().getString(R.string.battery_msg_noon);
                }
                if (hourInt >= 16 && hourInt <= 17 && level <= LOW_BATTERY_LEVEL) {
                    msg += ". ";
                    msg += getResources().getString(
                            R.string.battery_msg_afternoon);
                }

                // Message to speech param change
                msg = URLEncoder.encode(msg);

                String url = "http://translate.google.com/translate_tts?q="
                        + msg;
                setSoundWeb(url, soundMessage2);
            }
        }

    };

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            currentBatteryLevel = level;
            final int temperature = intent.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, 0);
            currentBatteryTemperature = temperature;
            final boolean plugged = intent
                    .getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            currentBatteryPlugged = plugged;

            // set data
            if (plugged) {
                tvBatteryCurrent.setText(getResources().getString(
                        R.string.battery_charging));
                tvBatteryCurrent.setTextColor(getResources().getColor(
                        R.color.text_dark));
            } else {
                tvBatteryCurrent.setText(getResources().getString(
                        R.string.battery_charging_not));
                tvBatteryCurrent.setTextColor(getResources().getColor(
                        R.color.text_dark_red));
            }
            // Shows the raw EXTRA_LEVEL value followed by "%".
            tvBatteryLevel.setText(Integer.toString(level) + "%");

            tvBatteryLevel.setTextColor(getResources().getColor(
                    R.color.text_light));
            // The colour is reset to light first, so a level rising above the threshold loses the
            // red.
            if (level <= LOW_BATTERY_LEVEL) {
                tvBatteryLevel.setTextColor(getResources().getColor(
                        R.color.text_dark_red));
            }

            // msg
            String msg = getResources().getString(R.string.battery_msg);
            msg = msg.replace("{LEVEL}", Integer.toString(level));

            // Plug state is not checked here; only the follow-up in completionListener requires
            // the device to be unplugged.
            if (level <= LOW_BATTERY_LEVEL) {
                setSoundWeb("http://translate.google.com/translate_tts?q="
                        + URLEncoder.encode(msg), soundMessage);
            }

        }
    };

}
