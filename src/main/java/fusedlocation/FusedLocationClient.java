/*
 * Declares fused location operations: starting and stopping callback-based updates on a given
 * Looper, flushing pending locations, and a current-location request tied to a CancellationToken.
 */
package fusedlocation;

import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import tasks.CancellationToken;
import tasks.LocationTask;

public interface FusedLocationClient {
    LocationTask requestLocationUpdates(LocationRequest locationRequest, LocationCallback locationCallback, Looper looper);

    LocationTask removeLocationUpdates(LocationCallback locationCallback);

    LocationTask flushLocations();

    LocationTask getCurrentLocation(int priority, CancellationToken cancellationToken);
}
