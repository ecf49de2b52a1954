// Stand-in for Play Core in-app review (Play Store host): the ticket for one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }

    public int describeContents() {
        return 0;
    }
}
