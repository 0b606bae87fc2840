package crashlytics.nativebridge;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import deferred.DeferredProvider;
import deferred.DeferredValue;
import session.SessionConfig;
import session.SessionFileInfo;

/**
 * Forwards to the native crash component once the provider supplies it. Until then, queries answer
 * as if there is no native data.
 */
public final class DeferredNativeCrashBridge implements NativeCrashBridge {
    /**
     * Returned before the native component arrives, so callers get an object whose getters all
     * return null rather than a null SessionFiles.
     */
    private static final SessionFiles EMPTY_SESSION_FILES = new EmptySessionFiles();
    private final DeferredProvider deferredBridgeProvider;
    /**
     * Set once from the provider callback and read without a lock; the AtomicReference makes that
     * write visible to other threads.
     */
    private final AtomicReference nativeBridge = new AtomicReference<>(null);

    public DeferredNativeCrashBridge(DeferredProvider deferredProvider) {
        this.deferredBridgeProvider = deferredProvider;
        deferredProvider.whenAvailable(deferredValue -> onNativeComponentAvailable(deferredValue));
    }

    private static final class EmptySessionFiles implements SessionFiles {
        @Override
        public File getBinaryImagesFile() {
            return null;
        }

        @Override
        public File getDeviceFile() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public SessionFileInfo.Details getSessionDetails() {
            return null;
        }

        @Override
        public File getOsFile() {
            return null;
        }

        @Override
        public File getSessionFile() {
            return null;
        }

        @Override
        public File getUserFile() {
            return null;
        }

        private EmptySessionFiles() {
        }
    }

    private void onNativeComponentAvailable(DeferredValue deferredValue) {
        CrashlyticsLogger.getInstance().debug("Crashlytics native component now available.");
        this.nativeBridge.set((NativeCrashBridge) deferredValue.get());
    }

    /**
     * Unlike the query methods, opening a session is queued on the provider, so it runs once the
     * component is available rather than being dropped.
     */
    private static void openNativeSession(String sessionId, String sessionLabel, long timestamp, SessionConfig sessionConfig, DeferredValue deferredValue) {
        ((NativeCrashBridge) deferredValue.get()).openSession(sessionId, sessionLabel, timestamp, sessionConfig);
    }

    @Override
    public SessionFiles getSessionFiles(String sessionId) {
        // Reads the reference once, so the null check and the call use the same instance.
        NativeCrashBridge nativeCrashBridge = (NativeCrashBridge) this.nativeBridge.get();
        return nativeCrashBridge == null ? EMPTY_SESSION_FILES : nativeCrashBridge.getSessionFiles(sessionId);
    }

    @Override
    public boolean hasCrashDataForSession(String sessionId) {
        NativeCrashBridge nativeCrashBridge = (NativeCrashBridge) this.nativeBridge.get();
        // False until the native component is available.
        return nativeCrashBridge != null && nativeCrashBridge.hasCrashDataForSession(sessionId);
    }

    @Override
    public boolean hasNativeSession() {
        NativeCrashBridge nativeCrashBridge = (NativeCrashBridge) this.nativeBridge.get();
        return nativeCrashBridge != null && nativeCrashBridge.hasNativeSession();
    }

    @Override
    public void openSession(String sessionId, String sessionLabel, long timestamp, SessionConfig sessionConfig) {
        CrashlyticsLogger.getInstance().info("Deferring native open session: " + sessionId);
        this.deferredBridgeProvider.whenAvailable(deferredValue -> openNativeSession(sessionId, sessionLabel, timestamp, sessionConfig, deferredValue));
    }
}
