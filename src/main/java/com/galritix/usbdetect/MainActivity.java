/*
 * Runs the main screen of a charger and USB detection app. It shows the current charger and USB
 * connection state, requires an agreement dialog before anything else works, and places banner and
 * interstitial ads once consent allows them. onCreate wires the views and two receivers: a system
 * USB_STATE receiver that updates the USB line, and a local broadcast receiver whose actions
 * trigger charger and USB refreshes, banner rebuilds, the menu error text, the update dialog or
 * the end of the loading state. continueInitialization then applies the first-run and
 * version-change rules and either resumes detection or shows the agreement. Persistent state is
 * read and written through SharedPreferencesController, so flags such as detection, menu error and
 * the sensor switches decide what each refresh shows.
 */
package com.galritix.usbdetect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the status UI and the whole ad lifecycle in one activity; most persistent choices are read
 * through sharedPrefsControl at each use, while the fields below hold view handles and short-lived
 * ad state for this activity instance only.
 */
public class MainActivity extends Activity {

    /**
     * Compared case-insensitively in continueInitialization with the stored version name; any
     * mismatch counts as an app update and clears the accepted agreement, the app sensor and
     * detection until the user accepts again.
     */
    private final String currentVersionName = "1.7.0";

    /**
     * Alias of the activity itself, so every dialog, view and receiver call made through context
     * uses this activity's window and theme.
     */
    private final Context context = this;
    /**
     * Created first in onCreate; every later method logs through it, so nothing that logs may run
     * before onCreate assigns it.
     */
    private DeveloperControl developerControl;
    /**
     * Created in onCreate right after developerControl, before the first eulaAccepted check that
     * decides the whole startup path.
     */
    private SharedPreferencesController sharedPrefsControl;
    /**
     * Each new banner AdView is added to this container and destroyBannerView removes it; its
     * background switches to light gray only while a banner has loaded.
     */
    private RelativeLayout rlBannerAd;

    /**
     * Set when an interstitial is dismissed; onResume consumes it and calls bringToForeground, so
     * the wireless settings screen opens after the ad instead of before it.
     */
    private boolean interstitialAdClosed;
    /**
     * True only between a successful interstitial load and the first show, impression, click,
     * dismissal or failure callback; the connect button shows the ad only while this is true.
     */
    private boolean interstitialAdIsLoaded;

    /**
     * Current banner, or null after destroyBannerView; onPause, onResume and onDestroy check for
     * null before touching it.
     */
    private AdView bannerView;

    /**
     * Set only by a successful load callback and cleared on dismissal, failed show, failed load or
     * a new request; a non-null value with interstitialAdIsLoaded false means the ad was already
     * used.
     */
    private InterstitialAd interstitialAd;
    /**
     * Last request built for the interstitial, kept so it outlives the asynchronous load call.
     */
    private AdRequest adRequest;
    /**
     * Assigned only inside the allowed branch of initializeInterstitialAds and reused by every
     * later requestInterstitialAd call.
     */
    private AdRequest.Builder interstitialAdRequestBuilder;
    /**
     * Its label toggles between the normal text at size 18 and the ad-loaded text at size 16
     * through setConnectMenuButtonAdLoadedText.
     */
    private Button connectMenu;
    /**
     * Set in onCreateOptionsMenu; stays null until the options menu is first created, which is why
     * enableDetection and disableDetection check it.
     */
    private MenuItem detectionItem;
    /**
     * Set in onCreateOptionsMenu; setUseAds checks it for null before syncing its check mark.
     */
    private MenuItem useAdsItem;
    /**
     * Assigned before load so the loaded callback can reach it and call show.
     */
    private ConsentForm form;
    /**
     * Consent singleton fetched in onCreate; updateConsentStatus asks it for the consent status
     * and whether the request location is in the EEA or unknown.
     */
    private ConsentInformation consentInformation;
    /**
     * Registered only with LocalBroadcastManager, so it hears only broadcasts sent through that
     * manager inside this app process.
     */
    private BroadcastReceiver updateInfoReceiver;
    /**
     * Registered with the activity itself by registerUsbStateReceiver and removed by
     * unRegisterUsbStateReceiver; startCheckUsbStateRoutine always does both in that order.
     */
    private BroadcastReceiver usbStateReceiver;
    /**
     * Charger line: shows the charger type, disconnected, sensors-off, detection-disabled or error
     * text.
     */
    private TextView textviewInfo_1;
    /**
     * USB line: shows the USB connected or not-connected text, the USB-sensor-off text, or an
     * empty string.
     */
    private TextView textviewInfo_2;
    /**
     * Loading text shown together with the progress bar until removeProgressBar hides both.
     */
    private TextView textviewLoading;

    /**
     * Visible only while the USB sensor is on and a connected USB state was last seen.
     */
    private ImageView imageViewUsbConnected;
    /**
     * Visible only while a charger type whose sensor is switched on is plugged in.
     */
    private ImageView imageViewChargerConnected;

    /**
     * Computed in onPrepareOptionsMenu from forceUseAds and read by onCreateOptionsMenu; it is
     * false until onPrepareOptionsMenu has run at least once.
     */
    private boolean setAdsOptionVisible;

    /**
     * Log tag: the simple class name, resolved when the instance is constructed.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Rebuilt by every getEULAView call; onShow of the agreement dialog sums the heights of these
     * views.
     */
    private ArrayList<TextView> eulaTextViews;
    /**
     * Sum of the agreement text view heights, added to in onShow and compared with the scroll
     * position to decide whether the user has reached the end.
     */
    private int textTotalHeight;

    /**
     * Visible height of the agreement ScrollView, measured in onShow; also used as the scroll step
     * for each accept press.
     */
    private int pageHeight;

    /**
     * Shown while startup runs after an earlier acceptance; hidden right away when the agreement
     * has not been accepted, and otherwise by removeProgressBar.
     */
    public ProgressBar simpleProgressBar;

    /**
     * Milliseconds after the install time before the rate dialog may appear; set in
     * continueInitialization, compared in bringToForeground.
     */
    private long delayBeforeShowRateDialog;
    /**
     * Milliseconds that must pass after the last rate dialog showing before the next one may
     * appear.
     */
    private long showRateDialogReminderDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, otherwise every lookup returns
        // null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Both controllers are built before any other step because nearly every line after this
        // reads from or logs through them.
        developerControl = new DeveloperControl(context);
        sharedPrefsControl = new SharedPreferencesController(this);

        simpleProgressBar = findViewById(R.id.simpleProgressBar);
        textviewInfo_1 = findViewById(R.id.textViewInfo_1);
        textviewInfo_2 = findViewById(R.id.textViewInfo_2);
        textviewLoading = findViewById(R.id.textViewLoading);
        // Hidden at first in both branches; nothing in this class makes it visible again.
        textviewLoading.setVisibility(View.GONE);

        // Agreement already accepted means remote config runs below, and the window ignores
        // touches until removeProgressBar or onResume calls clearFlags.
        if (sharedPrefsControl.eulaAccepted()) {
            // while initializing, the UI will not be touchable because of this flag:
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            // Without an accepted agreement, no remote config runs and the agreement dialog opens
            // instead, so the loading indicators are hidden at once.
            simpleProgressBar.setVisibility(View.GONE);
            textviewLoading.setVisibility(View.GONE);
        }

        // Fetched here, before continueInitialization may call updateConsentStatus, which
        // dereferences it.
        consentInformation = ConsentInformation.getInstance(context);

        // lock orientation to portrait mode
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // container of the banner AdView
        rlBannerAd = findViewById(R.id.relativeLayoutBannerAd);
        // Transparent until a banner loads; onAdLoaded turns it light gray and destroyBannerView
        // or a failed load turns it back.
        rlBannerAd.setBackgroundColor(Color.TRANSPARENT);

        imageViewChargerConnected = findViewById(R.id.imageViewChargerConnected);
        imageViewUsbConnected = findViewById(R.id.imageViewUsbConnected);

        // The USB line starts empty with its icon hidden until the first USB_STATE broadcast or
        // updateUSBInfo fills it.
        setTextViewInfo_2("");
        setImageViewUsbConnectedVisibility(View.INVISIBLE);

        // Developer mode only: StrictMode logs disk and network access on the main thread, and the
        // VM policy kills the process on leaked SQLite or closable objects because of
        // penaltyDeath.
        if (developerControl.isInDeveloperMode()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());

