/*
 * Shows a short-lived foreground notification whose title and text come from the NOTI_TITLE and
 * NOTI_MSG extras, then stops itself 5 seconds later. If either extra is missing, it shows a
 * placeholder and calls stopSelf at once. Each new start cancels the pending stop from the
 * previous one, so the newest message gets the full 5 seconds. The notification uses a
 * high-importance channel with its own sound on API 26 and later.
 */
package de.taldavo.asciisystemwidgetsplusplus.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.utils.DebugLog;

import de.taldavo.asciisystemwidgetsplusplus.R;

public class NotiForegroundService extends Service {

    /**
     * Static, so it is shared across instances. removeCallbacksAndMessages(null) in onStartCommand
     * drops any stop still pending from an earlier start.
     */
    private static Handler handler = new Handler();

    public NotiForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String title, String contentText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "widgetNotificationChannel");
        builder.setSmallIcon(R.drawable.widget_info);
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setShowWhen(false);
        builder.setOngoing(true);
        Notification notification = builder.build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notiChannel = new NotificationChannel("widgetNotificationChannel", getString(R.string.noti_channel_name), NotificationManager.IMPORTANCE_HIGH);
            // The channel sound is a resource URI inside this package rather than the default
            // notification sound.
            notiChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131492864"), null);
            mNotificationManager.createNotificationChannel(notiChannel);
            builder.setChannelId("widgetNotificationChannel");
        }

        return notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logMessage("FG_NOTI onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.logMessage("FG_NOTI onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logMessage("FG_NOTI onStartCommand()");

        handler.removeCallbacksAndMessages(null);

        String notiTitle = intent.getStringExtra("NOTI_TITLE");
        String notiMsg = intent.getStringExtra("NOTI_MSG");
        if(notiTitle == null || notiMsg == null) {
            notiTitle = "error";
            notiMsg = ":(";
            // The service still enters the foreground before stopping, even for the placeholder
            // case.
            startForeground(200, buildNotification(notiTitle, notiMsg));
            stopSelf();
        } else {
            startForeground(200, buildNotification(notiTitle, notiMsg));
        }
        // The delayed stop removes the foreground notification after 5000 ms unless a newer start
        // cancels this stop and posts its own.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 5000);
        return START_NOT_STICKY;
    }
}
