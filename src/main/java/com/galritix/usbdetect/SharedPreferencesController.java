/*
 * Typed getters and setters over the private "USBDetectPref" preferences file, with one fixed key
 * per setting and each getter supplying its own default when the key is absent. It holds remote
 * config results, EULA and ad-consent flags, sensor toggles, rate-dialog timing and UI state.
 * Several classes build their own instance; because Android returns one SharedPreferences object
 * per file name within a process, they see each other's writes. Every setter saves with apply().
 * userChoiceUseAds and forceUseAds both depend on useAds.
 */
package com.galritix.usbdetect;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesController {

    /**
     * The editor is created once in the constructor and reused by every setter.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Each instance opens the same file, so reads here reflect writes made through instances built
     * elsewhere in the process.
     */
    SharedPreferencesController(Context context) {
        setPrefs(context.getSharedPreferences("USBDetectPref", Context.MODE_PRIVATE));
        setEditor(getPrefs().edit());
    }

    boolean mainFeatureWorks() {
        return getPrefs().getBoolean("_MainFeatureWorks", false);
    }

    void setMainFeatureWorks(boolean mainPartWorks) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value, but a process killed before the write can
        // lose it.
        getEditor().putBoolean("_MainFeatureWorks", mainPartWorks).apply();
    }

    boolean eulaAccepted() {
        return getPrefs().getBoolean("_EulaAccepted", false);
    }

    void setEulaAccepted(boolean eulaStateToStore) {
        getEditor().putBoolean("_EulaAccepted", eulaStateToStore).apply();
    }

    boolean usbSensorOn() {
        return getPrefs().getBoolean("_UsbSensor", false);
    }

    void setUsbSensorState(boolean newState) {
        getEditor().putBoolean("_UsbSensor", newState).apply();
    }

    /**
     * Unlike most flags here, this defaults to true, so the USB sensor counts as in use until
     * something stores false.
     */
    boolean useUsbSensor() {
        return getPrefs().getBoolean("_UseUsbSensor", true);
    }

    void setUseUsbSensor(boolean newState) {
        getEditor().putBoolean("_UseUsbSensor", newState).apply();
    }

    boolean usbStateReceiverHasReceived() {
        return getPrefs().getBoolean("_UsbStateReceiverHasReceived", false);
    }

    void setUsbStateReceiverHasReceived(boolean newState) {
        getEditor().putBoolean("_UsbStateReceiverHasReceived", newState).apply();
    }

    boolean usbChargerSensorOn() {
        return getPrefs().getBoolean("_UsbChargerSensor", false);
    }

    void setUsbChargerSensorState(boolean newState) {
        getEditor().putBoolean("_UsbChargerSensor", newState).apply();
    }

    boolean acChargerSensorOn() {
        return getPrefs().getBoolean("_AcChargerSensor", false);
    }

    void setAcChargerSensorState(boolean newState) {
        getEditor().putBoolean("_AcChargerSensor", newState).apply();
    }

    boolean wirelessChargerSensorOn() {
        return getPrefs().getBoolean("_WirelessChargerSensor", false);
    }

    void setWirelessSensorState(boolean newState) {
        getEditor().putBoolean("_WirelessChargerSensor", newState).apply();
    }

    boolean detection() {
        return getPrefs().getBoolean("_Detection", false);
    }

    void setDetectionState(boolean newState) {
        getEditor().putBoolean("_Detection", newState).apply();
    }

    void setGeographyEEA(boolean setGeographyEEA) {
        getEditor().putBoolean("_GeographyEEA", setGeographyEEA).apply();
    }

    boolean geographyEEA() {
        return getPrefs().getBoolean("_GeographyEEA", false);
    }

    void setAdsConsentStatus(String adsConsentStatus) {
        getEditor().putString("_AdsConsentStatus", adsConsentStatus).apply();
    }

    /**
     * Empty string when no consent status has been stored.
     */
    String getAdsConsentStatus() {
        return getPrefs().getString("_AdsConsentStatus", "");
    }

    void setAdsEEA_ConsentObtained(boolean adsEEA_ConsentObtained) {
        getEditor().putBoolean("_AdsEEA_ConsentObtained", adsEEA_ConsentObtained).apply();
    }

    boolean adsEEA_ConsentObtained() {
        return getPrefs().getBoolean("_AdsEEA_ConsentObtained", false);
    }

    void setAdsEEAConsentFail(boolean adsEEAConsentFail) {
        getEditor().putBoolean("_AdsEEAConsentFail", adsEEAConsentFail).apply();
    }

    boolean adsEEAConsentFail() {
        return getPrefs().getBoolean("_AdsEEAConsentFail", false);
    }

    /**
     * Stored under "_PersistentPop", a key that does not match the method name; changing the key
     * would lose values already saved.
     */
    boolean appSensorOn() {
        return getPrefs().getBoolean("_PersistentPop", false);
    }

    void setAppSensorState(boolean newState) {
        getEditor().putBoolean("_PersistentPop", newState).apply();
    }

    String currentVersionName() {
        return getPrefs().getString("_CurrentVersionName", "");
    }

    void setCurrentVersionName(String newVersionName) {
        getEditor().putString("_CurrentVersionName", newVersionName).apply();
    }

    /**
     * Zero until setButtonPressCount stores a count.
     */
    int buttonPressCount() {
        return getPrefs().getInt("_ButtonCount", 0);
    }

    void setButtonPressCount(int newButtonCount) {
        getEditor().putInt("_ButtonCount", newButtonCount).apply();
    }

    /**
     * Defaults to 7, the same as the remote config default, so the limit is the same before and
     * after the first fetch.
     */
    int maxButtonPressCount() {
        return getPrefs().getInt("_MaxButtonCount", 7);
    }

    void setMaxButtonPressCount(int newButtonCount) {
        getEditor().putInt("_MaxButtonCount", newButtonCount).apply();
    }

    boolean bannerInitialized() {
        return getPrefs().getBoolean("_BannerInitialized", false);
    }

    void setBannerInitializedState(boolean newState) {
        getEditor().putBoolean("_BannerInitialized", newState).apply();
    }

    void setDontShowRateDialogAgain(boolean done) {
        getEditor().putBoolean("_DontShowRateDialogAgain", done).apply();
    }

    boolean dontShowRateDialogAgain() {
        return getPrefs().getBoolean("_DontShowRateDialogAgain", false);
    }

    /**
     * Zero means no reminder time has been stored.
     */
    long showRateDialogReminderTime() {
        return getPrefs().getLong("_ShowRateDialogReminderTime", 0);
    }

    void setShowRateDialogReminderTime(long time) {
        getEditor().putLong("_ShowRateDialogReminderTime", time).apply();
    }


    /**
     * Stores the current wall-clock time in milliseconds; each call overwrites the previous value.
     */
    void setInstallTime() {
        getEditor().putLong("_InstallTime", System.currentTimeMillis()).apply();
    }

    /**
     * Zero until setInstallTime has run.
     */
    long installTime() {
        return getPrefs().getLong("_InstallTime", 0);
    }

    /**
     * The only key in this file without a leading underscore.
     */
    boolean menuError() {
        return getPrefs().getBoolean("MenuError", false);
    }

    void setMenuError(boolean menuError) {
        getEditor().putBoolean("MenuError", menuError).apply();
    }

    void setUsbConnected(boolean usbConnected) {
        getEditor().putBoolean("_UsbConnected", usbConnected).apply();
    }

    boolean usbConnected() {
        return getPrefs().getBoolean("_UsbConnected", false);
    }

    void setMenuShown(boolean menuShown) {
        getEditor().putBoolean("_MenuShown", menuShown).apply();
    }

    boolean menuShown() {
        return getPrefs().getBoolean("_MenuShown", false);
    }

    void setAppIsInForeground(boolean appIsInForeground) {
        getEditor().putBoolean("_AppIsInForeground", appIsInForeground).apply();
    }

    boolean appIsInForeground() {
        return getPrefs().getBoolean("_AppIsInForeground", false);
    }

    void setMakeUITouchable(boolean makeUiTouchable) {
        getEditor().putBoolean("_MakeUITouchable", makeUiTouchable).apply();
    }

    boolean makeUITouchable() {
        return getPrefs().getBoolean("_MakeUITouchable", false);
    }

    void setAppSensorHasRun(boolean appSensorHasRun) {
        getEditor().putBoolean("_AppSensorHasRun", appSensorHasRun).apply();
    }

    boolean appSensorHasRun() {
        return getPrefs().getBoolean("_AppSensorHasRun", false);
    }

    void setUserChoiceUseAds(boolean userWantsAds) {
        getEditor().putBoolean("_UserChoiceUseAds", userWantsAds).apply();
    }

    /**
     * Returns false only when ads are on, forcing is off and the user stored false. Traces: useAds
     * false returns true at once; useAds true with _RemoteConfigForceUseAds true (its default)
     * returns true; useAds true, force false and no stored choice returns the default true.
     */
    boolean userChoiceUseAds() {
        if (!useAds()) {
            return true;
        }
        if (forceUseAds()) {
            return true;
        } else {
            return getPrefs().getBoolean("_UserChoiceUseAds", true);
        }
    }

    void setForceUseAds(boolean remoteConfigUseAds) {
        getEditor().putBoolean("_RemoteConfigForceUseAds", remoteConfigUseAds).apply();
    }

    /**
     * When ads are off this is true whatever is stored; when they are on it is the stored remote
     * value, defaulting to true.
     */
    boolean forceUseAds() {
        return !useAds() || getPrefs().getBoolean("_RemoteConfigForceUseAds", true);
    }

    void setUseAds(boolean useAdsBoolean) {
        getEditor().putBoolean("_UseAds", useAdsBoolean).apply();
    }

    /**
     * Defaults to false, so before any successful remote fetch ads count as off and both
     * userChoiceUseAds and forceUseAds return true.
     */
    boolean useAds() {
        return getPrefs().getBoolean("_UseAds", false);
    }

    void setRemoteConfigLogCustomEvents(boolean remoteConfigLogCustomEvents) {
        getEditor().putBoolean("_RemoteConfigLogCustomEvents", remoteConfigLogCustomEvents).apply();
    }

    /**
     * Checked by AnalyticsControl before each event; false until a remote fetch stores true.
     */
    boolean remoteConfigLogCustomEvents() {
        return getPrefs().getBoolean("_RemoteConfigLogCustomEvents", false);
    }

    void setDelayBeforeShowFirstAd(long delayBeforeShowFirstAd) {
        getEditor().putLong("_DelayBeforeShowFirstAd", delayBeforeShowFirstAd).apply();
    }

    /**
     * Remote value stored unchanged; 0 before any fetch, matching the remote default "0".
     */
    long delayBeforeShowFirstAd() {
        return getPrefs().getLong("_DelayBeforeShowFirstAd", 0);
    }

    void setEulaWasJustAccepted(boolean wasJustAccepted) {
        getEditor().putBoolean("_EulaWasJustAccepted", wasJustAccepted).apply();
    }

    boolean eulaWasJustAccepted() {
        return getPrefs().getBoolean("_EulaWasJustAccepted", false);
    }

    /**
     * Every getter and setter reaches the fields through these private accessors.
     */
    private SharedPreferences.Editor getEditor() {
        return editor;
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    private void setEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    private void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }
}
