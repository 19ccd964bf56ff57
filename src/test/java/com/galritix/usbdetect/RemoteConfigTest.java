/*
 * Serves remote config from a temporary properties file, launches MainActivity and checks what the
 * activity does with the values. Served values are copied into the stored preferences, while a
 * failed fetch keeps the earlier ones. Update flags compare the served version with the app's
 * 1.7.0, and a newer one brings an update dialog and stops detection. In each case the progress
 * bar goes and the screen takes touches again.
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
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

/** Remote config as the app meets it: fetched at start once the EULA is accepted. */
public class RemoteConfigTest extends AppTestSupport {

    private static final String UPDATE_DIALOG = "Update USB Detect";

    private MainActivity launchServed(String lines) throws Exception {
        returningUser();
        serveRemoteConfig(lines);
        return launch();
    }

    @Test
    public void servedValuesAreStoredAndTheProgressBarGoes() throws Exception {
        // Each key lands in its own preference, and with no update flag the update dialog never
        // shows.
        MainActivity activity = launchServed("use_ads=true\nmax_button_press_count=3\nlog_custom_events=true\n"
                + "delay_before_show_first_ad=60000\nforce_use_ads=false\n");

        SharedPreferencesController prefs = prefs();
        assertTrue(prefs.useAds());
        assertEquals(3, prefs.maxButtonPressCount());
        assertTrue(prefs.remoteConfigLogCustomEvents());
        assertEquals(60000, prefs.delayBeforeShowFirstAd());
        assertFalse(prefs.forceUseAds());
        assertEquals(View.GONE, activity.simpleProgressBar.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertNull(showing(UPDATE_DIALOG));
    }

    @Test
    public void aFailedFetchKeepsTheStoredValuesAndStillRemovesTheProgressBar() throws Exception {
        returningUser();
        // The first launch has no URL property and the second a file that doesn't exist; both
        // fetches fail, the stored 5 survives and the progress bar is still removed.
        prefs().setMaxButtonPressCount(5);
        MainActivity activity = launch();
        assertEquals(5, prefs().maxButtonPressCount());
        assertEquals(View.GONE, activity.simpleProgressBar.getVisibility());

        System.setProperty("remote.config.url", "file:///nonexistent/remote-config.properties");
        activity = launch();
        assertEquals(5, prefs().maxButtonPressCount());
        assertEquals(View.GONE, activity.simpleProgressBar.getVisibility());
    }

    @Test
    public void anOlderAppWithTheUpdateFlagShowsTheUpdateDialogAndStopsDetection() throws Exception {
        // 2.0.0 is newer than 1.7.0: detection goes off, SensorService is stopped, and the
        // positive button opens the store page and finishes.
        MainActivity activity = launchServed("force_update_required=true\nforce_update_current_version=2.0.0\n");

        Dialog dialog = showing(UPDATE_DIALOG);
        assertNotNull(dialog);
        assertFalse(prefs().detection());
        assertSensorService(shadowOf(app()).getNextStoppedService());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.galritix.usbdetect", nextStarted().getDataString());
        assertTrue(activity.isFinishing());
    }

    /** Whether the served version forces an update of this app, 1.7.0. */
    private boolean updateForced(String flag, String version) throws Exception {
        // Dismisses a dialog that shows after checking detection went off, then destroys the
        // activity so the next call starts clean.
        launchServed(flag + "=true\nforce_update_current_version=" + version + "\n");
        Dialog dialog = showing(UPDATE_DIALOG);
        if (dialog != null) {
            dialog.dismiss();
            assertFalse(prefs().detection());
        }
        controller.pause().stop().destroy();
        return dialog != null;
    }

    @Test
    public void onlyAStrictlyNewerServedVersionForcesTheUpdate() throws Exception {
        assertTrue(updateForced("force_update_required", "1.10.0"));
        assertTrue(updateForced("force_update_required_gen2", "1.7.0.1"));
        assertFalse(updateForced("force_update_required", "1.7.0"));
        assertFalse(updateForced("force_update_required", "1.6.9"));
        assertFalse(updateForced("force_update_required", "1.7"));
        assertFalse(updateForced("log_custom_events", "2.0.0"));
    }
}
