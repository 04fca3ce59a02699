/*
 * A client reaches the service through serviceRef.get() and must handle null, which that call
 * returns once the service has been collected.
 */
package com.quaravia.fm.radio.Guernsey;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
