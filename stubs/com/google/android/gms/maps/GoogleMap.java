// Stand-in for Google Play services' GoogleMap: draws nothing, only keeps the markers, camera and
// click listener it is given, so tests can read them back; not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private OnMapClickListener onMapClickListener;

    public void clear() {
        markers.clear();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Test read-back: the markers added since the last clear(), in order. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Test read-back: the last camera position set, or null if the camera was never moved. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Test hook: simulates a user's tap at latLng; returns false if no listener is set. */
    public boolean performClick(LatLng latLng) {
        if (onMapClickListener == null) {
            return false;
        }
        onMapClickListener.onMapClick(latLng);
        return true;
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }
}