            // A second setThreadPolicy call replaces the thread policy set just above, so
            // detectAll with log and screen flash is the thread policy that applies.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyFlashScreen()
                    .build());
        }

        // instantiate the BroadcastReceiver for receiving USB state changes
        usbStateReceiver = new BroadcastReceiver() {
            // Called on the main thread for every USB_STATE broadcast, including the sticky one
            // delivered right after each registration.
            @Override
            public void onReceive(Context context, Intent intent) {
                // With detection switched off, the broadcast changes neither the USB flags nor the
                // screen.
                if (!sharedPrefsControl.detection()) {
                    return;
                }
                developerControl.makeLog(TAG, "usbStateReceiver onReceive: " + intent.getAction());

                /*
                As soon as a USB state change is received, the USB sensor is considered usable
                (usbStateReceiverHasReceived).
                 */
                if (!sharedPrefsControl.usbStateReceiverHasReceived()) {
                    sharedPrefsControl.setUsbStateReceiverHasReceived(true);
                    sharedPrefsControl.setUseUsbSensor(true);
                    developerControl.makeLog(TAG, "Use USB Sensor: true");
                } else {
                    developerControl.makeLog(TAG, "Use USB Sensor: true already active");
                }
                // The intent carries the connected extra that performUsbStateCheck reads.
                performUsbStateCheck(intent);
            }
        };

        // Action names the local senders must use; IntentFilter matches actions case-sensitively,
        // so the equalsIgnoreCase checks below only ever see these exact spellings.
        IntentFilter filter = new IntentFilter("updateChargeInfo");
        filter.addAction("updateUsbInfo");
        filter.addAction("initializeBannerAds");
        filter.addAction("destroyBannerView");
        filter.addAction("setMenuError");
        filter.addAction("showUpdateDialog");
        // removeProgressBar is the action that ends the untouchable loading state set in onCreate.
        filter.addAction("removeProgressBar");

        // initiate the BroadcastReceiver for receiving local update broadcasts
        updateInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Never null here, because an IntentFilter that lists actions does not match an
                // intent without an action.
                String action = intent.getAction();
                developerControl.makeLog(TAG, "updateInfoReceiver onReceive: " + action);
                if (action.equalsIgnoreCase("updateChargeInfo")) {
                    checkPluggedState();
                } else if (action.equalsIgnoreCase("updateUsbInfo")) {
                    updateUSBInfo();
                } else if (action.equalsIgnoreCase("initializeBannerAds")) {
                    // Destroying first means the new banner replaces the old one in rlBannerAd
                    // instead of being added beside it.
                    destroyBannerView();
                    initializeBannerAds();
                } else if (action.equalsIgnoreCase("destroyBannerView")) {
                    destroyBannerView();
                } else if (action.equalsIgnoreCase("setMenuError")) {
                    setMenuError();
                } else if (action.equalsIgnoreCase("showUpdateDialog")) {
                    showUpdateDialog();
                } else if (action.equalsIgnoreCase("removeProgressBar")) {
                    removeProgressBar();
                }
            }
        };

        // register the receiver for local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, filter);

        // Remote config runs only after acceptance, and before continueInitialization; it receives
        // this activity as well as the context.
        if (sharedPrefsControl.eulaAccepted()) {
            // apply remote config values before completing the initialization
            RemoteConfigControl remoteConfigControl = new RemoteConfigControl(context, MainActivity.this);
            remoteConfigControl.checkAndApplyRemoteConfigValues();
        }

        // Runs on every start, whether or not the agreement has been accepted.
        continueInitialization();

        developerControl.makeLog(TAG, "onCreate end");
    }

    /**
     * Applies first-run and version-change rules, sets up the connect button, then either resumes
     * detection and consent or shows the agreement, and finally shows the setup dialog while the
     * main feature is unconfirmed.
     */
    private void continueInitialization() {
        // initialize Mobile Ads SDK if ads are allowed
        if (sharedPrefsControl.eulaAccepted() && sharedPrefsControl.useAds() && sharedPrefsControl.userChoiceUseAds()) {
            // The completion callback is empty; ad loading starts later, from the consent update
            // rather than from this callback.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

        // Developer mode shortens the rate dialog timing to 1000 ms after install and 10000 ms
        // between reminders so it can be tested quickly.
        if (developerControl.isInDeveloperMode()) {
            delayBeforeShowRateDialog = 1000;
            showRateDialogReminderDelay = 10000;
        } else {
            // In ms: 7 × 24 × 3600 × 1000 = 604800000.
            delayBeforeShowRateDialog = 604800000; //7 days
            showRateDialogReminderDelay = 604800000;
        }

        // initialization tasks
        // check if an install time was already set
        // (which means the application had already been opened and initialized before)
        if (sharedPrefsControl.installTime() == 0) {
            developerControl.devNote("Install time set");
            // set an install time
            // which will later prevent for example ads to be shown right from the beginning.
            sharedPrefsControl.setInstallTime();
        }

        // this is called whenever the app gets updated
        if (!sharedPrefsControl.currentVersionName().equalsIgnoreCase(currentVersionName)) {

            // Storing the new name first makes this block run once per version change, not on
            // every start.
            sharedPrefsControl.setCurrentVersionName(currentVersionName);
            sharedPrefsControl.setEulaAccepted(false); // disable auto access to the program after updating the App to a new version
            sharedPrefsControl.setAppSensorState(false); // disable the app sensor
            // Analytics and crash collection stay off until the agreement is accepted again, when
            // runEulaCustom or the next start turns them back on.
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

            // Besides the status text and flag, disableDetection removes notification 0 and
            // unchecks the detection menu item if the menu already exists.
            disableDetection();

        }
        // No banner exists yet in this activity instance, so the stored flag is reset to match.
        sharedPrefsControl.setBannerInitializedState(false);

        // initialize ConnectMenu button
        connectMenu = findViewById(R.id.buttonConnectMenu);
        // Default label before any interstitial has loaded.
        setConnectMenuButtonAdLoadedText(false);
        // Example with maxButtonPressCount 3 and ads allowed: presses at counts 0, 1, 2 and 3 only
        // add 1 and open settings; the press at count 4 passes the check and, with a loaded ad
        // past the first-ad delay, shows it and resets the count to 0.
        connectMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // reset the menu error upon a manual button press
                sharedPrefsControl.setMenuError(false);
                developerControl.makeLog(TAG, "connectMenu button pressed");

                // only consider showing an ad after enough button presses
                if (sharedPrefsControl.buttonPressCount() > sharedPrefsControl.maxButtonPressCount()) {
                    // check if sharedPrefsControl.useAds() is false and skip following code
                    if (sharedPrefsControl.useAds() && sharedPrefsControl.userChoiceUseAds()) {
                        // check if ad was null, still needs to be loaded or is loaded...
                        if (interstitialAd != null) {
                            // check if sufficient time has passed to show the advertisement
                            if (System.currentTimeMillis() > sharedPrefsControl.installTime() + sharedPrefsControl.delayBeforeShowFirstAd()) {
                                // lastly show advertisement
                                if (interstitialAdIsLoaded) {
                                    // The count restarts before showing, so the next ad needs
                                    // another full run of presses.
                                    sharedPrefsControl.setButtonPressCount(0);
                                    // After the ad, onAdDismissedFullScreenContent sets
                                    // interstitialAdClosed, and onResume then opens the settings
                                    // screen that this press skipped.
                                    interstitialAd.show(MainActivity.this);
                                    // Cleared at once so a second quick press cannot show the same
                                    // ad again.
                                    interstitialAdIsLoaded = false;
                                } else {
                                    // bring the connection dialog to foreground
                                    bringToForeground();
                                }
                            } else {
                                // bring the connection dialog to foreground
                                bringToForeground();
                            }
                            //at button press time ad was not yet requested
                        } else {
                            // Without a loaded ad, this press requests one and still opens
                            // settings; the request does nothing while
                            // interstitialAdRequestBuilder is null.
                            requestInterstitialAd();
                            bringToForeground();
                        }
                    } else {
                        bringToForeground();
                    }
                } else {
                    // The press count rises only while ads are allowed, so a user who has turned
                    // ads off never builds up a count.
                    if (sharedPrefsControl.useAds() && sharedPrefsControl.userChoiceUseAds()) {
                        sharedPrefsControl.setButtonPressCount(sharedPrefsControl.buttonPressCount() + 1);
                    }
                    // bring the connection dialog to foreground
                    bringToForeground();
                }
            }
        });
        // The button is made visible only after its listener and label are set.
        connectMenu.setVisibility(View.VISIBLE);

        // if the EULA was accepted in the past, run the service again, (the method to start the service will check if it is already running)
        if (sharedPrefsControl.eulaAccepted()) {
            // Collection, switched off by the version-change block, is switched on again whenever
            // the agreement is still accepted.
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            // A menu error left from an earlier session is cleared, because checkPluggedState,
            // updateUSBInfo and performUsbStateCheck skip their work while it is set.
            sharedPrefsControl.setMenuError(false);

            // Detection switched on in an earlier session resumes here; switched off, only the
            // disabled status is shown.
            if (sharedPrefsControl.detection()) {
                // if detection was enabled -> start the service again
                enableDetection();
                checkPluggedState();
                // With the USB sensor switched off, the USB line shows the off text, or stays
                // empty when the device has no usable USB sensor.
                if (sharedPrefsControl.usbSensorOn()) {
                    startCheckUsbStateRoutine();
                } else {
                    setUsbSensorIsOff();
                }
                // The app sensor opens the settings screen as soon as the app starts, once per
                // session; onDestroy resets appSensorHasRun so the next start does it again.
                if (sharedPrefsControl.appSensorOn()) {
                    // open the connection menu only once per app session
                    if (!sharedPrefsControl.appSensorHasRun()) {
                        sharedPrefsControl.setAppSensorHasRun(true);

                        bringToForeground();
                        // The event name records that the app sensor opened the menu; both other
                        // arguments are fixed.
                        new AnalyticsControl(context).logCustomEvent("sensor_app_used", "ignore", "ignore");
                    }
                }
            } else {
                // if detection is disabled - show the "detection is disabled" status
                setDetectionDisabled();
            }
            // update the ad consent status
            updateConsentStatus();
        } else {
            // Without an accepted agreement, detection is not resumed and runEulaCustom shows the
            // agreement dialog.
            disableBackgroundReceiver();
            runEulaCustom();
        }

        // the setup dialog appears until the main feature was tested successfully
        if (!sharedPrefsControl.mainFeatureWorks()) {
            // Shown on every start until testMainFeature succeeds once and stores
            // mainFeatureWorks.
            setupUdDialog();
        }
    }

    /**
     * Called by removeProgressBar while the app is in the foreground, or later by onResume, to end
     * the untouchable loading state.
     */
    public void clearFlags() {
        developerControl.makeLog(TAG, "clearFlags");

        // without a received USB state broadcast the USB sensor is not usable
        if (!sharedPrefsControl.usbStateReceiverHasReceived()) {
            sharedPrefsControl.setUseUsbSensor(false);
            sharedPrefsControl.setUsbSensorState(false);
            developerControl.makeLog(TAG, "Use USB Sensor: false ");
        }

        // Only after this do touches reach the window again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

    /**
     * The OK button runs testMainFeature; cancelling with back or an outside tap finishes the
     * activity, so the app cannot be used without trying the test.
     */
    private void setupUdDialog() {
        developerControl.makeLog(TAG, "setupUdDialog");
        new AlertDialog.Builder(MainActivity.this)
                .setView(getSetupUdView())
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        testMainFeature();
                    }

                })
                .setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.setup_ud_title)))
                .show();
    }

    /**
     * The text sits in a TableLayout inside a ScrollView so long setup text can scroll inside the
     * dialog; padding is 20 px on both sides.
     */
    private ScrollView getSetupUdView() {
        developerControl.makeLog(TAG, "getSetupUdView");
        ScrollView myView = new ScrollView(context);
        TableLayout myTable = new TableLayout(context);

        TextView setupUdTextView = new TextView(MainActivity.this);
        CharSequence text = context.getText(R.string.setup_ud_text);
        SpannableString spannableString = new SpannableString(text);

        setupUdTextView.setText(spannableString);
        setupUdTextView.setGravity(Gravity.CENTER);
        setupUdTextView.setPadding(20, 0, 20, 0);

        myTable.addView(setupUdTextView, 0);
        myView.addView(myTable);
        return myView;
    }

    /**
     * Tries the same wireless settings intent that bringToForeground uses; success is stored in
     * mainFeatureWorks, which stops the setup dialog from returning and lets onResume run the Play
     * Services check.
     */
    private void testMainFeature() {
        try {
            // NEW_TASK plus SINGLE_TOP start the settings screen in its own task and reuse it if
            // it is already on top.
            final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(context, "Main Feature Fail", Toast.LENGTH_LONG).show();
            showMainFeatureErrorDialog();
            developerControl.makeLog(TAG, "testMainFeature: fail");
            return;
        } catch (Throwable t) {
            sharedPrefsControl.setMainFeatureWorks(true);
            Toast.makeText(context, "Main Feature Success", Toast.LENGTH_LONG).show();
            developerControl.makeLog(TAG, "testMainFeature: success");
            throw t;
        }
        sharedPrefsControl.setMainFeatureWorks(true);
        Toast.makeText(context, "Main Feature Success", Toast.LENGTH_LONG).show();
        developerControl.makeLog(TAG, "testMainFeature: success");
    }

    /**
     * Builds the consent form with a privacy policy link and both personalized and
     * non-personalized options; loading runs asynchronously, and the loaded callback shows the
     * form.
     */
    private void getConsentForAds() {
        // Stays null only if the constant URL were malformed.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://usbdetect.example/privacy-policy");
        } catch (MalformedURLException e) {
            // the URL is constant and valid
        }
        form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (!isFinishing() && !isDestroyed()) {
                            form.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        // consentStatus will be one of the following: PERSONALIZED, NON_PERSONALIZED or UNKNOWN.
                        // save to shared preferences
                        if (!sharedPrefsControl.adsEEA_ConsentObtained()) {
                            sharedPrefsControl.setGeographyEEA(true);
                            sharedPrefsControl.setAdsEEA_ConsentObtained(true);
                        }
                        sharedPrefsControl.setAdsEEAConsentFail(false);
                        // The enum name, such as NON_PERSONALIZED, is stored and later compared
                        // case-insensitively when building ad requests.
                        sharedPrefsControl.setAdsConsentStatus(consentStatus.toString());
                        // Asks again so the stored status and the EEA branch are settled and the
                        // ads load.
                        updateConsentStatus();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        developerControl.devNote("onConsentForm Error " + errorDescription);
                        // Consent form error.
                        sharedPrefsControl.setAdsEEAConsentFail(true);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Asynchronous; onConsentFormLoaded follows on success, onConsentFormError on failure.
        form.load();
    }

    /**
     * Runs on startup after acceptance, after the agreement is accepted, after the
     * manufacturer-specific dialog, and after the consent form closes; it is the step that leads
     * to ads being loaded.
     */
    private void updateConsentStatus() {
        developerControl.makeLog(TAG, "updateConsentStatus");
        String[] publisherIds = {"pub-0000000000000000"};
        // The listener runs asynchronously, so ads appear only after the consent network request
        // answers.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                sharedPrefsControl.setAdsConsentStatus(consentStatus.toString());
                sharedPrefsControl.setAdsEEAConsentFail(false);
                // EEA or unknown location: the consent form is needed once; after consent is
                // obtained, each update goes straight to rebuilding ads.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    if (!sharedPrefsControl.adsEEA_ConsentObtained()) {
                        getConsentForAds();
                    } else {
                        destroyBannerView();
                        udLoadAds();
                    }
                } else {
                    // Outside the EEA the change-consent menu entry is hidden;
                    // invalidateOptionsMenu makes onPrepareOptionsMenu apply that.
                    sharedPrefsControl.setGeographyEEA(false);
                    invalidateOptionsMenu();
                    destroyBannerView();
                    udLoadAds();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                sharedPrefsControl.setAdsEEAConsentFail(true);
                developerControl.devNote("onFailedToUpdateConsentInfo: " + errorDescription);
            }
        });
    }

    /**
     * Every status text change passes through this setter or setTextViewInfo_2, so the developer
     * log records each value shown.
     */
    private void setTextViewInfo_1(String text) {
        developerControl.makeLog(TAG, "setTextViewInfo_1: " + text);
        textviewInfo_1.setText(text);
    }

    private void setTextViewInfo_2(String text) {
        developerControl.makeLog(TAG, "setTextViewInfo_2: " + text);
        textviewInfo_2.setText(text);
    }

    /**
     * Takes a View visibility constant, VISIBLE or INVISIBLE in all callers here, so the layout
     * keeps its space either way.
     */
    private void setImageViewChargerConnectedVisibility(int visibility) {
        developerControl.makeLog(TAG, "setImageViewChargerConnectedVisibility: " + visibility);
        imageViewChargerConnected.setVisibility(visibility);
    }

    private void setImageViewUsbConnectedVisibility(int visibility) {
        developerControl.makeLog(TAG, "setImageViewUsbConnectedVisibility: " + visibility);
        imageViewUsbConnected.setVisibility(visibility);
    }

    /**
     * Hides the icon directly rather than through setImageViewChargerConnectedVisibility, so this
     * change is not logged.
     */
    private void setChargerDisconnected() {
        developerControl.makeLog(TAG, "setChargerDisconnected");
        setTextViewInfo_1((String) getText(R.string.charger_disconnected));
        imageViewChargerConnected.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both icons; only used for the detection-disabled state.
     */
    private void setAllImageViewsInvisible() {
        developerControl.makeLog(TAG, "setAllImageViewsInvisible");
        setImageViewChargerConnectedVisibility(View.INVISIBLE);
        setImageViewUsbConnectedVisibility(View.INVISIBLE);
    }

    /**
     * Fixed English texts replace both lines; they stay until a refresh runs after the menu error
     * flag has been cleared.
     */
    private void setMenuError() {
        developerControl.makeLog(TAG, "setMenuError");
        setTextViewInfo_1("Error");
        setTextViewInfo_2("Unable to open menu");
    }

    /**
     * Empties the USB line and hides both icons along with the disabled text.
     */
    private void setDetectionDisabled() {
        developerControl.makeLog(TAG, "setDetectionDisabled");
        setTextViewInfo_1((String) getText(R.string.status_detection_disabled));
        setTextViewInfo_2("");
        setAllImageViewsInvisible();
    }

    /**
     * Runs after the charger switch in checkPluggedState and overrides whatever that switch wrote
     * when all three charger sensors are off.
     */
    private void setChargerSensorsAreOff() {
        developerControl.makeLog(TAG, "setChargerSensorsAreOff");
        setTextViewInfo_1("Charger sensors are off");
        setImageViewChargerConnectedVisibility(View.INVISIBLE);
    }

    /**
     * The off text appears only on devices where the USB sensor is usable; elsewhere the USB line
     * stays blank, and the icon is hidden in both cases.
     */
    private void setUsbSensorIsOff() {
        developerControl.makeLog(TAG, "setUsbSensorIsOff");
        if (sharedPrefsControl.useUsbSensor()) {
            setTextViewInfo_2("USB sensor is off");
            setImageViewUsbConnectedVisibility(View.INVISIBLE);
        } else {
            setTextViewInfo_2("");
            setImageViewUsbConnectedVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the USB line from the stored usbConnected flag rather than a live broadcast; a set
     * menu error leaves the screen untouched, and nothing happens on devices without a usable USB
     * sensor.
     */
    private void updateUSBInfo() {
        // only if the USB sensor is usable on this device
        if (sharedPrefsControl.useUsbSensor()) {
            developerControl.makeLog(TAG, "updateUSBInfo");
            if (!sharedPrefsControl.menuError()) {
                if (sharedPrefsControl.detection()) {
                    if (sharedPrefsControl.usbSensorOn()) {
                        if (sharedPrefsControl.usbConnected()) {
                            setTextViewInfo_2((String) getText(R.string.textview_info_2_usb_connected));
                            setImageViewUsbConnectedVisibility(View.VISIBLE);
                        } else {
                            setTextViewInfo_2((String) getText(R.string.textview_info_2_usb_not_connected));
                            setImageViewUsbConnectedVisibility(View.INVISIBLE);
                        }
                    } else {
                        // this is only shown if detection is enabled, NOT disabled!
                        setUsbSensorIsOff();
                    }
                } else {
                    setDetectionDisabled();
                }
            }
        }
    }

    /**
     * Only the banner view gets an ad unit id here, and it must be set before loadAd; the
     * interstitial id is passed straight to InterstitialAd.load.
     */
    private void setAdIds(AdView bannerAdView, InterstitialAd interstitialAd) {
        developerControl.makeLog(TAG, "setAdIds");
        if (bannerAdView != null) {
            bannerAdView.setAdUnitId(getString(R.string.banner_ad_unit_id_nicholas));
        }
    }

    /**
     * Both ad types are initialized only while the remote flag and the user's choice allow ads;
     * each initializer then also checks the agreement and the consent fail flag.
     */
    private void udLoadAds() {
        developerControl.makeLog(TAG, "udLoadAds");
        if (sharedPrefsControl.useAds() && sharedPrefsControl.userChoiceUseAds()) {
            initializeInterstitialAds();
            initializeBannerAds();
        }
    }

    /**
     * Only the three resolvable failures show the Play Services error dialog; any other
     * non-success code shows nothing.
     */
    private void checkGooglePlayServices() {
        developerControl.makeLog(TAG, "checkGooglePlayServices");
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 8964; // request code of the error dialog
        if (resultCode != ConnectionResult.SUCCESS) {
            if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                    || resultCode == ConnectionResult.SERVICE_DISABLED
                    || resultCode == ConnectionResult.SERVICE_MISSING) {

                // Cancelling finishes the activity.
                Dialog dialog = googleApiAvailability.getErrorDialog(MainActivity.this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new OnCancelListener() {
                    // Google Play services is missing, disabled or an update is required
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                // The dismiss listener fires for every close of the dialog, including its own
                // button, so any way of closing it also finishes the activity.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Tries the Play Store app through a market URI, then the Play Store web page, and only shows
     * a toast when both fail; cancelling or Cancel finishes the activity.
     */
    private void getPlayServicesDialog() {
        developerControl.makeLog(TAG, "getPlayServicesDialog");
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Google Play Services Required")
                .setMessage("Open Google Play Store?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=com.google.android.gms")));
                        } catch (ActivityNotFoundException e) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                            } catch (Exception e2) {
                                Toast.makeText(context, "Can't open Google Play Store", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Builds a fresh banner under the same four conditions as the interstitial; callers that may
     * already have a banner call destroyBannerView before this.
     */
    public void initializeBannerAds() {
        developerControl.makeLog(TAG, "initializeBannerAds");
        if (sharedPrefsControl.useAds() && sharedPrefsControl.userChoiceUseAds() && sharedPrefsControl.eulaAccepted() && !sharedPrefsControl.adsEEAConsentFail()) {
            // Create a new ad view.
            bannerView = new AdView(context);

            // Set the ad view's ad size to an anchored adaptive banner.
            bannerView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, -1));
            AdRequest.Builder bannerAdRequest = new AdRequest.Builder();
            // npa set to 1 asks AdMob for non-personalized ads when the stored consent is
            // NON_PERSONALIZED; rdp set to 1, restricted data processing, is added in both
            // branches.
            if (sharedPrefsControl.getAdsConsentStatus().equalsIgnoreCase("NON_PERSONALIZED")) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                extras.putInt("rdp", 1);
                bannerAdRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                developerControl.devNote("NON_PERSONALIZED bannerAd requested");
            } else {
                developerControl.devNote("PERSONALIZED bannerAd requested");
                Bundle extras = new Bundle();
                extras.putInt("rdp", 1);
                bannerAdRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            // A local request that shadows the interstitial adRequest field; the banner does not
            // use the field.
            AdRequest adRequest = bannerAdRequest.build();
            // The ad unit id goes on before the view is added and before loadAd.
            setAdIds(bannerView, null);

            rlBannerAd.addView(bannerView);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Once the banner loads, the advertisement label, its spacer and the gray
                    // background appear together.
                    super.onAdLoaded();
                    setTextViewAdvertisementVisibility(View.VISIBLE);
                    rlBannerAd.setBackgroundColor(Color.LTGRAY);
                    setTextViewAdvertisementSpaceVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // A failed load clears the background and hides the spacer but leaves the
                    // advertisement label's visibility as it was.
                    rlBannerAd.setBackgroundColor(Color.TRANSPARENT);
                    setTextViewAdvertisementSpaceVisibility(View.INVISIBLE);
                }

                @Override
                public void onAdClosed() {
                    // After the user returns from the banner's landing page, the banner is rebuilt
                    // and the interstitial state reset.
                    super.onAdClosed();
                    destroyBannerView();
                    udLoadAds();
                }
            });
            if (!sharedPrefsControl.bannerInitialized()) {
                sharedPrefsControl.setBannerInitializedState(true);
            }
            // Loads asynchronously; the listener above decides what the container shows.
            bannerView.loadAd(adRequest);
        }
    }

    /**
     * Resets interstitial state and creates the request builder; an ad is requested right away
     * only when the press count and first-ad delay already allow showing one, otherwise the first
     * request comes from the connect button.
     */
    private void initializeInterstitialAds() {
        developerControl.makeLog(TAG, "initializeInterstitialAds");
        if (sharedPrefsControl.useAds() && sharedPrefsControl.userChoiceUseAds() && sharedPrefsControl.eulaAccepted() && !sharedPrefsControl.adsEEAConsentFail()) {

            // (re)initialize interstitialAd
            if (interstitialAd != null) {
                interstitialAd = null;
            }

            interstitialAdIsLoaded = false;
            // The label goes back to normal because any earlier ad has just been dropped.
            setConnectMenuButtonAdLoadedText(false);

            interstitialAdRequestBuilder = new AdRequest.Builder();

            // Example: with maxButtonPressCount 3 and a stored count of 2, no request is made
            // here; the fifth press requests it instead.
            if (sharedPrefsControl.buttonPressCount() > sharedPrefsControl.maxButtonPressCount()
                    && sharedPrefsControl.useAds()
                    && sharedPrefsControl.userChoiceUseAds()
                    && System.currentTimeMillis() > sharedPrefsControl.installTime() + sharedPrefsControl.delayBeforeShowFirstAd())

                if (interstitialAd == null
                        && !interstitialAdIsLoaded) {
                    requestInterstitialAd();
                }
        }
    }

    private void setConnectMenuButtonAdLoadedText(boolean interstitialAdLoaded) {
        if (interstitialAdLoaded) {
            developerControl.makeLog(TAG, "setConnectMenuButtonAdLoadedText: true");
            SpannableString spannableString = new SpannableString(context.getText(R.string.connect_menu_ad_loaded));
            connectMenu.setText(spannableString);
            connectMenu.setTextSize(16);
        } else {
            developerControl.makeLog(TAG, "setConnectMenuButtonAdLoadedText: false");
            SpannableString spannableString = new SpannableString(context.getText(R.string.connect_menu));
            connectMenu.setText(spannableString);
            connectMenu.setTextSize(18);
        }
    }

    /**
     * Replaces any previous interstitial with a new asynchronous load; a builder is needed before
     * it does anything.
     */
    private void requestInterstitialAd() {
        // Without a builder initializeInterstitialAds has not let ads in yet (e.g. no consent so
        // far), so no ad is requested.
        if (interstitialAdRequestBuilder == null) {
            return;
        }
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        // The same npa and rdp extras as for the banner, chosen by the stored consent status.
        if (sharedPrefsControl.getAdsConsentStatus().equalsIgnoreCase("NON_PERSONALIZED")) {
            developerControl.devNote("NON_PERSONALIZED Interstitial requested");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            extras.putInt("rdp", 1);
            interstitialAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            developerControl.devNote("PERSONALIZED Interstitial requested");
            Bundle extras = new Bundle();
            extras.putInt("rdp", 1);
            interstitialAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // The builder is reused across requests, so each new request is built from the same
        // builder with these extras added.
        adRequest = interstitialAdRequestBuilder.build();
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id_nicholas), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
                        interstitialAd = loadedAd;
                        setConnectMenuButtonAdLoadedText(true);
                        // register the full screen content callbacks
                        interstitialAdSetFullScreenContentCallback(interstitialAd);
                        interstitialAdIsLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // On failure everything goes back to not loaded; the next connect button
                        // press with a null ad requests again.
                        interstitialAd = null;
                        interstitialAdIsLoaded = false;
                        setConnectMenuButtonAdLoadedText(false);
                    }
                });
    }

    /**
     * Every callback clears interstitialAdIsLoaded; only dismissal also sets interstitialAdClosed
     * and rebuilds the banner.
     */
    private void interstitialAdSetFullScreenContentCallback(InterstitialAd interstitialAd) {
        interstitialAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        developerControl.devNote("Ad was clicked");
                        setConnectMenuButtonAdLoadedText(false);
                        interstitialAdIsLoaded = false;
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        developerControl.devNote("Ad dismissed fullscreen content");
                        // MainActivity.this is needed because the parameter shadows the field of
                        // the same name.
                        MainActivity.this.interstitialAd = null;
                        setConnectMenuButtonAdLoadedText(false);
                        interstitialAdClosed = true;
                        interstitialAdIsLoaded = false;
                        // The banner is replaced after the full-screen ad closes.
                        destroyBannerView();
                        initializeBannerAds();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        developerControl.devNote("Ad failed to show fullscreen content");
                        MainActivity.this.interstitialAd = null;
                        interstitialAdIsLoaded = false;
                        setConnectMenuButtonAdLoadedText(false);
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        developerControl.devNote("Ad recorded an impression");
                        interstitialAdIsLoaded = false;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        developerControl.devNote("Ad showed fullscreen content");
                        interstitialAdIsLoaded = false;
                        setConnectMenuButtonAdLoadedText(false);
                    }
                });
    }

    /**
     * Shown after acceptance on the matching manufacturer; only its two buttons lead on to
     * updateConsentStatus, so ads on those devices wait for this choice.
     */
    private void openProtectedAppsDialog() {
        developerControl.makeLog(TAG, "openProtectedAppsDialog");
        new AlertDialog.Builder(MainActivity.this)
                .setView(getProtectedAppsDialogView())
                .setPositiveButton(R.string.protected_apps_dialog_accept, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent();
                            // Targets one vendor system activity by package and class name; on
                            // other devices the start throws, and the catch shows a toast.
                            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, new SpannableString(context.getText(R.string.protected_apps_dialog_error)), Toast.LENGTH_LONG).show();
                        }
                        // Consent and ad loading continue whether or not the vendor screen opened.
                        updateConsentStatus();
                    }

                })
                .setNegativeButton(R.string.protected_apps_dialog_deny, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateConsentStatus();
                        dialog.dismiss();
                    }

                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.protected_apps_title)))
                .show();
    }

    /**
     * Same ScrollView and TableLayout wrapping as the other text dialogs, so long text scrolls.
     */
    private View getProtectedAppsDialogView() {
        developerControl.makeLog(TAG, "getProtectedAppsDialogView");
        ScrollView myView = new ScrollView(MainActivity.this);
        TableLayout myTable = new TableLayout(MainActivity.this);

        TextView protectedAppsTextView = new TextView(MainActivity.this);
        CharSequence text = context.getText(R.string.protected_apps_dialog_message_1);
        SpannableString spannableString = new SpannableString(text);

        protectedAppsTextView.setText(spannableString);
        protectedAppsTextView.setGravity(Gravity.CENTER);
        protectedAppsTextView.setPadding(20, 0, 20, 0);

        myTable.addView(protectedAppsTextView, 0);
        myView.addView(myTable);
        return myView;
    }

    /**
     * Stores detection as on, starts SensorService only when at least one background sensor is
     * active, then refreshes the charger line and re-registers the USB receiver.
     */
    private void enableDetection() {
        developerControl.makeLog(TAG, "enableDetection");
        sharedPrefsControl.setDetectionState(true);

        if (atLeastOneBackgroundSensorActive()) {
            startSensorService();
        }

        if (detectionItem != null) {
            detectionItem.setChecked(true);
        }
        enableBackgroundReceiver();
        // A stale menu error is cleared so the refreshes below are not skipped.
        sharedPrefsControl.setMenuError(false);
        checkPluggedState();
        startCheckUsbStateRoutine();
    }

    /**
     * Shows the disabled status, stores detection as off and removes notification 0; SensorService
     * is not stopped here, setDetection stops it after calling this.
     */
    private void disableDetection() {
        developerControl.makeLog(TAG, "disableDetection");
        setDetectionDisabled();
        sharedPrefsControl.setDetectionState(false);
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.removeNotification(0);
        if (detectionItem != null) {
            detectionItem.setChecked(false);
        }
        disableBackgroundReceiver();
    }

    /**
     * Both OK and cancel finish the activity, so a failed main-feature test always closes the app.
     */
    private void showMainFeatureErrorDialog() {
        developerControl.makeLog(TAG, "showMainFeatureErrorDialog");
        new AlertDialog.Builder(MainActivity.this)
                .setView(getMainFeatureErrorView())
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.error)))
                .show();
    }

    /**
     * The table is added to the ScrollView before the text is added to the table; the view tree is
     * the same as in the other builders.
     */
    private ScrollView getMainFeatureErrorView() {
        developerControl.makeLog(TAG, "getMainFeatureErrorView");
        ScrollView myView = new ScrollView(context);
        TableLayout myTable = new TableLayout(context);

        TextView mainFeatureErrorTextView = new TextView(MainActivity.this);
        CharSequence text = context.getText(R.string.main_feature_error);
        SpannableString spannableString = new SpannableString(text);

        mainFeatureErrorTextView.setText(spannableString);
        mainFeatureErrorTextView.setGravity(Gravity.CENTER);
        mainFeatureErrorTextView.setPadding(20, 0, 20, 0);

        myView.addView(myTable);
        myTable.addView(mainFeatureErrorTextView, 0);
        return myView;
    }

    /**
     * Builds the agreement dialog; its buttons start with null listeners, and the real handlers
     * are attached in onShow so that accept can scroll instead of closing.
     */
    private void runEulaCustom() {
        developerControl.makeLog(TAG, "runEulaCustom");
        // scroll through ScrollView in an AlertDialog to scroll through the whole text before acceptance
        // custom dialog
        final ScrollView eulaScrollView = getEULAView();

        final AlertDialog dlg = new AlertDialog.Builder(context)
                .setView(eulaScrollView)
                .setPositiveButton(R.string.accept, null)
                .setNegativeButton(R.string.deny, null).create();

        // override the confirm button to not automatically dismiss
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // Heights are read after the dialog is shown because views report 0 before they
                // are laid out.
                for (TextView textView : eulaTextViews) {
                    textTotalHeight += textView.getHeight();
                }

                pageHeight = eulaScrollView.getHeight();

                dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // Check if user already scrolled through the text. If so -> Agreement by user, if not -> continue scrolling.
                                if (eulaScrollView.getScrollY() < textTotalHeight - pageHeight) {
                                    // The step is one page minus 10 px, so successive pages
                                    // overlap slightly.
                                    eulaScrollView.smoothScrollTo(0,
                                            eulaScrollView.getScrollY() + pageHeight - 10);
                                } else {
                                    // Accepting switches all four sensors on, starts remote config
                                    // and the Mobile Ads SDK, starts detection, then opens the
                                    // manufacturer dialog or the consent update, and closes the
                                    // agreement dialog last.
                                    sharedPrefsControl.setEulaAccepted(true);
                                    FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
                                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                                    // All four sensor switches are turned on before
                                    // enableDetection so that atLeastOneBackgroundSensorActive
                                    // finds one and the service starts.
                                    sharedPrefsControl.setUsbSensorState(true);
                                    sharedPrefsControl.setUsbChargerSensorState(true);
                                    sharedPrefsControl.setAcChargerSensorState(true);
                                    sharedPrefsControl.setWirelessSensorState(true);

                                    // start RemoteConfigControl to apply remote config values
                                    RemoteConfigControl remoteConfigControl = new RemoteConfigControl(context, MainActivity.this);
                                    remoteConfigControl.checkAndApplyRemoteConfigValues();

                                    MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                                        @Override
                                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                                        }
                                    });
                                    sharedPrefsControl.setEulaWasJustAccepted(true);
                                    enableDetection();
                                    if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                                        openProtectedAppsDialog();
                                    } else {
                                        updateConsentStatus();
                                    }
                                    new AnalyticsControl(context).logCustomEvent("dialog_eula_accepted", "ignore", "ignore");
                                    dialog.dismiss();
                                }
                            }
                        });
                // Denying disables detection and closes the app, so nothing runs without
                // acceptance.
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                disableDetection();
                                finish();
                            }
                        });
            }
        });
        dlg.setCustomTitle(makeCustomTitle((String) getText(R.string.eula_title)));
        // Back or an outside tap counts as denial.
        dlg.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                disableDetection();
                finish();
            }
        });
        dlg.show();
    }

    /**
     * Builds the eight agreement texts in a fixed order inside a table in a ScrollView and records
     * them in eulaTextViews for the scroll check; partner texts get LinkMovementMethod so their
     * links can be tapped.
     */
    private ScrollView getEULAView() {
        developerControl.makeLog(TAG, "getEULAView");
        ScrollView myView = new ScrollView(context);
        TableLayout myTable = new TableLayout(context);

        TextView eulaIntroTextView = new TextView(MainActivity.this);
        CharSequence text = context.getText(R.string.eula_intro);
        SpannableString spannableString = new SpannableString(text);

        eulaIntroTextView.setText(spannableString);
        eulaIntroTextView.setGravity(Gravity.CENTER);
        eulaIntroTextView.setPadding(20, 0, 20, 0);

        text = context.getText(R.string.eula_contents);
        spannableString = new SpannableString(text);
        TextView eulaContentsTextView = new TextView(MainActivity.this);
        eulaContentsTextView.setText(spannableString);
        eulaContentsTextView.setGravity(Gravity.CENTER);
        eulaContentsTextView.setPadding(20, 0, 20, 0);

        text = context.getText(R.string.eula_1_title);
        spannableString = new SpannableString(text);
        TextView eula1TitleTextView = new TextView(MainActivity.this);
        eula1TitleTextView.setText(spannableString);
        eula1TitleTextView.setGravity(Gravity.CENTER);
        eula1TitleTextView.setPadding(20, 0, 20, 0);

        text = context.getText(R.string.eula_1);
        spannableString = new SpannableString(text);
        TextView eula1TextView = new TextView(MainActivity.this);
        eula1TextView.setText(spannableString);
        eula1TextView.setGravity(Gravity.START);
        // Body paragraphs are start-aligned with 40 px padding, while titles and short texts are
        // centered with 20 px.
        eula1TextView.setPadding(40, 0, 40, 0);

        text = context.getText(R.string.eula_1_partners);
        spannableString = new SpannableString(text);
        TextView eula1PartnersTextView = new TextView(MainActivity.this);
        eula1PartnersTextView.setText(spannableString);
        eula1PartnersTextView.setGravity(Gravity.CENTER);
        eula1PartnersTextView.setPadding(20, 0, 20, 0);
        eula1PartnersTextView.setMovementMethod(LinkMovementMethod.getInstance());

        text = context.getText(R.string.eula_1_partners_2);
        spannableString = new SpannableString(text);
        TextView eula1Partners2TextView = new TextView(MainActivity.this);
        eula1Partners2TextView.setText(spannableString);
        eula1Partners2TextView.setGravity(Gravity.CENTER);
        eula1Partners2TextView.setPadding(20, 0, 20, 0);
        eula1Partners2TextView.setMovementMethod(LinkMovementMethod.getInstance());

        text = context.getText(R.string.eula_2_title);
        spannableString = new SpannableString(text);
        TextView eula2TitleTextView = new TextView(MainActivity.this);
        eula2TitleTextView.setText(spannableString);
        eula2TitleTextView.setGravity(Gravity.CENTER);
        eula2TitleTextView.setPadding(20, 0, 20, 0);

        text = context.getText(R.string.eula_2);
        spannableString = new SpannableString(text);
        TextView eula2TextView = new TextView(MainActivity.this);
        eula2TextView.setText(spannableString);
        eula2TextView.setGravity(Gravity.START);
        eula2TextView.setPadding(40, 0, 40, 0);

        myTable.addView(eulaIntroTextView, 0);
        myTable.addView(eulaContentsTextView, 1);
        myTable.addView(eula1TitleTextView, 2);
        myTable.addView(eula1TextView, 3);
        myTable.addView(eula1PartnersTextView, 4);
        myTable.addView(eula1Partners2TextView, 5);
        myTable.addView(eula2TitleTextView, 6);
        myTable.addView(eula2TextView, 7);
        myView.addView(myTable);

        // A new list replaces the old one on each call, so showEulaAgain also replaces the views
        // that runEulaCustom measured.
        eulaTextViews = new ArrayList<>();
        eulaTextViews.add(eulaIntroTextView);
        eulaTextViews.add(eulaContentsTextView);
        eulaTextViews.add(eula1TitleTextView);
        eulaTextViews.add(eula1TextView);
        eulaTextViews.add(eula1PartnersTextView);
        eulaTextViews.add(eula1Partners2TextView);
        eulaTextViews.add(eula2TitleTextView);
        eulaTextViews.add(eula2TextView);
        return myView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        developerControl.makeLog(TAG, "onOptionsItemSelected");
        int id = item.getItemId();
        if (id == R.id.detection) {
            setDetection();
            return true;
        } else if (id == R.id.sensors) {
            displaySensorsDialog();
            return true;
        } else if (id == R.id.ads) {
            setUseAds();
            return true;
        } else if (id == R.id.changeAdConsent) {
            getConsentForAds();
            return true;
        } else if (id == R.id.repeatEula) {
            showEulaAgain();
            return true;
        } else if (id == R.id.exit) {
            exit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flips the user's ad choice; when the remote useAds flag is off, both branches remove ads, so
     * the toggle only matters while that flag is on.
     */
    private void setUseAds() {
        sharedPrefsControl.setUserChoiceUseAds(!sharedPrefsControl.userChoiceUseAds());
        if (useAdsItem != null) {
            useAdsItem.setChecked(sharedPrefsControl.userChoiceUseAds());
        }
        if (sharedPrefsControl.useAds()) {
            if (!sharedPrefsControl.userChoiceUseAds()) {
                developerControl.devNote("user choice ads NO");
                destroyBannerView();
                setConnectMenuButtonAdLoadedText(false);
            } else {
                udLoadAds();
            }
        } else {
            destroyBannerView();
            setConnectMenuButtonAdLoadedText(false);
        }
    }

    /**
     * On API 26 and above a background start needs startForegroundService, and the service must
     * then call startForeground soon after; that path also requires detection on, while older
     * versions start the service unconditionally.
     */
    private void startSensorService() {
        developerControl.makeLog(TAG, "startSensorService");

        if (Build.VERSION.SDK_INT >= 26) {
            if (sharedPrefsControl.detection()) {
                Intent serviceIntent = new Intent(context, SensorService.class);
                context.startForegroundService(serviceIntent);
            }
        } else {
            Intent serviceIntent = new Intent(context, SensorService.class);
            context.startService(serviceIntent);
        }
    }

    /**
     * Stopping is unconditional; stopService has no effect on a service that is not running.
     */
    private void stopSensorService() {
        developerControl.makeLog(TAG, "stopSensorService");
        stopService(new Intent(context, SensorService.class));
    }

    /**
     * Toggles detection; disableDetection and enableDetection write the same state again, and only
     * the disable path stops SensorService.
     */
    private void setDetection() {
        if (sharedPrefsControl.detection()) {
            sharedPrefsControl.setDetectionState(false);
            developerControl.makeLog(TAG, "setDetection: false");
            disableDetection();
            stopSensorService();
        } else {
            sharedPrefsControl.setDetectionState(true);
            developerControl.makeLog(TAG, "setDetection: true");
            enableDetection();
        }
    }

    /**
     * usbSensorOn counts only on devices with a usable USB sensor; example: useUsbSensor false,
     * usbSensorOn true and all three charger sensors off gives false.
     */
    private boolean atLeastOneBackgroundSensorActive() {
        if (sharedPrefsControl.useUsbSensor()) {
            if (sharedPrefsControl.usbSensorOn()
                    || sharedPrefsControl.usbChargerSensorOn()
                    || sharedPrefsControl.acChargerSensorOn()
                    || sharedPrefsControl.wirelessChargerSensorOn()) {
                developerControl.makeLog(TAG, "atLeastOneBackgroundSensorActive: true");
                return true;
            } else {
                developerControl.makeLog(TAG, "atLeastOneBackgroundSensorActive: false");
                return false;
            }
        } else {
            if (sharedPrefsControl.usbChargerSensorOn()
                    || sharedPrefsControl.acChargerSensorOn()
                    || sharedPrefsControl.wirelessChargerSensorOn()) {
                developerControl.makeLog(TAG, "atLeastOneBackgroundSensorActive: true");
                return true;
            } else {
                developerControl.makeLog(TAG, "atLeastOneBackgroundSensorActive: false");
                return false;
            }
        }
    }

    /**
     * Rows 0 to 3 are USB charger, AC charger, wireless charger and app sensor; each tap flips the
     * stored flag itself rather than using isChecked, which stays in step as long as nothing else
     * changes the flags while the dialog is open.
     */
    private void displaySensorsDialogAboveJellyBeanWithoutUsbSensor() {
        developerControl.makeLog(TAG, "displaySensorsDialogAboveJellyBean");
        final CharSequence[] items = {getText(R.string.sensors_usb_charger),
                getText(R.string.sensors_ac_charger),
                getText(R.string.sensors_wireless_charger),
                getText(R.string.sensors_open_app)};
        boolean[] checkedstates = {sharedPrefsControl.usbChargerSensorOn(),
                sharedPrefsControl.acChargerSensorOn(),
                sharedPrefsControl.wirelessChargerSensorOn(),
                sharedPrefsControl.appSensorOn()};
        new AlertDialog.Builder(MainActivity.this)
                .setMultiChoiceItems(items, checkedstates,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // Switching a sensor off stops the service once no background
                                // sensor is left; switching one on starts it only while detection
                                // is on.
                                if (which == 0) {
                                    if (sharedPrefsControl.usbChargerSensorOn()) {
                                        sharedPrefsControl.setUsbChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setUsbChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    // After every sensor change the USB receiver is re-registered
                                    // and the charger line refreshed, so the screen reflects the
                                    // new switches at once.
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 1) {
                                    if (sharedPrefsControl.acChargerSensorOn()) {
                                        sharedPrefsControl.setAcChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setAcChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 2) {
                                    if (sharedPrefsControl.wirelessChargerSensorOn()) {
                                        sharedPrefsControl.setWirelessSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setWirelessSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 3) {
                                    // The app sensor only flips its preference; it is not a
                                    // background sensor and does not start or stop the service.
                                    if (sharedPrefsControl.appSensorOn()) {
                                        sharedPrefsControl.setAppSensorState(false);
                                    } else {
                                        sharedPrefsControl.setAppSensorState(true);
                                    }
                                }
                            }
                        })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    // Changes are applied on each tap, so OK only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.settings_sensors_title)))
                .show();
    }

    /**
     * Same as the variant above with a USB row at index 0, which shifts every other row by one.
     */
    private void displaySensorsDialogAboveJellyBean() {
        developerControl.makeLog(TAG, "displaySensorsDialogAboveJellyBean");
        final CharSequence[] items = {getText(R.string.sensors_usb),
                getText(R.string.sensors_usb_charger),
                getText(R.string.sensors_ac_charger),
                getText(R.string.sensors_wireless_charger),
                getText(R.string.sensors_open_app)};
        boolean[] checkedstates = {sharedPrefsControl.usbSensorOn(),
                sharedPrefsControl.usbChargerSensorOn(),
                sharedPrefsControl.acChargerSensorOn(),
                sharedPrefsControl.wirelessChargerSensorOn(),
                sharedPrefsControl.appSensorOn()};
        new AlertDialog.Builder(MainActivity.this)
                .setMultiChoiceItems(items, checkedstates,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                if (which == 0) {
                                    if (sharedPrefsControl.usbSensorOn()) {
                                        sharedPrefsControl.setUsbSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setUsbSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 1) {
                                    if (sharedPrefsControl.usbChargerSensorOn()) {
                                        sharedPrefsControl.setUsbChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setUsbChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 2) {
                                    if (sharedPrefsControl.acChargerSensorOn()) {
                                        sharedPrefsControl.setAcChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setAcChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 3) {
                                    if (sharedPrefsControl.wirelessChargerSensorOn()) {
                                        sharedPrefsControl.setWirelessSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setWirelessSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 4) {
                                    if (sharedPrefsControl.appSensorOn()) {
                                        sharedPrefsControl.setAppSensorState(false);
                                    } else {
                                        sharedPrefsControl.setAppSensorState(true);
                                    }
                                }
                            }
                        })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.settings_sensors_title)))
                .show();
    }

    /**
     * Three rows, USB charger, AC charger and app sensor, with no wireless row.
     */
    private void displaySensorsDialogUpToJellyBeanWithoutUsbSensor() {
        developerControl.makeLog(TAG, "displaySensorsDialogUpToJellyBean");
        final CharSequence[] items = {getText(R.string.sensors_usb_charger),
                getText(R.string.sensors_ac_charger),
                getText(R.string.sensors_open_app)};
        boolean[] checkedstates = {sharedPrefsControl.usbChargerSensorOn(),
                sharedPrefsControl.acChargerSensorOn(),
                sharedPrefsControl.appSensorOn()};
        new AlertDialog.Builder(MainActivity.this)
                .setMultiChoiceItems(items, checkedstates,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                if (which == 0) {
                                    if (sharedPrefsControl.usbChargerSensorOn()) {
                                        sharedPrefsControl.setUsbChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setUsbChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 1) {
                                    if (sharedPrefsControl.acChargerSensorOn()) {
                                        sharedPrefsControl.setAcChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setAcChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 2) {
                                    if (sharedPrefsControl.appSensorOn()) {
                                        sharedPrefsControl.setAppSensorState(false);
                                    } else {
                                        sharedPrefsControl.setAppSensorState(true);
                                    }
                                }
                            }
                        })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.settings_sensors_title)))
                .show();
    }

    /**
     * Four rows, USB, USB charger, AC charger and app sensor, with no wireless row.
     */
    private void displaySensorsDialogUpToJellyBean() {
        developerControl.makeLog(TAG, "displaySensorsDialogUpToJellyBean");
        final CharSequence[] items = {getText(R.string.sensors_usb),
                getText(R.string.sensors_usb_charger),
                getText(R.string.sensors_ac_charger),
                getText(R.string.sensors_open_app)};
        boolean[] checkedstates = {sharedPrefsControl.usbSensorOn(),
                sharedPrefsControl.usbChargerSensorOn(),
                sharedPrefsControl.acChargerSensorOn(),
                sharedPrefsControl.appSensorOn()};
        new AlertDialog.Builder(MainActivity.this)
                .setMultiChoiceItems(items, checkedstates,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                if (which == 0) {
                                    if (sharedPrefsControl.usbSensorOn()) {
                                        sharedPrefsControl.setUsbSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setUsbSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 1) {
                                    if (sharedPrefsControl.usbChargerSensorOn()) {
                                        sharedPrefsControl.setUsbChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setUsbChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 2) {
                                    if (sharedPrefsControl.acChargerSensorOn()) {
                                        sharedPrefsControl.setAcChargerSensorState(false);
                                        if (!atLeastOneBackgroundSensorActive()) {
                                            stopSensorService();
                                        }
                                    } else {
                                        sharedPrefsControl.setAcChargerSensorState(true);
                                        if (sharedPrefsControl.detection()) {
                                            startSensorService();
                                        }
                                    }
                                    startCheckUsbStateRoutine();
                                    checkPluggedState();
                                } else if (which == 3) {
                                    if (sharedPrefsControl.appSensorOn()) {
                                        sharedPrefsControl.setAppSensorState(false);
                                    } else {
                                        sharedPrefsControl.setAppSensorState(true);
                                    }
                                }
                            }
                        })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.settings_sensors_title)))
                .show();
    }

    /**
     * Picks the dialog with or without the USB row from useUsbSensor, which clearFlags sets false
     * when no USB_STATE broadcast has arrived.
     */
    private void displaySensorsDialog() {
        developerControl.makeLog(TAG, "displaySensorsDialog");
        sharedPrefsControl.setMenuError(false);

        if (sharedPrefsControl.useUsbSensor()) {
            displaySensorsDialogAboveJellyBean();
        } else {
            displaySensorsDialogAboveJellyBeanWithoutUsbSensor();
        }
    }

    /**
     * Shows the agreement text read-only; OK only closes it, and no acceptance logic runs.
     */
    private void showEulaAgain() {
        developerControl.makeLog(TAG, "showEulaAgain");
        new AlertDialog.Builder(MainActivity.this)
                .setView(getEULAView())
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .setCustomTitle(makeCustomTitle((String) getText(R.string.eula_title)))
                .show();
    }

    /**
     * Only finishes the activity; onDestroy performs the cleanup.
     */
    private void exit() {
        developerControl.makeLog(TAG, "exit");
        finish();
    }

    // currently only logs; no background receiver is enabled here
    private void enableBackgroundReceiver() {
        developerControl.makeLog(TAG, "enableBackgroundReceiver - not in use, remove from code if everything works");
    }

    // currently only logs; no background receiver is disabled here
    private void disableBackgroundReceiver() {
        developerControl.makeLog(TAG, "disableBackgroundReceiver - not in use, remove from code if everything works");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        developerControl.makeLog(TAG, "onPrepareOptionsMenu");
        // this should reload after each menu close and provide the options menu as is

        menu.findItem(R.id.detection).setVisible(true);
        menu.findItem(R.id.sensors).setVisible(true);
        // Forced ads hide the user's ads toggle.
        if (sharedPrefsControl.forceUseAds()) {
            setAdsOptionVisible = false;
        } else {
            setAdsOptionVisible = true;
        }
        menu.findItem(R.id.ads).setVisible(setAdsOptionVisible);
        // The change-consent entry appears only for users marked as in the EEA.
        menu.findItem(R.id.changeAdConsent).setVisible(sharedPrefsControl.geographyEEA());
        menu.findItem(R.id.repeatEula).setVisible(true);
        menu.findItem(R.id.exit).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        developerControl.makeLog(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.main, menu);

        // Indices 0, 2 and 3 assume R.menu.main lists detection, sensors, ads and changeAdConsent
        // in that order; reordering the menu file breaks these lookups.
        detectionItem = menu.getItem(0);
        detectionItem.setChecked(sharedPrefsControl.detection());

        useAdsItem = menu.getItem(2);
        // setAdsOptionVisible is false before the first onPrepareOptionsMenu, which sets the real
        // visibility afterwards.
        useAdsItem.setVisible(setAdsOptionVisible);
        useAdsItem.setChecked(sharedPrefsControl.userChoiceUseAds());

        menu.getItem(3).setVisible(sharedPrefsControl.geographyEEA());

        return true;
    }

    /**
     * Opens the wireless settings screen and, when due, the rate dialog first; it then clears the
     * menu error and refreshes both lines, or on failure stores the menu error and shows it only
     * while detection is on.
     */
    public void bringToForeground() {
        developerControl.makeLog(TAG, "bringToForeground");
        try {

            // With production delays, install at time T and no earlier reminder: the dialog may
            // appear from T plus 7 days, then again 7 days after each showing, unless the user
            // chose Rate now or No thanks.
            if (!sharedPrefsControl.dontShowRateDialogAgain()
                    && System.currentTimeMillis() > sharedPrefsControl.installTime() + delayBeforeShowRateDialog
                    && System.currentTimeMillis() > sharedPrefsControl.showRateDialogReminderTime() + showRateDialogReminderDelay
            ) {
                showRateDialog();
            }
            // Same intent as in testMainFeature; NEW_TASK plus SINGLE_TOP reuse an already open
            // settings screen.
            final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        } catch (Exception e) {
            // The stored error makes the refresh methods keep the error text until a later
            // successful open clears it.
            sharedPrefsControl.setMenuError(true);
            if (sharedPrefsControl.detection()) {
                setMenuError();
            }
            return;
        } catch (Throwable t) {
            // Any other Throwable still resets the error and refreshes before being rethrown.
            sharedPrefsControl.setMenuError(false);
            if (sharedPrefsControl.detection()) {
                checkPluggedState();
                startCheckUsbStateRoutine();
            }
            throw t;
        }
        // we want to start checking for changes again
        sharedPrefsControl.setMenuError(false);
        if (sharedPrefsControl.detection()) {
            checkPluggedState();
            startCheckUsbStateRoutine();
        }
    }

    /**
     * Shared by the dialogs here: a centered title of size 20 with 10 px padding, replacing the
     * platform title.
     */
    private TextView makeCustomTitle(String title) {
        developerControl.makeLog(TAG, "makeCustomTitle");
        TextView customTitle = new TextView(context);
        customTitle.setText(title);
        customTitle.setPadding(10, 10, 10, 10);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(20);
        return customTitle;
    }

    /**
     * The reminder time is stored before the dialog appears, so Remind me later, cancelling and
     * every other exit all wait a full reminder delay before the next showing.
     */
    private void showRateDialog() {
        developerControl.makeLog(TAG, "showRateDialog");
        sharedPrefsControl.setShowRateDialogReminderTime(System.currentTimeMillis());
        new AlertDialog.Builder(MainActivity.this)
                .setView(getRateDialogView())
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rate now and No thanks both stop the dialog for good.
                        sharedPrefsControl.setDontShowRateDialogAgain(true);
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            // Without a Play Store app the web page opens; a failure of this
                            // second start is not caught.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sharedPrefsControl.setDontShowRateDialogAgain(true);
                    }

                })
                .setCustomTitle(makeCustomTitle("Rate USB Detect?"))
                .show();
    }

    /**
     * Five fixed English lines stacked in a scrollable table; padding differs so the lines group
     * in pairs.
     */
    private ScrollView getRateDialogView() {
        developerControl.makeLog(TAG, "getRateDialogView");
        ScrollView myView = new ScrollView(context);
        TableLayout myTable = new TableLayout(context);

        TextView rateDialogTextView1 = new TextView(MainActivity.this);
        CharSequence text = "If you enjoy using USB Detect";
        SpannableString spannableString = new SpannableString(text);
        rateDialogTextView1.setText(spannableString);
        rateDialogTextView1.setGravity(Gravity.CENTER);
        rateDialogTextView1.setPadding(20, 20, 20, 0);

        TextView rateDialogTextView2 = new TextView(MainActivity.this);
        text = "please take a moment to rate it";
        spannableString = new SpannableString(text);
        rateDialogTextView2.setText(spannableString);
        rateDialogTextView2.setGravity(Gravity.CENTER);
        rateDialogTextView2.setPadding(20, 0, 20, 20);

        TextView rateDialogTextView3 = new TextView(MainActivity.this);
        text = "If you have already rated";
        spannableString = new SpannableString(text);
        rateDialogTextView3.setText(spannableString);
        rateDialogTextView3.setGravity(Gravity.CENTER);
        rateDialogTextView3.setPadding(20, 0, 20, 0);

        TextView rateDialogTextView4 = new TextView(MainActivity.this);
        text = "please press 'No thanks'";
        spannableString = new SpannableString(text);
        rateDialogTextView4.setText(spannableString);
        rateDialogTextView4.setGravity(Gravity.CENTER);
        rateDialogTextView4.setPadding(20, 0, 20, 20);

        TextView rateDialogTextView5 = new TextView(MainActivity.this);
        text = "Thanks for your support!";
        spannableString = new SpannableString(text);
        rateDialogTextView5.setText(spannableString);
        rateDialogTextView5.setGravity(Gravity.CENTER);
        rateDialogTextView5.setPadding(20, 0, 20, 20);

        myTable.addView(rateDialogTextView1, 0);
        myTable.addView(rateDialogTextView2, 1);
        myTable.addView(rateDialogTextView3, 2);
        myTable.addView(rateDialogTextView4, 3);
        myTable.addView(rateDialogTextView5, 4);

        myView.addView(myTable);
        return myView;
    }

    @Override
    public void onBackPressed() {
        developerControl.makeLog(TAG, "onBackPressed");
        super.onBackPressed();
    }

    /**
     * Pauses, hides, destroys and removes the banner in that order, then resets the stored flag,
     * labels and background even when no banner exists.
     */
    private void destroyBannerView() {
        developerControl.makeLog(TAG, "destroyBannerView");
        if (bannerView != null) {
            bannerView.pause();
            bannerView.setVisibility(View.GONE);
            bannerView.destroy();
            rlBannerAd.removeView(bannerView);
            bannerView = null;
        }
        sharedPrefsControl.setBannerInitializedState(false);
        setTextViewAdvertisementVisibility(View.INVISIBLE);
        setTextViewAdvertisementSpaceVisibility(View.INVISIBLE);
        rlBannerAd.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Looks the label up on each call rather than keeping a field.
     */
    private void setTextViewAdvertisementVisibility(int visibility) {
        developerControl.makeLog(TAG, "setTextViewAdvertisementVisibility");
        View textViewAdvertisement = findViewById(R.id.textViewAdvertisement);
        textViewAdvertisement.setVisibility(visibility);
    }

    private void setTextViewAdvertisementSpaceVisibility(int visibility) {
        developerControl.makeLog(TAG, "setTextViewAdvertisementSpaceVisibility");
        View textViewAdvertisementSpace = findViewById(R.id.textViewAdvertisementSpace);
        textViewAdvertisementSpace.setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {

        developerControl.makeLog(TAG, "onDestroy");
        if (sharedPrefsControl.makeUITouchable()) {
            sharedPrefsControl.setMakeUITouchable(false);
        }

        // Reset so the app sensor opens settings again on the next start.
        sharedPrefsControl.setAppSensorHasRun(false);
        // unregister the local broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
        unRegisterUsbStateReceiver();
        if (bannerView != null) {
            bannerView.destroy();
        }
        try {
            // The activity-level unregister throws for a receiver registered only with
            // LocalBroadcastManager, and the catch absorbs it.
            unregisterReceiver(updateInfoReceiver);
        } catch (Exception e) {
            // the receiver was not registered with the activity
        }

        if (interstitialAdClosed) {
            interstitialAdClosed = false;
        }
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.removeNotification(4);
        notificationHelper.removeNotification(0);
        // Cleaning the cache dir:
        File cacheDir = context.getCacheDir();
        // deleteQuietly removes the whole cache directory and ignores any failure.
        FileUtils.deleteQuietly(cacheDir);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        developerControl.makeLog(TAG, "onPause");

        sharedPrefsControl.setAppIsInForeground(false);
        if (bannerView != null) {
            bannerView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        developerControl.makeLog(TAG, "onResume");

        sharedPrefsControl.setAppIsInForeground(true);
        if (sharedPrefsControl.makeUITouchable()) {
            clearFlags();
            sharedPrefsControl.setMakeUITouchable(false);
        }

        if (bannerView != null) {
            bannerView.resume();
        }
        if (interstitialAdClosed) {
            interstitialAdClosed = false;
            bringToForeground();
        }
        // The Play Services check waits until the setup test has succeeded, so its finishing
        // dialog cannot interrupt the setup flow.
        if (sharedPrefsControl.mainFeatureWorks()) {
            checkGooglePlayServices();
        }
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.removeNotification(4);
        notificationHelper.removeNotification(0);
    }

    /**
     * Shows the current charger type from the battery state; a set menu error or detection
     * switched off leaves the charger line unchanged.
     */
    private void checkPluggedState() {
        developerControl.makeLog(TAG, "checkPluggedState");
        int plugged;
        if (!sharedPrefsControl.menuError()) {
            if (sharedPrefsControl.detection()) {
                // Registering a null receiver for ACTION_BATTERY_CHANGED only returns the last
                // sticky battery intent without registering anything.
                Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (intent != null) {
                    // Get the charging state
                    plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                } else {
                    // No battery intent counts as not plugged.
                    plugged = 0;
                }
                // Values 1, 2 and 4 are AC, USB and wireless; a charger whose sensor is off reads
                // as disconnected, and a missing extra (-1) or any other value leaves the text as
                // it was.
                switch (plugged) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        if (sharedPrefsControl.acChargerSensorOn()) {
                            setChargerConnected((String) getText(R.string.charger_ac_connected));
                        } else {
                            setChargerDisconnected();
                        }
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        if (sharedPrefsControl.usbChargerSensorOn()) {
                            setChargerConnected((String) getText(R.string.charger_usb_connected));
                        } else {
                            setChargerDisconnected();
                        }
                        break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        if (sharedPrefsControl.wirelessChargerSensorOn()) {
                            setChargerConnected((String) getText(R.string.charger_wireless_connected));
                        } else {
                            setChargerDisconnected();
                        }
                        break;
                    case 0:
                        setChargerDisconnected();
                }
                // All three charger sensors off overrides the result of the switch above.
                if (!sharedPrefsControl.usbChargerSensorOn() && !sharedPrefsControl.acChargerSensorOn() && !sharedPrefsControl.wirelessChargerSensorOn()) {
                    setChargerSensorsAreOff();
                }
            }
        }
    }

    /**
     * Only shown for a charger type whose sensor is switched on.
     */
    private void setChargerConnected(String chargerType) {
        setTextViewInfo_1(chargerType);
        setImageViewChargerConnectedVisibility(View.VISIBLE);
    }

    /**
     * USB_STATE is a sticky broadcast, so each new registration delivers the current state to
     * usbStateReceiver right away; unregistering first keeps the receiver registered once.
     */
    private void startCheckUsbStateRoutine() {
        developerControl.makeLog(TAG, "startCheckUsbStateRoutine");
        // re-register the usbStateReceiver to receive the current USB state

        unRegisterUsbStateReceiver();
        registerUsbStateReceiver();
    }

    private void registerUsbStateReceiver() {
        try {
            // register the usbStateReceiver for USB_STATE broadcasts
            IntentFilter filter = new IntentFilter();
            // Platform USB state action, listed by string, with the default category.
            filter.addAction("android.hardware.usb.action.USB_STATE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(usbStateReceiver, filter);
            developerControl.makeLog(TAG, "registerUsbStateReceiver success");

        } catch (Exception e) {
            developerControl.makeLog(TAG, "registerUsbStateReceiver fail");
        }
    }

    private void unRegisterUsbStateReceiver() {
        // Unregistering fails when the receiver is not registered, which happens on the first call
        // from startCheckUsbStateRoutine; the failure is only logged.
        try {
            // throws if the receiver is not registered
            unregisterReceiver(usbStateReceiver);
            developerControl.makeLog(TAG, "unRegisterUsbStateReceiver success");
        } catch (Exception e) {
            developerControl.makeLog(TAG, "unRegisterUsbStateReceiver fail");
        }
    }

    /**
     * Reads the connected boolean, which Bundle.getBoolean treats as false when missing; an intent
     * without extras leaves the screen unchanged, and a set menu error shows the error text
     * instead.
     */
    private void performUsbStateCheck(Intent intent) {
        developerControl.makeLog(TAG, "performUsbStateCheck begin");
        if (!sharedPrefsControl.menuError()) {

            if (intent.getExtras() != null) {
                if (intent.getExtras().getBoolean("connected")) {
                    if (sharedPrefsControl.usbSensorOn()) {
                        setTextViewInfo_2((String) getText(R.string.textview_info_2_usb_connected));
                        setImageViewUsbConnectedVisibility(View.VISIBLE);
                    } else {
                        setUsbSensorIsOff();
                    }
                } else {
                    if (sharedPrefsControl.usbSensorOn()) {
                        setTextViewInfo_2((String) getText(R.string.textview_info_2_usb_not_connected));
                        setImageViewUsbConnectedVisibility(View.INVISIBLE);
                    } else {
                        setUsbSensorIsOff();
                    }
                }
            }
        } else {
            setMenuError();
        }
        developerControl.makeLog(TAG, "performUsbStateCheck end");
    }

    /**
     * Every exit, including cancel, finishes the activity; update opens the Play Store page for
     * this package first, and each choice logs an analytics event.
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(context)
                .setView(getUpdateDialogView())
                .setPositiveButton("Update now", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AnalyticsControl(context).logCustomEvent("dialog_update_accepted", "ignore", "ignore");
                        final String appPackageName = context.getPackageName();
                        try {
                            // The web page is the fallback when no Play Store app handles the
                            // market URI.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        finish();
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AnalyticsControl(context).logCustomEvent("dialog_update_declined", "ignore", "ignore");
                        finish();
                    }

                })
                .setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        new AnalyticsControl(context).logCustomEvent("dialog_update_declined", "ignore", "ignore");
                        finish();
                    }
                })
                .setCustomTitle(makeUpdateDialogCustomTitle("Update USB Detect"))
                .show();
    }

    /**
     * Same styling as makeCustomTitle, without its log call.
     */
    private TextView makeUpdateDialogCustomTitle(String title) {
        TextView customTitle = new TextView(context);
        customTitle.setText(title);
        customTitle.setPadding(10, 10, 10, 10);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(20);
        return customTitle;
    }

    /**
     * Two fixed English lines in a scrollable table; the top and bottom padding frame the pair.
     */
    private ScrollView getUpdateDialogView() {
        ScrollView myView = new ScrollView(context);
        TableLayout myTable = new TableLayout(context);

        TextView t1 = new TextView(context);
        CharSequence text = "New version available";
        SpannableString spannableString = new SpannableString(text);
        t1.setText(spannableString);
        t1.setGravity(Gravity.CENTER);
        t1.setPadding(20, 20, 20, 0);

        TextView t2 = new TextView(context);
        text = "please update";
        spannableString = new SpannableString(text);
        t2.setText(spannableString);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(20, 0, 20, 20);

        myTable.addView(t1, 0);
        myTable.addView(t2, 1);

        myView.addView(myTable);
        return myView;
    }

    /**
     * Ends the loading state: rebuilds the menu, hides the indicators and makes the window
     * touchable, either now or on the next onResume through the makeUITouchable flag.
     */
    private void removeProgressBar() {
        developerControl.devNote("Remove Progressbar");
        invalidateOptionsMenu();
        simpleProgressBar.setVisibility(View.GONE);
        textviewLoading.setVisibility(View.GONE);
        // make the UI touchable again, now or on the next resume
        if (sharedPrefsControl.appIsInForeground()) {
            clearFlags();
        } else {
            sharedPrefsControl.setMakeUITouchable(true);
        }
    }

}
