// Stand-in for Google Play services' FusedLocationProviderApi: hands each call on to Android's
// LocationManager (GPS, then network); not the real library. Missing location permission
// surfaces as LocationManager's SecurityException.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> adapters = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known GPS fix, else the last network fix, else null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        List<String> providers = lm.getAllProviders();
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = providers.contains(p) ? lm.getLastKnownLocation(p) : null;
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** Listens on GPS for PRIORITY_HIGH_ACCURACY, else on network; replaces an earlier request. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener adapter = listener::onLocationChanged;
        manager(client).requestLocationUpdates(provider, request.getInterval(), 0f, adapter);
        adapters.put(listener, adapter);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener adapter = adapters.remove(listener);
        if (adapter != null) {
            manager(client).removeUpdates(adapter);
        }
    }
}
