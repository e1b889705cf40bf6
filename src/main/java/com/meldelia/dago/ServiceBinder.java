/*
 * Holds the controller it was given and returns it unchanged, so a client in the same process
 * calls the service directly.
 */
package com.meldelia.dago;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: a local binder that hands the client the service.
 */
public class ServiceBinder extends Binder {
    private final CacheController controller;

    public ServiceBinder(CacheController controller) {
        this.controller = controller;
    }

    public CacheController getController() {
        return controller;
    }
}
