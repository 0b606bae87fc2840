/*
 * Holds static entry points for location features: shared lookup, location source and settings
 * instances, plus the Api object taken from FusedLocationClientImpl, all created once when the
 * class initializes.
 */
package fusedlocation;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

import locationinternal.FusedLocationClientImpl;
import locationinternal.LocationLookupImpl;
import locationinternal.LocationSettingsImpl;
import locationinternal.LocationSourceImpl;

public abstract class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> DEFAULT_LOCATION_QUERY;
    public static final LocationLookup locationLookup;
    public static final LocationSource locationSource;
    public static final LocationSettingsApi settingsApi;

    static {
        DEFAULT_LOCATION_QUERY = FusedLocationClientImpl.DEFAULT_QUERY;
        locationLookup = new LocationLookupImpl();
        locationSource = new LocationSourceImpl();
        settingsApi = new LocationSettingsImpl();
    }

    public static FusedLocationClient getFusedLocationClient(Activity activity) {
        // Builds a new client on every call rather than caching one per Activity.
        return new FusedLocationClientImpl(activity);
    }
}
