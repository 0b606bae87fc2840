package locationinternal;

import fusedlocation.LocationSource;

/**
 * The shared LocationServices.locationSource instance.
 */
public class LocationSourceImpl implements LocationSource {
}
