// Stand-in for Play services' com.google.android.gms.tasks.OnSuccessListener (no Play services on this host).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
