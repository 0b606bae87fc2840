/*
 * Registers a rollouts listener built from the given UserMetadata, to run once the deferred
 * provider delivers its value.
 */
package crashlytics.nativebridge;

import deferred.DeferredProvider;
import deferred.DeferredValue;

import metadata.UserMetadata;

public class RolloutsNotifier {
    private final DeferredProvider deferredRegistrar;

    public RolloutsNotifier(DeferredProvider deferredProvider) {
        this.deferredRegistrar = deferredProvider;
    }

    private static void notifyListener(RolloutsListener rolloutsListener, DeferredValue deferredValue) {
        android.support.v4.media.session.ValueCheck.check(deferredValue.get());
        throw null;
    }

    public void registerRolloutsListener(UserMetadata userMetadata) {
        // Null metadata is only logged as a warning, not thrown, so the caller carries on with no
        // listener registered.
        if (userMetadata == null) {
            CrashlyticsLogger.getInstance().warn("Didn't successfully register with UserMetadata for rollouts listener");
        } else {
            final RolloutsListener rolloutsListener = new RolloutsListener(userMetadata);
            this.deferredRegistrar.whenAvailable(deferredValue -> notifyListener(rolloutsListener, deferredValue));
        }
    }
}
