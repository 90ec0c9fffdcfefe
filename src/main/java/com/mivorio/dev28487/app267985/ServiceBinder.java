/*
 * Hands a bound client a weak link to the service, so the binder never keeps the service
 * reachable.
 */
package com.mivorio.dev28487.app267985;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services (AudioService, AudioCacheService). It holds the
 * service weakly, so a client may find it gone.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients read it with get(). A null result means the service was collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
