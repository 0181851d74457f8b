/*
 * Holds the service through a WeakReference, so the binder does not keep the service reachable
 * once nothing else refers to it.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go when it ends.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it on every
     * use.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
