package com.garvalix.mp3.sansinternet;

import android.app.Service;
import android.os.Binder;

/** Binder handed to bound clients; it gives them the service itself. */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
