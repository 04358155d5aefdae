/*
 * Runs the app once under Robolectric and prints what a user would see. It first fakes the device,
 * then opens the main screen and lists its buttons. Next it places one widget of each of seven
 * kinds, stops the main screen so that an alarm gets scheduled, and fires that alarm. Finally it
 * prints the visible text of each widget. The order matters: the device figures must be in place
 * before anything measures them, and the alarm is read only after the main screen has stopped.
 */
package de.taldavo.asciisystemwidgetsplusplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowStatFs;

import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.BatteryWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.FlashlightWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.MemWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.MultiWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.NetStatWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.SdWidget;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.TimeWidget;

/**
 * The start: runs the app in Robolectric, its host here (`mvn -q test -Dtest=Launch`). The host
 * plays the device (this machine's memory and disk, mains power, a torch) and the launcher; the
 * app's own classes compute everything printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fake device state is set before the activity starts, so anything measured at startup
        // already sees it.
        describeDevice(app);

        // setup drives the activity through its lifecycle until it is resumed and visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Main screen:");
        // android.R.id.content is the root of the activity's own views, so only the app's buttons
        // are listed.
        printButtons(main.get().findViewById(android.R.id.content));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each row holds the printed name, the provider class and the layout the widget is created
        // with.
        Object[][] placed = {
            {"Battery", BatteryWidget.class, R.layout.battery_widget}, {"Memory", MemWidget.class, R.layout.mem_widget},
            {"Storage", SdWidget.class, R.layout.sd_widget}, {"Network", NetStatWidget.class, R.layout.net_stat_widget},
            {"Time", TimeWidget.class, R.layout.time_widget}, {"Multi", MultiWidget.class, R.layout.multi_widget},
            {"Flashlight", FlashlightWidget.class, R.layout.flashlight_widget}};
        int[] ids = new int[placed.length];
        for (int i = 0; i < placed.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) placed[i][1];
            // createWidget returns the new widget id, which is kept to read the widget's view
            // later.
            ids[i] = widgets.createWidget(provider, (Integer) placed[i][2]);
            // The first widget of a kind gets the system's ENABLED broadcast.
            widgets.getAppWidgetProviderFor(ids[i]).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }

        // Leaving the main screen schedules the update; the system fires it.
        main.pause().stop();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent is sent, delivering its broadcast as the alarm
        // would.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Idling the main looper runs the queued broadcast, and the work it posts, before the
        // widget views are read.
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < placed.length; i++) {
            StringBuilder text = new StringBuilder();
            collectText(widgets.getViewFor(ids[i]), text);
            // A widget without visible text prints as (picture).
            System.out.println(placed[i][0] + " widget:\n" + (text.length() > 0 ? text : "  (picture)\n"));
        }
    }

    private static void describeDevice(Application app) {
        // The com.sun.management interface reports this machine's total and free physical memory
        // in bytes.
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = os.getTotalMemorySize();
        memory.availMem = os.getFreeMemorySize();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        File disk = new File("/");
        // The root volume's sizes become counts of ShadowStatFs.BLOCK_SIZE blocks for total, free
        // and available space, registered for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));

        // Level 100 of scale 100 on AC power, which the receiver turns into 100% and charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));

        // The flashlight widget needs both a camera with id 0 and the flash feature.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private static void printButtons(View view) {
        // Button is tested first; the search recurses depth-first, so buttons print in layout
        // order.
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Continuation lines get the same two-space indent, so multi-line widget text stays
            // aligned.
            text.append("  ").append(((TextView) view).getText().toString().replace("\n", "\n  ")).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
