// Stand-in for the Google Maps SDK, which renders through Google Play services that no machine here
// has. It draws nothing: it only keeps what the app gives it, so that the app runs and the tests
// and the launcher in stubs/host can read what the map would show.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
