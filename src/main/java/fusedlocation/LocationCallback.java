/*
 * Base class for location update receivers: subclasses must handle results, while availability
 * changes are ignored unless overridden.
 */
package fusedlocation;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult locationResult);

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
