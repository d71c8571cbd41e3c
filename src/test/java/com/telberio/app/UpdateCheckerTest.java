/*
 * Tests UpdateChecker through MainActivity's start against the server's version file. The default
 * file offers a newer build and leads to a dialog whose Update button opens the APK link. An
 * overriding answer with versionCode 1 leads to no dialog.
 */
package com.telberio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

public class UpdateCheckerTest extends AppHarness {
    @Test
    public void newerVersionOffersTheUpdate() {
        MainActivity activity = start();
        // The dialog appears only after the background download posts to the UI thread.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work so that the started intent is recorded.
        idle(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8765/telberio-2.apk", view.getDataString());
    }

    @Test
    public void ownVersionShowsNothing() {
        answers.put("/version.json", "{\"versionCode\": 1, \"apkUrl\": \"http://127.0.0.1:8765/telberio-1.apk\"}".getBytes(StandardCharsets.UTF_8));
        start();
        // Waits for the request, then allows 500 ms for any dialog that might still be posted.
        waitFor(() -> requests.contains("/version.json"));
        idle(500);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
