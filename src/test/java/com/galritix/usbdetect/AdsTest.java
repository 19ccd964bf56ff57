/*
 * Drives MainActivity with ads switched on by a served remote config, and checks the banner, the
 * interstitial tied to the connect button, the consent form and the ads menu toggle. Each launch
 * goes through launchWithAds, which stores a returning user and the consent flag and serves the
 * config before the activity starts. Presses are counted in the stored preferences, and the
 * assertions show how that count, the delay before the first ad and the consent status decide what
 * a press does. The last test works on the preferences alone and shows how force_use_ads overrides
 * the user's choice.
 */
package com.galritix.usbdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

/** Ads and ad consent, with ads switched on by remote config. */
public class AdsTest extends AppTestSupport {

    /**
     * Ads on and not forced, with max_button_press_count of 1; the first test shows how many
     * presses that takes before an ad is shown.
     */
    private static final String ADS_ON = "use_ads=true\nforce_use_ads=false\nmax_button_press_count=1\n";

    /**
     * Consent and config are stored before launch() so the activity sees them on its first start.
     */
    private MainActivity launchWithAds(String lines, boolean consentObtained) throws Exception {
        returningUser();
        prefs().setAdsEEA_ConsentObtained(consentObtained);
        serveRemoteConfig(lines);
        return launch();
    }

    /**
     * Drains the main looper after the click so that count updates, dialogs and started intents
     * posted by the click are visible to the next assertion.
     */
    private static void press(MainActivity activity) {
        activity.findViewById(R.id.buttonConnectMenu).performClick();
        idle();
    }

