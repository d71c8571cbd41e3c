/*
 * Checks for a newer version on a thread named "update-check" and shows an update dialog when the
 * served versionCode is above the installed one. It downloads a JSON object through
 * ApiClient.download and reads versionCode and apkUrl from it. Any failure along the way, such as
 * a download, parse or package lookup error, is swallowed.
 */
package com.telberio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Asks R.string.update_url for the newest version and offers it when it is above the app's own.
 */
public final class UpdateChecker {
    private UpdateChecker() {}

    public static void check(Activity activity) {
        String url = activity.getString(R.string.update_url);
        new Thread(() -> {
            try {
                JSONObject latest = new JSONObject(new String(ApiClient.download(url), StandardCharsets.UTF_8));
                int versionCode = latest.getInt("versionCode");
                String apkUrl = latest.getString("apkUrl");
                int ownVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // An equal or lower served code ends the check without any dialog.
                if (versionCode <= ownVersionCode) return;
                activity.runOnUiThread(() -> {
                    // The activity may have started finishing while the download ran, so no dialog
                    // is built for it then.
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Update available")
                            .setPositiveButton("Update", (dialog, which) ->
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))))
                            .setNegativeButton("Later", null)
                            .show();
                });
            } catch (Exception ignored) {
                // Without an answer the app goes on as it is.
            }
        }, "update-check").start();
    }
}
