/*
 * Receiving side of the location callback binder. asInterface returns the local implementation
 * when the IBinder has one and wraps the IBinder in a LocationCallbackProxy otherwise.
 * dispatchTransaction decodes each incoming transaction by its code and calls the matching
 * abstract method.
 */
package fusedlocation;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import locationinternal.BinderStub;
import locationinternal.ParcelHelper;

public abstract class LocationCallbackStub extends BinderStub implements LocationCallbackInterface {
    public static LocationCallbackInterface asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        return queryLocalInterface instanceof LocationCallbackInterface ? (LocationCallbackInterface) queryLocalInterface : new LocationCallbackProxy(iBinder);
    }

    public LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        if (code == 1) {
            LocationResult locationResult = ParcelHelper.readParcelable(parcel, LocationResult.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onLocationResult(locationResult);
        } else if (code == 2) {
            LocationAvailability locationAvailability = ParcelHelper.readParcelable(parcel, LocationAvailability.CREATOR);
            ParcelHelper.enforceNoDataAvail(parcel);
            onLocationAvailability(locationAvailability);
        } else {
            if (code != 3) {
                return false;
            }
            onFlushComplete();
        }
        return true;
    }
}
