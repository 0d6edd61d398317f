// Stand-in for Google Play services' OnSuccessListener: called with a task's result; not the real library.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
