package com.mivorio.dev540217.app691273;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to clients in its own process. It holds only a weak reference, so a
 * client keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
