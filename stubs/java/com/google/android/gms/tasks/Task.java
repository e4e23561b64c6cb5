/*
 * Stand-in for Google Play services' Task: the outcome of an operation that completed successfully.
 * A listener added to it runs at once, through the executor given with it.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Task<TResult> {

    private final TResult result;

    private Task(TResult result) {
        this.result = result;
    }

    /** A task that completed successfully with this result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    /** Always null: the stand-in's tasks do not fail. */
    public Exception getException() {
        return null;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        executor.execute(() -> listener.onComplete(this));
        return this;
    }
}
