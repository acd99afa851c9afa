/*
 * Stand-in for Google Play services' task API (not part of this repository), as the Firebase
 * Remote Config stand-in uses it.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
