/*
 * Tests three services. FlashLightService is toggled by taps on a placed flashlight widget and may
 * set an auto-off alarm. KeepAliveForegroundService asks MultiCalcReceiver for an update when the
 * last one is stale and the screen is on. NotiForegroundService shows a short high-importance
 * notification. setUp registers camera "0", enables the flash feature, turns the screen on and
 * resets the static torch flag. Services run through ServiceController using intents captured from
 * widget clicks or built by hand, and time moves by idling the main looper.
 */
package de.taldavo.asciisystemwidgetsplusplus.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.FlashlightWidget;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    private CameraManager cameras;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // torchOn is static and survives between tests, so each test starts from off.
        FlashLightService.torchOn = false;
    }

    private int placeFlashWidget() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(FlashlightWidget.class, R.layout.flashlight_widget);
    }

    private Intent tap(int id) {
        // Clearing first makes getNextStartedService return exactly the service started by this
        // click.
        shadowOf(app).clearStartedServices();
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.flashWidgetButton).performClick();
        return shadowOf(app).getNextStartedService();
    }

    private int picture(int id) {
        // Returns the drawable resource the button background was created from, which shows the on
        // or off picture.
        return shadowOf(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
                .findViewById(R.id.flashWidgetButton).getBackground()).getCreatedFromResId();
    }

    private void putInt(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    private static void idleFor(long ms) {
        // Advances the looper clock, running posts that fall due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapTogglesTorchAndPicture() {
        int id = placeFlashWidget();
        assertEquals(R.drawable.bulb_off2, picture(id));
        ServiceController<FlashLightService> sc =
                Robolectric.buildService(FlashLightService.class, tap(id)).create().startCommand(0, 1);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.bulb_on2, picture(id));

        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("widgetChannel", n.getChannelId());
        // Tapping the foreground notification sends an intent flagged FLASH_OFF.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("FLASH_OFF", false));

        Intent second = tap(id);
        // With the torch on, a second tap starts the service with FLASH_OFF.
        assertTrue(second.getBooleanExtra("FLASH_OFF", false));
        sc.withIntent(second).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(FlashLightService.torchOn);
        assertEquals(R.drawable.bulb_off2, picture(id));
        // Stopping turns off the torch, clears the flag, restores the off picture and leaves no
        // auto-off alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void autoOffAlarmFiresAfterChosenMinutes() throws Exception {
        putInt("flashDuration", 5);
        int id = placeFlashWidget();
        long before = System.currentTimeMillis();
        ServiceController<FlashLightService> sc =
                Robolectric.buildService(FlashLightService.class, tap(id)).create().startCommand(0, 1);
        long after = System.currentTimeMillis();
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 5 minutes is 300000 ms, measured from a moment between the two clock reads.
        assertTrue(alarm.triggerAtTime >= before + 300000 && alarm.triggerAtTime <= after + 300000);

        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        // Firing the alarm starts the service, and delivering that intent stops it.
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void zeroMinutesSetsNoAlarm() {
        putInt("flashDuration", 0);
        int id = placeFlashWidget();
        Robolectric.buildService(FlashLightService.class, tap(id)).create().startCommand(0, 1);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // 0 minutes keeps the torch on with no alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void keepAliveNotificationIsLowAndOpensApp() {
        ServiceController<KeepAliveForegroundService> sc =
                Robolectric.buildService(KeepAliveForegroundService.class).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("widgetKeepAliveChannel", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, ((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel("widgetKeepAliveChannel").getImportance());
        // The notification tap opens an activity, checked below to be MainActivity.
        assertTrue(shadowOf(n.contentIntent).isActivity());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        sc.destroy();
    }

    private boolean updateAsked() {
        // Only an explicit broadcast to MultiCalcReceiver counts as an update request.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null && MultiCalcReceiver.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void lastUpdateAgo(long ms) {
        // Backdates the last update by ms, making it look stale or fresh to the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("LAST_UPDATE", System.currentTimeMillis() - ms).commit();
    }

    @Test
    public void keepAlivePingsEveryThreeSecondsWhileRunning() {
        lastUpdateAgo(10000);
        ServiceController<KeepAliveForegroundService> sc =
                Robolectric.buildService(KeepAliveForegroundService.class).create().startCommand(0, 1);
        idleFor(999);
        assertFalse(updateAsked());
        // The first check falls exactly at 1000 ms: nothing at 999, a request at 1000.
        idleFor(1);
        assertTrue(updateAsked());
        lastUpdateAgo(10000);
        shadowOf(app).clearBroadcastIntents();
        // After backdating again, another request comes within the next 3000 ms.
        idleFor(3000);
        assertTrue(updateAsked());
        sc.destroy();
        // After destroy, any post already due is drained and cleared, so the 9000 ms that follow
        // must bring no request.
        idleFor(3000);
        shadowOf(app).clearBroadcastIntents();
        lastUpdateAgo(10000);
        idleFor(9000);
        assertFalse(updateAsked());
    }

    @Test
    public void keepAliveSkipsFreshUpdateOrScreenOff() {
        lastUpdateAgo(0);
        ServiceController<KeepAliveForegroundService> sc =
                Robolectric.buildService(KeepAliveForegroundService.class).create().startCommand(0, 1);
        idleFor(1000);
        // An update made just now is fresh, so no request is sent.
        assertFalse(updateAsked());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        lastUpdateAgo(10000);
        idleFor(3000);
        // With the screen off, even a stale update brings no request.
        assertFalse(updateAsked());
        sc.destroy();
    }

    /**
     * Puts only the extras that are given; creates the controller on the first call and reuses it
     * for later starts with a new start id.
     */
    private ServiceController<NotiForegroundService> noti(ServiceController<NotiForegroundService> sc,
                                                          String title, String msg, int startId) {
        Intent i = new Intent(app, NotiForegroundService.class);
        if (title != null) i.putExtra("NOTI_TITLE", title);
        if (msg != null) i.putExtra("NOTI_MSG", msg);
        if (sc == null) sc = Robolectric.buildService(NotiForegroundService.class, i).create();
        return sc.withIntent(i).startCommand(0, startId);
    }

    private Notification shown(ServiceController<NotiForegroundService> sc) {
        return shadowOf(sc.get()).getLastForegroundNotification();
    }

    @Test
    public void notiShowsExtrasAndStopsFiveSecondsAfterLatestStart() {
        ServiceController<NotiForegroundService> sc = noti(null, "T1", "M1", 1);
        assertEquals("T1", shown(sc).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M1", shown(sc).extras.getString(Notification.EXTRA_TEXT));
        // Looks up the channel of the shown notification and expects high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown(sc).getChannelId()).getImportance());
        idleFor(3000);
        // A second start at 3000 ms replaces the shown text.
        noti(sc, "T2", "M2", 2);
        assertEquals("T2", shown(sc).extras.getString(Notification.EXTRA_TITLE));
        idleFor(4999);
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        idleFor(1);
        // The stop comes 5000 ms after the latest start, at 8000 ms in all, not 5000 ms after the
        // first.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void notiMissingMessageShowsErrorAndStopsAtOnce() {
        ServiceController<NotiForegroundService> sc = noti(null, "T", null, 1);
        assertEquals("error", shown(sc).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(":(", shown(sc).extras.getString(Notification.EXTRA_TEXT));
        // Without NOTI_MSG the notification shows the error text and the service stops itself at
        // once.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }
}
