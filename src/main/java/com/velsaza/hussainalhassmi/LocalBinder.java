/*
 * Wraps a service instance so that onBind can return it. A client in the same process casts the
 * binder back and calls getService.
 */
package com.velsaza.hussainalhassmi;

import android.os.Binder;

/**
 * Binder of a service that runs in the app's own process: a bound client takes the service itself
 * from it.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
