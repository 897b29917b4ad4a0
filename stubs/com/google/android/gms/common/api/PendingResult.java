// Stand-in for Play services' PendingResult (Play services is not on these machines): holds a
// ready result and hands it to the callback on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Concrete here; the real PendingResult is abstract.
 */
public class PendingResult<R extends Result> {
    private final R result;

    /** Stand-in only: a result that is already there. */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
