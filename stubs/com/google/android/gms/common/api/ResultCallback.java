// Stand-in for Google Play services' ResultCallback (receives the result of a PendingResult).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
