/*
 * Runs the camera flash as a torch inside a foreground service. A start without extras toggles the
 * torch: if it is on, the service stops; if it is off, the service switches it on, schedules an
 * auto-off alarm and refreshes the FlashlightWidget instances. A start whose extras contain
 * FLASH_OFF, sent by the notification tap or the alarm, stops the service. onDestroy turns the
 * torch off, releases the camera, unregisters the callback, cancels the alarm and refreshes the
 * widgets. Devices below Android M use the legacy Camera object, and M and later use CameraManager
 * torch mode. All camera state sits in static fields that outlive any one service instance.
 */
package de.taldavo.asciisystemwidgetsplusplus.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import de.taldavo.asciisystemwidgetsplusplus.R;
import de.taldavo.asciisystemwidgetsplusplus.widgetproviders.FlashlightWidget;

public class FlashLightService extends Service {
    /**
     * Used only below M, where openCamera opens it. It stays null if opening fails.
     */
    private static Camera camera;
    private static Camera.Parameters cameraParameters;
    private static boolean hasFlash;

    /**
     * Set by turnOnTorch and turnOffTorch. On M and later it is also set by the torch callback, so
     * it follows torch changes made outside this service.
     */
    public static boolean torchOn;

    private static CameraManager cameraManager = null;
    /**
     * Registered in openCamera on M and later and unregistered in onDestroy. It exists only where
     * cameraManager was obtained.
     */
    private static CameraManager.TorchCallback torchCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Reset on every creation, because the static value may still hold the state left by an
        // earlier instance.
        torchOn = false;

        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if(hasFlash) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
            }
            // Below M this opens the camera. On M and later it only registers the torch callback,
            // and torch mode is switched on later by camera id.
            openCamera();
        }

        // Id 2 is the flashlight notification. Its tap sends FLASH_OFF, which stops the service
        // and so turns the torch off.
        startForeground(2, buildNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The torch is switched off before the camera is released and before the widgets are
        // refreshed, so the widgets show the off state.
        if (torchOn) turnOffTorch();
        if(camera != null) camera.release();
        if(torchCallback != null) cameraManager.unregisterTorchCallback(torchCallback);

        // cancel alarm
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent alarmActionOffIntent = new Intent(this, FlashLightService.class);
        alarmActionOffIntent.putExtra("FLASH_OFF", true);
        // Rebuilt with the same service class and request code 1 as in scheduleAutoOff, so the
        // cancel matches the pending auto-off alarm. Extras play no part in PendingIntent
        // matching.
        PendingIntent offPintent = PendingIntent.getService(this, 1, alarmActionOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(offPintent);

        // update button states in widget
        ComponentName currentWidget = new ComponentName(getApplication(), FlashlightWidget.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] appIds = widgetManager.getAppWidgetIds(currentWidget);
        FlashlightWidget myWidget = new FlashlightWidget();
        myWidget.onUpdate(this, AppWidgetManager.getInstance(this), appIds);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            // A bundle is enough to stop the service when it contains the FLASH_OFF key, whatever
            // its value. A bundle without that key falls through and does nothing.
            if(bundle.containsKey("FLASH_OFF")) {
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            // A start with no extras acts as the toggle.
            if(torchOn) {
                stopSelf();
                return START_NOT_STICKY;
            } else {
                turnOnTorch();
                // A torch that stayed off leaves nothing to run: stopping removes the notification
                // and the auto-off alarm.
                if(!torchOn) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                // update button states in widget
                ComponentName currentWidget = new ComponentName(getApplication(), FlashlightWidget.class);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                int[] appIds = widgetManager.getAppWidgetIds(currentWidget);
                FlashlightWidget myWidget = new FlashlightWidget();
                myWidget.onUpdate(this, AppWidgetManager.getInstance(this), appIds);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Below M this opens the default camera and logs any failure. On M and later it registers a
     * torch callback with a null handler, so callbacks arrive on the calling thread's looper. A
     * registration failure is swallowed, and torchOn is then updated only by this class.
     */
    private void openCamera() {
        if(!hasFlash) return;

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            try {
                camera = Camera.open();
            } catch (Exception e) {
                Log.e("FlashLightService", Log.getStackTraceString(e));
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                torchCallback = new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String cameraId, boolean enabled) {
                        super.onTorchModeChanged(cameraId, enabled);
                        // This fires for any camera id, so a change on any camera sets the flag.
                        torchOn = enabled;
                    }

                    @Override
                    public void onTorchModeUnavailable(String cameraId) {
                        super.onTorchModeUnavailable(cameraId);
                        torchOn = false;
                    }
                };
                cameraManager.registerTorchCallback(torchCallback, null);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Below M it sets torch flash mode and starts preview on the opened camera. On M and later it
     * enables torch mode on the first id from getCameraIdList, but only while torchOn is false.
     * Any exception is swallowed and leaves torchOn false, which onStartCommand checks.
     */
    private void turnOnTorch() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            try {
                cameraParameters = camera.getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParameters);
                camera.startPreview();
                torchOn = true;
            } catch (Exception ignored) {}
        }  else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                if (cameraManager != null && !torchOn) {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, true);
                    torchOn = true;
                }
            } catch (Exception ignored) {}
        }

        // Runs even if switching on threw; onStartCommand then stops the service, which cancels it.
        scheduleAutoOff();
    }

    /**
     * Called only from onDestroy. Below M it also releases the camera after stopping preview.
     */
    private static void turnOffTorch() {
        if (!hasFlash) return;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            try {
                cameraParameters = camera.getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
                camera.stopPreview();
                torchOn = false;
                if (camera != null) {
                    camera.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                if (cameraManager != null && torchOn){
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, false);
                    torchOn = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Notification buildNotification() {
        Intent alarmActionOffIntent = new Intent(FlashLightService.this, FlashLightService.class);
        alarmActionOffIntent.putExtra("FLASH_OFF", true);
        // Request code 2 keeps this intent apart from the auto-off alarm's code 1, so cancelling
        // the alarm in onDestroy leaves it alone.
        PendingIntent offPintent = PendingIntent.getService(this, 2, alarmActionOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build Notification
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.flash_noti)
                .setContentTitle(getText(R.string.isOn).toString())
                .setContentText(getText(R.string.switchOff).toString())
                .setOngoing(true)
                .setContentIntent(offPintent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification must name an existing channel, so the channel is
        // created before builder.build().
        if(android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notiChannel = new NotificationChannel("widgetChannel", getString(R.string.flashlight_channel_name), NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notiChannel);
            builder.setChannelId("widgetChannel");
        }
        return builder.build();
    }

    private void scheduleAutoOff() {
        // The duration is in minutes and defaults to 2. A value of 0 or less schedules no alarm,
        // and the torch then stays on until it is toggled or the notification is tapped.
        int timeoutValue = PreferenceManager.getDefaultSharedPreferences(this).getInt("flashDuration", 2);
        if(timeoutValue > 0) {
            // Minutes are converted to milliseconds, so 2 becomes 120000 ms and the alarm fires
            // two minutes from now.
            long offmillis = System.currentTimeMillis() + (timeoutValue * 60000); //convert min to milliseconds
            AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent alarmActionOffIntent = new Intent(FlashLightService.this, FlashLightService.class);
            alarmActionOffIntent.putExtra("FLASH_OFF", true);
            PendingIntent offPintent = PendingIntent.getService(this, 1, alarmActionOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // M and later use setExactAndAllowWhileIdle so the alarm also fires in Doze. API 19 to
            // 22 use setExact, and older versions use set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, offmillis, offPintent);
            } else if (android.os.Build.VERSION.SDK_INT >= 19) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, offmillis, offPintent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, offmillis, offPintent);
            }
        }
    }
}
