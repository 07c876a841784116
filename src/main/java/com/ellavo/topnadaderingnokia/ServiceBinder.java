/*
 * Hands a bound service to its client through a weak reference, so serviceRef.get() returns null
 * once the service has been collected.
 */
package com.ellavo.topnadaderingnokia;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder that SoundboardService and AudioCacheService return from onBind: it hands the bound service to the screens. */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
