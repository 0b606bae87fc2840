/*
 * Binder interface for location callback events: new results, availability changes and the end of
 * a flush, as dispatched by LocationCallbackStub.
 */
package fusedlocation;

import android.os.IInterface;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface LocationCallbackInterface extends IInterface {
    void onFlushComplete();

    void onLocationAvailability(LocationAvailability locationAvailability);

    void onLocationResult(LocationResult locationResult);
}
