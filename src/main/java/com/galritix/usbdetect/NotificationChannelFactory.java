/*
 * Builds a NotificationChannel from id, name and importance; that class exists only from API 26,
 * so both callers shown check the SDK version first.
 */
package com.galritix.usbdetect;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static  NotificationChannel create(String channelId, CharSequence channelName, int importance){
        return new NotificationChannel(channelId, channelName, importance);
    }
}
