package fusedlocation;

import android.location.Location;

import com.google.android.gms.location.LocationAvailability;

import apiclient.LocationQuery;

/**
 * Synchronous lookups of availability and last known location for a given query.
 */
public interface LocationLookup {
    LocationAvailability getLocationAvailability(LocationQuery locationQuery);

    Location getLastLocation(LocationQuery locationQuery);
}
