/*
 * Runs the start screen: it opens the settings screens, fills in missing preferences with defaults
 * and owns the alarm that triggers widget updates. cancelUpdates and scheduleUpdate are static so
 * the settings screens can call them too. Both act on one pending broadcast to MultiCalcReceiver
 * and set that receiver's widgetUpdatesRunning flag. Updates are cancelled in onCreate and
 * onResume and rescheduled in onPause, so no alarm is pending while this screen is in front. On
 * API 26+, scheduling also starts or stops KeepAliveForegroundService.
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import app.utils.Changelog;
import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;
import de.taldavo.asciisystemwidgetsplusplus.services.KeepAliveForegroundService;

public class MainActivity extends Activity {
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private boolean largeScreen;
	/**
	 * Compared with the stored "versionCode" in onResume. Raising this value makes the "latest"
	 * toast show once more on each installation.
	 */
	private long latestVersionCode = 15;
	/**
	 * Stays true only until the first onCreate of the screen, so a rotation does not show the
	 * change notes again; onDestroy sets it back when the activity is finishing.
	 */
	private static boolean firstLaunch = true;

	/**
	 * These are reassigned on every cancelUpdates and scheduleUpdate call, and each call builds
	 * fresh values before using them.
	 */
	private static Intent alarmIntent;
	private static PendingIntent alarmPendingIntent;
	private static AlarmManager alarmManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		// The flag is passed before it is cleared, so only the first creation in the process
		// passes true.
		Changelog.show(this, firstLaunch);

		firstLaunch = false;

		MainActivity.cancelUpdates(MainActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A rotation destroys the activity without finishing it, so only a real exit re-arms the
		// change notes.
		if (isFinishing()) {
			firstLaunch = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving this screen restarts updates without forcing keep-alive, so KEEP_ALIVE alone
		// decides about the service.
		MainActivity.scheduleUpdateDefault(MainActivity.this);
	}

	/**
	 * Called from onResume, so the listeners are set again on every resume. Each button starts its
	 * screen with FLAG_ACTIVITY_NEW_TASK.
	 */
	private void setupNavigation() {
		Button generalOptions = ((Button) findViewById(R.id.generalConfig));
		generalOptions.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, GeneralActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button multiOptions = ((Button) findViewById(R.id.multiConfig));
		multiOptions.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, MultiActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button clockOptions = ((Button) findViewById(R.id.clockConfig));
		clockOptions.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, TimeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button memoryOptions = ((Button) findViewById(R.id.memConfig));
		memoryOptions.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, MemoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button sdOptions = ((Button) findViewById(R.id.sdConfig));
		sdOptions.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, SdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button batteryOptions = ((Button) findViewById(R.id.batteryConfig));
		batteryOptions.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, BatteryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button networkOptions = ((Button) findViewById(R.id.networkConfig));
		networkOptions.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, NetStatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button flashlightConfig = ((Button) findViewById(R.id.flashlightConfig));
		flashlightConfig.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, FlashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		Button otherApps = ((Button) findViewById(R.id.otherApps));
		// Tries the store app URI first, and when no activity handles it, the
		// ActivityNotFoundException falls back to the web page.
		otherApps.setOnClickListener(view -> {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + "Alex+Sample")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + "Alex+Sample")));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		largeScreen = DebugLog.isTablet(this);

		MainActivity.cancelUpdates(MainActivity.this);

		// Each default is written only when its key is absent, so stored user choices survive. All
		// puts go out in the single commit below.
		if (!prefs.contains("flashDuration")) {
			prefsEditor.putInt("flashDuration", 2);
		}

		if (!prefs.contains("opaVal")) {
			prefsEditor.putInt("opaVal", 3);
		}
		// This stores whatever alpha30 holds now, which is the black-based string unless
		// GeneralActivity switched the set earlier in this process.
		if (!prefs.contains("opacityToUse")) {
			prefsEditor.putString("opacityToUse", GeneralActivity.alpha30);
		}
		if (!prefs.contains("cpuRefresh")) {
			prefsEditor.putInt("cpuRefresh", 5);
		}
		if (!prefs.contains("updateInterval")) {
			prefsEditor.putInt("updateInterval", 30);
		}
		if (!prefs.contains("textSize")) {
			// Larger default text size on large screens.
			prefsEditor.putInt("textSize", (largeScreen) ? 16 : 14);
		}
		if (!prefs.contains("conversion1000")) {
			prefsEditor.putBoolean("conversion1000", true);
		}
		if (!prefs.contains("gravityX")) {
			prefsEditor.putInt("gravityX", Gravity.CENTER);
		}
		if (!prefs.contains("gravityY")) {
			prefsEditor.putInt("gravityY", Gravity.CENTER);
		}
		if (!prefs.contains("gravityNumber")) {
			prefsEditor.putInt("gravityNumber", 4);
		}
		if (!prefs.contains("percentBarLength")) {
			prefsEditor.putInt("percentBarLength", 20);
		}
		if (!prefs.contains("multiShowTime")) {
			prefsEditor.putBoolean("multiShowTime", true);
		}
		if (!prefs.contains("multiShowDate")) {
			prefsEditor.putBoolean("multiShowDate", true);
		}
		if (!prefs.contains("multiShowSpacer1")) {
			prefsEditor.putBoolean("multiShowSpacer1", true);
		}
		if (!prefs.contains("multiShowMem")) {
			prefsEditor.putBoolean("multiShowMem", true);
		}
		if (!prefs.contains("multiShowIntSd")) {
			prefsEditor.putBoolean("multiShowIntSd", true);
		}
		if (!prefs.contains("multiShowExtSd")) {
			prefsEditor.putBoolean("multiShowExtSd", true);
		}
		if (!prefs.contains("multiShowBat")) {
			prefsEditor.putBoolean("multiShowBat", true);
		}
		if (!prefs.contains("multiShowSpacer2")) {
			prefsEditor.putBoolean("multiShowSpacer2", true);
		}
		if (!prefs.contains("multiShowNet")) {
			prefsEditor.putBoolean("multiShowNet", true);
		}
		if (!prefs.contains("multiShowUptime")) {
			prefsEditor.putBoolean("multiShowUptime", true);
		}
		if (!prefs.contains("showSeconds")) {
			prefsEditor.putBoolean("showSeconds", false);
		}
		if (!prefs.contains("flashPic")) {
			prefsEditor.putInt("flashPic", 1);
		}
		if (!prefs.contains("opaValFlash")) {
			prefsEditor.putInt("opaValFlash", 0);
		}
		if (!prefs.contains("opacityFlash")) {
			prefsEditor.putString("opacityFlash", "#00FFFFFF");
		}
		if (!prefs.contains("flashBgBlack")) {
			prefsEditor.putBoolean("flashBgBlack", false);
		}
		if (!prefs.contains("flashDuration")) {
			prefsEditor.putInt("flashDuration", 2);
		}
		if (!prefs.contains("showSecondsTime")) {
			prefsEditor.putBoolean("showSecondsTime", false);
		}
		if (!prefs.contains("showUptimeTime")) {
			prefsEditor.putBoolean("showUptimeTime", true);
		}
		if (!prefs.contains("showDateTime")) {
			prefsEditor.putBoolean("showDateTime", true);
		}
		if (!prefs.contains("asciiUsed")) {
			prefsEditor.putString("asciiUsed", "#");
		}
		if (!prefs.contains("asciiFree")) {
			prefsEditor.putString("asciiFree", ".");
		}
		// Before API 21 the default tap action is "clockApp", and from 21 on it is "nextAlarm".
		// The same choice is made for the clock key below.
		if (!prefs.contains("clockTapActionMulti")) {
			String clockAppDefault;
			if (Build.VERSION.SDK_INT >= 21) {
				clockAppDefault = "nextAlarm";
			} else {
				clockAppDefault = "clockApp";
			}
			prefsEditor.putString("clockTapActionMulti", clockAppDefault);
		}
		if (!prefs.contains("clockTapActionClock")) {
			String clockAppDefault;
			if (Build.VERSION.SDK_INT >= 21) {
				clockAppDefault = "nextAlarm";
			} else {
				clockAppDefault = "clockApp";
			}
			prefsEditor.putString("clockTapActionClock", clockAppDefault);
		}

		prefsEditor.commit();

		setupNavigation();

		// A missing code reads as -1, so a fresh install also sees the toast. Storing
		// latestVersionCode stops it from showing again.
		if (prefs.getLong("versionCode", -1) < latestVersionCode) {
			DebugLog.makeMonospaceToast(this, getText(R.string.latest).toString(), Toast.LENGTH_LONG).show();

			prefsEditor.putLong("versionCode", latestVersionCode);
			prefsEditor.commit();
		}
	}

	/**
	 * FLAG_CANCEL_CURRENT drops any pending broadcast with request code 99 and returns a new one
	 * for the same receiver intent. AlarmManager.cancel matches alarms by that intent, so the
	 * scheduled update is removed before the pending intent is cancelled too.
	 */
	public static void cancelUpdates(Context context) {
		alarmPendingIntent = PendingIntent.getBroadcast(context, 99, alarmIntent = new Intent(context, MultiCalcReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(alarmPendingIntent);
		alarmPendingIntent.cancel();
		MultiCalcReceiver.widgetUpdatesRunning = false;
	}

	/**
	 * Shorthand that never forces the keep-alive service.
	 */
	public static void scheduleUpdateDefault(Context context) {
		scheduleUpdate(context, false);
	}

	/**
	 * FLAG_UPDATE_CURRENT reuses the request-code-99 broadcast that cancelUpdates targets. One RTC
	 * alarm fires two seconds ahead and does not wake a sleeping device. From API 19 the system
	 * may defer set(), so setExact is used there.
	 */
	public static void scheduleUpdate(Context context, Boolean forceKeepAlive) {

		alarmPendingIntent = PendingIntent.getBroadcast(context, 99, alarmIntent = new Intent(context, MultiCalcReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// fire the update receiver two seconds from now
		if (Build.VERSION.SDK_INT >= 19) {
			alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 2 * 1000, alarmPendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * 1000, alarmPendingIntent);
		}
		DebugLog.logMessage("triggered!");
		MultiCalcReceiver.widgetUpdatesRunning = true;

		// From API 26 the service is started when forced or when KEEP_ALIVE is true, and stopped
		// otherwise. Below that, the service is not touched.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (forceKeepAlive || prefs.getBoolean("KEEP_ALIVE", false)) {
				DebugLog.logMessage("LAUNCH FG");
				context.startForegroundService(new Intent(context, KeepAliveForegroundService.class));
			} else {
				context.stopService(new Intent(context, KeepAliveForegroundService.class));
			}
		}
	}
}
