// Stand-in for Google Play services' ConnectionResult: an empty type, never produced; not the real
// library.
package com.google.android.gms.common;

public class ConnectionResult {
}
