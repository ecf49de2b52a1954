// Stand-in for Play Core (Play Store host): the result of an asynchronous Play Store call. The
// stand-in's calls finish at once; listeners are still told later, posted to the main thread,
// never inside the call that adds them.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    /** A task finished with this result (the stand-in's own maker; its calls do not fail). */
    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
