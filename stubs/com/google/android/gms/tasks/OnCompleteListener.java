// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnCompleteListener):
// told on the main thread when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
