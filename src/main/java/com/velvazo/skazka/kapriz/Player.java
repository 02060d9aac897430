/*
 * Plays one audio tale from the app's assets on a screen with a single play/pause button and, when
 * StartActivity.show_ads is set, a banner. onResume builds and starts a fresh MediaPlayer whenever
 * the field is null, and onPause stops it, releases it and clears the field, so each return to the
 * screen starts the tale again from the beginning. onClick pauses or starts whatever player the
 * field holds and relabels the button to match.
 */
package com.velvazo.skazka.kapriz;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class Player extends Activity implements View.OnClickListener {

    /**
     * Null while the screen is paused; playTale sets it, and onPause releases it and clears it.
     */
    private MediaPlayer mp;
    private Button btPlay;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        btPlay = findViewById(R.id.bt_play);
        btPlay.setOnClickListener(this);

        // The banner shows only until ads are removed in StartActivity.
        if (StartActivity.show_ads) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(StartActivity.keyID);
            ((FrameLayout) findViewById(R.id.banner)).addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Plays tale.mp3 from the APK assets, as StartActivity.playMusic does.
     */
    private void playTale() {
        mp = new MediaPlayer();
        try {
            AssetFileDescriptor descriptor = getAssets().openFd("tale.mp3");
            // The asset sits inside the APK, so the player is given only the byte range at the
            // descriptor's offset and length. The descriptor may be closed as soon as
            // setDataSource returns.
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // prepare blocks until the player is ready, and it has to come before start.
            mp.prepare();
            mp.start();
            btPlay.setText("Пауза");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mp == null) {
            playTale();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mp != null) {
            // release frees the native player, so the field is cleared and the next onResume
            // builds a new one rather than reusing this one.
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (mp.isPlaying()) {
            mp.pause();
            btPlay.setText("Играть");
        } else {
            mp.start();
            btPlay.setText("Пауза");
        }
    }
}
