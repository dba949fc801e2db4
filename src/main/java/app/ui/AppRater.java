/*
 * Decides when to ask the user to rate the app, then asks through either a dialog or the Play
 * in-app review flow. Both entry points first pass shouldShowRatePrompt, which reads the shared
 * "apprater" preferences. Both write "date_last_asked", so the next ask waits 90 days: the dialog
 * writes it before showing, and the review flow writes it only after its launch completes.
 * Choosing to rate, or refusing for good, sets "dontshowagain", which stops every later ask.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.analytics.AnalyticsTracker;

import com.telvono.R;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

public abstract class AppRater {
    public static void showRatePrompt(Context context) {
        if (!shouldShowRatePrompt(context)) return;

        // The button lambdas keep this same editor, so the opt-out flag is written through it
        // after the dialog has already been shown.
        final SharedPreferences.Editor editor = context.getSharedPreferences("apprater", 0).edit();
        editor.putLong("date_last_asked", System.currentTimeMillis());
        editor.apply();
        new AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                .setTitle("Rate the App")
                .setMessage("Enjoying Yard Sale Treasure Map? Please take a moment to rate it!")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Rate It", (dialog, which) -> openStoreListing(context, editor, dialog, which))
                .setNegativeButton("Not Now", (dialog, which) -> dismissRatePrompt(dialog, which)).setNeutralButton("No Thanks", (dialog, which) -> disableRatePrompt(editor, dialog, which)).show();
    }

    public static void requestInAppReview(Activity activity) {
        if (!shouldShowRatePrompt(activity)) return;
        ReviewManager manager = ReviewManagerFactory.create(activity);

        // requestReviewFlow runs asynchronously and launchInAppReview continues only if it
        // succeeded. A failed request therefore leaves the last-asked date unchanged, and a later
        // call may try again.
        manager.requestReviewFlow().addOnCompleteListener(task -> launchInAppReview(manager, activity, task));
    }

    // region Helpers
    private static boolean shouldShowRatePrompt(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) { return false; }
        long dateLastAsked = prefs.getLong("date_last_asked", 0);
        // A missing date reads as 0, so the first check always passes this gate. Otherwise 90 days
        // must pass: a user asked 89 days ago gets no prompt.
        if (System.currentTimeMillis() - dateLastAsked < TimeUnit.DAYS.toMillis(90)) {
            return false;
        }

        // Both counts must be strictly above their limits, so 51 viewed sales and 11 loaded sales
        // is the smallest pair that passes.
        return AnalyticsTracker.getInstance(context).getSalesViewedCount() > 50
                && MapState.getInstance().sales.size() > 10;
    }

    private static void openStoreListing(Context context, SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + "?id=com.telvono")));
        editor.putBoolean("dontshowagain", true);
        editor.apply();
    }

    /**
     * Stores nothing, so "Not Now" only closes the dialog, and the date written before showing
     * still holds off the next ask for 90 days.
     */
    private static void dismissRatePrompt(DialogInterface dialog, int which) {
    }

    private static void disableRatePrompt(SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        editor.putBoolean("dontshowagain", true);
        editor.apply();
    }

    private static void recordRatePromptShown(Activity activity, Task<Void> reviewFlowTask) {
        final SharedPreferences.Editor editor = activity.getSharedPreferences("apprater", 0).edit();
        editor.putLong("date_last_asked", System.currentTimeMillis());
        editor.apply();
    }
    private static void launchInAppReview(ReviewManager manager, Activity activity, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            Task<Void> resultTask = manager.launchReviewFlow(activity, task.getResult());
            resultTask.addOnCompleteListener((t) -> recordRatePromptShown(activity, t));
        }
    }
    // endregion
}
