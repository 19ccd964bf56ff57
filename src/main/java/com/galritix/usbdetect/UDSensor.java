/*
 * Reacts to power and USB broadcasts by opening the wireless settings screen once per connection
 * and telling the app's UI to refresh. onReceive acts only when the detection preference is on,
 * then branches on power connect, power disconnect, or any other broadcast carrying a "connected"
 * extra. A shared menuShown preference stops the screen from being reopened until a disconnect
 * clears it, and usbConnected lets only a change of state act. Each path ends with local
 * "updateUsbInfo" and "updateChargeInfo" broadcasts for the UI.
 */
package com.galritix.usbdetect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UDSensor extends BroadcastReceiver {

    /**
     * Assigned at the start of every onReceive; the private helpers read these fields, so they
     * must be set before any helper runs.
     */
    private SharedPreferencesController sharedPrefsControl;
    private DeveloperControl developerControl;

    @Override
    public void onReceive(final Context context, Intent intent) {
        sharedPrefsControl = new SharedPreferencesController(context);
        developerControl = new DeveloperControl(context);

        String action = intent.getAction();

        // With detection off the broadcast is dropped entirely, including the UI refresh
        // broadcasts.
        if (sharedPrefsControl.detection()) {
            if ("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
                developerControl.devNote("ACTION_POWER_CONNECTED");
                // Opens the settings screen only if the current plug type's sensor preference is
                // on.
                checkPluggedState(context);
            } else if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)) {
                developerControl.devNote("ACTION_POWER_DISCONNECTED");
                // Disconnect clears the error flag and notifications 0 and 4, and resets menuShown
                // so the next connection can open the screen again.
                sharedPrefsControl.setMenuError(false);
                checkPluggedState(context);

                NotificationHelper notiHelp = new NotificationHelper(context);
                notiHelp.removeNotification(0);
                notiHelp.removeNotification(4);

                if (sharedPrefsControl.menuShown()) {
                    sharedPrefsControl.setMenuShown(false);
                }
            } else if (intent.getExtras() != null) {
                if (intent.getExtras().getBoolean("connected")) {
                    // Only a change from not connected to connected acts; repeated "connected"
                    // broadcasts find usbConnected already true and skip.
                    if (!sharedPrefsControl.usbConnected()) {
                        sharedPrefsControl.setUsbConnected(true);

                        if (sharedPrefsControl.usbSensorOn()) {
                            // Right after the EULA is accepted, the flag is consumed and the menu
                            // is marked shown without opening it, so this connection does not open
                            // the screen.
                            if (!sharedPrefsControl.eulaWasJustAccepted()) {
                                if (!sharedPrefsControl.menuShown()) {
                                    sharedPrefsControl.setMenuShown(true);
                                    developerControl.devNote("bring from sensor usbConnected");
                                    bringToForeground(context);
                                    new AnalyticsControl(context).logCustomEvent("sensor_usb_used", "ignore", "ignore");
                                }
                            } else {
                                sharedPrefsControl.setMenuShown(true);
                                sharedPrefsControl.setEulaWasJustAccepted(false);
                                developerControl.devNote("eulaWasJustAccepted place in ud sensor");
                            }
                        }
                    }
                } else {
                    // Mirrors the connect check: only a change to disconnected clears usbConnected
                    // and menuShown.
                    if (sharedPrefsControl.usbConnected()) {
                        sharedPrefsControl.setUsbConnected(false);
                        developerControl.devNote("usb disconnected");

                        if (sharedPrefsControl.menuShown()) {
                            sharedPrefsControl.setMenuShown(false);
                        }
                    }
                }
            }
            // Sent after every handled broadcast, repeats included; power actions send these
            // twice, since checkPluggedState sends them as well.
            updateUsbInfo(context);
            updateChargeInfo(context);
        }
    }

    private void checkPluggedState(Context context) {
        // Registering a null receiver for this sticky action only returns the last battery intent,
        // or null; nothing stays registered.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Stays 0 without a battery intent and becomes -1 when the extra is absent; neither
        // matches a plug type below, so nothing opens.
        int plugged = 0;
        if (batteryStatus != null) {
            plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        // Only one plug type is tested per call; for example a USB plug with usbChargerSensorOn
        // true and menuShown false sets menuShown, opens the screen and logs
        // "sensor_usb_charger_used".
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB && sharedPrefsControl.usbChargerSensorOn()) {
            if (!sharedPrefsControl.menuShown()) {
                sharedPrefsControl.setMenuShown(true);
                bringToForeground(context);
                developerControl.devNote("bring from sensor BATTERY_PLUGGED_USB");
                new AnalyticsControl(context).logCustomEvent("sensor_usb_charger_used", "ignore", "ignore");
            }
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_AC && sharedPrefsControl.acChargerSensorOn()) {
            if (!sharedPrefsControl.menuShown()) {
                sharedPrefsControl.setMenuShown(true);
                bringToForeground(context);
                developerControl.devNote("bring from sensor BATTERY_PLUGGED_AC");
                new AnalyticsControl(context).logCustomEvent("sensor_ac_charger_used", "ignore", "ignore");
            }
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS && sharedPrefsControl.wirelessChargerSensorOn()) {
            if (!sharedPrefsControl.menuShown()) {
                sharedPrefsControl.setMenuShown(true);
                bringToForeground(context);
                developerControl.devNote("bring from sensor BATTERY_PLUGGED_WIRELESS");
                new AnalyticsControl(context).logCustomEvent("sensor_wireless_charger_used", "ignore", "ignore");
            }
        }
        updateUsbInfo(context);
        updateChargeInfo(context);
    }

    private void updateChargeInfo(final Context context) {
        Intent msg = new Intent("updateChargeInfo");
        LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
    }

    private void updateUsbInfo(final Context context) {
        Intent msg = new Intent("updateUsbInfo");
        LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
    }

    // Opens the wireless settings screen (tethering menu); notifies the user of the result
    private boolean bringToForeground(Context context) {
        // NEW_TASK is required to start an activity from a receiver context; SINGLE_TOP avoids a
        // second copy if the screen is already on top.
        try {
            Intent intentTetherSettings = new Intent("android.settings.WIRELESS_SETTINGS");
            intentTetherSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentTetherSettings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intentTetherSettings);
        } catch (Exception e) {
            // A failed start reports status 1, stores the error flag and broadcasts "setMenuError"
            // for the UI before returning false.
            notifyUser(context,1);
            sharedPrefsControl.setMenuError(true);
            setMenuError(context);
            return false;
        } catch (Throwable e) {
            notifyUser(context,0);
            sharedPrefsControl.setMenuError(false);
            throw e;
        }
        notifyUser(context,0);
        sharedPrefsControl.setMenuError(false);
        return true;
    }

    private void setMenuError(Context context) {
        Intent msg = new Intent("setMenuError");
        LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
    }

    private void destroyBannerView(Context context) {
        Intent msg = new Intent("destroyBannerView");
        LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
    }

    private void notifyUser(Context context, int status) {
        // Notifications are shown only while the app is not in the foreground.
        if (!sharedPrefsControl.appIsInForeground()) {
            try {
                String mainText = "";
                // Status 0 means the screen opened and 1 means it could not; any other value
                // leaves the text empty.
                if (status == 0) {
                    mainText = "Opened Tethering & Portable Hotspot menu.";
                } else if (status == 1) {
                    mainText = "Could not open Tethering & Portable Hotspot menu.";
                }
                final NotificationHelper notiHelp = new NotificationHelper(context);
                // Notification id 0 is removed 4000 ms later by a Handler bound to the calling
                // thread's Looper.
                notiHelp.createNotification("USB Detect", mainText, 0, true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notiHelp.removeNotification(0);
                    }
                }, 4000);
            } catch (Exception e) {

            }
        }
    }
}
