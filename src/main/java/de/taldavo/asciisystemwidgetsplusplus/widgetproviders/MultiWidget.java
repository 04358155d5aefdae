/*
 * Renders the combined home-screen widget. It shows a clock with optional date and uptime, then
 * memory, internal and external storage, battery and network speed lines, each shown or hidden by
 * a preference. The system calls onUpdate, which runs updateWidget for every widget id.
 * updateWidget reads the default shared preferences, takes the figures from static members of
 * MultiCalcReceiver, builds one RemoteViews and hands it to AppWidgetManager. The text builders
 * read the static compact and barHidden flags, so updateWidget sets those flags before it calls
 * them. onEnabled and onDisabled record in preferences whether an instance exists, and onEnabled
 * also asks MainActivity to schedule the regular updates.
 */
package de.taldavo.asciisystemwidgetsplusplus.widgetproviders;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.GeneralActivity;
import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MultiWidget extends AppWidgetProvider {

    public static boolean enabled = true;

    /**
     * Set in updateWidget to true when the percentBarLengthMulti preference is below 20. It drops
     * the "Date: " and "Time: " labels and shortens "Uptime: " to "Up: ". Being static, it is
     * shared by every instance and holds whatever the last update computed.
     */
    private static boolean compact = false;
    /**
     * True only when percentBarLengthMulti is exactly 0, so barHidden implies compact. It switches
     * the date to the SHORT format and can drop the uptime label altogether.
     */
    private static boolean barHidden = false;

    /**
     * Builds the date line from the current time in the default locale. With barHidden it is the
     * SHORT date alone. Otherwise it is the weekday abbreviation from DebugLog, a comma and the
     * MEDIUM date, prefixed with "Date: " unless compact. Because it is public and reads the
     * static flags, a call from outside updateWidget uses the flags left by the last update.
     */
    public static String buildDateText(Context context) {

        String widgetDateString = "";

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        Calendar cal = Calendar.getInstance();

        if (barHidden) {

            widgetDateString += DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime());

        } else {

            String dateMsg;

            if (compact) {
                dateMsg = "";
            } else {
                dateMsg = "Date: ";
            }

            widgetDateString += dateMsg + DebugLog.getWeekdayAbbreviation(context, cal.getTimeInMillis()) + ", " + dateFormat.format(cal.getTime());
        }

        return widgetDateString;

    }

    /**
     * Builds the clock line. The label is "Time: " normally, or a single space in compact mode,
     * where a trailing space is also appended so the time is padded on both sides. Seconds are
     * passed to DebugLog.formatTime only if showSeconds is true, which defaults to false.
     */
    private static String buildTimeText(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String timeMsg;

        if (compact) {
            timeMsg = " ";
        } else {
            timeMsg = "Time: ";
        }

        boolean showSeconds = sp.getBoolean("showSeconds", false);

        return timeMsg + DebugLog.formatTime(context, System.currentTimeMillis(), showSeconds, false) +
                (compact ? " " : "");
    }

    /**
     * Builds the uptime line from SystemClock.elapsedRealtime, the milliseconds since boot
     * including deep sleep. The same count is used for the label decision and for the formatted
     * duration.
     */
    private static String buildUptimeText(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        StringBuilder uptimeText = new StringBuilder();
        // Whole hours since boot, used only to choose the label. For example, 3,700,000,000 ms /
        // 1000 / 60 / 60 = 1027 hours.
        long uptimeH = SystemClock.elapsedRealtime() / 1000 / 60 / 60;

        String uptimeMsg;

        // The label is dropped only when the bar is hidden and the uptime exceeds 1000 hours; at
        // exactly 1000 hours it is kept.
        if (barHidden && uptimeH > 1000) {
            uptimeMsg = "";
        } else {
            if (compact) {
                uptimeMsg = "Up: ";
            } else {
                uptimeMsg = "Uptime: ";
            }
        }

        // In compact mode with the bar hidden, a "+" follows the label, so with the label dropped
        // the text starts with "+". In every other case the label is used as it is.
        // DebugLog.formatDuration receives the millisecond count, the showSeconds preference and
        // both flags.
        uptimeText.append(!compact ? uptimeMsg : (barHidden ? uptimeMsg + "+" : uptimeMsg)).append(DebugLog.formatDuration(context, SystemClock.elapsedRealtime(), sp.getBoolean("showSeconds", false), compact, barHidden));

        return uptimeText.toString();
    }

    /**
     * Rebuilds one widget instance from the multi_widget layout and pushes it to the manager. The
     * static compact and barHidden flags are recomputed here before any text builder runs.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.multi_widget);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Derives the background colour string from the black or white choice and the opacity
        // level (default 3). It stores that string under opacityMulti, which is parsed with
        // Color.parseColor near the end of this method.
        editor.putString("opacityMulti", DebugLog.getBackgroundColor(sp.getBoolean("bgColorIsBlack", true), sp.getInt("opaValMulti", 3)));

        // commit stores the value before the later getString reads it back.
        editor.commit();

        // A bar length below the default 20 selects compact mode, and 0 also hides the bar. For
        // example, 10 gives compact true and barHidden false, while 0 gives both true.
        compact = (sp.getInt("percentBarLengthMulti", 20) < 20);
        barHidden = (sp.getInt("percentBarLengthMulti", 20) == 0);

        // The text size preference (default 14) is applied in dip to every text view, so all lines
        // scale together.
        float txtSizeDip = sp.getInt("textSizeMulti", 14);

        views.setTextViewTextSize(R.id.multiClockTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
        views.setTextViewTextSize(R.id.multiClockTvDate, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
        views.setTextViewTextSize(R.id.multiUptimeTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
        views.setTextViewTextSize(R.id.multiMemTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
        views.setTextViewTextSize(R.id.multiInternalSdTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
        views.setTextViewTextSize(R.id.multiExternalSdTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
        views.setTextViewTextSize(R.id.multiBatTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
        views.setTextViewTextSize(R.id.multiNetSpeedTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);

        // Opaque white is used when no font colour has been chosen.
        int fontColor = sp.getInt("fontColor", Color.WHITE);

        views.setTextColor(R.id.multiClockTv, fontColor);
        views.setTextColor(R.id.multiClockTvDate, fontColor);
        views.setTextColor(R.id.multiUptimeTv, fontColor);
        views.setTextColor(R.id.multiMemTv, fontColor);
        views.setTextColor(R.id.multiInternalSdTv, fontColor);
        views.setTextColor(R.id.multiExternalSdTv, fontColor);
        views.setTextColor(R.id.multiNetSpeedTv, fontColor);

        // These texts come from static getters of MultiCalcReceiver, so they show whatever the
        // receiver computed last. Each one is padded with a space on both sides.
        String memMsg = " MEM: " + MultiCalcReceiver.getMemoryTextMulti() + " ";
        String sdMsg = " iSD: " + MultiCalcReceiver.getInternalSdTextMulti() + " ";
        // The external storage text is empty when no external card is available, and its view is
        // hidden further down in that case.
        String eSDMsg = MultiCalcReceiver.externalSdAvailable ? " eSD: " + MultiCalcReceiver.getExternalSdTextMulti() + " " : "";
        // No trailing space here, because one of "!", "+" or " " is appended below.
        String batMsg = " BAT: " + MultiCalcReceiver.getBatteryTextMulti();

        views.setTextViewTextSize(R.id.multiBatTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);

        // A level of 15 or less while not charging is the low-battery case, shown with a "!" and
        // red text on a white background. Otherwise "+" marks charging and a space keeps the width
        // the same. Each branch sets both the text colour and the background explicitly.
        if (MultiCalcReceiver.getBatteryLevel() <= 15 && !MultiCalcReceiver.isCharging()) {
            batMsg = batMsg + "!";

            views.setTextColor(R.id.multiBatTv, Color.RED);
            views.setInt(R.id.multiBatTv, "setBackgroundColor", Color.WHITE);
        } else {

            if (MultiCalcReceiver.isCharging()) {
                batMsg += "+";
                views.setTextColor(R.id.multiBatTv, sp.getInt("fontColor", Color.WHITE));
            } else {
                batMsg += " ";
                views.setTextColor(R.id.multiBatTv, sp.getInt("fontColor", Color.WHITE));

            }
            views.setInt(R.id.multiBatTv, "setBackgroundColor", Color.TRANSPARENT);

        }

        views.setTextViewText(R.id.multiClockTv, buildTimeText(context));

        views.setTextViewText(R.id.multiMemTv, memMsg);
        views.setTextViewText(R.id.multiInternalSdTv, sdMsg);
        views.setTextViewText(R.id.multiBatTv, batMsg);

        // Date and uptime are nested under multiShowTime, so hiding the time also hides both even
        // when their own preferences are true. Every visibility preference defaults to true.
        if (sp.getBoolean("multiShowTime", true)) {

            views.setViewVisibility(R.id.multiClockTv, View.VISIBLE);

            if (sp.getBoolean("multiShowDate", true)) {
                views.setTextViewText(R.id.multiClockTvDate, buildDateText(context));
                views.setViewVisibility(R.id.multiClockTvDate, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.multiClockTvDate, View.GONE);
            }

            if (sp.getBoolean("multiShowUptime", true)) {
                views.setTextViewText(R.id.multiUptimeTv, buildUptimeText(context));
                views.setViewVisibility(R.id.multiUptimeTv, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.multiUptimeTv, View.GONE);
            }

        } else {
            views.setViewVisibility(R.id.multiClockTv, View.GONE);
            views.setViewVisibility(R.id.multiClockTvDate, View.GONE);
            views.setViewVisibility(R.id.multiUptimeTv, View.GONE);
        }

        if (sp.getBoolean("multiShowSpacer1", true)) {
            views.setViewVisibility(R.id.multiSpacer1, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.multiSpacer1, View.GONE);
        }

        if (sp.getBoolean("multiShowMem", true)) {
            views.setViewVisibility(R.id.multiMemTv, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.multiMemTv, View.GONE);
        }

        if (sp.getBoolean("multiShowIntSd", true)) {
            views.setViewVisibility(R.id.multiInternalSdTv, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.multiInternalSdTv, View.GONE);
        }

        // The external storage line appears only if the preference allows it and a card is
        // available, and its text is set only in this branch.
        if (sp.getBoolean("multiShowExtSd", true) && MultiCalcReceiver.externalSdAvailable) {
            views.setTextViewTextSize(R.id.multiExternalSdTv, TypedValue.COMPLEX_UNIT_DIP, txtSizeDip);
            views.setViewVisibility(R.id.multiExternalSdTv, View.VISIBLE);
            views.setTextViewText(R.id.multiExternalSdTv, eSDMsg);
        } else {
            views.setViewVisibility(R.id.multiExternalSdTv, View.GONE);
        }

        if (sp.getBoolean("multiShowBat", true)) {
            views.setViewVisibility(R.id.multiBatTv, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.multiBatTv, View.GONE);
        }

        if (sp.getBoolean("multiShowSpacer2", true)) {
            views.setViewVisibility(R.id.multiSpacer2, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.multiSpacer2, View.GONE);
        }

        if (sp.getBoolean("multiShowNet", true)) {
            views.setViewVisibility(R.id.multiNetSpeedTv, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.multiNetSpeedTv, View.GONE);
        }

        views.setTextViewText(R.id.multiNetSpeedTv, MultiCalcReceiver.netSpeedTextMulti);

        Intent netClick;
        PendingIntent netClickTap;

        // When net speed is supported, the tap opens the wireless settings. FLAG_ACTIVITY_NEW_TASK
        // is required because the activity starts from a non-activity context.
        if (!MultiCalcReceiver.netSpeedSupported) {
            // net speed unsupported: notify the receiver instead of opening the wireless settings
            netClick = new Intent(context, MultiCalcReceiver.class);
            netClick.putExtra("netSpeedUnsupported", true);
            netClickTap = PendingIntent.getBroadcast(context, 9, netClick, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            netClick = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            netClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            netClickTap = PendingIntent.getActivity(context, 203, netClick, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        views.setOnClickPendingIntent(R.id.multiNetSpeedTv, netClickTap);

        // Memory, internal storage and external storage taps broadcast to MultiCalcReceiver, each
        // with its own boolean extra. Extras do not make PendingIntents distinct, so the separate
        // request codes 3, 5 and 6 stop FLAG_UPDATE_CURRENT from merging them into one.
        Intent memToastI = new Intent(context, MultiCalcReceiver.class);
        memToastI.putExtra("memToast", true);
        PendingIntent memToastPi = PendingIntent.getBroadcast(context, 3, memToastI, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intSDToastI = new Intent(context, MultiCalcReceiver.class);
        intSDToastI.putExtra("intSdToast", true);
        PendingIntent intSDPi = PendingIntent.getBroadcast(context, 5, intSDToastI, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent extSDToastI = new Intent(context, MultiCalcReceiver.class);
        extSDToastI.putExtra("extSdToast", true);
        PendingIntent extSDPi = PendingIntent.getBroadcast(context, 6, extSDToastI, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent batPi;
        PendingIntent clockPi;
        Intent batInfoI;
        Intent clockInfoI = null;

        // The battery tap opens the system power usage summary with request code 8.
        batInfoI = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);

        batPi = PendingIntent.getActivity(context, 8, batInfoI, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.multiBatTv, batPi);

        // The clock tap action defaults to nextAlarm. Any value other than the three checked falls
        // through to the next-alarm broadcast on Lollipop and later, or to no action before that.
        String clockSetting = sp.getString("clockTapActionMulti", "nextAlarm");
        boolean clockActionSet = false;

        if (clockSetting.equals("clockApp")) {

            // ACTION_SHOW_ALARMS needs API 19 (KitKat), so older devices open the set-alarm screen
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                clockInfoI = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            } else {
                clockInfoI = new Intent(AlarmClock.ACTION_SET_ALARM);
            }

            clockInfoI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clockPi = PendingIntent.getActivity(context, 10, clockInfoI, PendingIntent.FLAG_UPDATE_CURRENT);
            clockActionSet = true;

        } else if (clockSetting.equals("startRadio")) {

            // The tap is bound only if some installed activity resolves this action. If none does,
            // clockPi stays null and the clock gets no tap action.
            clockInfoI = new Intent("de.taldavo.benradioclock.intent.action.alarmlist_new");

            if (clockInfoI.resolveActivity(context.getPackageManager()) != null) {

                clockInfoI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                clockPi = PendingIntent.getActivity(context, 10, clockInfoI, PendingIntent.FLAG_UPDATE_CURRENT);

                clockActionSet = true;

            } else {
                clockPi = null;
            }

        } else if (clockSetting.equals("startRadioPlus")) {

            clockInfoI = new Intent("de.taldavo.benclockradioplusplus.intent.action.alarmlist_new");

            if (clockInfoI.resolveActivity(context.getPackageManager()) != null) {

                clockInfoI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                clockPi = PendingIntent.getActivity(context, 10, clockInfoI, PendingIntent.FLAG_UPDATE_CURRENT);

                clockActionSet = true;

            } else {
                clockPi = null;
            }

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the next-alarm broadcast is not set up, so the clock views get no
            // tap action.
            clockPi = null;
        } else {

            clockInfoI = new Intent(context, MultiCalcReceiver.class);
            clockInfoI.putExtra("nextAlarmToast", true);
            // Every clock branch uses request code 10. Only one branch runs per update, so they
            // never compete.
            clockPi = PendingIntent.getBroadcast(context, 10, clockInfoI, PendingIntent.FLAG_UPDATE_CURRENT);
            clockActionSet = true;
        }

        // The same PendingIntent is bound to both the time and the date views.
        if (clockActionSet && clockPi != null) {
            views.setOnClickPendingIntent(R.id.multiClockTv, clockPi);
            views.setOnClickPendingIntent(R.id.multiClockTvDate, clockPi);
        }

        if (batInfoI.resolveActivity(context.getPackageManager()) != null) {
            views.setOnClickPendingIntent(R.id.multiBatTv, batPi);
        }

        views.setOnClickPendingIntent(R.id.multiMemTv, memToastPi);
        views.setOnClickPendingIntent(R.id.multiInternalSdTv, intSDPi);
        views.setOnClickPendingIntent(R.id.multiExternalSdTv, extSDPi);

        // Gravity defaults to CENTER, and the X and Y values are OR-ed into one gravity flag for
        // the layout.
        int gravityX = sp.getInt("gravityXMulti", Gravity.CENTER);
        int gravityY = sp.getInt("gravityYMulti", Gravity.CENTER);

        // Parses the colour string committed at the start of this method; alpha30 is only the
        // fallback when opacityMulti is missing.
        views.setInt(R.id.multiWidgetAlignmentLayout, "setBackgroundColor", Color.parseColor(sp.getString("opacityMulti", GeneralActivity.alpha30)));

        DebugLog.logMessage("bg_color = " + Color.parseColor(sp.getString("opacityMulti", GeneralActivity.alpha30)));

        views.setInt(R.id.multiWidgetLayout, "setGravity", gravityX | gravityY);

        // Instruct the widget manager to update the widget

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Runs when the last instance is removed, and records that in multiWidgetActive.
     */
    @Override
    public void onDisabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("multiWidgetActive", false);
        editor.commit();
    }

    /**
     * Runs when the first instance is added. It starts the scheduled updates through MainActivity
     * and sets multiWidgetActive.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        DebugLog.logMessage("MULTI onEnabled...");
        MainActivity.scheduleUpdateDefault(context);
        editor.putBoolean("multiWidgetActive", true);
        editor.commit();
    }

    /**
     * Redraws every listed id. updateWidget recomputes the static flags for each id, so the order
     * of ids does not change the result.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        DebugLog.logMessage("onUpdate MULTI-W");

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }

    }
}
