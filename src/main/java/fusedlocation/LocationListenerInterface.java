package fusedlocation;

import android.os.IInterface;

/**
 * Binder interface of the ILocationListener descriptor; the stub and the proxy implement it.
 */
public interface LocationListenerInterface extends IInterface {
}
