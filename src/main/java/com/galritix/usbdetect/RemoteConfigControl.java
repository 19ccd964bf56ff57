/*
 * Fetches Firebase Remote Config, at most once a day from the server, and copies the ad,
 * button-count and event-logging values into SharedPreferencesController. It forces an update when
 * the installed version is older than the remote one and either update flag is set. Results reach
 * the UI through local broadcasts: "showUpdateDialog" for a forced update, and "removeProgressBar"
 * after every completed fetch, whether it succeeded or not. The completion callback is tied to the
 * MainActivity passed in and runs only while that activity is started.
 */
package com.galritix.usbdetect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

class RemoteConfigControl {

    /**
     * Parameter names looked up in Remote Config; each gets an in-app default in
     * checkAndApplyRemoteConfigValues.
     */
    final private String KEY_UPDATE_REQUIRED = "force_update_required";
    private final String KEY_UPDATE_REQUIRED_GEN2 = "force_update_required_gen2";
    private final String KEY_CURRENT_VERSION = "force_update_current_version";
    private final String KEY_USE_ADS = "use_ads";
    private final String KEY_MAX_BUTTON_PRESS_COUNT = "max_button_press_count";
    private final String KEY_DELAY_BEFORE_SHOW_FIRST_AD = "delay_before_show_first_ad";
    private final String KEY_LOG_CUSTOM_EVENTS = "log_custom_events";
    private final String KEY_FORCE_USE_ADS = "force_use_ads";


    private MainActivity mainActivity;
    private Context context;
    private SharedPreferencesController sharedPrefsControl;
    private DeveloperControl developerControl;

    RemoteConfigControl(Context context, MainActivity mainActivity) {
        this.context = context;
        this.mainActivity = mainActivity;
        this.sharedPrefsControl = new SharedPreferencesController(context);
        developerControl = new DeveloperControl(context);
    }

