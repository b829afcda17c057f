package com.mivevo.lagumaskmasterwallpaperoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a service in this process to the components bound to it. */
public class LocalBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // Weak, so a client holding the binder does not keep the service in memory; get() may give
        // null.
        serviceReference = new WeakReference<T>(service);
    }
}
