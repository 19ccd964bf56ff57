/*
 * Runs SensorService without MainActivity unless a test needs it, and sends the charger and USB
 * broadcasts its receiver handles. A connection is checked for the wireless settings screen
 * started as a new task once per connection, for a notification, for the local update broadcasts
 * collected in localBroadcasts, and for the stored menuShown, usbConnected and menuError flags
 * that a disconnect resets. Other tests show when nothing opens, that destroying the service
 * leaves no receiver, and when events reach the FirebaseAnalytics log.
 */
package com.galritix.usbdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** Background detection: SensorService keeps UDSensor registered, and UDSensor opens the menu. */
public class SensorTest extends AppTestSupport {

    /**
     * Filled in arrival order, only after listenToLocalBroadcasts registers its receiver.
     */
    private final List<String> localBroadcasts = new ArrayList<>();

    private static void send(String action) {
        // A plain, non-sticky broadcast reaches only receivers already registered, and idle() lets
        // their handling finish.
        app().sendBroadcast(new Intent(action));
        idle();
    }

    private static void usb(boolean connected) {
        app().sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected));
        idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String notificationText(int id) {
        Notification notification = shadowOf(notifications()).getNotification(id);
        // Null when no notification with that id is posted, which lets tests check that it was
        // removed.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private void listenToLocalBroadcasts() {
        IntentFilter filter = new IntentFilter("updateChargeInfo");
        filter.addAction("updateUsbInfo");
        filter.addAction("setMenuError");
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void chargerConnectionOpensTheMenuOnceAndNotifies() {
        returningUser();
        listenToLocalBroadcasts();
        ServiceController<SensorService> service = startSensorService();
        // The service is in the foreground with a notification as soon as it starts.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // AC is plugged before the connect event so the event is handled as an AC charger.
        plug(BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_POWER_CONNECTED);
        Intent started = nextStarted();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started.getAction());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as a service.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Opened Tethering & Portable Hotspot menu.", notificationText(0));
        assertTrue(localBroadcasts.contains("updateChargeInfo") && localBroadcasts.contains("updateUsbInfo"));

        // A second connect without a disconnect opens nothing; after 4 seconds of main-looper time
        // the notification is gone.
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(nextStarted());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(notificationText(0));

        // Disconnect clears menuShown, so the next connect opens the menu again.
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(prefs().menuShown());
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        service.destroy();
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
    }

    @Test
    public void aServiceStoppedRightAfterItsStartLeavesNoReceiver() throws Exception {
        returningUser();
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create();
        // Destroys the service right after create and joins its handlerThread, read by reflection,
        // for up to 5 s, so anything it was still doing has ended before the check.
        Field handlerThread = SensorService.class.getDeclaredField("handlerThread");
        handlerThread.setAccessible(true);
        service.destroy();
        ((Thread) handlerThread.get(service.get())).join(5000);
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
    }

    @Test
    public void usbConnectionOpensTheMenuOncePerConnection() {
        returningUser();
        startSensorService();

        // usbConnected follows the state; repeated connects open nothing until a disconnect clears
        // menuShown.
        usb(true);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        assertTrue(prefs().usbConnected());
        usb(true);
        assertNull(nextStarted());
        usb(false);
        assertFalse(prefs().usbConnected());
        assertFalse(prefs().menuShown());
        usb(true);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void noMenuRightAfterTheEulaNorWhileSensorsOrDetectionAreOff() {
        returningUser();
        // eulaWasJustAccepted suppresses the first event and is then cleared.
        prefs().setEulaWasJustAccepted(true);
        startSensorService();
        usb(true);
        assertNull(nextStarted());
        assertFalse(prefs().eulaWasJustAccepted());

        prefs().setAcChargerSensorState(false);
        plug(BatteryManager.BATTERY_PLUGGED_AC);
        // Clearing menuShown leaves the sensor being off as the only reason nothing opens.
        prefs().setMenuShown(false);
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(nextStarted());

        prefs().setDetectionState(false);
        plug(BatteryManager.BATTERY_PLUGGED_USB);
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(nextStarted());
    }

    @Test
    public void aMenuThatCantOpenIsReported() {
        returningUser();
        listenToLocalBroadcasts();
        startSensorService();
        // startActivity now fails, so the failure notification, menuError and a setMenuError
        // broadcast follow; disconnect clears menuError.
        shadowOf(app()).checkActivities(true);

        plug(BatteryManager.BATTERY_PLUGGED_USB);
        send(Intent.ACTION_POWER_CONNECTED);

        assertEquals("Could not open Tethering & Portable Hotspot menu.", notificationText(0));
        assertTrue(prefs().menuError());
        assertTrue(localBroadcasts.contains("setMenuError"));
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(prefs().menuError());
    }

    @Test
    public void sensorEventsAreLoggedWhenRemoteConfigEnablesThem() throws Exception {
        returningUser();
        // The flag reaches the preferences through the fetch at launch; the activity is then
        // paused and stopped before the service handles the event.
        serveRemoteConfig("log_custom_events=true\n");
        launch();
        controller.pause().stop();
        startSensorService();

        plug(BatteryManager.BATTERY_PLUGGED_USB);
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals("sensor_usb_charger_used ignore=ignore", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void noEventsWithoutRemoteConfigOrBeforeTheEula() {
        returningUser();
        launch();
        // Nothing is logged with the flag off, nor with it on before the EULA; with both, exactly
        // one entry is written.
        new AnalyticsControl(app()).logCustomEvent("sensor_usb_used", "ignore", "ignore");
        prefs().setRemoteConfigLogCustomEvents(true);
        prefs().setEulaAccepted(false);
        new AnalyticsControl(app()).logCustomEvent("sensor_usb_used", "ignore", "ignore");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        prefs().setEulaAccepted(true);
        new AnalyticsControl(app()).logCustomEvent("sensor_usb_used", "ignore", "ignore");
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }
}
