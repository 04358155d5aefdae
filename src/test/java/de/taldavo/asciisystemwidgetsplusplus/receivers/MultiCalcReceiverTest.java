/*
 * Tests MultiCalcReceiver, the broadcast receiver that computes widget texts and schedules its own
 * next run. setUp installs a fake battery (66 of 100, unplugged), memory (1000 free of 4000) and
 * data-directory block counts, and marks updates as running. Each test sends a broadcast and idles
 * the main looper so the receiver finishes. It then reads the receiver's static texts, redrawn
 * widgets, the stored LAST_UPDATE time, the delay to the next alarm, or the message handed to
 * NotiForegroundService.
 */
package de.taldavo.asciisystemwidgetsplusplus.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

import app.utils.DebugLog;
import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.services.NotiForegroundService;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.BatteryWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.MemWidget;

@RunWith(RobolectricTestRunner.class)
public class MultiCalcReceiverTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // A fixed US locale keeps the decimal point in sizes such as "204.8kB".
        Locale.setDefault(Locale.US);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The flag is static and outlives each test, so it is set explicitly; the receiver
        // schedules a next run only while it is true.
        MultiCalcReceiver.widgetUpdatesRunning = true;
        // Sent as sticky so that a later read of the last battery intent still finds it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 66)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3000 of 4000 bytes in use gives 75%.
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 100 blocks with 50 available: the expected texts imply 4096-byte blocks, so 409.6kB
        // total and 204.8kB free with 1000-based units, which is 50% used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 60, 50);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the queued delivery, so the receiver has finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent ping() {
        // An explicit intent with no action or extras asks for a plain update.
        return new Intent(app, MultiCalcReceiver.class);
    }

    /**
     * Peeks without removing, checks that the alarm targets the receiver, and returns milliseconds
     * until it fires.
     */
    private double nextRunIn() {
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(MultiCalcReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        return next.triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void alarmRedrawsPlacedWidgetsRecordsTheRunAndSchedulesTheNext() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int battery = widgets.createWidget(BatteryWidget.class, R.layout.battery_widget);
        int memory = widgets.createWidget(MemWidget.class, R.layout.mem_widget);
        for (int id : new int[] {battery, memory}) {
            // Enabling each provider leads to the first scheduled alarm, which is taken off the
            // queue and fired by hand below.
            widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }

        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // 66% of a 20-character bar is 13.2, shown as 13 used and 7 free characters.
        assertEquals(" BAT: #############....... 66% ", ((TextView) widgets.getViewFor(battery).findViewById(R.id.batTvMono)).getText().toString());
        // 75% of 20 gives 15 used and 5 free.
        assertEquals(" MEM: ###############..... 75% ", ((TextView) widgets.getViewFor(memory).findViewById(R.id.memTvMono)).getText().toString());
        assertTrue(System.currentTimeMillis() - prefs.getLong("LAST_UPDATE", -1) < 1000);
        // The next run is expected about 2000 ms ahead, with 500 ms tolerance for the time taken.
        assertEquals(2000, nextRunIn(), 500);
    }

    @Test
    public void nextRunOnlyWhileUpdatesRunAndLaterWithTheScreenOff() {
        MainActivity.cancelUpdates(app);
        send(ping());
        // After cancelUpdates a ping still runs but schedules nothing.
        assertNull(alarms.peekNextScheduledAlarm());

        MainActivity.scheduleUpdateDefault(app);
        prefs.edit().putInt("updateInterval", 60).commit();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        send(ping());
        // With interval 60 and the screen not interactive, the next run is 60000 ms away.
        assertEquals(60000, nextRunIn(), 500);
    }

    @Test
    public void barDrawsTheShareInChosenCharactersRoundedAndLengthZeroLeavesThePercent() {
        // Each bar length is set on its own key, so battery, multi and storage bars are sized
        // separately.
        prefs.edit().putString("asciiUsed", "*").putString("asciiFree", "-").putInt("percentBarLengthBattery", 10)
                .putInt("percentBarLengthMulti", 0).putInt("percentBarLengthSd", 4).commit();
        send(ping());
        // 66% of 10 is 6.6, rounded to 7 used and 3 free.
        assertEquals("*******--- 66%", MultiCalcReceiver.getBatteryText());
        // Length 0 leaves only the percent.
        assertEquals("66%", MultiCalcReceiver.getBatteryTextMulti());
        // 50% of 4 gives 2 used and 2 free.
        assertEquals("**-- 50%", MultiCalcReceiver.getInternalSdText());
        assertTrue(!MultiCalcReceiver.isCharging() && MultiCalcReceiver.getBatteryLevel() == 66);
    }

    @Test
    public void networkSpeedIsTheTrafficSinceTheLastRunPerSecond() {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        // The first run records the totals as a baseline.
        send(ping());
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(ping());
        assertTrue(MultiCalcReceiver.netSpeedSupported);
        // Over 2 seconds received grew by 4000 and sent by 1000 bytes, so 2000 B/s shows as 2kB/s
        // and 500 B/s as 500B/s.
        assertEquals(" NET: D 2kB/s U 500B/s ", MultiCalcReceiver.netSpeedText);

        // TrafficStats reports -1 when counts are unsupported, which switches the receiver to its
        // n/a text.
        ShadowTrafficStats.setTotalRxBytes(-1);
        send(ping());
        assertFalse(MultiCalcReceiver.netSpeedSupported);
        assertEquals(" NET: n/a ", MultiCalcReceiver.netSpeedTextMulti);
    }

    /**
     * Sends an update with one tap flag and returns the message the receiver hands to the
     * notification service.
     */
    private String answer(String tap) {
        send(ping().putExtra(tap, true));
        Intent shown = shadowOf(app).getNextStartedService();
        assertEquals(NotiForegroundService.class.getName(), shown.getComponent().getClassName());
        return shown.getStringExtra("NOTI_MSG");
    }

    @Test
    public void eachTapIsAnsweredWithItsFigures() {
        assertEquals("MEM used: 3kB, total: 4kB, free: 1kB", answer("memToast"));
        // Both flags give the same text while no external storage is mounted.
        assertEquals("iSD used: 204.8kB, total: 409.6kB, free: 204.8kB", answer("intSdToast"));
        assertEquals("iSD used: 204.8kB, total: 409.6kB, free: 204.8kB", answer("allSdToast"));
        assertEquals(app.getString(R.string.noAlarm), answer("nextAlarmToast"));
        assertEquals(app.getString(R.string.netSpeedUnsupported), answer("netSpeedUnsupported"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 0, 0);
        // A removable mounted volume with 10 blocks, all in use, is 40960 bytes, so 40.96kB used
        // and 0B free.
        assertEquals("eSD used: 40.96kB, total: 40.96kB, free: 0B", answer("extSdToast"));
        // The all-storage answer appends the external line after the internal one, on a new line.
        assertTrue(answer("allSdToast").endsWith("\neSD used: 40.96kB, total: 40.96kB, free: 0B"));

        // An alarm clock one hour ahead replaces the no-alarm answer with its weekday and time.
        long alarmTime = System.currentTimeMillis() + 3600000;
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(app.getString(R.string.nextAlarm) + " " + DebugLog.getWeekdayAbbreviation(app, alarmTime) + ", "
                + DebugLog.formatClock(app, alarmTime), answer("nextAlarmToast"));
    }

    @Test
    public void bootStartsTheLoop() {
        MainActivity.cancelUpdates(app);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot starts the update loop even after updates were cancelled.
        assertEquals(2000, nextRunIn(), 500);
    }
}
