package com.galritix.usbdetect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the app as Android starts it, its preferences, and reading its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected ActivityController<MainActivity> controller;
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Destroys what the test left running, so that no receiver outlives it in the process. */
    @After
    public void tearDown() {
        System.clearProperty("remote.config.url");
        for (ActivityController<MainActivity> each : launched) {
            if (!each.get().isDestroyed()) {
                each.pause().stop().destroy();
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferencesController prefs() {
        return new SharedPreferencesController(app());
    }

    /** A user who accepted the EULA of this version, passed the setup test and has every sensor on. */
    protected static void returningUser() {
        SharedPreferencesController prefs = prefs();
        prefs.setCurrentVersionName("1.7.0");
        prefs.setEulaAccepted(true);
        prefs.setMainFeatureWorks(true);
        prefs.setDetectionState(true);
        prefs.setUsbSensorState(true);
        prefs.setUsbChargerSensorState(true);
        prefs.setAcChargerSensorState(true);
        prefs.setWirelessSensorState(true);
        prefs.setInstallTime();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        idle();
        return controller.get();
    }

    /** Starts SensorService as Android does and waits for its receiver to be registered. */
    protected static ServiceController<SensorService> startSensorService() {
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        return service;
    }

    /** Serves remote config values from a file, as the README says. */
    protected static void serveRemoteConfig(String lines) throws IOException {
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config.url", file.toURI().toString());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void plug(int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The showing dialog with that text in it, or null. */
    protected static Dialog showing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Every text that the dialog shows, buttons included, one line each. */
    protected static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Asserts that the intent starts or stops SensorService. */
    protected static void assertSensorService(Intent intent) {
        Assert.assertEquals(SensorService.class.getName(), intent.getComponent().getClassName());
    }

    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
