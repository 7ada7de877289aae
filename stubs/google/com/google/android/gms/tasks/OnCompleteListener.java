// Stand-in for Google Play services' OnCompleteListener (served only as an AAR from a registry not
// reached here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
