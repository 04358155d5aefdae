/*
 * Draws the battery home-screen widget from the charge level, charging state and text read through
 * MultiCalcReceiver, styled by settings in the default shared preferences. onEnabled and
 * onDisabled keep the batteryWidgetActive flag in step with whether any instance exists, and
 * onEnabled also calls MainActivity.scheduleUpdateDefault. onUpdate hands each given id to the
 * static updateWidget, which writes the current opacity string back to preferences before building
 * the RemoteViews that read it. Tapping the text opens the system power-usage screen when some
 * activity handles it.
 */
package de.taldavo.asciisystemwidgetsplusplus.widgetproviders;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RemoteViews;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.GeneralActivity;
import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;

public class BatteryWidget extends AppWidgetProvider {

    /**
     * Runs when the first battery widget is placed; commit writes the flag synchronously, and
     * onDisabled clears it again when the last instance is removed.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        DebugLog.logMessage("BAT onEnabled...");
        MainActivity.scheduleUpdateDefault(context);
        editor.putBoolean("batteryWidgetActive", true);
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("batteryWidgetActive", false);
        editor.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DebugLog.logMessage("onUpdate BAT-W");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a fresh RemoteViews for one instance and hands it to the manager; being static, it
     * can run without a provider instance.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battery_widget);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // The opacity color is recomputed and stored on each update, so the background further
        // down reads the value just written, not a stale one.
        String opa = DebugLog.getBackgroundColor(sp.getBoolean("bgColorIsBlack", true), sp.getInt("opaValBattery", 3));
        editor.putString("opacityBattery", opa);
        editor.commit();

        String batText = " BAT: " + MultiCalcReceiver.getBatteryText();
        String widgetText;

        Intent powerUsage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        // Request code 8 differs from the codes 1 and 3 used by the other widget providers, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent.
        PendingIntent powerUsagePending = PendingIntent.getActivity(context, 8, powerUsage, PendingIntent.FLAG_UPDATE_CURRENT);

        // Low-battery warning: a level of 15 or less while not charging shows red text on white
        // with a trailing "!"; for example, level 15 unplugged warns, while level 16, or any level
        // while charging, does not.
        if (MultiCalcReceiver.getBatteryLevel() <= 15 && !MultiCalcReceiver.isCharging()) {
            widgetText = (batText + "!");
            views.setTextColor(R.id.batTvMono, 0xffff0000);
            views.setInt(R.id.batTvMono, "setBackgroundColor", 0xffffffff);
        } else {
            // Each branch appends exactly one character ("!", "+" or a space), so the text keeps
            // the same length in every state.
            if(MultiCalcReceiver.isCharging()) {
                widgetText = (batText + "+");
            } else {
                widgetText = (batText + " ");
            }
            views.setTextColor(R.id.batTvMono, sp.getInt("fontColor", 0xffffffff));
            views.setInt(R.id.batTvMono, "setBackgroundColor", 0x00000000);
        }

        views.setTextViewTextSize(R.id.batTvMono, TypedValue.COMPLEX_UNIT_DIP, sp.getInt("textSizeBattery", 14));
        views.setTextViewText(R.id.batTvMono, widgetText);

        // The click handler is attached only when an activity resolves ACTION_POWER_USAGE_SUMMARY,
        // so where no such screen exists a tap does nothing.
        if (powerUsage.resolveActivity(context.getPackageManager()) != null) {
            views.setOnClickPendingIntent(R.id.batTvMono, powerUsagePending);
        }

        int gravityX = sp.getInt("gravityXBattery", Gravity.CENTER);
        int gravityY = sp.getInt("gravityYBattery", Gravity.CENTER);
        // The alpha30 fallback applies only when the key is missing, which the write at the top of
        // this method normally prevents.
        views.setInt(R.id.batAlignmentLayout, "setBackgroundColor", Color.parseColor(sp.getString("opacityBattery", GeneralActivity.alpha30)));
        // Horizontal and vertical gravity flags are ORed into one value; with both at their
        // Gravity.CENTER default, the result is still Gravity.CENTER.
        views.setInt(R.id.batWidgetLayout, "setGravity", gravityX | gravityY);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
