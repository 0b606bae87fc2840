package locationinternal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;

import fusedlocation.LocationLookup;

/**
 * Synchronous lookups on the platform LocationManager of the client's context.
 */
public class LocationLookupImpl implements LocationLookup {

    /**
     * Available while the GPS or the network provider is on.
     */
    @Override
    public LocationAvailability getLocationAvailability(GoogleApiClient locationQuery) {
        LocationManager locationManager = locationManager(locationQuery);
        boolean on = FusedLocationClientImpl.isProviderOn(locationManager, LocationManager.GPS_PROVIDER)
                || FusedLocationClientImpl.isProviderOn(locationManager, LocationManager.NETWORK_PROVIDER);
        // zza is the "available" instance, zzb the "unavailable" one.
        return on ? LocationAvailability.zza : LocationAvailability.zzb;
    }

    /**
     * Newest last known fix of the GPS and network providers, or null.
     */
    @Override
    public Location getLastLocation(GoogleApiClient locationQuery) {
        return FusedLocationClientImpl.lastKnownLocation(locationManager(locationQuery));
    }

    private static LocationManager locationManager(GoogleApiClient locationQuery) {
        return (LocationManager) locationQuery.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
