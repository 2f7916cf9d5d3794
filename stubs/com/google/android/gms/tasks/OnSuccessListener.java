// Stand-in for Google Play services' OnSuccessListener (called with a Task's result).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
