/*
 * Each broadcast first reads the bar settings and measures battery, memory and storage into static
 * fields. If the intent carries a tap extra, the matching figures are shown and the run ends
 * there. Otherwise the run measures network speed, redraws every widget kind whose active flag is
 * set, records the update time and, while updates are running, arranges the next run. Widgets read
 * the results through the static getters, which build percent bars from whatever the latest run
 * stored.
 */
package de.taldavo.asciisystemwidgetsplusplus.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.services.NotiForegroundService;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.BatteryWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.MemWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.MultiWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.NetStatWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.SdWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.TimeWidget;

/**
 * The update loop: each run measures battery, memory, storage and network speed, redraws the
 * placed widgets and schedules the next run. A widget tap sends an extra instead, and gets the
 * matching figures shown.
 */
public class MultiCalcReceiver extends BroadcastReceiver {

	/**
	 * Cleared by MainActivity.cancelUpdates while a settings screen is open and set again by
	 * scheduleUpdate; an alarm that fires in a new process goes on with the loop.
	 */
	public static boolean widgetUpdatesRunning = true;
	/**
	 * Refreshed by every measure call; while it is false, the external totals keep the values of
	 * an earlier run, or zero.
	 */
	public static boolean externalSdAvailable = false;
	/**
	 * Becomes false when TrafficStats reports UNSUPPORTED for either received or sent bytes.
	 */
	public static boolean netSpeedSupported = true;
	/**
	 * Initial text, shown until the first network measurement; after that, each loop run replaces
	 * it and the short-format line below.
	 */
	public static String netSpeedText = " NET: ";
	public static String netSpeedTextMulti = " NET: ";

	// The figures of the last run, read by the widgets through the getters below.
	private static int batteryLevel;
	private static boolean charging;
	private static long memTotal;
	private static long memAvailable;
	private static long internalTotal;
	private static long internalFree;
	private static long externalTotal;
	private static long externalFree;
	/**
	 * A value of -1 means no traffic sample has been taken yet, so the first speed calculation is
	 * skipped and shows 0.
	 */
	private static long lastRxBytes = -1;
	private static long lastTxBytes;
	/**
	 * Read from SystemClock.elapsedRealtime, so a change to the wall clock does not distort the
	 * interval.
	 */
	private static long lastNetTime;

	// The bar settings of the last run.
	private static String asciiUsed = "#";
	private static String asciiFree = ".";
	/**
	 * Lengths are counted in characters; a length of 0 produces only the percent.
	 */
	private static int barLengthBattery = 20;
	private static int barLengthMemory = 20;
	private static int barLengthSd = 20;
	private static int barLengthMulti = 20;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Wall-clock time, used both for LAST_UPDATE and for the screen-off alarm, which is set on
		// the RTC clock.
		long now = System.currentTimeMillis();

		// Measuring before the tap check means a tap answer shows fresh figures, not those of the
		// previous run.
		measure(context, prefs);

		String answer = tapAnswer(context, intent);
		// A tap is answered and the run stops: no redraw, no LAST_UPDATE write and no new alarm
		// from this run.
		if (answer != null) {
			show(context, answer);
			return;
		}

		// Speed is measured only on loop runs, so a tap does not shorten the interval that the
		// next speed is averaged over.
		measureNetSpeed(context);

		// A kind is redrawn only when its flag is set; because the flag defaults to false, kinds
		// that were never enabled are skipped.
		redraw(context, prefs, "batteryWidgetActive", new BatteryWidget());
		redraw(context, prefs, "memoryWidgetActive", new MemWidget());
		redraw(context, prefs, "sdWidgetActive", new SdWidget());
		redraw(context, prefs, "netWidgetActive", new NetStatWidget());
		redraw(context, prefs, "timeWidgetActive", new TimeWidget());
		redraw(context, prefs, "multiWidgetActive", new MultiWidget());

		// commit writes synchronously, so the time is stored before the next run is scheduled.
		prefs.edit().putLong("LAST_UPDATE", now).commit();

