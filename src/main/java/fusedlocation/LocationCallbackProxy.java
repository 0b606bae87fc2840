/*
 * Binder proxy for the location callback interface, created by LocationCallbackStub.asInterface
 * when queryLocalInterface finds no local LocationCallbackInterface.
 */
package fusedlocation;

import android.os.IBinder;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import locationinternal.BinderProxy;

public final class LocationCallbackProxy extends BinderProxy implements LocationCallbackInterface {
    LocationCallbackProxy(IBinder iBinder) {
        // The descriptor must match the one LocationCallbackStub uses, so both ends agree on the
        // interface.
        super(iBinder, "com.google.android.gms.location.ILocationCallback");
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        throw null;
    }

    @Override
    public final void onLocationAvailability(LocationAvailability locationAvailability) {
        throw null;
    }

    @Override
    public final void onFlushComplete() {
        throw null;
    }
}
