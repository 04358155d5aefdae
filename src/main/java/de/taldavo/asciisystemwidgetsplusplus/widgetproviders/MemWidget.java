/*
 * Draws the memory home-screen widget as a single text line built from
 * MultiCalcReceiver.getMemoryText, styled by settings in the default shared preferences. onEnabled
 * and onDisabled set the memoryWidgetActive flag when the first instance is added and clear it
 * when the last is removed; onEnabled also calls MainActivity.scheduleUpdateDefault. onUpdate
 * passes each id to the static updateWidget, which first stores the current opacity string and
 * then reads it back for the background. A tap sends a broadcast to MultiCalcReceiver carrying the
 * memToast extra.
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

public class MemWidget extends AppWidgetProvider {


    /**
     * Runs when the first memory widget is placed; commit stores the flag synchronously before the
     * callback returns.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        DebugLog.logMessage("MEM onEnabled...");
        MainActivity.scheduleUpdateDefault(context);
        editor.putBoolean("memoryWidgetActive", true);
        editor.commit();
    }

    /**
     * Runs when the last memory widget is removed, clearing the flag that onEnabled set.
     */
    @Override
    public void onDisabled(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("memoryWidgetActive", false);
        editor.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DebugLog.logMessage("onUpdate MEM-W");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a fresh RemoteViews for one instance and replaces the widget's view with it; being
     * static, it can run without a provider instance.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mem_widget);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The opacity is stored before it is read back further down, so the background matches
        // the current settings.
        String opa = DebugLog.getBackgroundColor(prefs.getBoolean("bgColorIsBlack", true), prefs.getInt("opaValMemory", 3));
        editor.putString("opacityMemory", opa);
        editor.commit();

        Intent memToast = new Intent(context, MultiCalcReceiver.class);
        memToast.putExtra("memToast", true);
        // Request code 3 differs from the flashlight's 1 and the battery's 8, and
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing matching pending intent.
        PendingIntent mempi = PendingIntent.getBroadcast(context, 3, memToast, PendingIntent.FLAG_UPDATE_CURRENT);

        // The text is padded with one space on each side, which matches the leading space and
        // one-character suffix of the battery widget's text.
        String widgetText = " MEM: " + MultiCalcReceiver.getMemoryText() + " ";
        views.setTextViewTextSize(R.id.memTvMono, TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("textSizeMemory", 14));
        // There is no warning state here: the font color is taken from fontColor, which defaults
        // to opaque white.
        views.setTextColor(R.id.memTvMono, prefs.getInt("fontColor", 0xffffffff));
        views.setTextViewText(R.id.memTvMono, widgetText);
        views.setOnClickPendingIntent(R.id.memTvMono, mempi);

        int gravityX = prefs.getInt("gravityXMemory", Gravity.CENTER);
        int gravityY = prefs.getInt("gravityYMemory", Gravity.CENTER);
        views.setInt(R.id.memAlignLayout, "setBackgroundColor", Color.parseColor(prefs.getString("opacityMemory", GeneralActivity.alpha30)));
        // Horizontal and vertical gravity are ORed into one setGravity value, which is
        // Gravity.CENTER when both keys hold their defaults.
        views.setInt(R.id.memWidgetLayout, "setGravity", gravityX | gravityY);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
