/*
 * Keeps a foreground service running that polls every 3 seconds while active. On each ping, if the
 * screen is interactive and the stored LAST_UPDATE time is more than 2 seconds old, it sends an
 * explicit broadcast to MultiCalcReceiver. onCreate builds the ping runnable, and each
 * onStartCommand restarts the loop after a 1 second delay. onDestroy clears the running flag and
 * removes the pending ping. START_STICKY lets the system recreate the service after it is killed.
 */
package de.taldavo.asciisystemwidgetsplusplus.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.activities.MainActivity;
import de.taldavo.asciisystemwidgetsplusplus.receivers.MultiCalcReceiver;

public class KeepAliveForegroundService extends Service {

    /**
     * Static, so it is bound to the looper of the thread that loaded the class, and it is shared
     * by every instance of this service.
     */
    private static Handler handler = new Handler();

    /**
     * Cleared in onDestroy and checked at the end of each ping, so the loop stops posting itself
     * once the service is gone.
     */
    private volatile Boolean running = true;
    private Runnable pingRunnable = null;

    public KeepAliveForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Intent launchActivity = new Intent(getApplicationContext(), MainActivity.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 202. Tapping the notification opens MainActivity in a new task.
        PendingIntent notiIntent = PendingIntent.getActivity(getApplicationContext(), 202, launchActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "widgetKeepAliveChannel");
        builder.setSmallIcon(R.drawable.ic_ekg);
        builder.setContentTitle(getText(R.string.keep_alive_noti_title).toString());
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(getText(R.string.keep_alive_service_notification_sub_title).toString());
        builder.setStyle(bigTextStyle);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setShowWhen(false);
        builder.setContentIntent(notiIntent);
        builder.setOngoing(true);
        Notification notification = builder.build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notiChannel = new NotificationChannel("widgetKeepAliveChannel", getString(R.string.keep_alive_noti_title), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notiChannel);
            builder.setChannelId("widgetKeepAliveChannel");
        }

        return notification;
    }

    /**
     * Uses isInteractive on API 20 and later and isScreenOn below that. Any exception counts as
     * screen off, so that ping sends no broadcast.
     */
    private boolean isScreenOn(Context ctx) {
        boolean isOn = false;
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        try {
            if ((android.os.Build.VERSION.SDK_INT >= 20) && (powerManager.isInteractive())) {
                isOn = true;
            } else if ((android.os.Build.VERSION.SDK_INT < 20)  && (powerManager.isScreenOn())) {
                isOn = true;
            }
        } catch (Exception e) {
            DebugLog.logMessage("catch screenOn?");
        }
        return isOn;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(198, buildNotification());
        DebugLog.logMessage("FG onCreate()");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        pingRunnable = new Runnable() {
            public void run() {
                // Clears every pending message on the shared handler, so at most one ping chain is
                // ever queued.
                handler.removeCallbacksAndMessages(null);

                boolean screenOn = isScreenOn(getApplicationContext());
                // When LAST_UPDATE is missing it reads as -1, which is always stale, so the first
                // ping with the screen on broadcasts.
                long lastUpdate = prefs.getLong("LAST_UPDATE", -1);
                long currentTime = System.currentTimeMillis();

                DebugLog.logMessage("PING");
                // For example, lastUpdate 1000 and currentTime 3500 differ by 2500, which is more
                // than 2000, so a broadcast is sent. With the screen off, no broadcast is sent at
                // any age.
                if (screenOn && ((currentTime - lastUpdate) > 2000)) {
                    DebugLog.logMessage("*screen_is_on* && LastUpdate too long ago!");
                    sendBroadcast(new Intent(getApplicationContext(), MultiCalcReceiver.class));
                }

                // onDestroy clears running and removes the pending run, so the loop ends there.
                if (running) {
                    handler.postDelayed(this, 3000);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.logMessage("FG onDestroy()");

        running = false;
        handler.removeCallbacks(pingRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logMessage("FG onStartCommand()");

        // Clearing first means that repeated start commands restart one loop instead of stacking
        // several.
        handler.removeCallbacksAndMessages(null);

        running = true;
        if (pingRunnable != null) {
            handler.postDelayed(pingRunnable, 1000);
        }

        return START_STICKY;
    }
}
