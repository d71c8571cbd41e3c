/*
 * Tests the inline player on MainActivity and the full-screen PlayerActivity, reaching each
 * ExoPlayer through its PlayerView. The server's request log shows which stream a player actually
 * fetched. A generated WAV of silence gives the player something it can really play under
 * Robolectric.
 */
package com.telberio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class PlaybackTest extends AppHarness {
    @Test
    public void inlinePlayerPlaysTheVisibleChannels() {
        MainActivity activity = start();
        ExoPlayer player = player(activity);
        // The PlayerView's grandparent is the whole inline player section.
        assertEquals(View.VISIBLE, ((View) playerView(activity).getParent().getParent()).getVisibility());
        assertEquals("1. Rio News 24", inlineTitle(activity));
        // The playlist holds all six channels and starts at the first.
        assertEquals(6, player.getMediaItemCount());
        assertEquals(0, player.getCurrentMediaItemIndex());
        waitFor(() -> requests.contains("/live/news.m3u8"));

        // Clicking the third card jumps the player to index 2.
        grid(activity).getChildAt(2).performClick();
        assertEquals("3. Movie Max", inlineTitle(activity));
        assertEquals(2, player.getCurrentMediaItemIndex());

        // A later filter leaves the playing list, which Next and full screen go on from.
        control(activity.getWindow().getDecorView(), "Sport").performClick();
        // Next moves from index 2 to 3 in the full list, even though the Sport filter shows one
        // card.
        control(inlineControls(activity), "Next").performClick();
        assertEquals("4. Kids Fun", inlineTitle(activity));
        assertEquals(3, player.getCurrentMediaItemIndex());
        control(inlineControls(activity), "Full screen").performClick();
        // The index in the intent points into ChannelStore's list, where it names Kids Fun.
        assertEquals("Kids Fun", ChannelStore.getChannels().get(shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1)).name);
    }

    @Test
    public void inlineControls() throws Exception {
        // The first channel becomes a WAV of silence, which the player can really play here.
        answers.put("/channels.json", stubChannels("live/news.m3u8", "tone.wav"));
        answers.put("/tone.wav", silence(30));
        MainActivity activity = start();
        ExoPlayer player = player(activity);
        waitFor(player::isPlaying);
        ViewGroup controls = inlineControls(activity);
        // Child 1 is play/pause, and its description names the action it will take.
        View playButton = controls.getChildAt(1);
        assertEquals("Pause", playButton.getContentDescription());
        playButton.performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals("Play", playButton.getContentDescription());
        playButton.performClick();
        assertTrue(player.getPlayWhenReady());

        // Previous from the first channel wraps to the last, and Next from the last wraps back to
        // the first.
        control(controls, "Previous").performClick();
        assertEquals("6. Weather Now", inlineTitle(activity));
        assertEquals(5, player.getCurrentMediaItemIndex());
        control(controls, "Next").performClick();
        assertEquals("1. Rio News 24", inlineTitle(activity));
        assertEquals(0, player.getCurrentMediaItemIndex());

        SeekBar volume = find(activity.getWindow().getDecorView(), SeekBar.class).get(0);
        // Minus lowers the volume by 0.1, from 1.0 to 0.9.
        control(controls, "-").performClick();
        assertEquals(0.9f, player.getVolume(), 0.001f);
        control(controls, "Mute").performClick();
        assertEquals(0f, player.getVolume(), 0f);
        // Unmute restores the 0.9 volume from before muting, and the slider shows 90.
        control(controls, "Unmute").performClick();
        assertEquals(90, volume.getProgress());
        assertEquals(0.9f, player.getVolume(), 0.001f);
        control(controls, "+").performClick();
        control(controls, "+").performClick();
        // Two presses from 90 stop at 100 instead of reaching 110.
        assertEquals(100, volume.getProgress());
        control(controls, "Mute").performClick();
        // Minus while muted stays at 0.
        control(controls, "-").performClick();
        assertEquals(0, volume.getProgress());

        // The controls hide between 4.9 s and 5 s of looper time from here.
        idle(4900);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(100);
        assertEquals(View.GONE, controls.getVisibility());
        ((View) playerView(activity).getParent()).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void playbackErrorMovesToTheNextChannel() {
        // The first stream answers 404, so playback fails.
        answers.put("/live/news.m3u8", null);
        MainActivity activity = start();
        waitFor(() -> inlineTitle(activity).equals("Playback error. Trying next channel..."));
        // One second after the error, the player moves to the second channel.
        idle(1000);
        assertEquals("2. Sport Arena", inlineTitle(activity));
        waitFor(() -> requests.contains("/live/sport.m3u8"));
    }

    @Test
    public void fullScreenFromInlineAndBack() {
        MainActivity activity = start();
        grid(activity).getChildAt(1).performClick();
        control(inlineControls(activity), "Full screen").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The second card gives index 1 to the full-screen player.
        assertEquals(1, intent.getIntExtra("index", -1));

        ExoPlayer inline = player(activity);
        // Stopping the activity pauses the inline player, and restarting resumes it.
        controller.pause().stop();
        assertFalse(inline.getPlayWhenReady());
        controller.restart().resume();
        assertTrue(inline.getPlayWhenReady());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvPlaysTheFirstChannelFullScreen() {
        MainActivity activity = start();
        // On a TV, start() has already opened the full-screen player for the first channel.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> fullScreen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        ExoPlayer player = player(fullScreen.get());
        assertEquals(6, player.getMediaItemCount());
        assertEquals("http://127.0.0.1:8765/live/news.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        waitFor(() -> requests.contains("/live/news.m3u8"));
        // Torn down here, because @After only handles MainActivity's controller.
        fullScreen.pause().stop().destroy();
    }

    /** A mono 16-bit WAV of silence, seconds long. */
    private static byte[] silence(int seconds) {
        // 8000 samples a second at 2 bytes each: 30 s gives 480000 data bytes.
        int rate = 8000;
        int size = rate * 2 * seconds;
        // The 44-byte header is followed by the data, which the fresh buffer fills with zeros,
        // making it silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size, followed by a 16-byte PCM format chunk: one
        // channel, 16000 bytes a second, 2-byte blocks and 16 bits.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }
}
