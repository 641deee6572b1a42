// Stand-in for Google Play services' OnSuccessListener, which this host lacks.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
