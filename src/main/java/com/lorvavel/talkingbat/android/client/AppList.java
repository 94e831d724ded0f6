/*
 * Lists the running processes with their label, icon and CPU share, and lets the user stop one.
 * onCreate binds AppAdapter over model, then prepareRefresh shows a progress dialog and posts
 * refreshData 2000 ms later. refreshData runs top once into allCPULines, builds an AppInfo for
 * each running process, looks up its CPU text through getCPUUsage and averages the values that
 * parse. getView then colours each row against that average. Tapping a row asks for confirmation,
 * calls restartPackage on its package and starts another refresh.
 */
package com.lorvavel.talkingbat.android.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppList extends Activity {

	/**
	 * Backing list handed to AppAdapter, so adapter.clear and adapter.add in refreshData change
	 * this same list, and onListClick reads it by row position.
	 */
	private List<AppInfo> model = new ArrayList<AppInfo>();
	/**
	 * Rebuilt with every process name on each refresh.
	 */
	private List<String> allApps = new ArrayList<String>();

	private AppAdapter adapter = null;

	private ListView lv = null;
	private ProgressDialog progDialog;
	private Runnable mRunnable;
	/**
	 * Trimmed output lines of one top run. getAllCPUUsage refills it, and getCPUUsage searches it
	 * for each pid.
	 */
	private List<String> allCPULines = new ArrayList<String>();
	/**
	 * Mean of the CPU values that parsed as numbers during the last refresh. Rows above it are
	 * drawn in red.
	 */
	private double avgCPU = 0;
	private int cpuCount = 0;

	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.applist);

		initControls();
	}

	private void initControls() {
		lv = (ListView) findViewById(R.id.appList);
		adapter = new AppAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(onListClick);

		prepareRefresh();

	}

	/**
	 * Shows an indeterminate progress dialog and schedules refreshData on mHandler 2000 ms later.
	 * refreshData is what dismisses the dialog.
	 */
	private void prepareRefresh() {
		progDialog = ProgressDialog.show(this, getResources().getText(R.string.app_name), getResources().getText(R.string.proc_load), true);
		mRunnable = new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		};
		mHandler.postDelayed(mRunnable, 2000);
	}

	private void refreshData() {
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		PackageManager pk = getPackageManager();

		adapter.clear();
		allApps.clear();
		// top is captured once before the loop, so every process is looked up in the same
		// snapshot. The average and count are reset because refreshData runs again after each
		// kill.
		getAllCPUUsage();
		avgCPU = 0;
		cpuCount = 0;

		for (int i = 0; i < procInfos.size(); i++) {
			String p = procInfos.get(i).processName;
			allApps.add(p);

			AppInfo ao = new AppInfo();

			String name;
			try {
				// The process name is tried as a package name. When no package matches, the raw
				// process name is shown and icon stays null, which later draws the default icon.
				ApplicationInfo ai = pk.getApplicationInfo(p, PackageManager.GET_META_DATA);
				ao.icon = ai.loadIcon(pk);
				name = ai.loadLabel(pk).toString();
				if (name == null)
					name = "NULL";

			} catch (PackageManager.NameNotFoundException e) {
				name = p;
			}
			ao.pId = procInfos.get(i).pid;
			ao.name = name;
			ao.pckg = p;
			// getCPUUsage returns the matched top column or "-0-". After removing %, "12%" parses
			// as 12.0, but "-0-" throws, so that process is left out of the average and keeps cpu
			// 0.
			ao.CPUUsage = getCPUUsage(ao.pId);
			double cpu;
			try {
				cpu = Double.parseDouble(ao.CPUUsage.replace("%", "").trim());
				cpuCount++;
				avgCPU += cpu;
				ao.cpu = cpu;
			} catch (Exception e) {
			}

			adapter.add(ao);
		}

		// Example: parsed values 10 and 20 plus one unparsed row give 30 / 2 = 15. When nothing
		// parsed, the guard keeps the average at 0.
		if (cpuCount > 0) {
			avgCPU = avgCPU / cpuCount;
		}

		progDialog.dismiss();
	}

	/**
	 * Runs top once as a child process and stores each output line trimmed. On failure the error
	 * is logged and allCPULines stays empty or partly filled, so lookups for unmatched pids fall
	 * back to "-0-".
	 */
	private void getAllCPUUsage() {
		allCPULines.clear();
		Runtime runtime = Runtime.getRuntime();
		try {
			String cmd = "top -n 1";
			Process process = runtime.exec(cmd);

			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;

			while ((line = br.readLine()) != null) {

				allCPULines.add(line.trim());
			}
			br.close();
			process.destroy();
		} catch (Exception e) {
			e.fillInStackTrace();
			Log.e("Process Manager", "Unable to execute top command");
		}
	}

	/**
	 * Splits each stored line on runs of spaces and returns the second token of the first line
	 * whose first token equals the pid. For "1234 7% S" and pid 1234 the result is "7%". Returns
	 * "-0-" when no line matches.
	 */
	private String getCPUUsage(long pId) {
		String res = "-0-";
		for (int i = 0; i < allCPULines.size(); i++) {
			String line = allCPULines.get(i);
			String[] segs = line.trim().split("[ ]+");

			if (segs[0].equalsIgnoreCase(Long.toString(pId))) {
				res = segs[1];
				break;
			}
		}
		return res;
	}

	/**
	 * On Yes, calls restartPackage with the row's package name and refreshes so the list reflects
	 * the change. No only closes the dialog.
	 */
	private void tryToKillProcess(final AppInfo ai) {
		new AlertDialog.Builder(this).setMessage(getResources().getText(R.string.proc_stop) + " " + ai.name + "?").setTitle(getResources().getText(R.string.app_name)).setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ActivityManager activityManager = (ActivityManager) AppList.this.getSystemService(ACTIVITY_SERVICE);
				activityManager.restartPackage(ai.pckg);
				prepareRefresh();
			}
		}).show();
	}

	private AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AppInfo ai = model.get(position);
			tryToKillProcess(ai);
		}
	};

	/**
	 * Holds one row's views, found on first use and kept, so a recycled row skips findViewById.
	 */
	private class AppWrapper {

		private TextView txt = null;
		private TextView cpu = null;
		private ImageView icon = null;
		private View row = null;
		private int position;

		AppWrapper(View row, int pos) {
			this.row = row;
			this.position = pos;
		}

		void populateFrom(final AppInfo ai) {
			getTxt().setText(ai.name);
			getCPU().setText("CPU: " + ai.CPUUsage);

			// Compared with the average from the last refresh. A row whose value did not parse
			// keeps cpu 0 and is never above a non-negative average.
			if (ai.cpu > avgCPU) {
				getTxt().setTextColor(getResources().getColor(R.color.text_dark_red));
				getCPU().setTextColor(getResources().getColor(R.color.text_dark_red));
			} else {
				getTxt().setTextColor(getResources().getColor(R.color.text_dark));
				getCPU().setTextColor(getResources().getColor(R.color.text_dark));
			}

			// A process without a resolved package has no icon, so a bundled drawable is used
			// instead.
			if (ai.icon != null) {
				getImg().setBackgroundDrawable(ai.icon);
			} else {
				getImg().setBackgroundDrawable(getResources().getDrawable(R.drawable.inkpot));
			}
		}

		TextView getTxt() {
			if (txt == null) {
				txt = (TextView) row.findViewById(R.id.appName);
			}

			return (txt);
		}

		TextView getCPU() {
			if (cpu == null) {
				cpu = (TextView) row.findViewById(R.id.appCPU);
			}

			return (cpu);
		}

		ImageView getImg() {
			if (icon == null) {
				icon = (ImageView) row.findViewById(R.id.appIcon);
			}

			return (icon);
		}
	}

	/**
	 * Shares model with the activity. The simple_list_item_1 layout passed to super is not used,
	 * because getView inflates oneapp itself.
	 */
	private class AppAdapter extends ArrayAdapter<AppInfo> {
		AppAdapter() {
			super(AppList.this.getApplicationContext(), android.R.layout.simple_list_item_1, model);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			AppWrapper wrapper;

			// A new row gets a wrapper stored as its tag, and a recycled row reuses that tag.
			// populateFrom resets text, colours and icon, so nothing from the previous item
			// remains.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.oneapp, parent, false);
				wrapper = new AppWrapper(row, position);
				row.setTag(wrapper);
			} else {
				wrapper = (AppWrapper) row.getTag();
			}

			wrapper.populateFrom(model.get(position));

			return (row);
		}
	}

	/**
	 * Per-process row data: CPUUsage is the raw top text shown in the row, and cpu is its parsed
	 * number, used for colouring and the average.
	 */
	private class AppInfo {

		public int pId = 0;
		public String pckg = "";
		public String name = "";
		public Drawable icon = null;
		public String CPUUsage = "";
		public double cpu = 0;

	}

}