    void checkAndApplyRemoteConfigValues() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // 24*60*60 = 86400 seconds, so a fetch within a day of the last successful one is served
        // from the cache and server changes can take up to a day to arrive.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(24 * 60 * 60)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // In-app defaults, used for any parameter the server does not return and before any fetch
        // has succeeded.
        HashMap<String, Object> remoteConfig = new HashMap<String, Object>();
        remoteConfig.put(KEY_UPDATE_REQUIRED, false);
        remoteConfig.put(KEY_UPDATE_REQUIRED_GEN2, false);
        // Defaulting the remote version to the installed one makes versionCompare return 0, so no
        // forced update happens unless the server sets a higher version.
        remoteConfig.put(KEY_CURRENT_VERSION, getAppVersion());
        remoteConfig.put(KEY_USE_ADS, false);
        // Given as strings; getLong parses them, so "7" becomes 7 and "0" becomes 0.
        remoteConfig.put(KEY_MAX_BUTTON_PRESS_COUNT, "7");
        remoteConfig.put(KEY_DELAY_BEFORE_SHOW_FIRST_AD, "0");
        // With force_use_ads true by default, userChoiceUseAds returns true whenever ads are on,
        // whatever choice the user stored.
        remoteConfig.put(KEY_FORCE_USE_ADS, true);
        remoteConfig.put(KEY_LOG_CUSTOM_EVENTS, false);
        firebaseRemoteConfig.setDefaultsAsync(remoteConfig);
        // Passing mainActivity scopes the listener to that activity: it is removed when the
        // activity stops, and the callback then never runs.
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(mainActivity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            developerControl.devNote("Remote Config Fetch and activate success");
                            // Read after activation, so each value is the server's where one was
                            // returned and the default above otherwise.
                            final boolean updateRequired = firebaseRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED);
                            final boolean updateRequired_gen2 = firebaseRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED_GEN2);
                            final String currentVersion = firebaseRemoteConfig.getString(KEY_CURRENT_VERSION);
                            final String appVersion = getAppVersion();
                            final boolean useAds = firebaseRemoteConfig.getBoolean(KEY_USE_ADS);
                            // The long is narrowed to int, so values outside int range wrap.
                            final int maxButtonPressCount = (int) firebaseRemoteConfig.getLong(KEY_MAX_BUTTON_PRESS_COUNT);
                            final long delayBeforeShowFirstAd = firebaseRemoteConfig.getLong(KEY_DELAY_BEFORE_SHOW_FIRST_AD);
                            final boolean logCustomEvents = firebaseRemoteConfig.getBoolean(KEY_LOG_CUSTOM_EVENTS);
                            final boolean forceUseAds = firebaseRemoteConfig.getBoolean(KEY_FORCE_USE_ADS);

                            // Stored so that other code, such as AnalyticsControl, can read these
                            // values later without another fetch.
                            sharedPrefsControl.setRemoteConfigLogCustomEvents(logCustomEvents);
                            sharedPrefsControl.setMaxButtonPressCount(maxButtonPressCount);
                            sharedPrefsControl.setDelayBeforeShowFirstAd(delayBeforeShowFirstAd);
                            sharedPrefsControl.setUseAds(useAds);
                            sharedPrefsControl.setForceUseAds(forceUseAds);

                            // -1 means the installed version is strictly older; e.g. app "1.2"
                            // against remote "1.3" gives -1, so with either flag true the dialog
                            // is shown, detection is switched off and SensorService is stopped. An
                            // equal or newer app skips all three.
                            if (versionCompare(appVersion, currentVersion) == -1 && (updateRequired || updateRequired_gen2)) {
                                broadcastShowUpdateDialog();
                                sharedPrefsControl.setDetectionState(false);
                                disableBackgroundReceiver();
                            }
                            developerControl.devNote("use ads: " + sharedPrefsControl.useAds());
                        } else {
                            developerControl.devNote("Remote Config fetch failed");
                        }
                        // Runs after both success and failure so the progress bar never stays up.
                        broadcastRemoveProgressBar();
                        displayWelcomeMessage();
                    }
                });
    }

    private void displayWelcomeMessage() {
        // there can be a welcome message here
    }

    private void broadcastShowUpdateDialog() {
        // Local broadcast within this app; a receiver must register for this exact action string.
        Intent intent = new Intent("showUpdateDialog");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastRemoveProgressBar() {
        Intent intent = new Intent("removeProgressBar");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void disableBackgroundReceiver() {
        // stopService on a service that is not running does nothing.
        Intent sensorServiceIntent = new Intent(context, SensorService.class);
        context.stopService(sensorServiceIntent);
    }

    /**
     * Returns -1, 0 or 1. Leading parts are matched as strings, and the first differing pair is
     * compared as integers: "1.2.10" vs "1.2.9" stops at count 2 and 10 vs 9 gives 1. Parts that
     * differ only in zero padding, such as "1.02" vs "1.2", give 0. Each differing part must parse
     * as an integer.
     */
    private int versionCompare(String v1, String v2) {// Compares version strings a lot like comparator.compare(o1, o2)
        String[] v1Parts = v1.split("\\.");
        String[] v2Parts = v2.split("\\.");
        int count = 0;
        while (count < v1Parts.length && count < v2Parts.length && v1Parts[count].equals(v2Parts[count])) {
            count++;
        }
        if (count < v1Parts.length && count < v2Parts.length) {
            return Integer.signum((Integer.valueOf(v1Parts[count])).compareTo(Integer.valueOf(v2Parts[count])));
        } else {
            // All shared parts are equal, so the string with more parts counts as newer: "1.2" vs
            // "1.2.1" gives signum(2 - 3) = -1, and equal strings give 0.
            return Integer.signum(v1Parts.length - v2Parts.length);
        }
    }

    private String getAppVersion() {
        // Fallback if the package lookup fails; versionCompare finds it newer than a remote
        // version such as "2.0.0", so no forced update follows.
        String versionName = "999.999.999";
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            // Strips letters and hyphens so versionCompare can parse the parts, e.g. "2.1.0-beta"
            // becomes "2.1.0".
            versionName = versionName.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            // keep the fallback version
        }
        return versionName;
    }
}
