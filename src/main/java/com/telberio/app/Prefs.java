package com.telberio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Favorite channel ids, kept in the app's SharedPreferences so that they last across restarts.
 */
public final class Prefs {
    private static final String FILE = "telberio";
    private static final String FAVORITES = "favorites";

    private Prefs() {}

    public static boolean isFavorite(Context context, String channelId) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getStringSet(FAVORITES, Collections.emptySet()).contains(channelId);
    }

    public static void toggleFavorite(Context context, String channelId) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The stored set must not be modified in place, so the change goes into a copy.
        Set<String> favorites = new HashSet<>(prefs.getStringSet(FAVORITES, Collections.emptySet()));
        if (!favorites.remove(channelId)) favorites.add(channelId);
        prefs.edit().putStringSet(FAVORITES, favorites).apply();
    }
}
