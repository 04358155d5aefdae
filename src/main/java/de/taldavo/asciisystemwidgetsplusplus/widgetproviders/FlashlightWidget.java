/*
 * Draws each flashlight widget as a button whose image or ASCII label shows whether
 * FlashLightService reports the torch on, and wires every tap to start that service. The pending
 * intent rebuilt on each update carries a FLASH_OFF extra only while the torch is on, so the next
 * tap asks the service to switch it off. Style comes from the flashPic and opacityFlash
 * preferences, which this provider reads but never writes. On devices without a camera flash,
 * onUpdate draws nothing.
 */
package de.taldavo.asciisystemwidgetsplusplus.widgetproviders;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.GeneralActivity;
import de.taldavo.asciisystemwidgetsplusplus.services.FlashLightService;

/**
 * Toggle widget for the flashlight. Each tap starts FlashLightService, and the icon reflects
 * FlashLightService.torchOn.
 */
public class FlashlightWidget extends AppWidgetProvider {

    /**
     * The appWidgetIds argument is not used for the loop; every instance registered for this
     * provider is redrawn, so one call refreshes all flashlight widgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // We need camera flash for this.
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Returning here leaves the widgets without the click handlers and state images this
            // method would set.
            return;
        }
        DebugLog.logMessage("FLASH WIDGET UPDATE CALL");

        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, FlashlightWidget.class))) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flashlight_widget);
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            PendingIntent pendingIntent;

            Intent intent = new Intent(context, FlashLightService.class);
            // The extra is set only while the torch is on, so the stored tap action matches the
            // state drawn further down.
            if(FlashLightService.torchOn) {
                intent.putExtra("FLASH_OFF", true);
            }

            // Execute service (foreground on Oreo onwards).
            if (Build.VERSION.SDK_INT >= 26) {
                // With request code 1, this pending intent is replaced on each update, so a tap
                // carries the latest FLASH_OFF extra.
                pendingIntent = PendingIntent.getForegroundService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Before API 26 a plain service start is used, with the same request code 1 and
                // update flag.
                pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The same pending intent is set on both the layout and the button, so a tap anywhere
            // on the widget fires it.
            views.setOnClickPendingIntent(R.id.flashWidgetLayout, pendingIntent);
            views.setOnClickPendingIntent(R.id.flashWidgetButton, pendingIntent);

            // flashPic picks the style, defaulting to 1: the value 4 selects the ASCII text
            // labels, 1 and 2 select their own drawables, and any other value selects the
            // lightbulb drawables.
            int index = sp.getInt("flashPic", 1);

            if(FlashLightService.torchOn) {
                if(index !=4) {
                    views.setTextViewText(R.id.flashWidgetButton, "");
                    // index is reused to hold the drawable resource id; for example, flashPic 2
                    // with the torch on gives R.drawable.flash_light_on, and flashPic 3 gives
                    // R.drawable.lightbulb_on.
                    index = index==1
                            ? R.drawable.bulb_on2
                            : index == 2
                            ? R.drawable.flash_light_on
                            : R.drawable.lightbulb_on;
                    views.setInt(R.id.flashWidgetButton, "setBackgroundResource", index);
                }
                else {
                    // Text mode draws no image: the button background is made fully transparent
                    // and the label comes from the asciiFlashOn string.
                    views.setInt(R.id.flashWidgetButton, "setBackgroundColor", 0x00000000);
                    views.setTextViewText(R.id.flashWidgetButton, context.getText(R.string.asciiFlashOn).toString());
                }
            } else {
                if(index!=4) {
                    views.setTextViewText(R.id.flashWidgetButton, "");
                    // Same mapping as the torch-on branch, using the off drawables.
                    index = index==1
                            ? R.drawable.bulb_off2
                            : index == 2
                            ? R.drawable.flash_light_off
                            : R.drawable.lightbulb_off;
                    views.setInt(R.id.flashWidgetButton, "setBackgroundResource", index);
                }
                else {
                    views.setInt(R.id.flashWidgetButton, "setBackgroundColor", 0x00000000);
                    views.setTextViewText(R.id.flashWidgetButton, context.getText(R.string.asciiFlashOff).toString());
                }
            }
            // Color.parseColor throws on a string that is not a valid color, so opacityFlash must
            // hold a parseable color, or be absent so the alpha30 default applies.
            views.setInt(R.id.flashWidgetLayout, "setBackgroundColor",
                    Color.parseColor(sp.getString("opacityFlash", GeneralActivity.alpha30)));

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
