package com.mivorio.dev24957.app175583;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to clients in the same process. */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
