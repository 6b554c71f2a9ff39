/*
 * A client in the same process can cast the IBinder it receives on connection to this type and
 * call getService to reach the service instance directly, without IPC.
 */
package com.mivorio.dev245803.app307264;

import android.os.Binder;

/**
 * Binder for services bound in this process; clients take the service object directly.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
