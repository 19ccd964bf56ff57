/*
 * Builds notifications that reopen MainActivity when tapped, all on the fixed channel "1", and
 * posts them only when asked. On API 26 and later it registers that channel on every build, before
 * the notification is created. The built Notification is returned either way, so a caller can post
 * it itself. removeNotification cancels by the same id that was passed to createNotification.
 */
package com.galritix.usbdetect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    private Context context;
    /**
     * Shared by every notification this class builds; SensorService uses its own "sensor-service"
     * channel on API 26 and later.
     */
    private final String NOTIFICATION_CHANNEL_ID = "1";

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public Notification createNotification(String title, String content, int id, boolean showNotification) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from a non-activity context such as a service;
        // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification built here share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        notificationBuilder.setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = getNotificationManager();
        // Creating the channel before notify makes sure it exists; creating an existing channel id
        // again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.create(NOTIFICATION_CHANNEL_ID, "Sensor Detects", NotificationManager.IMPORTANCE_DEFAULT);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = notificationBuilder.build();
        // With false, nothing is posted and id is unused; SensorService relies on this and hands
        // the result to startForeground.
        if (showNotification) {
            notificationManager.notify(id, notification);
        }
        return notification;
    }

    void removeNotification(int notificationID) {
        getNotificationManager().cancel(notificationID);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
