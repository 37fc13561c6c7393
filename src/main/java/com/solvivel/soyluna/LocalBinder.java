package com.solvivel.soyluna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a client reaches the service through
 * serviceReference.
 */
public class LocalBinder<T> extends Binder
{
    /**
     * Weak, so a binder held by a client does not keep the service alive; get() returns null once
     * it is collected.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service)
    {
        this.serviceReference = new WeakReference<>(service);
    }
}
