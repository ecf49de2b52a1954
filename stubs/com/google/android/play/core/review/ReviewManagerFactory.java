// Stand-in for Play Core in-app review (Play Store host): there is no Play Store to show the
// rating card, so a flow is granted for the app and, when launched, is printed as one line and
// completes (as the real flow does, whatever the player chose).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        final String packageName = context.getPackageName();
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Task.succeeded(new ReviewInfo(packageName));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                System.out.println("ReviewFlow " + reviewInfo.packageName + " shown over "
                        + activity.getClass().getSimpleName());
                System.out.flush();
                return Task.succeeded(null);
            }
        };
    }
}
