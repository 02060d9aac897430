/*
 * Start screen of an audio-tale app. onCreate loads saved preferences, logs days-since-first-use
 * analytics, sets up in-app billing, loads an interstitial ad, queries the install referrer and
 * plays an intro track from assets. Button taps go through one onClick switch to the player
 * screen, a share chooser, a help overlay or the exit panel. The public methods taking a View open
 * store pages or finish, matching the signature layout onClick attributes need. Preferences read
 * in getPref are written back only by appExit, and billing callbacks decide the static show_ads
 * flag and whether the ads button stays visible.
 */
package com.velvazo.skazka.kapriz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class StartActivity extends Activity implements View.OnClickListener, BillingProcessor.IBillingHandler {

    /**
     * Passed to BillingProcessor in onCreate, which uses it when checking purchases.
     */
    private String licenseKey = "YOUR_LICENSE_KEY";
    /**
     * Product id used both to look up existing subscription details and to start the subscribe
     * flow on a long press.
     */
    private String premium = "premium_upgrade1";
    /**
     * Static, so the value outlives this activity instance; set false on a purchase or an active
     * subscription, and true when billing initializes without one.
     */
    public static boolean show_ads = true;
    private TransactionDetails purchaseTransactionDetails = null;
    BillingProcessor bp;
    public static String keyID = "YOUR_AD_UNIT_ID";
    /**
     * Copies whatever keyID holds when this instance is constructed, then serves as the default in
     * getPrefKeyID when the KEY preference is absent.
     */
    private String key_id = keyID;
    private String KEY = "key_pref";
    private String TIME = "time_pref";
    /**
     * 172800000 ms is 2 × 86400000, i.e. two days; used only as the default for last_time when the
     * TIME preference is missing.
     */
    private long PAUSE_TIME = 172800000;//86400000 - 1 день
    /**
     * Holds the first-use timestamp once loaded: getPref replaces the onCreate value with the
     * stored one, or -10 when none is stored.
     */
    private long current_time = 0;
    private long last_time = 0;
    private int exit_count = 0;
    private String voit_me = "voit_me";
    /**
     * The package name is appended in onCreate, so this becomes this app's own store page, used
     * for rating and sharing.
     */
    private String url = "https://play.google.com/store/apps/details?id=";		//ссылка на RateApp
    private String urlApp1 = "https://play.google.com/store/apps/details?id=com.alterum.songs.player";	//ссылка на другое приложение
    private String urlApp2 = "https://play.google.com/store/apps/details?id=com.alterum.lullabyforkids";	//ссылка на другое приложение
    private String urlApp3 = "https://play.google.com/store/apps/details?id=com.velvazo.skazka.littlekids";	//ссылка на другое приложение
    private String urlApp4 = "https://play.google.com/store/apps/details?id=com.velvazo.skazka.littlekidstwo";	//ссылка на другое приложение
    private String urlApp5 = "https://play.google.com/store/apps/details?id=com.velvazo.skazka.ladushki";	//ссылка на другое приложение
    private String urlApp6 = "https://play.google.com/store/apps/details?id=com.velvazo.songs.forkids";	//ссылка на другое приложение
    private static final int EXIT_DIALOG = 101;
    private static final int ABOUT_TEST = 102;
    private Button btHelp;
    private Button btADS;
    private ImageView imgHelp;
    private boolean showme = true;
    /**
     * While true, the Start button shows the help overlay instead of opening the player; persisted
     * under "ferst_start".
     */
    private boolean ferst_start = true;
    private ImageView imgPicture;
    private RelativeLayout exitLayout;

    private ImageView appTopLayout;
    private LinearLayout appRate;
    /**
     * Static flag; once the user has opened the rating page, the exit panel shows the other-apps
     * block instead of the rating prompt.
     */
    public static boolean app_rate = false;

    private Animation flow_img;

    private Animation anim;

    private InterstitialAd interstitial;

    private MediaPlayer mp;
    SharedPreferences preferens;
    InstallReferrerClient referrerClient;
    public final String MY_APP_ID = "YOUR_ADMOB_APP_ID";
    public final String MY_PUBLISHER_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    AdView adView;
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Overwritten with the running device's SDK level in onCreate; static so the value is kept at
     * class level.
     */
    public static int SDK_ID = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        current_time = System.currentTimeMillis();
        // Must run before any share or rate action, since both send url as is.
        url += getPackageName();
        // getPref must precede sendFirebaseEvents, which relies on current_time having been loaded
        // from storage.
        getPref();
        getPrefKeyID();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Needs mFirebaseAnalytics assigned on the line above, or logEvent would hit a null field.
        sendFirebaseEvents();

        SDK_ID = Build.VERSION.SDK_INT;

        // This activity is the billing handler, so onBillingInitialized, onProductPurchased and
        // the error callbacks arrive here after initialize().
        bp = new BillingProcessor(this, licenseKey, this);
        bp.initialize();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Loading is asynchronous; interstitial stays null until onAdLoaded, and onResume shows
        // the ad only if it has loaded by then.
        InterstitialAd.load(StartActivity.this, MY_PUBLISHER_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ads) {
                interstitial = ads;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitial = null;
            }
        });

        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // On OK the referrer fields are read into locals and the connection is ended; nothing read
        // here is stored or sent anywhere.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            referrerClient.endConnection();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });

        // A fresh player is created here, so the first onResume finds mp non-null and does not
        // start the track a second time.
        mp = new MediaPlayer();
        getAssets();
        playMusic();

        Button btStart = findViewById(R.id.bt_start);
        Button btShare = findViewById(R.id.bt_share);
        Button btExit = findViewById(R.id.bt_exit);
        btHelp = findViewById(R.id.bt_help);
        btADS = findViewById(R.id.bt_ads);
        imgHelp = findViewById(R.id.help);
        exitLayout = findViewById(R.id.exitLayout);
        appTopLayout = findViewById(R.id.appTop);
        appRate = findViewById(R.id.appRate);

        btStart.setOnClickListener(this);
        btShare.setOnClickListener(this);
        btExit.setOnClickListener(this);
        btHelp.setOnClickListener(this);
        btADS.setOnClickListener(this);
        imgHelp.setOnClickListener(this);

        anim = AnimationUtils.loadAnimation(this, R.anim.danse_buttons);
        btStart.startAnimation(anim);
    }


    /**
     * Copies each text asset into a private app file on a background thread so the file I/O does
     * not block the UI thread.
     */
    private void asynckWork(final Context cont){
            Runnable workInThread = new Runnable() {
                private BufferedReader reader;

                public void run() {
                    StringBuilder buf = new StringBuilder();
                    // Indexes 0x20 to 0x41, i.e. 32 through 65, giving 34 files from txt/32.txt to
                    // txt/65.txt.
                    for (int i = 0x20; i < 0x42; i++) {
                        try {
                            reader = new BufferedReader(new InputStreamReader(cont.getResources().getAssets().open("txt/" + i + ".txt")));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // readLine strips line endings, so each line gets "\n" added back;
                                // the last line also ends in "\n".
                                buf.append(line + "\n");
                            }
                            // The output name is "101" followed by the index in binary; for i = 32
                            // that is "101" + "100000" = "101100000".
                            FileOutputStream outStream = openFileOutput("101" + Integer.toString(i, 0x2), Context.MODE_PRIVATE);
                            OutputStreamWriter out = new OutputStreamWriter(outStream);
                            // The text is UTF-8 encoded, Base64 encoded with DEFAULT flags (which
                            // insert line breaks), and placed between two fixed markers.
                            out.write("wWVjeJRI" + Base64.encodeToString(buf.toString().getBytes("UTF-8"), Base64.DEFAULT) + "bPEjHvGOd;");
                            out.close();
                            // Clears the buffer so the next index starts with empty text.
                            buf.setLength(0);
                        } catch (IOException e) {
                        } finally {
                            try {
                                if (reader != null) {
                                    reader.close();
                                }
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
            };
        // Fire and forget: the thread is not kept or joined, and read or write failures are
        // swallowed per file, so the loop goes on with the next index.
        Thread thread = new Thread(workInThread);
        thread.start();
    }


    /**
     * Order matters: the data source must be set and prepare() must finish (synchronously here)
     * before start(); the descriptor can be closed once setDataSource has it.
     */
    private void playMusic() {
        if (mp == null) {
            mp = new MediaPlayer();
        }
        AssetManager assetMg = getAssets();
        try {
            AssetFileDescriptor descriptor = assetMg.openFd("show.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mp.prepare();
            // 0.4 on both channels plays the intro at 40% volume.
            mp.setVolume(.4f, .4f);
            mp.start();
            mp.setLooping(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mp is null only after onPause released it, so returning to this screen replays the intro
        // from the start.
        if (mp == null) {
            playMusic();
        }

        // Shows the ad on every resume while a loaded ad is held.
        if (interstitial != null) {
            interstitial.show(StartActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released and nulled so onResume can tell it must build a new one.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing service binding before the activity is torn down.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    private boolean checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network that is both available and connected; no
        // active network gives false.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults: exit_count 0, ferst_start true, current_time -10 (negative, so sendFirebaseEvents
     * treats it as a first launch), app_rate false.
     */
    private void getPref() {
        preferens = getPreferences(MODE_PRIVATE);
        exit_count = preferens.getInt(voit_me, 0);
        ferst_start = preferens.getBoolean("ferst_start", true);
        current_time = preferens.getLong("current_time", -10);
        app_rate = preferens.getBoolean("app_rate", false);
    }

    /**
     * Reads the stored ad key and time into keyID and last_time; nothing shown here writes the KEY
     * or TIME preferences.
     */
    private void getPrefKeyID() {
        preferens = getPreferences(MODE_PRIVATE);
        keyID = preferens.getString(KEY, key_id);
        last_time = preferens.getLong(TIME, PAUSE_TIME);
    }

    /**
     * apply() writes asynchronously; only appExit calls this, so a back-key exit while offline
     * leaves the stored values unchanged.
     */
    private void setPref() {
        preferens = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferens.edit();
        editor.putInt(voit_me, exit_count);
        editor.putBoolean("ferst_start", ferst_start);
        editor.putLong("current_time", current_time);
        editor.putBoolean("app_rate", app_rate);
        editor.apply();
    }


    private void sendFirebaseEvents() {
        if (current_time > 0) {
            // Whole days since first use, by integer division of elapsed ms by 86400000; e.g. 20.5
            // days gives 20.
            long result = ((System.currentTimeMillis() - current_time) / (1000 * 60 * 60 * 24));

            // Firebase Analytics
            Bundle bundle = new Bundle();
            bundle.putLong("days", result);

            // The three ranges do not overlap, so at most one milestone event fires: 20 days logs
            // days15_in_app, 6 days logs none, and days_in_app is always logged here.
            if (result >= 30) {
                mFirebaseAnalytics.logEvent("days30_in_app", bundle);
            }
            if (result >= 15 && result < 30) {
                mFirebaseAnalytics.logEvent("days15_in_app", bundle);
            }
            if (result >= 7 && result < 15) {
                mFirebaseAnalytics.logEvent("days7_in_app", bundle);
            }
            mFirebaseAnalytics.logEvent("days_in_app", bundle);
        } else {
            // First launch: records now, so the next setPref stores it as the first-use time.
            current_time = System.currentTimeMillis();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start:
                // First tap only reveals help and clears the flag; later taps open Player.
                if (ferst_start) {
                    imgHelp.setVisibility(View.VISIBLE);
                    ferst_start = false;
                } else {
                    Intent in = new Intent(this, Player.class);
                    startActivity(in);
                }
                break;
            case R.id.bt_share:
                if (checkInternetConnection()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The store link is joined straight onto the message with no space between
                    // them.
                    String title = "Развивающие и обучающие аудиосказки для детей! Качайте совершенно бесплатно!" + url;
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Большой сборник терапевтических Аудиосказок"); // тема
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(Intent.createChooser(shareIntent, "Поделиться ..."));
                } else {
                    // Sharing is refused while offline, with a toast instead of the chooser.
                    Toast.makeText(this, "Необходимо подключение к интеренету", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.bt_exit:
                showExitApp();
                break;
            case R.id.bt_help:
                imgHelp.setVisibility(View.VISIBLE);
                break;
            case R.id.help:
                imgHelp.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same exit logic as the Exit button; returning false without
        // calling super keeps the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitApp();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showExitApp() {
        // Offline, the activity just finishes; online, each call toggles the exit panel between
        // GONE and VISIBLE.
        if (!checkInternetConnection()) {
            finish();
        } else if (checkInternetConnection() && exitLayout.getVisibility() == View.GONE) {
            exitLayout.setVisibility(View.VISIBLE);
            // Users who already opened the rating page see the other-apps block; everyone else
            // sees the rating prompt.
            if (app_rate) {
                appTopLayout.setVisibility(View.VISIBLE);
                appRate.setVisibility(View.GONE);
            } else {
                appTopLayout.setVisibility(View.GONE);
                appRate.setVisibility(View.VISIBLE);
            }
        } else if (checkInternetConnection() && exitLayout.getVisibility() == View.VISIBLE) {
            exitLayout.setVisibility(View.GONE);
        }
    }

    public void appRate(View v) {
        // Set before leaving for the store; saved only if the user later exits via appExit.
        app_rate = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void app1Open(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlApp1));
        startActivity(intent);
    }

    public void app2Open(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlApp2));
        startActivity(intent);
    }

    public void app3Open(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlApp3));
        startActivity(intent);
    }

    public void app4Open(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlApp4));
        startActivity(intent);
    }

    public void app5Open(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlApp5));
        startActivity(intent);
    }

    public void app6Open(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlApp6));
        startActivity(intent);
    }

    /**
     * The only path that saves preferences before finishing.
     */
    public void appExit(View v) {
        setPref();
        finish();
    }

    private boolean hasSubscription() {
        // True only when subscription details exist and carry purchase info.
        return purchaseTransactionDetails != null && purchaseTransactionDetails.purchaseInfo != null;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // A completed purchase hides the remove-ads button and turns ads off at once; the
        // analytics event is sent with an empty bundle.
        btADS.setVisibility(View.GONE);
        show_ads = false;

        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("by_ads_remove", bundle);
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        // The details read here are what hasSubscription checks below to decide show_ads.
        purchaseTransactionDetails = bp.getSubscriptionTransactionDetails(premium);
        bp.loadOwnedPurchasesFromGoogle();

        btADS.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Support updating subscription from old to new
                if (bp.isSubscriptionUpdateSupported()) {
                    // Starts the subscribe flow for the premium product; returning false leaves
                    // the long press unconsumed.
                    bp.subscribe(StartActivity.this, premium);
                } else {
                    Log.d("StartActivity", "onBillingInitialized: Subscription updated is not supported");
                }
                return false;
            }
        });

        if (hasSubscription()) {
            btADS.setVisibility(View.GONE);
            show_ads = false;
        } else {
            show_ads = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Billing gets the result first; only results it does not handle reach the default
        // handler.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }


}
