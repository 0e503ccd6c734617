package com.google.android.gms.gcm;

/**
 * Stand-in for Play services' GCM Network Manager task (not served): the service to run and its
 * tag. The network and charging conditions are kept but not modelled.
 */
public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    final Class<? extends GcmTaskService> service;
    final String tag;
    final int requiredNetwork;
    final boolean requiresCharging;

    Task(Class<? extends GcmTaskService> service, String tag, int requiredNetwork, boolean requiresCharging) {
        this.service = service;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
    }
}
