/*
 * Settings screen that mirrors TalkingBattery's static option fields in five check boxes, two seek
 * bars and a language spinner. initControls fills each control from those fields and then attaches
 * listeners. Every check-box click, spinner selection or end of a seek-bar drag calls saveOptions,
 * which copies all controls back into the static fields and has the shared OptionsManager write
 * them to preferences. There is no separate save step, so each change persists at once. While a
 * bar is being dragged, only its label updates.
 */
package com.lorvavel.talkingbat.android.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class Options extends Activity {

	private CheckBox shakeToReport;
	private CheckBox additionalMsg;
	private CheckBox notificationClear;
	private CheckBox writeLog;
	private CheckBox startup;
	private SeekBar batteryLevel;
	private SeekBar shakerLevel;
	private TextView batteryLevelPercent;
	private ImageButton ibSave;
	private ImageButton ibCancel;
	private TextView tvSensDesc;
	private Spinner lang;
	/**
	 * Label for each shaker sensitivity step. The shaker bar's progress is used directly as the
	 * index, so its values must stay within 0 to 9.
	 */
	private String[] sensitivityDesc = new String[10];

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.options);
		initControls();

	}

	private void initControls() {
		sensitivityDesc[0] = "Emo girl";
		sensitivityDesc[1] = "Emo boy";

		sensitivityDesc[2] = "Vampire";
		sensitivityDesc[3] = "Geek";

		sensitivityDesc[4] = "Jane Black";
		sensitivityDesc[5] = "Joe Black";
		sensitivityDesc[6] = "Construction worker";

		sensitivityDesc[7] = "Bodybuilder";
		sensitivityDesc[8] = "Soldier";
		sensitivityDesc[9] = "Headbanger";

		

		// Controls are bound by numbered ids: CheckBox01 to CheckBox05 map, in this order, to
		// shake, extra messages, notification clear, log and startup.
		shakeToReport = (CheckBox) findViewById(R.id.CheckBox01);
		additionalMsg = (CheckBox) findViewById(R.id.CheckBox02);
		notificationClear = (CheckBox) findViewById(R.id.CheckBox03);
		writeLog = (CheckBox) findViewById(R.id.CheckBox04);
		startup = (CheckBox) findViewById(R.id.CheckBox05);
		batteryLevel = (SeekBar) findViewById(R.id.SeekBar01);
		shakerLevel = (SeekBar) findViewById(R.id.SeekBar02);
		batteryLevelPercent = (TextView) findViewById(R.id.tvBatteryLevel);
		tvSensDesc = (TextView) findViewById(R.id.txt01);
		lang = (Spinner) findViewById(R.id.Spinner01);

		// Controls start from the values currently held in TalkingBattery's static fields, which
		// OptionsManager.loadOptions fills from preferences.
		shakeToReport.setChecked(TalkingBattery.SHAKE_TO_RELOAD);
		additionalMsg.setChecked(TalkingBattery.ADDITIONAL_MSGS);
		notificationClear.setChecked(TalkingBattery.NOTIFICATION_CLEAR);
		writeLog.setChecked(TalkingBattery.WRITE_LOG);
		startup.setChecked(TalkingBattery.AUTO_STARTUP);
		batteryLevel.setProgress(TalkingBattery.LOW_BATTERY_LEVEL);
		shakerLevel.setProgress(TalkingBattery.SHAKER_SENSITIVITY);
		batteryLevelPercent.setText(Integer.toString(TalkingBattery.LOW_BATTERY_LEVEL) + " %");
		lang.setSelection(TalkingBattery.SELECTED_LANG);

		// The shaker listener is not attached yet, so the matching label is written here directly.
		// For example, progress 3 shows "Geek".
		tvSensDesc.setText(sensitivityDesc[shakerLevel.getProgress()]);

		// Dragging only updates the percent text. The value is saved once, when the touch ends.
		batteryLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// call the save method
				saveOptions();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				batteryLevelPercent.setText(Integer.toString(progress) + " %");
			}
		});

		shakerLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// call the save method
				saveOptions();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads the bar's current progress, the same value as progress, to pick the label
				// from sensitivityDesc.
				tvSensDesc.setText(sensitivityDesc[shakerLevel.getProgress()]);
			}
		});

		// A check box runs its click listener after it has toggled, so isChecked in saveOptions
		// sees the new state.
		shakeToReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveOptions();
			}
		});

		additionalMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveOptions();
			}
		});

		notificationClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveOptions();
			}
		});

		writeLog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveOptions();
			}
		});

		startup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveOptions();
			}
		});

		// Selecting a language saves all settings. The spinner position from
		// getSelectedItemPosition is the value stored.
		lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				saveOptions();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Writes every control's current value into TalkingBattery's static fields, not only the one
	 * that changed, then persists them all. TalkingBattery.mOptionsManager must be set before this
	 * runs.
	 */
	private void saveOptions() {

		TalkingBattery.LOW_BATTERY_LEVEL = batteryLevel.getProgress();
		TalkingBattery.SHAKER_SENSITIVITY = shakerLevel.getProgress();
		TalkingBattery.SHAKE_TO_RELOAD = shakeToReport.isChecked();
		TalkingBattery.ADDITIONAL_MSGS = additionalMsg.isChecked();
		TalkingBattery.NOTIFICATION_CLEAR = notificationClear.isChecked();
		TalkingBattery.WRITE_LOG = writeLog.isChecked();
		TalkingBattery.AUTO_STARTUP = startup.isChecked();
		TalkingBattery.SELECTED_LANG = lang.getSelectedItemPosition();

		TalkingBattery.mOptionsManager.saveOptions();

	}

}
