/*
 * Resolves an IBinder to a LocationListenerInterface, using the local implementation registered
 * under the listener descriptor when present and wrapping the IBinder in a LocationListenerProxy
 * otherwise.
 */
package fusedlocation;

import android.os.IBinder;
import android.os.IInterface;

import locationinternal.BinderStub;

public abstract class LocationListenerStub extends BinderStub implements LocationListenerInterface {
    public static LocationListenerInterface asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        return queryLocalInterface instanceof LocationListenerInterface ? (LocationListenerInterface) queryLocalInterface : new LocationListenerProxy(iBinder);
    }

    protected LocationListenerStub() {
        super(null);
    }
}
