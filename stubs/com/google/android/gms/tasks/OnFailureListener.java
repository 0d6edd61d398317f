// Stand-in for Google Play services' OnFailureListener: called with a task's failure; not the real library.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
