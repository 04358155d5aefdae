/*
 * Renders the network speed widget: one text view showing the speed text MultiCalcReceiver last
 * stored, styled from shared preferences. onUpdate redraws each widget id through updateWidget.
 * updateWidget stores the computed background colour string, sets the text, size, colour, tap
 * action and alignment, then pushes the views to the manager. onEnabled and onDisabled keep
 * netWidgetActive in step with whether an instance exists, and onEnabled asks MainActivity to
 * schedule updates.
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
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RemoteViews;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.GeneralActivity;
import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;

public class NetStatWidget extends AppWidgetProvider {

    /**
     * Builds a fresh RemoteViews from net_stat_widget for one id. It reads
     * MultiCalcReceiver.netSpeedText, not the netSpeedTextMulti used by the combined widget.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.net_stat_widget);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // The colour string under opacityNet comes from the black or white choice and the opacity
        // level (default 3). It is committed before it is parsed back below.
        editor.putString("opacityNet", DebugLog.getBackgroundColor(sp.getBoolean("bgColorIsBlack", true), sp.getInt("opaValNet", 3)));

        editor.commit();

        views.setTextViewText(R.id.netTv, MultiCalcReceiver.netSpeedText);

        views.setTextViewTextSize(R.id.netTv, TypedValue.COMPLEX_UNIT_DIP, sp.getInt("textSizeNet", 14));
        views.setTextColor(R.id.netTv, sp.getInt("fontColor", Color.WHITE));

        Intent netClick;
        PendingIntent netClickTap;

        // Request codes 9 and 203 and the intents match the combined widget's network tap. Both
        // widgets therefore resolve to the same PendingIntents, and FLAG_UPDATE_CURRENT refreshes
        // them in place.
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

        views.setOnClickPendingIntent(R.id.netTv, netClickTap);

        // Both gravity values default to CENTER and are OR-ed into a single gravity flag.
        int gravityX = sp.getInt("gravityXNet", Gravity.CENTER);
        int gravityY = sp.getInt("gravityYNet", Gravity.CENTER);

        // alpha30 is used only when opacityNet is missing.
        views.setInt(R.id.netAlignLayout, "setBackgroundColor", Color.parseColor(sp.getString("opacityNet", GeneralActivity.alpha30)));

        views.setInt(R.id.netWidgetLayout, "setGravity", gravityX | gravityY);

        // Instruct the widget manager to update the widget

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Runs when the last instance is removed, and records that in netWidgetActive.
     */
    @Override
    public void onDisabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("netWidgetActive", false);
        editor.commit();
    }

    /**
     * Runs when the first instance is added. It schedules updates via MainActivity and sets
     * netWidgetActive.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        DebugLog.logMessage("NET onEnabled...");
        MainActivity.scheduleUpdateDefault(context);
        editor.putBoolean("netWidgetActive", true);
        editor.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        DebugLog.logMessage("onUpdate NET-W");

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }

    }
}
