/*
 * Queries location availability and the last known location, each run against a GoogleApiClient.
 */
package fusedlocation;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;

public interface LocationLookup {
    LocationAvailability getLocationAvailability(GoogleApiClient locationQuery);

    Location getLastLocation(GoogleApiClient locationQuery);
}
