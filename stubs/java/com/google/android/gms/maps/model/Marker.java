package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker placed on the stand-in map.
 */
public final class Marker {

    private final MarkerOptions options;
    private final Runnable onChange;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    /**
     * This stub only sets a flag, shown as brackets in the map text, and draws no window.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    @Override
    public String toString() {
        return (infoWindowShown ? "[" + options.title + "]" : options.title) + " at " + options.position;
    }
}