		// When updates are stopped, the chain ends here, because nothing schedules another run.
		if (widgetUpdatesRunning) {
			if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
				MainActivity.scheduleUpdateDefault(context);
			} else {
				// With the screen off nobody sees the widgets, so the next run waits the chosen
				// interval on the same alarm.
				PendingIntent next = PendingIntent.getBroadcast(context, 99, new Intent(context, MultiCalcReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, now + prefs.getInt("updateInterval", 30) * 1000L, next);
			}
		}
	}

	private static void measure(Context context, SharedPreferences prefs) {
		asciiUsed = prefs.getString("asciiUsed", "#");
		asciiFree = prefs.getString("asciiFree", ".");
		barLengthBattery = prefs.getInt("percentBarLengthBattery", 20);
		barLengthMemory = prefs.getInt("percentBarLengthMemory", 20);
		barLengthSd = prefs.getInt("percentBarLengthSd", 20);
		barLengthMulti = prefs.getInt("percentBarLengthMulti", 20);

		// The sticky battery broadcast is read without registering a receiver.
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			// The level is scaled to a percent with integer division; for example, level 45 at
			// scale 50 gives 45*100/50 = 90. A missing level counts as 0.
			batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// A value of 0 means running on battery, and any other plug value counts as charging.
			charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		}

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// Both figures are in bytes, and the memory bar later uses total minus available.
		memTotal = memoryInfo.totalMem;
		memAvailable = memoryInfo.availMem;

		StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
		// The int block count is widened before the multiplication, so large volumes cannot
		// overflow int; for example, 2,000,000 blocks of 4096 bytes gives 8,192,000,000 bytes.
		internalTotal = (long) internal.getBlockCount() * internal.getBlockSize();
		internalFree = (long) internal.getAvailableBlocks() * internal.getBlockSize();

		externalSdAvailable = DebugLog.isSdCardRemovable();
		// External figures are refreshed only when a removable card is reported.
		if (externalSdAvailable) {
			StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
			externalTotal = (long) external.getBlockCount() * external.getBlockSize();
			externalFree = (long) external.getAvailableBlocks() * external.getBlockSize();
		}
	}

	/**
	 * Speed is the traffic since the previous run over the time between; the first run shows 0.
	 */
	private static void measureNetSpeed(Context context) {
		long now = SystemClock.elapsedRealtime();
		long rxBytes = TrafficStats.getTotalRxBytes();
		long txBytes = TrafficStats.getTotalTxBytes();
		netSpeedSupported = (rxBytes != TrafficStats.UNSUPPORTED && txBytes != TrafficStats.UNSUPPORTED);
		// The unavailable text fills both lines, and the baseline is left untouched, so a later
		// supported sample still compares against the last good one.
		if (!netSpeedSupported) {
			netSpeedText = " NET: " + context.getString(R.string.netSpeedNa) + " ";
			netSpeedTextMulti = netSpeedText;
			return;
		}

		long down = 0;
		long up = 0;
		// The calculation is skipped on the first sample (lastRxBytes is still -1) and when no
		// time has passed, which also avoids dividing by zero.
		if (lastRxBytes >= 0 && now > lastNetTime) {
			// The result is bytes per second; for example, 600,000 bytes over 3,000 ms gives
			// 600,000*1000/3000 = 200,000.
			down = (rxBytes - lastRxBytes) * 1000 / (now - lastNetTime);
			up = (txBytes - lastTxBytes) * 1000 / (now - lastNetTime);
		}
		// The baseline moves on every supported sample, so each speed covers exactly one interval
		// between loop runs.
		lastRxBytes = rxBytes;
		lastTxBytes = txBytes;
		lastNetTime = now;

		netSpeedText = netSpeedLine(context, down, up, false);
		// The second line uses the short size format from formatFileSize.
		netSpeedTextMulti = netSpeedLine(context, down, up, true);
	}

	private static String netSpeedLine(Context context, long down, long up, boolean shortFormat) {
		return " NET: D " + DebugLog.formatFileSize(context, down, shortFormat) + "/s U " + DebugLog.formatFileSize(context, up, shortFormat) + "/s ";
	}

	private static void redraw(Context context, SharedPreferences prefs, String activeFlag, AppWidgetProvider widget) {
		if (prefs.getBoolean(activeFlag, false)) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// onUpdate is called directly with every placed id of that provider class, so all
			// instances of that kind are redrawn at once.
			widget.onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, widget.getClass())));
		}
	}

	/**
	 * @return The figures that a widget tap asks for, or null when the intent is no tap.
	 */
	private static String tapAnswer(Context context, Intent intent) {
		// The extras are checked in this fixed order, so an intent carrying several tap extras
		// gets only the first match answered.
		if (intent.getBooleanExtra("memToast", false)) {
			return figures(context, "MEM", memTotal, memAvailable);
		} else if (intent.getBooleanExtra("allSdToast", false)) {
			// The all-storage answer adds the external line only when the latest measure found a
			// removable card.
			return figures(context, "iSD", internalTotal, internalFree)
					+ (externalSdAvailable ? "\n" + figures(context, "eSD", externalTotal, externalFree) : "");
		} else if (intent.getBooleanExtra("intSdToast", false)) {
			return figures(context, "iSD", internalTotal, internalFree);
		} else if (intent.getBooleanExtra("extSdToast", false)) {
			return figures(context, "eSD", externalTotal, externalFree);
		} else if (intent.getBooleanExtra("nextAlarmToast", false)) {
			AlarmManager.AlarmClockInfo nextAlarm = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
			// A null result means no alarm clock is set, so the no-alarm text is returned instead.
			if (nextAlarm == null) {
				return context.getString(R.string.noAlarm);
			}
			return context.getString(R.string.nextAlarm) + " " + DebugLog.getWeekdayAbbreviation(context, nextAlarm.getTriggerTime())
					+ ", " + DebugLog.formatClock(context, nextAlarm.getTriggerTime());
		} else if (intent.getBooleanExtra("netSpeedUnsupported", false)) {
			return context.getString(R.string.netSpeedUnsupported);
		}
		return null;
	}

	private static String figures(Context context, String label, long total, long free) {
		// The used amount is derived as total minus free, both taken from the latest measure.
		return label + " used: " + DebugLog.formatFileSize(context, total - free, false)
				+ ", total: " + DebugLog.formatFileSize(context, total, false)
				+ ", free: " + DebugLog.formatFileSize(context, free, false);
	}

	/**
	 * From API 26 the answer comes as a heads-up notification, before that as a toast.
	 */
	private static void show(Context context, String answer) {
		// From API 26, the text is passed to the foreground service as the NOTI_TITLE and NOTI_MSG
		// extras.
		if (Build.VERSION.SDK_INT >= 26) {
			Intent notification = new Intent(context, NotiForegroundService.class);
			notification.putExtra("NOTI_TITLE", context.getString(R.string.app_name));
			notification.putExtra("NOTI_MSG", answer);
			context.startForegroundService(notification);
		} else {
			DebugLog.makeMonospaceToast(context, answer, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The share in use as a bar of length characters, then the percent; example: 70 % at length
	 * 10 gives "#######... 70%", and length 0 gives "70%".
	 */
	private static String percentBar(long used, long total, int length) {
		// A total of 0 gives a share of 0, so an unmeasured volume shows 0% instead of dividing by
		// zero.
		double share = (total > 0) ? (double) used / total : 0;
		// The count is rounded to the nearest character; for example, a share of 0.66 at length 20
		// gives round(13.2) = 13 used characters.
		long usedChars = Math.round(share * length);
		StringBuilder bar = new StringBuilder();
		for (int i = 0; i < length; i++) {
			bar.append(i < usedChars ? asciiUsed : asciiFree);
		}
		if (length > 0) {
			bar.append(" ");
		}
		// The percent is rounded on its own, so it can differ slightly from the number of filled
		// characters.
		return bar.append(Math.round(share * 100)).append("%").toString();
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static boolean isCharging() {
		return charging;
	}

	public static String getBatteryText() {
		// Battery counts as used out of 100, so level 90 at length 10 gives 9 used characters
		// followed by one free character.
		return percentBar(batteryLevel, 100, barLengthBattery);
	}

	public static String getBatteryTextMulti() {
		return percentBar(batteryLevel, 100, barLengthMulti);
	}

	public static String getMemoryText() {
		return percentBar(memTotal - memAvailable, memTotal, barLengthMemory);
	}

	public static String getMemoryTextMulti() {
		return percentBar(memTotal - memAvailable, memTotal, barLengthMulti);
	}

	public static String getInternalSdText() {
		return percentBar(internalTotal - internalFree, internalTotal, barLengthSd);
	}

	public static String getExternalSdText() {
		// Before any run has found a removable card, both figures are 0, which gives 0%.
		return percentBar(externalTotal - externalFree, externalTotal, barLengthSd);
	}

	public static String getInternalSdTextMulti() {
		return percentBar(internalTotal - internalFree, internalTotal, barLengthMulti);
	}

	public static String getExternalSdTextMulti() {
		return percentBar(externalTotal - externalFree, externalTotal, barLengthMulti);
	}
}
