// Stand-in for the AppRater library (org.codechimp.apprater), which no registry serves here: only
// the members the app calls. It counts launches and asks for a rating on the store page.
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class AppRater {
    private static final String TAG = "AppRater";
    private static final String PREFS_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    private AppRater() {
    }

    /**
     * Counts this launch; from the 7th launch, once 3 days have passed since the first one, asks
     * the user to rate the app unless they declined or already rated.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();
        Log.d(TAG, "app_launched, launches: " + launchCount);
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_IN_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    /**
     * Opens the app's page in the store.
     */
    public static void rateNow(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    rateNow(context);
                })
                .setNeutralButton("Later", (dialog, which) ->
                        prefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply())
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply())
                .show();
    }
}
