package com.valterio.laguhits2019.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to bound clients; they read the service through serviceRef.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
