// Stand-in for Play services' com.google.android.gms.tasks.Task (no Play services on this host).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    /** Used by the stand-ins that answer with a Task. */
    public Task(TResult result) {
        this.result = result;
    }

    /** Calls the listener with the result, posted on the main looper. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
