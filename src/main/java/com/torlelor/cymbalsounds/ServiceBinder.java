/*
 * Clients reach the service through serviceReference.get(), which returns null once the service
 * has been collected, so they must check.
 */
package com.torlelor.cymbalsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to a bound client; it holds its service weakly so the client cannot leak it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