    private static View banner(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.relativeLayoutBannerAd);
        // The banner is the last child of the container; with no children getChildAt(-1) returns
        // null.
        return container.getChildAt(container.getChildCount() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Bundle interstitialExtras(MainActivity activity) throws Exception {
        // Reads MainActivity's private adRequest and then that request's networkExtras by
        // reflection; getDeclaredField throws NoSuchFieldException if either name is absent.
        Field requestField = MainActivity.class.getDeclaredField("adRequest");
        requestField.setAccessible(true);
        Object request = requestField.get(activity);
        Field extrasField = request.getClass().getDeclaredField("networkExtras");
        extrasField.setAccessible(true);
        // The map is keyed by adapter class, and only the AdMobAdapter entry is read, since that
        // Bundle carries the npa value checked below.
        return ((Map<Class<?>, Bundle>) extrasField.get(request)).get(AdMobAdapter.class);
    }

    @Test
    public void bannerAndInterstitialFollowTheButtonPresses() throws Exception {
        // Consent already obtained, so banner and labels are visible straight after launch.
        MainActivity activity = launchWithAds(ADS_ON, true);
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAdvertisement).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAdvertisementSpace).getVisibility());

        // Two presses leave the count at 2 and the plain label; the third switches the label to
        // announce an ad, and the fourth shows the ad instead of the settings screen and resets
        // the count to 0.
        press(activity);
        press(activity);
        assertEquals(2, prefs().buttonPressCount());
        assertEquals("Open tethering menu", text(activity, R.id.buttonConnectMenu));
        press(activity);
        assertEquals("Open tethering menu (after a short ad)", text(activity, R.id.buttonConnectMenu));
        // Clears earlier started intents so the assertNull below sees only what the fourth press
        // starts.
        shadowOf(app()).clearNextStartedActivities();

        press(activity);
        Dialog ad = lastDialog();
        assertTrue(ad.isShowing() && texts(ad).contains("Close ad"));
        assertNull(nextStarted());
        assertEquals(0, prefs().buttonPressCount());
        assertEquals("Open tethering menu", text(activity, R.id.buttonConnectMenu));

        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Clicking the ad's content closes it; the wireless settings intent is seen only after the
        // pause/resume cycle that follows.
        idle();
        assertFalse(ad.isShowing());
        controller.pause().resume();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void noInterstitialBeforeTheFirstAdDelayHasPassed() throws Exception {
        // A first-ad delay of 86400000 ms, one day, far longer than the test runs.
        MainActivity activity = launchWithAds(ADS_ON + "delay_before_show_first_ad=86400000\n", true);
        press(activity);
        press(activity);
        press(activity);
        assertEquals("Open tethering menu (after a short ad)", text(activity, R.id.buttonConnectMenu));
        shadowOf(app()).clearNextStartedActivities();

        press(activity);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        // The count only has to show it was not reset to 0 by an ad.
        assertTrue(prefs().buttonPressCount() > 1);
    }

    @Test
    public void menuToggleRemovesAndReloadsTheAds() throws Exception {
        MainActivity activity = launchWithAds(ADS_ON, true);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Calls onPrepareOptionsMenu directly so the item's visibility reflects the current prefs
        // before it is read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.ads).isVisible());

        // Turning ads off empties the banner container and hides the label with INVISIBLE, which
        // keeps its layout space, unlike GONE.
        shadowOf(activity).clickMenuItem(R.id.ads);
        assertFalse(prefs().userChoiceUseAds());
        assertFalse(menu.findItem(R.id.ads).isChecked());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.relativeLayoutBannerAd)).getChildCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewAdvertisement).getVisibility());

        // Turning them back on reloads the banner; idle() lets it be added before banner() reads
        // it.
        shadowOf(activity).clickMenuItem(R.id.ads);
        idle();
        assertTrue(prefs().userChoiceUseAds());
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAdvertisement).getVisibility());
    }

    @Test
    public void consentChoiceIsStoredAndFollowedByTheAdRequests() throws Exception {
        // No stored consent, so the consent form opens at launch and no banner is loaded until it
        // is answered.
        MainActivity activity = launchWithAds(ADS_ON, false);
        AlertDialog form = (AlertDialog) showing("Ad consent");
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.relativeLayoutBannerAd)).getChildCount());

        // Item 1 stores NON_PERSONALIZED and item 0, used later, PERSONALIZED.
        shadowOf(form).clickOnItem(1);
        idle();
        assertEquals("NON_PERSONALIZED", prefs().getAdsConsentStatus());
        assertTrue(prefs().adsEEA_ConsentObtained());
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.changeAdConsent).isVisible());
        assertEquals(View.VISIBLE, banner(activity).getVisibility());

        press(activity);
        press(activity);
        press(activity);
        // Non-personalized consent puts npa=1 in the interstitial request's AdMob extras; after
        // switching to personalized npa is unset.
        assertEquals("1", interstitialExtras(activity).getString("npa"));

        shadowOf(activity).clickMenuItem(R.id.changeAdConsent);
        idle();
        shadowOf((AlertDialog) showing("Ad consent")).clickOnItem(0);
        idle();
        assertEquals("PERSONALIZED", prefs().getAdsConsentStatus());
        assertNull(interstitialExtras(activity).getString("npa"));
    }

    @Test
    public void aPressPastTheThresholdBeforeConsentOpensTheMenuWithoutAnAd() throws Exception {
        MainActivity activity = launchWithAds(ADS_ON, false);
        showing("Ad consent");
        // A count of 5 while consent is still pending: the press opens the menu directly, shows no
        // ad and leaves the label plain.
        prefs().setButtonPressCount(5);
        shadowOf(app()).clearNextStartedActivities();

        press(activity);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
        assertEquals("Open tethering menu", text(activity, R.id.buttonConnectMenu));
    }

    @Test
    public void adsAreForcedUnlessRemoteConfigLetsTheUserChoose() {
        // With no remote values stored, forceUseAds is true and userChoiceUseAds reads true
        // despite being set to false, even once useAds is true; only after setForceUseAds(false)
        // does the stored false show through.
        SharedPreferencesController prefs = prefs();
        prefs.setUserChoiceUseAds(false);
        assertTrue(prefs.forceUseAds());
        assertTrue(prefs.userChoiceUseAds());

        prefs.setUseAds(true);
        assertTrue(prefs.forceUseAds());
        assertTrue(prefs.userChoiceUseAds());

        prefs.setForceUseAds(false);
        assertFalse(prefs.forceUseAds());
        assertFalse(prefs.userChoiceUseAds());
    }
}
