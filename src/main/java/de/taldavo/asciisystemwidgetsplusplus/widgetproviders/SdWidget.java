/*
 * Renders the storage widget: one text view with the internal storage text from MultiCalcReceiver
 * and, on a second line, the external one when a card is available. onUpdate redraws each id via
 * updateWidget. updateWidget stores and applies the background colour, sets the text size and
 * colour, binds a tap that broadcasts allSdToast to MultiCalcReceiver, and sets the alignment.
 * onEnabled and onDisabled maintain sdWidgetActive, and onEnabled schedules updates via
 * MainActivity.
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

/**
 * Widget showing the internal SD storage and, if available, the external one
 */

public class SdWidget extends AppWidgetProvider {

    /**
     * Uses getInternalSdText and getExternalSdText rather than the Multi variants that the
     * combined widget uses.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sd_widget);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("opacitySd", DebugLog.getBackgroundColor(sp.getBoolean("bgColorIsBlack", true), sp.getInt("opaValSd", 3)));

        editor.commit();

        String sdMsg = " iSD: " + MultiCalcReceiver.getInternalSdText() + " ";

        // Without an external card the text is only the internal line. With one, a newline
        // separates the two padded entries.
        if (MultiCalcReceiver.externalSdAvailable) {
            String eSDMsg = " eSD: " + MultiCalcReceiver.getExternalSdText() + " ";
            sdMsg = sdMsg + "\n" + eSDMsg;
        }

        views.setTextViewTextSize(R.id.sdTv, TypedValue.COMPLEX_UNIT_DIP, sp.getInt("textSizeSd", 14));
        views.setTextColor(R.id.sdTv, sp.getInt("fontColor", Color.WHITE));

        views.setTextViewText(R.id.sdTv, sdMsg);

        Intent toastI = new Intent(context, MultiCalcReceiver.class);
        toastI.putExtra("allSdToast", true);

        // Request code 4 differs from the other MultiCalcReceiver broadcasts, which use 3, 5, 6, 9
        // and 10 and differ only by extras, so this PendingIntent is not merged with them.
        PendingIntent allSdPi = PendingIntent.getBroadcast(context, 4, toastI, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.sdTv, allSdPi);

        // Both gravity values default to CENTER and are combined with a bitwise OR.
        int gravityX = sp.getInt("gravityXSd", Gravity.CENTER);
        int gravityY = sp.getInt("gravityYSd", Gravity.CENTER);

        // Parses the opacitySd string committed above, falling back to alpha30 only if it is
        // missing.
        views.setInt(R.id.sdAlignLayout, "setBackgroundColor", Color.parseColor(sp.getString("opacitySd", GeneralActivity.alpha30)));

        views.setInt(R.id.sdWidgetLayout, "setGravity", gravityX | gravityY);

        // Instruct the widget manager to update the widget

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Runs when the last instance is removed, and records that in sdWidgetActive.
     */
    @Override
    public void onDisabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("sdWidgetActive", false);
        editor.commit();
    }

    /**
     * Runs when the first instance is added. It schedules updates via MainActivity and sets
     * sdWidgetActive.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        DebugLog.logMessage("SD onEnabled...");
        MainActivity.scheduleUpdateDefault(context);
        editor.putBoolean("sdWidgetActive", true);
        editor.commit();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        DebugLog.logMessage("onUpdate SD-W");

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }

    }
}
