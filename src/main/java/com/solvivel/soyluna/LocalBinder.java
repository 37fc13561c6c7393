package com.solvivel.soyluna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: it hands the bound client a reference to the service.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service)
    {
        this.serviceReference = new WeakReference<>(service);
    }
}
