/*
 * Home-screen widget provider that renders the current time, an optional date line and optional
 * device uptime into RemoteViews, with text size, color, background opacity, alignment and tap
 * action read from default shared preferences. onUpdate calls updateWidget for each widget id;
 * updateWidget first writes a derived background color back to preferences under opacityTime and
 * then reads it again when painting the background. onEnabled schedules updates through
 * MainActivity, and together with onDisabled it keeps the timeWidgetActive flag set while any
 * instance exists. A tap opens an alarm app or sends a broadcast for a next-alarm toast, depending
 * on a string preference.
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

/** Widget to show some time infos without the need to open a clock app */
public class TimeWidget extends AppWidgetProvider
{

    // Generate widget text
    public static String describeDate(Context context)
    {
        // MEDIUM date style in the device locale, prefixed by a weekday abbreviation that DebugLog
        // derives from the same instant.
        DateFormat dfm = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        return "Date: " + DebugLog.getWeekdayAbbreviation(context, cal.getTimeInMillis()) + ", " + dfm.format(cal.getTime());
    }

    private static String describeTime(Context context)
    {
        // The showSecondsTime preference, false by default, decides whether seconds appear; the
        // uptime line reads the same key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return "Time: " + DebugLog.formatTime(
                context,
                System.currentTimeMillis(),
                prefs.getBoolean("showSecondsTime", false),
                false);
    }

    private static String describeUptime(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // elapsedRealtime counts milliseconds since boot, including deep sleep, so this line shows
        // how long the device has been running.
        return "Uptime: " + DebugLog.formatDuration(
                context,
                SystemClock.elapsedRealtime(),
                prefs.getBoolean("showSecondsTime", false),
                false,
                false);
    }

    // Do all the stuff to update the widget
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.time_widget);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        //set background opacity
        edit.putString("opacityTime", DebugLog.getBackgroundColor(
                prefs.getBoolean("bgColorIsBlack", true),
                prefs.getInt("opaValTime", 3)));
        // commit writes synchronously, so the opacityTime value read further down for the
        // background already holds this result.
        edit.commit();

        //set text size
        float textSizeTime = prefs.getInt("textSizeTime", 14);
        // The stored integer, 14 by default, is applied in dip units to all three text views.
        views.setTextViewTextSize(R.id.clockTvTimeMono, TypedValue.COMPLEX_UNIT_DIP, textSizeTime);
        views.setTextViewTextSize(R.id.clockTvDate, TypedValue.COMPLEX_UNIT_DIP, textSizeTime);
        views.setTextViewTextSize(R.id.uptimeTvTimeMono, TypedValue.COMPLEX_UNIT_DIP, textSizeTime);

        //set text color
        int fontColor = prefs.getInt("fontColor", Color.WHITE);
        // Color.WHITE is used when no color has been saved.
        views.setTextColor(R.id.clockTvTimeMono, fontColor);
        views.setTextColor(R.id.clockTvDate, fontColor);
        views.setTextColor(R.id.uptimeTvTimeMono, fontColor);

        //Time
        views.setTextViewText(R.id.clockTvTimeMono, describeTime(context));

        //Date
        if (!prefs.getBoolean("showDateTime", true)) //Don't show if preference is set to false
        {
            // GONE removes the view from the layout, so the remaining lines close up instead of
            // leaving a blank gap.
            views.setViewVisibility(R.id.clockTvDate, View.GONE);
        } else
        {
            views.setTextViewText(R.id.clockTvDate, describeDate(context));
            // Visibility is set in both branches so each update decides it from the current
            // preference alone.
            views.setViewVisibility(R.id.clockTvDate, View.VISIBLE);
        }

        //Uptime
        if (!prefs.getBoolean("showUptimeTime", true)) //Don't show if preference is set to false
        {
            views.setViewVisibility(R.id.uptimeTvTimeMono, View.GONE);
        } else
        {
            views.setTextViewText(R.id.uptimeTvTimeMono, describeUptime(context));
            views.setViewVisibility(R.id.uptimeTvTimeMono, View.VISIBLE);
        }

        //tap action
        boolean validIntent = true;
        Intent clockClicked = null;
        PendingIntent clockPending = null;
        // Defaults to nextAlarm; any value other than clockApp, startRadio or startRadioPlus also
        // falls through to the final next-alarm branch.
        String clockSetting = prefs.getString("clockTapActionClock", "nextAlarm");
        //Clock app
        if (clockSetting.equals("clockApp"))
        {
            // From API 19 the alarm list is shown; older releases fall back to the set-alarm
            // screen.
            if (Build.VERSION.SDK_INT >= 19)
                clockClicked = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            else
                clockClicked = new Intent(AlarmClock.ACTION_SET_ALARM);
            // NEW_TASK is required because the activity is launched from outside an activity
            // context.
            clockClicked.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity branches all use request code 10 with FLAG_UPDATE_CURRENT, so a
            // repeated update refreshes the same PendingIntent instead of creating another.
            clockPending = PendingIntent.getActivity(context, 10, clockClicked, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (clockSetting.equals("startRadio"))
        {
            clockClicked = new Intent("de.taldavo.benradioclock.intent.action.alarmlist_new");
            // resolveActivity returns null when no installed app handles this action; then no
            // click handler is attached.
            if (clockClicked.resolveActivity(context.getPackageManager()) == null)
                validIntent = false;
            else
            {
                clockClicked.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                clockPending = PendingIntent.getActivity(context, 10, clockClicked, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else if (clockSetting.equals("startRadioPlus"))
        {
            clockClicked = new Intent("de.taldavo.benclockradioplusplus.intent.action.alarmlist_new");
            if (clockClicked.resolveActivity(context.getPackageManager()) == null)
                validIntent = false;
            else
            {
                clockClicked.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                clockPending = PendingIntent.getActivity(context, 10, clockClicked, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else //next-alarm-toast
        {
            if (Build.VERSION.SDK_INT >= 21)
            {
                // Explicit broadcast to MultiCalcReceiver carrying the nextAlarmToast extra set to
                // true.
                clockClicked = new Intent(context, MultiCalcReceiver.class);
                clockClicked.putExtra("nextAlarmToast", true);
                clockPending = PendingIntent.getBroadcast(context, 10, clockClicked, PendingIntent.FLAG_UPDATE_CURRENT);
            } else //next-alarm toast is only available for android 5+
                validIntent = false;
        }

        // Without a valid target the time and date views get no click handler from this update;
        // the uptime view never gets one.
        if (validIntent && (clockPending != null)) //If the intent is valid, allow the click
        {
            //Set click listeners
            views.setOnClickPendingIntent(R.id.clockTvTimeMono, clockPending);
            views.setOnClickPendingIntent(R.id.clockTvDate, clockPending);
        }

        //alignment/gravity
        int gravitySetH = prefs.getInt("gravityXTime", Gravity.CENTER);
        // Horizontal and vertical gravity are stored separately and combined with OR below; with
        // both at the CENTER default the content sits centered.
        int gravitySetV = prefs.getInt("gravityYTime", Gravity.CENTER);
        // Parses the string saved under opacityTime earlier in this method; alpha30 is only the
        // fallback if that key is absent.
        views.setInt(R.id.timeWidgetAlignmentLayout, "setBackgroundColor", Color.parseColor(prefs.getString("opacityTime", GeneralActivity.alpha30)));
        views.setInt(R.id.timeWidgetLayout, "setGravity", (gravitySetH | gravitySetV));

        // Pushes the finished views to the widget host for this single id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDisabled(Context context)
    {
        // Cleared when the last instance of this widget is removed.
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit(); //Edit stored prefs-values
        prefsEdit.putBoolean("timeWidgetActive",false);
        prefsEdit.commit();
    }

    @Override
    public void onEnabled(Context context)
    {
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit(); //Edit stored prefs-values

        DebugLog.logMessage("TIME onEnabled...");
        // Schedules updates once, when the first instance is added; onDisabled only clears the
        // flag.
        MainActivity.scheduleUpdateDefault(context);
        prefsEdit.putBoolean("timeWidgetActive",true);
        prefsEdit.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) // update widget display
    {
        // Every id is drawn from the same preferences, so multiple instances look alike.
        DebugLog.logMessage("onUpdate TIME-W");
        // add every instance of this widget (user may have multiple instances)
        for (int appWidgetId : appWidgetIds)
            updateWidget(context, appWidgetManager, appWidgetId);


    }
}
