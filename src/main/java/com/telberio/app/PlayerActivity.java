package com.telberio.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * Full-screen player for the channels in ChannelStore, starting at the int extra "index". Its
 * controller's previous and next move through the same channels.
 */
public class PlayerActivity extends Activity {
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerView playerView = new PlayerView(this);
        playerView.setKeepScreenOn(true);
        setContentView(playerView);
        player = new ExoPlayer.Builder(this).build();
        MainActivity.preparePlaylist(player, MainActivity.newHlsFactory(), ChannelStore.getChannels());
        player.prepare();
        player.seekToDefaultPosition(getIntent().getIntExtra("index", 0));
        player.play();
        playerView.setPlayer(player);
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
