/*
 * Runs the app by hand rather than testing it. It starts MainActivity and lets background work
 * finish over three seconds of real time and looper time. It then prints each visible text
 * indented by view depth, followed by any dialog title and any started activity.
 */
package com.telberio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app with Robolectric as its host and prints what the screen shows. Run by name
 * (-Dtest=Launch) with stubs/serve running; -Dtv=true starts it as a TV.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws InterruptedException {
        // The leading "+" adds the television qualifier to the current configuration.
        if (Boolean.getBoolean("tv")) RuntimeEnvironment.setQualifiers("+television");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            // Sleeping lets the download threads run, and idling then runs what they posted to the
            // main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        print(activity.getWindow().getDecorView(), "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Prints -1 when the started intent has no "index" extra.
        if (started != null) System.out.println("Started: " + started.getComponent().getShortClassName() + " at index " + started.getIntExtra("index", -1));
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView too, but the search field's text is left out.
        if (view instanceof TextView && !(view instanceof EditText)) {
            // Newlines become " | " so each card prints on one line.
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
