package locationinternal;

import fusedlocation.LocationSettingsApi;

/**
 * The shared LocationServices.settingsApi instance.
 */
public class LocationSettingsImpl implements LocationSettingsApi {
}
