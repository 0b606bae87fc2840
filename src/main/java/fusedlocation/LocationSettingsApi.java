package fusedlocation;

/**
 * Type of the shared LocationServices.settingsApi instance. The app calls none of its operations,
 * so it declares none.
 */
public interface LocationSettingsApi {
}
