/*
 * Stands in for a native crash component that arrives later through a Deferred. The constructor
 * registers a callback that stores the component in an atomic reference once it is delivered.
 * Until then the query methods answer false, or hand back a provider whose getters return null.
 * Opening a session does not read that reference; it is queued on the Deferred instead, so a
 * session prepared before the component arrives is still opened on it afterwards.
 */
package crashlytics.nativebridge;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent;
import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.NativeSessionFileProvider;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public final class DeferredNativeCrashBridge implements CrashlyticsNativeComponent {
    /**
     * Returned before the native component arrives, so callers get an object whose getters all
     * return null rather than a null NativeSessionFileProvider.
     */
    private static final NativeSessionFileProvider EMPTY_SESSION_FILES = new EmptySessionFiles();
    private final Deferred deferredBridgeProvider;
    /**
     * Stays null until onNativeComponentAvailable runs; the atomic reference lets query methods on
     * other threads see the stored component.
     */
    private final AtomicReference nativeBridge = new AtomicReference<>(null);

    public DeferredNativeCrashBridge(Deferred deferredProvider) {
        this.deferredBridgeProvider = deferredProvider;
        // Subscribing in the constructor means the stored component becomes visible to every query
        // method below as soon as the Deferred delivers it.
        deferredProvider.whenAvailable(deferredValue -> onNativeComponentAvailable(deferredValue));
    }

    private static final class EmptySessionFiles implements NativeSessionFileProvider {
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
        public CrashlyticsReport.ApplicationExitInfo getApplicationExitInto() {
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
        public File getAppFile() {
            return null;
        }

        @Override
        public File getMinidumpFile() {
            return null;
        }

        private EmptySessionFiles() {
        }
    }

    private void onNativeComponentAvailable(Provider deferredValue) {
        Logger.getLogger().d("Crashlytics native component now available.");
        // Casts the Provider's value, so a value that is not a CrashlyticsNativeComponent would
        // throw ClassCastException here.
        this.nativeBridge.set((CrashlyticsNativeComponent) deferredValue.get());
    }

    /**
     * Runs only from the whenAvailable callback in prepareNativeSession, once the Provider exists,
     * and forwards the captured arguments unchanged.
     */
    private static void openNativeSession(String sessionId, String sessionLabel, long timestamp, StaticSessionData sessionConfig, Provider deferredValue) {
        ((CrashlyticsNativeComponent) deferredValue.get()).prepareNativeSession(sessionId, sessionLabel, timestamp, sessionConfig);
    }

    @Override
    public NativeSessionFileProvider getSessionFileProvider(String sessionId) {
        // Reads the reference once into a local, so the null check and the call use the same value
        // even if another thread stores the component in between.
        CrashlyticsNativeComponent nativeCrashBridge = (CrashlyticsNativeComponent) this.nativeBridge.get();
        // Before the component arrives this returns the shared EMPTY_SESSION_FILES, so callers
        // must still cope with null files.
        return nativeCrashBridge == null ? EMPTY_SESSION_FILES : nativeCrashBridge.getSessionFileProvider(sessionId);
    }

    @Override
    public boolean hasCrashDataForSession(String sessionId) {
        CrashlyticsNativeComponent nativeCrashBridge = (CrashlyticsNativeComponent) this.nativeBridge.get();
        // With no component yet, no crash data is reported: the expression short-circuits to false
        // before calling anything.
        return nativeCrashBridge != null && nativeCrashBridge.hasCrashDataForSession(sessionId);
    }

    @Override
    public boolean hasCrashDataForCurrentSession() {
        CrashlyticsNativeComponent nativeCrashBridge = (CrashlyticsNativeComponent) this.nativeBridge.get();
        return nativeCrashBridge != null && nativeCrashBridge.hasCrashDataForCurrentSession();
    }

    @Override
    public void prepareNativeSession(String sessionId, String sessionLabel, long timestamp, StaticSessionData sessionConfig) {
        Logger.getLogger().i("Deferring native open session: " + sessionId);
        // Goes through the Deferred rather than nativeBridge, so an open requested while the
        // component is absent is not dropped; the lambda holds the arguments until delivery.
        this.deferredBridgeProvider.whenAvailable(deferredValue -> openNativeSession(sessionId, sessionLabel, timestamp, sessionConfig, deferredValue));
    }
}
