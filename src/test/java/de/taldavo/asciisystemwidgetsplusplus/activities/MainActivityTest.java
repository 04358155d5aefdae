/*
 * Drives MainActivity through Robolectric and checks what its lifecycle does. It covers the
 * default settings written on resume, the change-notes dialog and the toast, where each button
 * leads, the developer-page link with its web fallback, and the update alarm or keep-alive service
 * started when the screen is left. Each test builds the activity with open(), so resume-time work
 * has already run when assertions start. Results are read back from the default shared preferences
 * and from Robolectric shadows of the application, alarm manager, dialogs and toasts.
 */
package de.taldavo.asciisystemwidgetsplusplus.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;
import de.taldavo.asciisystemwidgetsplusplus.services.KeepAliveForegroundService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity reads these same default preferences, so values written here before open() are
     * what it sees on resume.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static ActivityController<MainActivity> open() {
        // setup() runs create, start and resume in order, so the returned controller holds a
        // resumed activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Pops the next started intent from the shadow queue, so repeated calls see successive starts.
     * An explicit intent yields its class name and an implicit view intent yields its URI string.
     * If nothing was started the intent is null and the test fails with an exception.
     */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void resumeWritesMissingDefaultsAndKeepsUserValues() {
        // Two keys are set by the user beforehand; resume must fill in the other four without
        // overwriting these two.
        prefs.edit().putInt("updateInterval", 60).putString("asciiUsed", "*").commit();
        open();
        // Values come back in the order of the key array; a key never written maps to null, so any
        // default left unwritten shows up as a mismatch at its position.
        assertArrayEquals(new Object[] {60, "*", 14, 2, "#00FFFFFF", "nextAlarm"},
                Arrays.stream(new String[] {"updateInterval", "asciiUsed", "textSize", "flashDuration",
                        "opacityFlash", "clockTapActionClock"}).map(prefs.getAll()::get).toArray());
    }

    @Test
    public void changeNotesShowOnLaunchButNotOnRotation() {
        // The first instance is finished and destroyed so that the second open() is a fresh launch
        // rather than a restore, and the notes are expected to show there.
        ActivityController<MainActivity> main = open();
        main.get().finish();
        main.pause().stop().destroy();
        main = open();
        Dialog notes = ShadowAlertDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        assertEquals(app.getString(R.string.changelog), ((TextView) notes.findViewById(android.R.id.message)).getText().toString());
        // recreate() passes saved state, so if the activity built a new dialog here
        // getLatestDialog would return a different object and assertSame would fail.
        main.recreate();
        assertSame(notes, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void latestToastShowsOncePerVersion() {
        ActivityController<MainActivity> main = open();
        assertEquals(app.getString(R.string.latest), ShadowToast.getTextOfLatestToast());
        main.pause().resume();
        // The count of 1 after pause and resume shows the toast is not shown again on a second
        // resume.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void eachButtonOpensItsSettingsScreen() {
        MainActivity main = open().get();
        // Parallel arrays: screens[i] is the activity expected from buttons[i], so a new button
        // must be added at the same position in both.
        int[] buttons = {R.id.generalConfig, R.id.multiConfig, R.id.clockConfig, R.id.memConfig,
                R.id.sdConfig, R.id.batteryConfig, R.id.networkConfig, R.id.flashlightConfig};
        Class<?>[] screens = {GeneralActivity.class, MultiActivity.class, TimeActivity.class, MemoryActivity.class,
                SdActivity.class, BatteryActivity.class, NetStatActivity.class, FlashActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // nextStarted consumes the intent, so each pass checks only the start caused by its
            // own click.
            assertEquals(screens[i].getName(), nextStarted());
        }
    }

    @Test
    public void otherAppsOpensStoreLink() {
        open().get().findViewById(R.id.otherApps).performClick();
        // By default the shadow records any started intent without resolving it, so the store URI
        // is accepted as it is.
        assertEquals("market://developer?id=Alex+Sample", nextStarted());
    }

    @Test
    public void otherAppsOpensWebLinkWithoutStore() {
        String web = "https://play.google.com/store/apps/developer?id=Alex+Sample";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // With checkActivities on, starting an intent that has no registered resolver throws; only
        // the web intent is registered, so the store link fails and the click must fall back to
        // the web address.
        shadowOf(app).checkActivities(true);
        open().get().findViewById(R.id.otherApps).performClick();
        assertEquals(web, nextStarted());
    }

    @Test
    public void leavingSchedulesUpdateInTwoSecondsWithoutKeepAlive() {
        ActivityController<MainActivity> main = open();
        long before = System.currentTimeMillis();
        main.pause();
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The window allows for the clock moving during pause: the trigger must be 2000 ms after
        // some moment between the two clock reads, as a non-waking RTC alarm.
        assertTrue(alarm.triggerAtTime >= before + 2000 && alarm.triggerAtTime <= System.currentTimeMillis() + 2000);
        assertEquals(MultiCalcReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Without the KEEP_ALIVE preference, leaving the screen starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void leavingStartsKeepAliveServiceWhenChosen() {
        prefs.edit().putBoolean("KEEP_ALIVE", true).commit();
        open().pause();
        assertEquals(KeepAliveForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
