/*
 * Main screen that fetches the channel list, shows it as a grid of numbered cards filtered by
 * category, favorites and search text, and plays a chosen channel either in an inline player on
 * phones or by opening PlayerActivity on TV. ApiClient fills allChannels, and applyFilters derives
 * visibleChannels from it and rebuilds the grid. A card's number is its position in
 * visibleChannels, and the same position is used by remote digit entry, the inline playlist and
 * the full-screen start index. The inline ExoPlayer is created on first use and plays a copied
 * playlist in inlineChannels. Timed work such as hiding the controls and committing typed digits
 * runs through one main-thread handler.
 */
package com.telberio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
    /**
     * Every channel from the last successful fetch, in server order; replaced as a whole on
     * success.
     */
    private final List<Channel> allChannels = new ArrayList<>();
    /**
     * The filtered subset in display order. It is cleared and refilled in place, so any reference
     * to it, such as the initial inlineChannels, sees each new filter.
     */
    private final List<Channel> visibleChannels = new ArrayList<>();
    /**
     * Bound to the main looper so delayed runnables can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once in onCreate and reused for every HLS item so each stream request carries the
     * same user agent and redirect setting.
     */
    private HlsMediaSource.Factory hlsFactory;

    /**
     * The mobile-only views below stay null in TV mode, which is why the inline helpers check for
     * null first.
     */
    private LinearLayout root;
    private LinearLayout categories;
    private GridLayout grid;
    private EditText search;
    private TextView status;
    private TextView numberOverlay;
    private LinearLayout mobilePlayerPanel;
    private PlayerView inlinePlayerView;
    private ExoPlayer inlinePlayer;
    private TextView inlineTitle;
    private ImageButton inlinePlayButton;
    private ImageButton inlineMuteButton;
    private SeekBar inlineVolumeBar;
    private LinearLayout inlineControls;
    /**
     * Inline volume from 0 to 1, kept equal to the volume bar's progress divided by 100 and
     * applied again to each new playlist.
     */
    private float inlineVolume = 1f;
    /**
     * Volume to restore on unmute; only set when muting from a nonzero level.
     */
    private float inlineVolumeBeforeMute = 1f;

    private String selectedCategory = "All";
    /**
     * Digits typed so far on a remote or keyboard, committed after a pause by
     * openChannelFromNumber.
     */
    private String numberBuffer = "";
    /**
     * Position of the playing item in inlineChannels, or -1 before anything has played inline.
     */
    private int currentInlineIndex = -1;
    /**
     * The channels of the inline player's playlist, which currentInlineIndex counts in. Until
     * the first inline start it is visibleChannels itself.
     */
    private List<Channel> inlineChannels = visibleChannels;
    /**
     * Decided once from the UI mode; every layout size and the choice between inline and
     * full-screen play depend on it.
     */
    private boolean tvMode;
    private boolean favoritesOnly = false;
    /**
     * Set only when full screen is opened from the inline player, so onResume knows to continue
     * playback.
     */
    private boolean resumeInlineAfterFullscreen = false;
    /**
     * Ensures the first channel auto-starts just once per activity instance, not on later filter
     * changes.
     */
    private boolean hasAutoStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        tvMode = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION;
        if (tvMode) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // The factory must exist before loadChannels, whose success path can start inline playback
        // at once.
        hlsFactory = newHlsFactory();
        // The UI is built before loading, because the load callbacks add views to root and read
        // search, categories and grid.
        buildUi();
        UpdateChecker.check(this);
        loadChannels();
    }

    /**
     * Shared with PlayerActivity.
     */
    static HlsMediaSource.Factory newHlsFactory() {
        // Cross-protocol redirects let a stream that redirects between http and https still be
        // followed.
        return new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()
                .setUserAgent("TelbeRio/1.0 Android")
                .setAllowCrossProtocolRedirects(true));
    }

    private void buildUi() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Side padding of 28 dp on TV and 16 dp on phones; card widths in card() subtract matching
        // amounts.
        root.setPadding(dp(tvMode ? 28 : 16), dp(tvMode ? 22 : 14), dp(tvMode ? 28 : 16), dp(8));
        root.setBackgroundColor(getColorCompat(R.color.bg));
        // Built first so the inline player panel sits at the top of root, above the title.
        if (!tvMode) buildMobilePlayer();

        TextView title = new TextView(this);
        title.setText(tvMode ? "Panta Vat  |  Press channel number, OK to play" : "Panta Vat");
        title.setTextColor(getColorCompat(R.color.text_main));
        title.setTextSize(tvMode ? 26 : 24);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(tvMode ? 50 : 44)));

        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("Search channels");
        search.setTextColor(getColorCompat(R.color.text_main));
        search.setHintTextColor(getColorCompat(R.color.text_muted));
        search.setTextSize(tvMode ? 18 : 15);
        search.setPadding(dp(12), 0, dp(12), 0);
        search.setBackgroundColor(getColorCompat(R.color.panel));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { applyFilters(); }
            public void afterTextChanged(Editable s) {}
        });
        // The search field is created in both modes because applyFilters reads its text and
        // dispatchKeyEvent checks its focus. On TV it is never attached, so its text stays empty
        // and it never takes focus.
        if (!tvMode) root.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));

        HorizontalScrollView categoryScroll = new HorizontalScrollView(this);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        categories = new LinearLayout(this);
        categories.setOrientation(LinearLayout.HORIZONTAL);
        categoryScroll.addView(categories);
        root.addView(categoryScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(tvMode ? 60 : 54)));

        numberOverlay = new TextView(this);
        numberOverlay.setTextColor(Color.WHITE);
        numberOverlay.setTextSize(24);
        numberOverlay.setGravity(Gravity.CENTER);
        numberOverlay.setBackgroundColor(0xcc1e5663);
        numberOverlay.setVisibility(View.GONE);
        root.addView(numberOverlay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));

        // Not added here; it is shown either inside the grid when no channel matches or under the
        // list after a failed load.
        status = new TextView(this);
        status.setTextColor(getColorCompat(R.color.text_muted));
        status.setGravity(Gravity.CENTER);
        status.setTextSize(16);

        ScrollView gridScroll = new ScrollView(this);
        grid = new GridLayout(this);
        grid.setColumnCount(tvMode ? 6 : 2);
        gridScroll.addView(grid);
        // Zero height with weight 1 makes the grid take all height left after the fixed rows.
        root.addView(gridScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void buildMobilePlayer() {
        mobilePlayerPanel = new LinearLayout(this);
        mobilePlayerPanel.setOrientation(LinearLayout.VERTICAL);
        mobilePlayerPanel.setBackgroundColor(Color.BLACK);
        // Hidden until playInline first shows it.
        mobilePlayerPanel.setVisibility(View.GONE);

        FrameLayout playerFrame = new FrameLayout(this);
        // The PlayerView's own controller is off, so a tap on the frame brings back the custom
        // overlay controls instead.
        playerFrame.setOnClickListener(v -> showInlineControls());
        inlinePlayerView = new PlayerView(this);
        inlinePlayerView.setUseController(false);
        inlinePlayerView.setKeepScreenOn(true);
        playerFrame.addView(inlinePlayerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        inlineTitle = new TextView(this);
        inlineTitle.setTextColor(Color.WHITE);
        inlineTitle.setTextSize(15);
        inlineTitle.setPadding(dp(10), 0, dp(10), 0);
        inlineTitle.setGravity(Gravity.CENTER_VERTICAL);
        inlineTitle.setBackgroundColor(0x99000000);
        playerFrame.addView(inlineTitle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(36), Gravity.TOP));

        // The controls float over the bottom of the 210 dp video frame and the title strip over
        // its top.
        inlineControls = buildInlineControls();
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(58), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        controlsParams.setMargins(dp(8), 0, dp(8), dp(10));
        playerFrame.addView(inlineControls, controlsParams);
        mobilePlayerPanel.addView(playerFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(210)));
        root.addView(mobilePlayerPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout buildInlineControls() {
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(4), dp(6), dp(4), dp(6));
        controls.setBackgroundColor(0xaa111111);
        // A tap on the bar's background also restarts its hide timer, so it does not vanish while
        // being used.
        controls.setOnClickListener(v -> showInlineControls());

        controls.addView(iconButton(android.R.drawable.ic_media_previous, "Previous", v -> playInlinePrevious()), iconControlParams());
        // Starts with the pause icon; updateInlinePlayButton switches it as the playing state
        // changes.
        inlinePlayButton = iconButton(android.R.drawable.ic_media_pause, "Pause", v -> toggleInlinePlay());
        controls.addView(inlinePlayButton, iconControlParams());
        controls.addView(iconButton(android.R.drawable.ic_media_next, "Next", v -> playInlineNext()), iconControlParams());
        controls.addView(iconButton(R.drawable.ic_fullscreen, "Full screen", v -> openFullscreenFromInline()), iconControlParams());

        LinearLayout volumeControls = new LinearLayout(this);
        volumeControls.setOrientation(LinearLayout.HORIZONTAL);
        volumeControls.setGravity(Gravity.CENTER_VERTICAL);
        inlineMuteButton = iconButton(android.R.drawable.ic_lock_silent_mode_off, "Mute", v -> toggleInlineMute());
        volumeControls.addView(inlineMuteButton, volumeButtonParams());
        volumeControls.addView(playerButton("-", v -> adjustInlineVolume(-10)), volumeButtonParams());

        inlineVolumeBar = new SeekBar(this);
        inlineVolumeBar.setMax(100);
        inlineVolumeBar.setProgress(100);
        // SeekBar also calls onProgressChanged for setProgress from code, and fromUser is ignored
        // here, so the volume buttons and mute work by changing the bar and letting this listener
        // set the player volume. A progress of 35 gives a volume of 0.35.
        inlineVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                inlineVolume = progress / 100f;
                if (inlinePlayer != null) inlinePlayer.setVolume(inlineVolume);
                updateInlineMuteButton();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) { showInlineControls(); }
        });
        volumeControls.addView(inlineVolumeBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        volumeControls.addView(playerButton("+", v -> adjustInlineVolume(10)), volumeButtonParams());
        // The volume group takes the width left after the four 34 dp icon buttons.
        controls.addView(volumeControls, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        return controls;
    }

    /**
     * Each press runs the action, then restarts the controls' hide timer.
     */
    private Button playerButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(0xff151515);
        button.setOnClickListener(view -> {
            listener.onClick(view);
            showInlineControls();
        });
        return button;
    }

    /**
     * Same press handling as playerButton, for icon buttons; the white filter tints the platform
     * icons to match the dark bar.
     */
    private ImageButton iconButton(int iconRes, String description, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(iconRes);
        button.setContentDescription(description);
        button.setColorFilter(Color.WHITE);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setBackgroundColor(0xff151515);
        button.setOnClickListener(view -> {
            listener.onClick(view);
            showInlineControls();
        });
        return button;
    }

    /**
     * A 34 dp wide button with a 1 dp gap on its right.
     */
    private LinearLayout.LayoutParams iconControlParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(34), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, dp(1), 0);
        return params;
    }

    /**
     * Narrower, 26 dp, for the mute and step buttons inside the volume group.
     */
    private LinearLayout.LayoutParams volumeButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(26), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, dp(1), 0);
        return params;
    }

    private void loadChannels() {
        // Appended to the bottom of root, under the grid, and removed in either callback.
        ProgressBar progress = new ProgressBar(this);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
        ApiClient.fetchChannels(this, new ApiClient.Callback() {
            @Override public void onSuccess(List<Channel> channels) {
                // Both callbacks switch to the UI thread before touching views or the channel
                // lists.
                runOnUiThread(() -> {
                    root.removeView(progress);
                    allChannels.clear();
                    allChannels.addAll(channels);
                    renderCategoryButtons();
                    applyFilters();
                    // Runs after applyFilters so it starts the first channel under the default
                    // filter: All, no favorites filter and an empty query.
                    autoStartFirstChannel();
                });
            }
            @Override public void onError(Exception error) {
                runOnUiThread(() -> {
                    root.removeView(progress);
                    // The message is followed by the API URL string resource so the endpoint shows
                    // on screen.
                    status.setText(getString(R.string.network_error) + "\n" + getString(R.string.api_url));
                    root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)));
                });
            }
        });
    }

    /**
     * Rebuilt after every selection so the highlight moves to the chosen button. The two fixed
     * buttons come first, then each non-empty category once, in the order it first appears in
     * allChannels.
     */
    private void renderCategoryButtons() {
        categories.removeAllViews();
        addCategoryButton("All", false);
        addCategoryButton("Favorites", true);
        Set<String> names = new LinkedHashSet<>();
        for (Channel channel : allChannels) {
            if (!channel.category.isEmpty()) names.add(channel.category);
        }
        for (String name : names) addCategoryButton(name, false);
    }

    private void addCategoryButton(String name, boolean favorites) {
        Button button = new Button(this);
        button.setText(name);
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setTextColor(Color.WHITE);
        button.setTextSize(tvMode ? 18 : 14);
        // A button is highlighted only when both its favorites flag and its name match the
        // selection, so a category that happened to be named Favorites would not light up together
        // with the Favorites button.
        boolean selected = favoritesOnly == favorites && selectedCategory.equals(name);
        button.setBackgroundColor(getColorCompat(selected ? R.color.panel_focus : R.color.panel));
        button.setOnClickListener(v -> {
            favoritesOnly = favorites;
            selectedCategory = name;
            renderCategoryButtons();
            applyFilters();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(tvMode ? 48 : 42));
        params.setMargins(0, dp(8), dp(8), dp(4));
        categories.addView(button, params);
    }

    /**
     * Runs on each search keystroke, category press and favorite toggle, and always rebuilds every
     * card.
     */
    private void applyFilters() {
        visibleChannels.clear();
        // Lowercased with a fixed locale and trimmed, so a query of "  NEWS " matches a channel
        // named "World News".
        String query = search.getText().toString().toLowerCase(Locale.US).trim();
        for (Channel channel : allChannels) {
            // The Favorites button stores "Favorites" as selectedCategory, so favoritesOnly must
            // let any category through here and leave the choosing to favoriteMatch.
            boolean categoryMatch = selectedCategory.equals("All") || favoritesOnly || selectedCategory.equals(channel.category);
            boolean favoriteMatch = !favoritesOnly || Prefs.isFavorite(this, channel.id);
            boolean queryMatch = query.isEmpty() || channel.name.toLowerCase(Locale.US).contains(query);
            if (categoryMatch && favoriteMatch && queryMatch) visibleChannels.add(channel);
        }
        renderChannels();
    }

    private void renderChannels() {
        grid.removeAllViews();
        if (visibleChannels.isEmpty()) {
            status.setText(getString(R.string.empty_message));
            // The status view is reused as the single grid child to show the empty message.
            grid.addView(status, new GridLayout.LayoutParams());
            return;
        }
        for (Channel channel : visibleChannels) grid.addView(card(channel));
    }

    private View card(Channel channel) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setFocusable(true);
        card.setPadding(dp(8), dp(8), dp(8), dp(8));
        card.setBackgroundColor(getColorCompat(R.color.panel));

        ImageView logo = new ImageView(this);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A platform placeholder is set first, so the card has an image before ImageLoader sets
        // the logo.
        logo.setImageResource(android.R.drawable.presence_video_online);
        ImageLoader.load(channel.logoUrl, logo);
        card.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView text = new TextView(this);
        // The number is the channel's 1-based position in visibleChannels, the same number that
        // typed digits select. Featured channels get a LIVE prefix, and favorites get a third
        // line.
        text.setText((visibleChannels.indexOf(channel) + 1) + ". " + (channel.featured ? "LIVE  " : "") + channel.name + "\n" + channel.category + favoriteSuffix(channel));
        text.setTextColor(getColorCompat(R.color.text_main));
        text.setTextSize(tvMode ? 17 : 13);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(3);
        card.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Highlights the card that has D-pad focus on TV.
        card.setOnFocusChangeListener((view, focused) -> view.setBackgroundColor(getColorCompat(focused ? R.color.panel_focus : R.color.panel)));
        card.setOnClickListener(v -> openPlayer(channel));
        // A long press toggles the favorite and refilters, so the card's Favorite line updates
        // and, while Favorites is selected, an unmarked channel drops out.
        card.setOnLongClickListener(v -> {
            Prefs.toggleFavorite(this, channel.id);
            applyFilters();
            return true;
        });
        // On a remote, releasing the Menu key on a focused card does the same toggle as a long
        // press.
        card.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
                Prefs.toggleFavorite(this, channel.id);
                applyFilters();
                return true;
            }
            return false;
        });

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        int columns = tvMode ? 6 : 2;
        // Card width splits the screen width, less the root's side padding and the cards' side
        // margins, across the columns. For example, 1080 px at density 2.625 gives
        // (1080 - 126) / 2 = 477 px.
        params.width = (getResources().getDisplayMetrics().widthPixels - dp(tvMode ? 128 : 48)) / columns;
        // Fixed height of 150 dp on TV and 104 dp on phones; the logo takes whatever height the
        // text leaves.
        params.height = dp(tvMode ? 150 : 104);
        params.setMargins(dp(tvMode ? 6 : 4), dp(tvMode ? 6 : 4), dp(tvMode ? 6 : 4), dp(tvMode ? 6 : 4));
        card.setLayoutParams(params);
        return card;
    }

    private String favoriteSuffix(Channel channel) {
        return Prefs.isFavorite(this, channel.id) ? "\nFavorite" : "";
    }

    private void openPlayer(Channel channel) {
        // indexOf returns -1 if the channel is no longer listed; max turns that into the first
        // channel instead of an invalid index.
        int index = Math.max(0, visibleChannels.indexOf(channel));
        // Hands the current filtered list over for PlayerActivity, so an index passed to it counts
        // in this list.
        ChannelStore.setChannels(visibleChannels);
        if (tvMode) openFullscreen(index);
        else playInline(index);
    }

    private void autoStartFirstChannel() {
        // Does nothing when the first load yields no visible channel; hasAutoStarted then stays
        // false.
        if (hasAutoStarted || visibleChannels.isEmpty()) return;
        hasAutoStarted = true;
        ChannelStore.setChannels(visibleChannels);
        if (tvMode) openFullscreen(0);
        else playInline(0);
    }

    private void playInline(int index) {
        // Indexes outside visibleChannels are ignored, which covers an empty list.
        if (index < 0 || index >= visibleChannels.size()) return;
        currentInlineIndex = index;
        Channel channel = visibleChannels.get(currentInlineIndex);
        mobilePlayerPanel.setVisibility(View.VISIBLE);
        showInlineControls();
        inlineTitle.setText((currentInlineIndex + 1) + ". " + channel.name);
        try {
            if (inlinePlayer == null) {
                inlinePlayer = new ExoPlayer.Builder(this).build();
                // With repeat-all, the player moves from the last item back to the first on its
                // own, and onMediaItemTransition keeps the index and title in step.
                inlinePlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                inlinePlayer.addListener(new Player.Listener() {
                    @Override public void onPlayerError(PlaybackException error) {
                        // After a failed stream the next channel is tried one second later; with
                        // repeat-all and every stream failing this keeps cycling through the list.
                        inlineTitle.setText("Playback error. Trying next channel...");
                        handler.postDelayed(MainActivity.this::playInlineNext, 1000);
                    }
                    @Override public void onIsPlayingChanged(boolean isPlaying) { updateInlinePlayButton(); }
                    @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                        // Reads the index back from the player, because automatic transitions
                        // happen without going through playInlineNext or playInlinePrevious.
                        currentInlineIndex = inlinePlayer == null ? currentInlineIndex : inlinePlayer.getCurrentMediaItemIndex();
                        if (currentInlineIndex < 0 || currentInlineIndex >= inlineChannels.size()) return;
                        inlineTitle.setText((currentInlineIndex + 1) + ". " + inlineChannels.get(currentInlineIndex).name);
                    }
                });
                inlinePlayerView.setPlayer(inlinePlayer);
            }
            // The playlist is rebuilt from visibleChannels on every start, so player item indexes
            // always match the numbers shown on the cards under the current filter. A copy is
            // kept, as later filters change visibleChannels but not the playlist.
            inlineChannels = new ArrayList<>(visibleChannels);
            // Stopped before the items are replaced; prepare must follow the new playlist, and
            // seekToDefaultPosition then jumps to the default position of item index.
            inlinePlayer.stop();
            preparePlaylist(inlinePlayer, hlsFactory, inlineChannels);
            inlinePlayer.prepare();
            inlinePlayer.setVolume(inlineVolume);
            inlinePlayer.seekToDefaultPosition(index);
            currentInlineIndex = index;
            inlinePlayer.play();
            updateInlinePlayButton();
        } catch (Exception error) {
            // Any exception while building or starting the player leaves the previous state and
            // shows the failing channel's name.
            inlineTitle.setText("Unable to play: " + channel.name);
        }
    }

    /**
     * Also builds the full-screen player's playlist in PlayerActivity.
     */
    static void preparePlaylist(ExoPlayer player, HlsMediaSource.Factory hlsFactory, List<Channel> channels) {
        // Clears the old items, then adds one item per channel in list order, so player item index
        // i is channel i. A URL that contains .m3u8 anywhere, in any case, such as a path ending
        // in .M3U8 followed by a query string, goes through the HLS factory with its user agent;
        // any other URL is added as a plain item.
        player.clearMediaItems();
        for (Channel channel : channels) {
            MediaItem item = MediaItem.fromUri(Uri.parse(channel.streamUrl));
            if (channel.streamUrl.toLowerCase(Locale.US).contains(".m3u8")) {
                player.addMediaSource(hlsFactory.createMediaSource(item));
            } else {
                player.addMediaItem(item);
            }
        }
    }

    private void playInlineNext() {
        if (inlineChannels.isEmpty() || inlinePlayer == null) return;
        // Wraps around; with 5 channels, index 4 goes to 0, and -1 starts at 0.
        currentInlineIndex = currentInlineIndex < 0 ? 0 : (currentInlineIndex + 1) % inlineChannels.size();
        // A playback error leaves the player idle until it is prepared again; otherwise prepare
        // does nothing.
        inlinePlayer.prepare();
        inlinePlayer.seekToDefaultPosition(currentInlineIndex);
        inlinePlayer.play();
        inlineTitle.setText((currentInlineIndex + 1) + ". " + inlineChannels.get(currentInlineIndex).name);
        updateInlinePlayButton();
    }

    private void playInlinePrevious() {
        if (inlineChannels.isEmpty() || inlinePlayer == null) return;
        // Wraps the other way; index 0, or -1 before anything has played, goes to the last
        // channel.
        currentInlineIndex = currentInlineIndex <= 0 ? inlineChannels.size() - 1 : currentInlineIndex - 1;
        inlinePlayer.seekToDefaultPosition(currentInlineIndex);
        inlinePlayer.play();
        inlineTitle.setText((currentInlineIndex + 1) + ". " + inlineChannels.get(currentInlineIndex).name);
        updateInlinePlayButton();
    }

    private void toggleInlinePlay() {
        if (inlinePlayer == null) return;
        // Toggles from the player's actual playing state rather than a stored flag.
        if (inlinePlayer.isPlaying()) inlinePlayer.pause();
        else inlinePlayer.play();
        updateInlinePlayButton();
    }

    private void stopInlinePlayback() {
        if (inlinePlayer == null) return;
        inlinePlayer.pause();
        // Pauses and returns to the default position of the current item, or of item 0 when none
        // has played.
        inlinePlayer.seekToDefaultPosition(currentInlineIndex < 0 ? 0 : currentInlineIndex);
        updateInlinePlayButton();
        showInlineControls();
    }

    private void updateInlinePlayButton() {
        if (inlinePlayButton == null || inlinePlayer == null) return;
        // isPlaying is false while buffering too, so the play icon can show briefly during a
        // stall.
        inlinePlayButton.setImageResource(inlinePlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        inlinePlayButton.setContentDescription(inlinePlayer.isPlaying() ? "Pause" : "Play");
    }

    private void adjustInlineVolume(int delta) {
        if (inlineVolumeBar == null) return;
        // Clamped to 0 to 100; from 95 a step of +10 gives 100, and from 5 a step of -10 gives 0.
        int next = Math.max(0, Math.min(100, inlineVolumeBar.getProgress() + delta));
        inlineVolumeBar.setProgress(next);
        updateInlineMuteButton();
        showInlineControls();
    }

    private void toggleInlineMute() {
        if (inlinePlayer == null || inlineVolumeBar == null) return;
        // Any nonzero level mutes after saving the current volume. Unmuting restores it but never
        // below 1, so a saved 0.004 rounds to 0 and becomes 1, and unmute never leaves the bar at
        // zero.
        if (inlineVolumeBar.getProgress() > 0) {
            inlineVolumeBeforeMute = inlineVolume;
            inlineVolumeBar.setProgress(0);
        } else {
            inlineVolumeBar.setProgress(Math.max(1, Math.round(inlineVolumeBeforeMute * 100f)));
        }
        updateInlineMuteButton();
        showInlineControls();
    }

    private void updateInlineMuteButton() {
        if (inlineMuteButton == null || inlineVolumeBar == null) return;
        // Muted means the bar is at zero, whether it got there by the mute button, the minus
        // button or a drag.
        boolean muted = inlineVolumeBar.getProgress() == 0;
        inlineMuteButton.setImageResource(muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        inlineMuteButton.setContentDescription(muted ? "Unmute" : "Mute");
    }

    private void showInlineControls() {
        if (inlineControls == null) return;
        inlineControls.setVisibility(View.VISIBLE);
        // Only the latest request counts: each call replaces the pending hide, so the controls
        // disappear 5 seconds after the last touch.
        handler.removeCallbacks(hideInlineControlsRunnable);
        handler.postDelayed(hideInlineControlsRunnable, 5000);
    }

    private void openFullscreenFromInline() {
        // Falls back to item 0 if the list has channels but nothing has played inline yet.
        if (currentInlineIndex < 0 && !inlineChannels.isEmpty()) currentInlineIndex = 0;
        if (currentInlineIndex < 0) return;
        // Hands over the inline playlist, not the current filter, so currentInlineIndex points at
        // the same channel in PlayerActivity even after the filter changed.
        ChannelStore.setChannels(inlineChannels);
        // onStop will pause the inline player when PlayerActivity covers this screen; this flag
        // lets onResume start it again on return.
        resumeInlineAfterFullscreen = true;
        openFullscreen(currentInlineIndex);
    }

    private void openFullscreen(int index) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // PlayerActivity reads this index into the list last passed to ChannelStore.
        intent.putExtra("index", index);
        startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of a press counts, so holding a digit does not repeat it.
        // Digits are taken here before the focused view sees them, unless it is the search field.
        if (!search.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && handleNumberKey(event.getKeyCode())) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each digit restarts a 900 ms timer, so typing 1 then 2 within that time selects channel 12.
     */
    private boolean handleNumberKey(int keyCode) {
        int digit = digitFromKeyCode(keyCode);
        if (digit < 0) return false;
        numberBuffer += digit;
        numberOverlay.setText("Channel " + numberBuffer);
        numberOverlay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(numberRunnable);
        handler.postDelayed(numberRunnable, 900);
        return true;
    }

    /**
     * Kept as a field so removeCallbacks removes the same instance that was posted.
     */
    private final Runnable numberRunnable = this::openChannelFromNumber;

    /**
     * A field for the same reason, so showInlineControls can cancel a pending hide.
     */
    private final Runnable hideInlineControlsRunnable = () -> {
        if (inlineControls != null) inlineControls.setVisibility(View.GONE);
    };

    private void openChannelFromNumber() {
        if (numberBuffer.isEmpty()) return;
        // Leading zeros drop out; "007" selects channel 7.
        int number = Integer.parseInt(numberBuffer);
        numberBuffer = "";
        numberOverlay.setVisibility(View.GONE);
        // Numbers outside the visible list are dropped quietly after the overlay hides.
        if (number < 1 || number > visibleChannels.size()) return;
        // TV goes through openPlayer so ChannelStore gets the current list before full screen
        // opens; phones start the inline playlist at that position.
        if (tvMode) openPlayer(visibleChannels.get(number - 1));
        else playInline(number - 1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses rather than releases, so the player and its playlist stay ready for onResume.
        if (inlinePlayer != null) inlinePlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only after a trip to full screen started from the inline player, and only while
        // the panel is shown. The flag is cleared after every resume, so coming back from the
        // background leaves playback paused.
        if (resumeInlineAfterFullscreen && inlinePlayer != null && mobilePlayerPanel != null && mobilePlayerPanel.getVisibility() == View.VISIBLE) {
            inlinePlayer.play();
            updateInlinePlayButton();
            showInlineControls();
        }
        resumeInlineAfterFullscreen = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inlinePlayer != null) {
            inlinePlayer.release();
            // Set to null so a later guarded call sees that no player exists.
            inlinePlayer = null;
        }
    }

    private int getColorCompat(int resId) { return getColor(resId); }

    private int dp(int value) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 2.625 is 7.875
        // and becomes 8 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int digitFromKeyCode(int keyCode) {
        // Covers both the top-row and numpad digit keys; KEYCODE_NUMPAD_7 gives 7, and any other
        // key gives -1.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return keyCode - KeyEvent.KEYCODE_0;
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        return -1;
    }
}
