/*
 * Foreground service that keeps a UDSensor broadcast receiver registered on the application
 * context for power connected, power disconnected and USB state broadcasts while the service
 * lives. onCreate first goes to the foreground with notification id 101, which both SDK branches
 * use, then posts the registration to its own HandlerThread. onDestroy stops that thread before
 * unregistering, so registration and unregistration cannot run in the wrong order.
 */
package com.galritix.usbdetect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

public class SensorService extends Service {

    /**
     * One receiver instance per service, so unregister and register act on the same object.
     */
    private final UDSensor udSensor = new UDSensor();
    private Handler mHandler;
    private HandlerThread handlerThread;

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later a dedicated minimum-priority channel and notification are built
        // here; older versions reuse NotificationHelper with false, so its notification goes only
        // to startForeground and is not posted under id 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelFactory.create(
                    "sensor-service",
                    "Sensors Active",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(101, new NotificationCompat.Builder(this,
                    "sensor-service") // don't forget create a notification channel first
                    .setContentText("Sensors active")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build());
        } else {
            NotificationHelper notificationHelper = new NotificationHelper(this);
            startForeground(101, notificationHelper.createNotification("USB Detect", "Sensors active", 4, false));
        }

        handlerThread = new HandlerThread("HandlerThreadName");
        handlerThread.start();
        // handleMessage does nothing; the handler is used only to run the posted registration on
        // this thread's looper.
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
                intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
                intentFilter.addAction("android.hardware.usb.action.USB_STATE");
                try {
                    // Clears any earlier registration of this same receiver so it is not
                    // registered twice; unregistering one that is not registered throws, and that
                    // is swallowed.
                    getApplicationContext().unregisterReceiver(udSensor);
                } catch (Exception ignored) {
                }
                try {
                    // The registration belongs to the application context, not this service, so
                    // onDestroy has to remove it explicitly.
                    getApplicationContext().registerReceiver(udSensor, intentFilter);
                } catch (Exception ignored) {
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        // quitSafely lets an already posted registration finish before the looper stops. Waiting
        // for it puts the unregistration below after that registration.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
        } catch (InterruptedException ignored) {
        }
        // This throws if the registration failed; the exception is ignored so shutdown continues.
        try {
            getApplicationContext().unregisterReceiver(udSensor);
        } catch (Exception ignored) {
        }
        // true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, and onCreate then
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service runs only when started.
        return null;
    }
}
