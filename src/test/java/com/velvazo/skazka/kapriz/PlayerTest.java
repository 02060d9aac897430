/*
 * Checks Player as it is reached from the launcher. Each test prepares the host and taps the start
 * button twice, so the launcher starts Player. It then builds Player from the intent the launcher
 * sent. One test follows the tale through start, pause, restart and release with the banner in
 * place; the other registers an owned subscription first and expects no banner.
 */
package com.velvazo.skazka.kapriz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import playstore.BillingService;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static ActivityController<Player> openFromStart() throws Exception {
        Activity start = Host.launch().get();
        // The first tap only shows the help picture; the second tap starts Player, as
        // StartActivityTest checks.
        start.findViewById(R.id.bt_start).performClick();
        start.findViewById(R.id.bt_start).performClick();
        // getNextStartedActivity returns the intent that startActivity recorded. Building Player
        // from it runs Player's whole startup, so the tale is already playing.
        return Robolectric.buildActivity(Player.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    private static ShadowMediaPlayer.State state(Player player) {
        // mp is private, so it is read by reflection.
        MediaPlayer mp = ReflectionHelpers.getField(player, "mp");
        return shadowOf(mp).getState();
    }

    @Test
    public void playsPausesAndReleasesTheTaleUnderABanner() throws Exception {
        Host.prepare();
        ActivityController<Player> controller = openFromStart();
        Player player = controller.get();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
        player.findViewById(R.id.bt_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(player));
        player.findViewById(R.id.bt_play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
        assertEquals(1, ((ViewGroup) player.findViewById(R.id.banner)).getChildCount());
        // The launcher writes one Ads entry while it starts, so Player's banner load is the second
        // entry.
        assertEquals("banner loaded YOUR_AD_UNIT_ID", ShadowLog.getLogsForTag("Ads").get(1).msg);

        // The player is read before pause, because onPause clears the field; its shadow still
        // reports the released player as END.
        MediaPlayer mp = ReflectionHelpers.getField(player, "mp");
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void showsNoBannerOnceAdsAreRemoved() throws Exception {
        BillingService billing = Host.prepare();
        // The subscription is added before the launcher starts, so the launcher's purchase query
        // finds it and clears show_ads before Player reads it.
        billing.addSubscription("premium_upgrade1");
        Player player = openFromStart().get();
        assertFalse(StartActivity.show_ads);
        assertEquals(0, ((ViewGroup) player.findViewById(R.id.banner)).getChildCount());
    }
}
