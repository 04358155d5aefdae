/*
 * Robolectric tests that pin the text, colours, visibility and tap targets of six home-screen
 * widget providers. setUp fixes the locale, memory figures and internal storage stats that the
 * tests read. Each test writes preferences or shadow state, then place runs the calculation
 * broadcast, drains the main looper and creates the widget so its view can be read. tap clicks a
 * view and returns whatever the click started, so a test can check either an action or a NOTI_MSG
 * extra. State must be set before place, because a drawn view keeps only what existed when it was
 * built.
 */
package de.taldavo.asciisystemwidgetsplusplus.widgetproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    /**
     * Tests share this editor and must commit before place, or the provider reads the old values.
     */
    private SharedPreferences.Editor prefs;
    private ShadowAppWidgetManager widgets;
    /**
     * Holds the view of the most recently placed widget; text and tap read from it, and each place
     * call replaces it.
     */
    private View widget;

    @Before
    public void setUp() {
        // Fixes number and time formatting, so sizes print as "1.5kB" and the clock pattern can
        // allow "am" or "pm".
        Locale.setDefault(Locale.US);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A total of 2000 bytes with 1500 available gives 500 used, which is the 25% in the memory
        // test.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2000;
        memory.availMem = 1500;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // There are 100 blocks, 10 free and 10 available, so 90% is used; the asserted 409.6kB
        // total implies 4096-byte blocks and 1000-based units.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
    }

    /** Measures as the update loop does, then places the widget, whose provider draws it. */
    private void place(Class<? extends AppWidgetProvider> provider, int layout) {
        // The idle below runs the queued receiver, so its figures exist before the provider draws.
        app.sendBroadcast(new Intent(app, MultiCalcReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // createWidget runs the provider's update for the new widget id, which draws the view read
        // here.
        widget = widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private TextView text(int id) {
        return widget.findViewById(id);
    }

    private Intent tap(int id) {
        text(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A started service is checked first, and the started activity only when there is none;
        // each poll consumes its intent.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null ? started : shadowOf(app).getNextStartedActivity();
    }

    private void battery(int level, int plugged) {
        // The scale is 100, so the level equals the shown percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void batteryShowsLevelChargingSignAndWarnsRedOnWhiteWhenLow() {
        prefs.putInt("percentBarLengthBattery", 10).putInt("fontColor", Color.GREEN).commit();
        battery(50, BatteryManager.BATTERY_PLUGGED_USB);
        place(BatteryWidget.class, R.layout.battery_widget);
        // At 50% of a 10-mark bar there are five marks, and USB power gives the trailing "+".
        assertEquals(" BAT: #####..... 50%+", text(R.id.batTvMono).getText().toString());
        assertEquals(Color.GREEN, text(R.id.batTvMono).getCurrentTextColor());

        // Level 15 with no power source should turn the line into a low-battery warning.
        battery(15, 0);
        ResolveInfo summary = new ResolveInfo();
        summary.activityInfo = new ActivityInfo();
        summary.activityInfo.packageName = "settings";
        summary.activityInfo.name = "PowerUsageSummary";
        // The power usage intent is registered before placing, so the package manager can resolve
        // it when the widget builds its tap.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), summary);
        place(BatteryWidget.class, R.layout.battery_widget);
        // At 15% of 10 marks, 1.5 shows as two marks; an unplugged low level ends in "!".
        assertEquals(" BAT: ##........ 15%!", text(R.id.batTvMono).getText().toString());
        assertEquals(Color.RED, text(R.id.batTvMono).getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) text(R.id.batTvMono).getBackground()).getColor());
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, tap(R.id.batTvMono).getAction());
    }

    @Test
    public void memoryShowsTheShareInUseAndATapItsFigures() {
        prefs.putBoolean("bgColorIsBlack", false).putInt("opaValMemory", 10).commit();
        place(MemWidget.class, R.layout.mem_widget);
        // With the default 20-mark bar, 25% fills five marks.
        assertEquals(" MEM: #####............... 25% ", text(R.id.memTvMono).getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) widget.findViewById(R.id.memAlignLayout).getBackground()).getColor());
        // Used memory is the total minus the available amount: 2000 − 1500 = 500B.
        assertEquals("MEM used: 500B, total: 2kB, free: 1.5kB", tap(R.id.memTvMono).getStringExtra("NOTI_MSG"));
    }

    @Test
    public void storageShowsTheCardLineOnlyWithACard() {
        place(SdWidget.class, R.layout.sd_widget);
        assertEquals(" iSD: ##################.. 90% ", text(R.id.sdTv).getText().toString());

        // The storage is mounted, removable and completely free, so the eSD line should appear at
        // 0%.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        place(SdWidget.class, R.layout.sd_widget);
        // The card line is appended after a newline, below the internal line.
        assertEquals(" iSD: ##################.. 90% \n eSD: .................... 0% ", text(R.id.sdTv).getText().toString());
        assertTrue(tap(R.id.sdTv).getStringExtra("NOTI_MSG").contains("\neSD used: 0B"));
    }

    @Test
    public void networkTapOpensWirelessSettingsOrExplainsMissingFigures() {
        // Zero totals give a rate of 0B/s in both directions.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        place(NetStatWidget.class, R.layout.net_stat_widget);
        assertEquals(" NET: D 0B/s U 0B/s ", text(R.id.netTv).getText().toString());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, tap(R.id.netTv).getAction());

        // TrafficStats reports -1 when it is unsupported, which the widget shows as "n/a".
        ShadowTrafficStats.setTotalRxBytes(-1);
        place(NetStatWidget.class, R.layout.net_stat_widget);
        assertEquals(" NET: n/a ", text(R.id.netTv).getText().toString());
        assertEquals(app.getString(R.string.netSpeedUnsupported), tap(R.id.netTv).getStringExtra("NOTI_MSG"));
    }

    @Test
    public void timeHidesSwitchedOffLinesAndTapDoesTheClockAction() {
        // With the date and uptime lines switched off, only the time line stays visible.
        prefs.putBoolean("showDateTime", false).putBoolean("showUptimeTime", false).putString("clockTapActionClock", "clockApp").commit();
        place(TimeWidget.class, R.layout.time_widget);
        assertTrue(text(R.id.clockTvTimeMono).getText().toString().startsWith("Time: "));
        assertEquals(View.GONE, text(R.id.clockTvDate).getVisibility());
        assertEquals(View.GONE, text(R.id.uptimeTvTimeMono).getVisibility());
        // The "clockApp" setting makes a tap open the alarm list.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(R.id.clockTvTimeMono).getAction());

        prefs.putBoolean("showDateTime", true).putString("clockTapActionClock", "nextAlarm").commit();
        place(TimeWidget.class, R.layout.time_widget);
        assertTrue(text(R.id.clockTvDate).getText().toString().startsWith("Date: "));
        // When no alarm is set, the "nextAlarm" action shows the noAlarm text as a notification.
        assertEquals(app.getString(R.string.noAlarm), tap(R.id.clockTvDate).getStringExtra("NOTI_MSG"));
    }

    @Test
    public void multiDropsSwitchedOffLinesAndGoesCompactWithAShortBar() {
        battery(80, 0);
        // The memory line is hidden, and the bar length is cut to 10 marks.
        prefs.putBoolean("multiShowMem", false).putInt("percentBarLengthMulti", 10).commit();
        place(MultiWidget.class, R.layout.multi_widget);
        assertEquals(View.GONE, text(R.id.multiMemTv).getVisibility());
        // 80% of 10 marks gives eight marks; the line ends in a space because the battery is
        // unplugged.
        assertEquals(" BAT: ########.. 80% ", text(R.id.multiBatTv).getText().toString());
        assertTrue(text(R.id.multiClockTv).getText().toString().matches(" \\d\\d:\\d\\d( [ap]m)? "));
        assertTrue(text(R.id.multiUptimeTv).getText().toString().startsWith("Up: "));
        // The internal figures are 90, 100 and 10 blocks of 4096 bytes each.
        assertEquals("iSD used: 368.64kB, total: 409.6kB, free: 40.96kB", tap(R.id.multiInternalSdTv).getStringExtra("NOTI_MSG"));

        // A bar length of 0 drops the bar and switches to the compact form.
        prefs.putInt("percentBarLengthMulti", 0).commit();
        place(MultiWidget.class, R.layout.multi_widget);
        assertEquals(" BAT: 80% ", text(R.id.multiBatTv).getText().toString());
        assertTrue(text(R.id.multiUptimeTv).getText().toString().startsWith("Up: +"));
    }
}
