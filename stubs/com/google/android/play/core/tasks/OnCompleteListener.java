// Stand-in for Play Core (Play Store host): listener told when a Task finishes.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
