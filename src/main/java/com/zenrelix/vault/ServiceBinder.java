/*
 * Hands a bound client the UpgradeMoveFilesService through a weak reference, so the binder does
 * not keep the service alive; getService returns null before setService is called or once the
 * service has been collected.
 */
package com.zenrelix.vault;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder extends Binder {
    private WeakReference<UpgradeMoveFilesService> serviceRef;

    public UpgradeMoveFilesService getService() {
        if (serviceRef == null) {
            return null;
        }
        return serviceRef.get();
    }

    public void setService(UpgradeMoveFilesService service) {
        serviceRef = new WeakReference<>(service);
    }
}
