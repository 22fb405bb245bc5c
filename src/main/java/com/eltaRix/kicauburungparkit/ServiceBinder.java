package com.eltaRix.kicauburungparkit;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; the bound client reads the service from
 * serviceReference.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Held weakly so a client's binder does not keep the service alive; get() can return null.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
