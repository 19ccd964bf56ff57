/*
 * Exercises MainActivity from launch through its EULA, setup, consent and rate dialogs, its menu
 * items and its two status lines. Each test stores preferences and sends sticky broadcasts before
 * launch, since the activity reads them on start, then acts through dialog buttons, menu clicks or
 * local broadcasts. Assertions cover the stored flags, the texts shown and the intents, services
 * and toasts that result. checkActivities(true) makes startActivity fail, which drives the error
 * paths for the setup test, the tethering menu and the protected-apps screen.
 */
package com.galritix.usbdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActivityTest extends AppTestSupport {

    private static void usbState(boolean connected) {
        // Sent sticky so the receiver registered at launch still gets the USB state sent
        // beforehand.
        app().sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected));
    }

    /**
     * Drains the looper after the click so its effects are visible; a dialog that is not an
     * AlertDialog throws ClassCastException here.
     */
    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Presses Accept until the EULA has been scrolled through and closes. */
    private static void acceptEula(Dialog eula) {
        // The cap of 20 presses stops a dialog that never closes from looping forever; the
        // assertion below then fails instead.
        for (int i = 0; i < 20 && eula.isShowing(); i++) {
            click(eula, DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(eula.isShowing());
    }

    private static Dialog eulaDialog() {
        return showing("End User License Agreement");
    }

    @Test
    public void startShowsStatusAndRestoresTouchesOnceRemoteConfigAnswers() {
        // Sticky AC-plugged and USB-connected broadcasts go out before launch so the first status
        // read finds them.
        returningUser();
        plug(BatteryManager.BATTERY_PLUGGED_AC);
        usbState(true);
        MainActivity activity = launch();

        assertEquals("AC charger connected", text(activity, R.id.textViewInfo_1));
        assertEquals("USB connected", text(activity, R.id.textViewInfo_2));
        assertEquals("Open tethering menu", text(activity, R.id.buttonConnectMenu));
        // Progress bar gone and FLAG_NOT_TOUCHABLE cleared, so the screen takes touches again once
        // the remote config step is over.
        assertEquals(View.GONE, activity.simpleProgressBar.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void acceptingTheEulaTurnsEverythingOnAndAsksForConsent() {
        // A fresh install: the EULA shows and detection stays off until it is accepted.
        usbState(false);
        MainActivity activity = launch();
        Dialog eula = eulaDialog();
        assertNotNull(eula);
        assertFalse(prefs().detection());

        acceptEula(eula);

        SharedPreferencesController prefs = prefs();
        assertTrue(prefs.eulaAccepted());
        // Accepting turns all four charger and USB sensors and detection on, starts SensorService
        // and then shows the consent dialog.
        assertTrue(prefs.usbSensorOn() && prefs.usbChargerSensorOn() && prefs.acChargerSensorOn() && prefs.wirelessChargerSensorOn());
        assertTrue(prefs.detection());
        assertSensorService(shadowOf(app()).getNextStartedService());
        assertTrue(texts(lastDialog()).contains("Personalized ads"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void denyingTheEulaFinishesWithDetectionOff() {
        MainActivity activity = launch();
        // Denying leaves both flags false and finishes the activity.
        click(eulaDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(prefs().detection());
        assertFalse(prefs().eulaAccepted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShowsTheEulaReadOnly() {
        returningUser();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.repeatEula);
        idle();

        AlertDialog dialog = (AlertDialog) lastDialog();
        assertTrue(texts(dialog).contains("End User License Agreement"));
        // Opened from the menu the EULA is read-only: Accept is GONE and the neutral button reads
        // OK.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void aNewVersionResetsTheEulaAndTheAppSensor() {
        returningUser();
        // A stored version older than the app's 1.7.0 resets the EULA, the app sensor and
        // detection, and no settings screen opens even though the app sensor had been on.
        prefs().setCurrentVersionName("1.6.0");
        prefs().setAppSensorState(true);
        launch();

        SharedPreferencesController prefs = prefs();
        assertEquals("1.7.0", prefs.currentVersionName());
        assertFalse(prefs.eulaAccepted());
        assertFalse(prefs.appSensorOn());
        assertFalse(prefs.detection());
        assertNotNull(eulaDialog());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void setupTestOpensTheSettingsScreen() {
        // With nothing stored, the latest dialog is the Setup test; its neutral button opens
        // wireless settings, records that the feature works and shows a toast.
        launch();
        Dialog setup = lastDialog();
        assertTrue(texts(setup).contains("Setup"));

        click(setup, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        assertTrue(prefs().mainFeatureWorks());
        assertEquals("Main Feature Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupTestThatCantOpenTheScreenShowsTheErrorAndFinishes() {
        MainActivity activity = launch();
        // checkActivities(true) makes the settings intent fail to start: the feature is recorded
        // as not working, and the error dialog's button finishes the activity.
        shadowOf(app()).checkActivities(true);
        click(lastDialog(), DialogInterface.BUTTON_NEUTRAL);

        Dialog error = lastDialog();
        assertTrue(texts(error).contains(activity.getString(R.string.main_feature_error)));
        assertFalse(prefs().mainFeatureWorks());
        click(error, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectButtonOpensTheTetheringMenu() {
        returningUser();
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonConnectMenu).performClick();

        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        // With no ads config served, the press opens the menu and the count stays at 0.
        assertEquals(0, prefs().buttonPressCount());
    }

    @Test
    public void connectButtonThatCantOpenTheMenuShowsTheError() {
        returningUser();
        MainActivity activity = launch();
        shadowOf(app()).checkActivities(true);
        activity.findViewById(R.id.buttonConnectMenu).performClick();

        // On failure both status lines show the error and menuError is stored.
        assertEquals("Error", text(activity, R.id.textViewInfo_1));
        assertEquals("Unable to open menu", text(activity, R.id.textViewInfo_2));
        assertTrue(prefs().menuError());
    }

    private static void local(MainActivity activity, String action) {
        // Sends an update action locally so the activity refreshes its status lines without a real
        // sensor event.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void statusLinesFollowChargerTypeAndSensors() {
        returningUser();
        plug(BatteryManager.BATTERY_PLUGGED_USB);
        usbState(false);
        MainActivity activity = launch();
        assertEquals("USB charger connected", text(activity, R.id.textViewInfo_1));
        assertEquals("USB not connected", text(activity, R.id.textViewInfo_2));

        // The charger line changes only after updateChargeInfo, while the USB line follows the
        // USB_STATE broadcast itself.
        plug(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        local(activity, "updateChargeInfo");
        usbState(true);
        idle();
        assertEquals("Wireless charger connected", text(activity, R.id.textViewInfo_1));
        assertEquals("USB connected", text(activity, R.id.textViewInfo_2));

        // With the wireless sensor off, the plugged wireless charger is no longer reported.
        prefs().setWirelessSensorState(false);
        local(activity, "updateChargeInfo");
        assertEquals("No charger connected", text(activity, R.id.textViewInfo_1));

        // All charger sensors and the USB sensor off give the two off messages; detection off then
        // overrides line one.
        prefs().setUsbChargerSensorState(false);
        prefs().setAcChargerSensorState(false);
        prefs().setUsbSensorState(false);
        local(activity, "updateChargeInfo");
        local(activity, "updateUsbInfo");
        assertEquals("Charger sensors are off", text(activity, R.id.textViewInfo_1));
        assertEquals("USB sensor is off", text(activity, R.id.textViewInfo_2));

        prefs().setDetectionState(false);
        local(activity, "updateUsbInfo");
        assertEquals("Detection is disabled", text(activity, R.id.textViewInfo_1));
    }

    /** Ticks item {@code which} of the sensors dialog that the menu opens. */
    private static AlertDialog tickSensor(MainActivity activity, int which) {
        // Opens the dialog through the menu on each call, so each tick acts on the dialog shown
        // for the current prefs.
        shadowOf(activity).clickMenuItem(R.id.sensors);
        AlertDialog dialog = (AlertDialog) lastDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
        return dialog;
    }

    @Test
    public void sensorsDialogTogglesSensorsAndStopsTheServiceWhenNoneIsLeft() {
        returningUser();
        // USB connected at launch makes the USB sensor usable, so the dialog has five items; the
        // prefs asserted show 0 is USB, 1 USB charger, 2 AC charger and 4 the app sensor, leaving
        // 3 for wireless.
        usbState(true);
        MainActivity activity = launch();
        shadowOf(app()).clearStartedServices();

        AlertDialog dialog = tickSensor(activity, 1);
        assertEquals(5, shadowOf(dialog).getItems().length);
        assertFalse(prefs().usbChargerSensorOn());
        tickSensor(activity, 2);
        tickSensor(activity, 3);
        // The service keeps running while USB is still on; it stops when the last sensor goes off,
        // and turning one back on starts it again.
        assertNull(shadowOf(app()).getNextStoppedService());
        tickSensor(activity, 0);
        assertFalse(prefs().usbSensorOn());
        assertSensorService(shadowOf(app()).getNextStoppedService());
        assertEquals("Charger sensors are off", text(activity, R.id.textViewInfo_1));

        tickSensor(activity, 2);
        assertTrue(prefs().acChargerSensorOn());
        assertSensorService(shadowOf(app()).getNextStartedService());
        tickSensor(activity, 4);
        assertTrue(prefs().appSensorOn());
    }

    @Test
    public void withoutAUsableUsbSensorTheDialogLeavesItOut() {
        returningUser();
        MainActivity activity = launch();
        // No USB_STATE was sent, so useUsbSensor is false and the USB item is left out: indexes
        // shift down by one, with 0 the USB charger and 3 the app sensor.
        assertFalse(prefs().useUsbSensor());

        AlertDialog dialog = tickSensor(activity, 0);
        assertEquals(4, shadowOf(dialog).getItems().length);
        assertFalse(prefs().usbChargerSensorOn());
        tickSensor(activity, 1);
        tickSensor(activity, 2);
        assertSensorService(shadowOf(app()).getNextStoppedService());
        tickSensor(activity, 3);
        assertTrue(prefs().appSensorOn());
    }

    @Test
    public void detectionToggleStopsAndStartsTheService() {
        returningUser();
        MainActivity activity = launch();
        shadowOf(app()).clearStartedServices();

        // Each click flips detection, the item's check and the service; off also puts the disabled
        // text on line one.
        shadowOf(activity).clickMenuItem(R.id.detection);
        assertFalse(prefs().detection());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.detection).isChecked());
        assertEquals("Detection is disabled", text(activity, R.id.textViewInfo_1));
        assertSensorService(shadowOf(app()).getNextStoppedService());

        shadowOf(activity).clickMenuItem(R.id.detection);
        assertTrue(prefs().detection());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.detection).isChecked());
        assertSensorService(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void playServicesMissingShowsTheErrorDialogThatFinishes() {
        returningUser();
        // With only a Play Store package installed, the Play services dialog shows, and dismissing
        // it finishes the activity.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app().getPackageManager()).installPackage(store);
        MainActivity activity = launch();

        Dialog dialog = showing("Get Google Play services");
        dialog.dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appSensorOpensTheMenuOncePerSession() {
        returningUser();
        prefs().setAppSensorState(true);
        // The app sensor opens wireless settings on the first launch; a second launch while the
        // first activity lives opens nothing, and once the latest is destroyed the next launch
        // opens it again.
        launch();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        launch();
        assertNull(nextStarted());

        controller.pause().stop().destroy();
        launch();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void rateDialogAppearsAWeekAfterInstall() {
        returningUser();
        // Writes the install time straight to USBDetectPref eight days back, past the one week the
        // rate dialog waits for.
        app().getSharedPreferences("USBDetectPref", 0).edit()
                .putLong("_InstallTime", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).apply();
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonConnectMenu).performClick();
        Dialog rate = lastDialog();
        assertTrue(texts(rate).contains("Rate USB Detect?"));

        click(rate, DialogInterface.BUTTON_NEUTRAL); // remind me later
        assertFalse(prefs().dontShowRateDialogAgain());
        // After remind me later the press shows no new dialog, so the latest one is unchanged.
        activity.findViewById(R.id.buttonConnectMenu).performClick();
        assertEquals(rate, lastDialog());

        // A reminder time of 0 makes the reminder due at once; the positive button stores
        // never-again and opens the store page for the app's package.
        prefs().setShowRateDialogReminderTime(0);
        activity.findViewById(R.id.buttonConnectMenu).performClick();
        Dialog again = lastDialog();
        shadowOf(app()).clearNextStartedActivities();
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().dontShowRateDialogAgain());
        assertEquals("market://details?id=com.galritix.usbdetect", nextStarted().getDataString());
    }

    @Test
    public void onAHuaweiDeviceAcceptingOffersTheProtectedAppsScreen() {
        // Set before launch so accepting the EULA offers the protected-apps screen; when it can't
        // open, a toast says so and the consent dialog still follows.
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity activity = launch();
        acceptEula(eulaDialog());
        Dialog dialog = lastDialog();
        assertTrue(texts(dialog).contains("Protected apps"));

        shadowOf(app()).checkActivities(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.protected_apps_dialog_error), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(lastDialog()).contains("Personalized ads"));
    }

    @Test
    public void exitFinishesAndDestroyCleansUp() {
        returningUser();
        MainActivity activity = launch();
        // A posted notification and a cache subdirectory give destroy something to clear;
        // afterwards no notification, no cache directory and no USB_STATE receiver remain.
        new NotificationHelper(activity).createNotification("USB Detect", "x", 0, true);
        File cache = activity.getCacheDir();
        assertTrue(new File(cache, "f").mkdirs());

        shadowOf(activity).clickMenuItem(R.id.exit);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        assertEquals(0, shadowOf((android.app.NotificationManager) app().getSystemService("notification")).size());
        assertFalse(cache.exists());
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("android.hardware.usb.action.USB_STATE")));
    }
}
