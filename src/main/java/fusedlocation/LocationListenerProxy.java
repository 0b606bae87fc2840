/*
 * Binder proxy for the location listener interface, built by LocationListenerStub.asInterface when
 * no local implementation is found.
 */
package fusedlocation;

import android.os.IBinder;

import locationinternal.BinderProxy;

public final class LocationListenerProxy extends BinderProxy implements LocationListenerInterface {
    LocationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationListener");
    }
}
