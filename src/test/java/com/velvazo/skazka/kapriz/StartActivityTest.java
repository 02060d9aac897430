/*
 * Drives the launcher, StartActivity, through its screen, lifecycle, sharing, exit panel, saved
 * preferences, analytics, ads and billing. It reads the results from Robolectric shadows: started
 * intents, toasts, log entries under the analytics and ads tags, unbound service connections and
 * the private media player. setUp prepares the host before each test, and each test calls launch
 * itself, so it can change billing or stored preferences first. Static fields such as show_ads and
 * app_rate outlive an activity instance, which is why one test clears app_rate before it launches
 * again.
 */
package com.velvazo.skazka.kapriz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import playstore.BillingService;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The prefix of every store link the app builds; the tests compare whole links against it
     * followed by a package name.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private static final String PLAYER = Player.class.getName();

    private BillingService billing;
    private ActivityController<? extends Activity> controller;
    private StartActivity activity;

    @Before
    public void setUp() {
        billing = Host.prepare();
    }

    private void launch() throws Exception {
        controller = Host.launch();
        activity = (StartActivity) controller.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Read by reflection on each call, because the activity replaces the player after a pause.
     */
    private MediaPlayer music() {
        return ReflectionHelpers.getField(activity, "mp");
    }

    /**
     * Keeps only entries under the FirebaseAnalytics tag. Each message is the event name followed
     * by its bundle's text, for example "days_in_app Bundle[{days=0}]".
     */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    private static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // With a null active network, the app sees itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The rating control is the first child of appRate.
     */
    private void rate() {
        ((ViewGroup) activity.findViewById(R.id.appRate)).getChildAt(0).performClick();
    }

    @Test
    public void launchShowsTheButtonsKeepsTheScreenOnDancesAndPlaysTheMusic() throws Exception {
        launch();
        for (int id : new int[] {R.id.bt_start, R.id.bt_share, R.id.bt_exit, R.id.bt_help, R.id.bt_ads}) {
            assertTrue(shown(id));
        }
        // FLAG_KEEP_SCREEN_ON is a single bit, so a non-zero AND means the flag is set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotNull(activity.findViewById(R.id.bt_start).getAnimation());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music()).getState());
        assertEquals(0.4f, shadowOf(music()).getLeftVolume(), 0.001f);
        assertFalse(music().isLooping());
    }

    @Test
    public void musicStopsWhenTheScreenIsLeftAndPlaysAgainOnReturn() throws Exception {
        launch();
        MediaPlayer first = music();
        // pause releases the first player (END), and resume builds a new one, which music() then
        // reads.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music()).getState());
    }

    @Test
    public void startShowsHelpOnTheFirstTapAndOpensThePlayerAfter() throws Exception {
        launch();
        tap(R.id.bt_start);
        assertTrue(shown(R.id.help));
        // The first tap starts nothing; only the second tap opens Player.
        assertNull(started());
        tap(R.id.bt_start);
        assertEquals(PLAYER, started().getComponent().getClassName());
    }

    @Test
    public void helpButtonShowsThePictureAndATapHidesIt() throws Exception {
        launch();
        tap(R.id.bt_help);
        assertTrue(shown(R.id.help));
        tap(R.id.help);
        assertFalse(shown(R.id.help));
    }

    @Test
    public void shareOpensAChooserOnlineAndToastsOffline() throws Exception {
        launch();
        tap(R.id.bt_share);
        Intent chooser = started();
        assertEquals("Поделиться ...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Большой сборник терапевтических Аудиосказок", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with "!" followed by the store link for the app's own package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("!" + STORE + "com.velvazo.skazka.kapriz"));

        goOffline();
        tap(R.id.bt_share);
        assertNull(started());
        assertEquals("Необходимо подключение к интеренету", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitButtonAndBackToggleThePanelOnlineAndFinishOffline() throws Exception {
        launch();
        tap(R.id.bt_exit);
        assertTrue(shown(R.id.exitLayout));
        assertTrue(shown(R.id.appRate));
        assertFalse(shown(R.id.appTop));
        // Back is sent as a down event followed by an up event, as from a real key press. While
        // online, it closes the panel without finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(R.id.exitLayout));
        assertFalse(activity.isFinishing());

        // Offline, the exit button finishes the activity at once instead of showing the panel.
        goOffline();
        tap(R.id.bt_exit);
        assertTrue(activity.isFinishing());
        assertFalse(shown(R.id.exitLayout));
    }

    @Test
    public void rateOpensThisAppsStorePageAndThePanelThenShowsTheOtherApps() throws Exception {
        launch();
        tap(R.id.bt_exit);
        rate();
        assertEquals(STORE + "com.velvazo.skazka.kapriz", started().getDataString());
        // After a rating, reopening the panel shows the other apps in place of the rating control.
        tap(R.id.bt_exit);
        tap(R.id.bt_exit);
        assertTrue(shown(R.id.appTop));
        assertFalse(shown(R.id.appRate));
    }

    @Test
    public void eachOtherAppOpensItsOwnStorePage() throws Exception {
        launch();
        tap(R.id.bt_exit);
        ViewGroup apps = activity.findViewById(R.id.apps);
        Set<String> pages = new HashSet<>();
        // Each child of apps must open a Play Store page for a package beginning with com.
        for (int i = 0; i < apps.getChildCount(); i++) {
            apps.getChildAt(i).performClick();
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith(STORE + "com."));
            pages.add(intent.getDataString());
        }
        // The set holds six distinct links, so no two of the tapped apps share a page.
        assertEquals(6, pages.size());
    }

    @Test
    public void exitSavesThePreferencesThatTheNextLaunchReads() throws Exception {
        launch();
        // One start tap and a rating before appExit leave state that the exit saves. On the next
        // launch, a single start tap opens Player directly, and the panel shows the other apps.
        tap(R.id.bt_start);
        tap(R.id.bt_exit);
        rate();
        tap(R.id.appExit);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // app_rate is static and would otherwise carry the rating into the next launch, so
        // clearing it shows that the value comes back from the saved preferences.
        StartActivity.app_rate = false;

        launch();
        // The first-run time saved on exit is fresh, so days_in_app reports 0 days.
        assertEquals(List.of("days_in_app Bundle[{days=0}]"), events());
        tap(R.id.bt_start);
        assertEquals(PLAYER, started().getComponent().getClassName());
        tap(R.id.bt_exit);
        assertTrue(shown(R.id.appTop));
    }

    @Test
    public void daysInAppAreLoggedByBucketOnlyWhenAFirstRunTimeIsStored() throws Exception {
        launch();
        // The first launch logs nothing, because it finds no stored first-run time.
        assertTrue(events().isEmpty());
        controller.pause().stop().destroy();

        // The stored time is 10.5 days ago, that is 864,000,000 + 43,200,000 ms before now. The
        // logged count is 10, and that count also triggers days7_in_app.
        long day = 24 * 60 * 60 * 1000L;
        // getPreferences derives its file name from the activity class, so the next StartActivity
        // instance reads this same file.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putLong("current_time", System.currentTimeMillis() - 10 * day - day / 2).commit();
        launch();
        assertEquals(List.of("days7_in_app Bundle[{days=10}]", "days_in_app Bundle[{days=10}]"), events());
    }

    @Test
    public void anInterstitialIsShownOnEachResume() throws Exception {
        launch();
        // The first entry comes from launch's resume, and pause then resume adds the second.
        controller.pause().resume();
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        assertEquals(2, ads.size());
        assertEquals("interstitial shown YOUR_INTERSTITIAL_AD_UNIT_ID", ads.get(1).msg);
    }

    @Test
    public void unpaidTheNoAdsButtonStaysAndASubscribeRequestIsRefused() throws Exception {
        launch();
        assertTrue(StartActivity.show_ads);
        // A long click on the no-ads button asks for a subscription. The billing service refuses
        // it, so the button stays and ads stay on.
        activity.findViewById(R.id.bt_ads).performLongClick();
        assertTrue(shown(R.id.bt_ads));
        assertTrue(StartActivity.show_ads);

        controller.pause().stop().destroy();
        // One unbind belongs to the referrer, which is ended during launch as the last test shows;
        // destroy adds the billing one.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aSubscriptionHidesTheNoAdsButtonAndClearsShowAds() throws Exception {
        // Added before launch, so the launcher's purchase query finds it.
        billing.addSubscription("premium_upgrade1");
        launch();
        assertFalse(shown(R.id.bt_ads));
        assertFalse(StartActivity.show_ads);
    }

    @Test
    public void aCompletedPurchaseHidesTheButtonAndIsLogged() throws Exception {
        launch();
        // Called directly with null details, as a finished buy would call it; the activity should
        // hide the button, clear show_ads and log one event with an empty bundle.
        activity.onProductPurchased("premium_upgrade1", null);
        assertFalse(shown(R.id.bt_ads));
        assertFalse(StartActivity.show_ads);
        assertEquals(List.of("by_ads_remove Bundle[{}]"), events());
    }

    @Test
    public void theReferrerIsReadAndTheConnectionEnded() throws Exception {
        launch();
        // The referrer connection was unbound during launch, so the client no longer reports
        // ready.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(activity.referrerClient.isReady());
    }
}
