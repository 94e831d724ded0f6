/*
 * Drives the process list screen against two real OS processes. One is a busy loop and one is a
 * sleep, so AppList measures real CPU for their pids. The test checks the CPU text and colour of
 * each row, confirms the stop dialog for the busy one, and sees the list shrink after the next
 * refresh. The shadow ActivityManager supplies the process list, and the test changes that list
 * between steps.
 */
package com.lorvavel.talkingbat.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

	private TextView cpu(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return row.findViewById(R.id.appCPU);
	}

	@Test
	public void listsProcessesWithTheirCpuAndRestartsTheChosenOne() throws Exception {
		// Output is discarded so the pipe never fills. A full pipe would block yes, and its CPU
		// would fall to zero.
		Process busy = new ProcessBuilder("yes").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Process idle = new ProcessBuilder("sleep", "60").start();
		try {
			ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
			RunningAppProcessInfo idleInfo = new RunningAppProcessInfo("com.example.idle", (int) idle.pid(), null);
			// The rows follow this order, which is why position 0 is the busy process and position
			// 1 is the idle one.
			shadowOf(manager).setProcesses(Arrays.asList(
					new RunningAppProcessInfo("com.example.busy", (int) busy.pid(), null), idleInfo));
			AppList appList = Robolectric.buildActivity(AppList.class).setup().get();
			// Advances the main looper by 2 s so that work AppList posts with a delay has run
			// before the rows are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

			ListView list = appList.findViewById(R.id.appList);
			assertTrue(cpu(list, 0).getText().toString().matches("CPU: [1-9][0-9.]*%"));
			assertEquals(appList.getColor(R.color.text_dark_red), cpu(list, 0).getCurrentTextColor());
			assertEquals("CPU: 0.0%", cpu(list, 1).getText().toString());
			assertEquals(appList.getColor(R.color.text_dark), cpu(list, 1).getCurrentTextColor());

			shadowOf(list).performItemClick(0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(appList.getString(R.string.proc_stop) + " com.example.busy?", shadowOf(dialog).getMessage().toString());
			// The busy process is dropped from the shadow's list before confirming. The refresh 2
			// s later should then show only the idle row.
			shadowOf(manager).setProcesses(Collections.singletonList(idleInfo));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The shadow records the package last passed to killBackgroundProcesses.
			assertEquals("com.example.busy", shadowOf(manager).getBackgroundPackage());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(1, list.getAdapter().getCount());
		} finally {
			// Runs even when an assertion fails, so that yes never outlives the test.
			busy.destroy();
			idle.destroy();
		}
	}
}
