// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): the result of
// an asynchronous call. Listeners are always posted to the main thread, never run inside the
// call that adds them or the call that completes the task.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    Task() {
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return addOnCompleteListener(null, listener);
    }

    // An Activity-scoped listener is dropped when that Activity is gone by delivery time.
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                if (activity == null || !activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        };
        synchronized (this) {
            if (!complete) {
                waiting.add(notify);
                return this;
            }
        }
        new Handler(Looper.getMainLooper()).post(notify);
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null && type.isInstance(exception)) {
            throw type.cast(exception);
        }
        return getResult();
    }

    void finish(T value, Exception error) {
        List<Runnable> toNotify;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = error;
            toNotify = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : toNotify) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
