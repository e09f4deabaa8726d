// Stand-in for the Google Maps SDK, which renders through Google Play services that no machine here
// has. It draws nothing: it only keeps what the app gives it, so that the app runs and the tests
// and the launcher in stubs/host can read what the map would show.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMap;
    private final String mTitle;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private Object mTag;

    public Marker(List<Marker> map, MarkerOptions options) {
        mMap = map;
        mTitle = options.mTitle;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mMap.remove(this);
    }
}
