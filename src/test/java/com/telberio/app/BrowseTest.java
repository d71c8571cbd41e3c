/*
 * Tests MainActivity's browsing screen through AppHarness against the local test server. The tests
 * read the grid's card texts after real channel loads and after failed ones. They also drive
 * category chips, the search field, digit keys, long clicks and the TV menu key, and they check
 * that favorites and logos show up on the cards.
 */
package com.telberio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

public class BrowseTest extends AppHarness {
    @Test
    public void cardsFollowTheApiInTwoColumns() {
        MainActivity activity = start();
        // Cards are numbered from 1 in API order; Weather Now has no category, so its text ends in
        // a bare newline.
        assertEquals(Arrays.asList("1. LIVE  Rio News 24\nNews", "2. Sport Arena\nSport", "3. Movie Max\nEntertainment",
                "4. Kids Fun\nEntertainment", "5. Music Hits\nEntertainment", "6. Weather Now\n"), cards(activity));
        // The phone layout has two columns, against six on a TV.
        assertEquals(2, grid(activity).getColumnCount());
    }

    /**
     * Each of the three failures ends in ApiClient's onError: a refused connection, a 404 from the
     * null answer and a JSONArray parse error.
     */
    @Test
    public void failedLoadShowsTheNetworkError() throws Exception {
        // Nothing listening, an answer outside 2xx, a body that does not parse.
        server.stop(0);
        assertNetworkError();
        // The server from @Before was stopped, so a new one binds the same port; @After stops this
        // one.
        startServer();
        answers.put("/channels.json", null);
        assertNetworkError();
        answers.put("/channels.json", "<html>".getBytes(StandardCharsets.UTF_8));
        assertNetworkError();
    }

    private void assertNetworkError() {
        // Builds the activity directly, because start() would wait for cards that never come.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        // The message is the error text with the API URL on the next line.
        String expected = activity.getString(R.string.network_error) + "\n" + activity.getString(R.string.api_url);
        waitFor(() -> shows(activity, expected));
        assertTrue(cards(activity).isEmpty());
        controller.pause().stop().destroy();
        // Cleared so that @After does not tear the activity down a second time.
        controller = null;
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class).stream().anyMatch(view -> view.getText().toString().equals(text));
    }

    @Test
    public void categoriesFilterAndHighlight() {
        MainActivity activity = start();
        // The "All" chip's parent is the category row.
        LinearLayout categories = (LinearLayout) control(activity.getWindow().getDecorView(), "All").getParent();
        assertEquals(Arrays.asList("All", "Favorites", "News", "Sport", "Entertainment"),
                find(categories, TextView.class).stream().map(view -> view.getText().toString()).collect(Collectors.toList()));
        // Child 4 is Entertainment, per the list above; the filtered cards are renumbered from 1.
        categories.getChildAt(4).performClick();
        assertEquals(Arrays.asList("1. Movie Max\nEntertainment", "2. Kids Fun\nEntertainment", "3. Music Hits\nEntertainment"), cards(activity));
        // Only the chosen chip takes panel_focus, and the rest keep panel.
        assertEquals(activity.getColor(R.color.panel_focus), ((ColorDrawable) categories.getChildAt(4).getBackground()).getColor());
        assertEquals(activity.getColor(R.color.panel), ((ColorDrawable) categories.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void searchMatchesNamesInAnyCase() {
        MainActivity activity = start();
        EditText search = find(activity.getWindow().getDecorView(), EditText.class).get(0);
        // Surrounding spaces and mixed case still match "Music Hits".
        search.setText("  mUSIC ");
        assertEquals(Collections.singletonList("1. Music Hits\nEntertainment"), cards(activity));
        search.setText("opera");
        assertTrue(cards(activity).isEmpty());
        // With no match, the empty message shows in place of the cards.
        assertTrue(shows(activity, activity.getString(R.string.empty_message)));
    }

    @Test
    public void numberKeysPlayTheChannelWithThatNumber() {
        MainActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        View overlay = control(decor, "Channel 4");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // 800 ms after the digit the old channel still plays, and by 900 ms the fourth channel is
        // playing.
        idle(800);
        assertEquals("1. Rio News 24", inlineTitle(activity));
        idle(100);
        assertEquals("4. Kids Fun", inlineTitle(activity));
        assertEquals(3, player(activity).getCurrentMediaItemIndex());
        assertEquals(View.GONE, overlay.getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        // A numpad digit adds to the number just like a top-row one, making 12.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_2));
        assertEquals("Channel 12", ((TextView) overlay).getText().toString());
        // No channel has number 12, so the player stays where it was.
        idle(900);
        assertEquals("4. Kids Fun", inlineTitle(activity));
    }

    @Test
    public void favoritesLastAndFilter() {
        MainActivity activity = start();
        // A long click toggles the favorite, which adds a "Favorite" line to that card.
        grid(activity).getChildAt(1).performLongClick();
        assertEquals("2. Sport Arena\nSport\nFavorite", cards(activity).get(1));
        control(activity.getWindow().getDecorView(), "Favorites").performClick();
        assertEquals(Collections.singletonList("1. Sport Arena\nSport\nFavorite"), cards(activity));

        controller.pause().stop().destroy();
        // A new activity still shows the favorite, since Prefs keeps it in SharedPreferences.
        activity = start();
        assertEquals("2. Sport Arena\nSport\nFavorite", cards(activity).get(1));
        grid(activity).getChildAt(1).performLongClick();
        assertEquals("2. Sport Arena\nSport", cards(activity).get(1));
    }

    @Test
    public void logosReplaceThePlaceholderWhenTheyLoad() throws Exception {
        // The empty logo URL makes ImageLoader skip the weather card, and the sport logo answers
        // 404.
        answers.put("/channels.json", stubChannels("http://127.0.0.1:8765/logos/weather.png", ""));
        answers.put("/logos/sport.png", null);
        MainActivity activity = start();
        // Waits until card 0's image is no longer the placeholder and the sport logo has been
        // requested.
        waitFor(() -> shadowOf(logo(activity, 0)).getCreatedFromResId() != android.R.drawable.presence_video_online
                && requests.contains("/logos/sport.png"));
        assertEquals(64, ((BitmapDrawable) logo(activity, 0)).getBitmap().getWidth());
        // Gives the failed sport load time to settle; cards 1 and 5 then still show the
        // placeholder.
        idle(500);
        for (int card : new int[] {1, 5}) {
            assertEquals(android.R.drawable.presence_video_online, shadowOf(logo(activity, card)).getCreatedFromResId());
        }
    }

    private static Drawable logo(Activity activity, int card) {
        return find(grid(activity).getChildAt(card), ImageView.class).get(0).getDrawable();
    }

    @Test
    @Config(qualifiers = "television")
    public void tvShowsSixColumnsWithoutSearchAndMenuTogglesFavorites() {
        MainActivity activity = start();
        assertEquals(6, grid(activity).getColumnCount());
        // The sixth card ends inside the grid.
        assertTrue(grid(activity).getChildAt(5).getRight() <= grid(activity).getWidth());
        assertTrue(find(activity.getWindow().getDecorView(), EditText.class).isEmpty());
        View card = grid(activity).getChildAt(2);
        assertTrue(card.requestFocus());
        // The menu key acts on ACTION_UP and toggles the favorite of the focused third card.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("3. Movie Max\nEntertainment\nFavorite", cards(activity).get(2));
    }
}
