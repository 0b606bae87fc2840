package locationinternal;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import fusedlocation.FusedLocationClient;
import fusedlocation.LocationCallback;
import tasks.CancellationToken;
import tasks.LocationTask;

/**
 * FusedLocationClient over the platform LocationManager. High accuracy uses the GPS provider and
 * the other priorities the network provider; each falls back to the other one when its own is
 * off.
 */
public class FusedLocationClientImpl implements FusedLocationClient {
    public static final Api<Api.ApiOptions.NoOptions> DEFAULT_QUERY = com.google.android.gms.location.LocationServices.API;

    /** A cached fix at most this old answers getCurrentLocation at once. */
    private static final long MAX_CURRENT_LOCATION_AGE_MILLIS = 10 * 1000;
    /** getCurrentLocation answers null when no fix arrives within this delay. */
    private static final long CURRENT_LOCATION_TIMEOUT_MILLIS = 30 * 1000;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, CallbackListener> listeners = new HashMap<>();

    public FusedLocationClientImpl(Activity activity) {
        this.context = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers the callback for updates from the provider matching the request priority. A
     * callback already registered is moved to the new request. A null looper means the calling
     * thread's looper.
     */
    @Override
    public LocationTask requestLocationUpdates(LocationRequest locationRequest, LocationCallback locationCallback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
            }
        }
        LocationTask<Void> task = new LocationTask<>();
        String provider = chooseProvider(locationRequest.getPriority());
        if (provider == null) {
            // Nothing is on yet: listen where the priority points, so fixes come once it is
            // turned on.
            provider = preferredProvider(locationRequest.getPriority());
        }
        try {
            removeListener(locationCallback);
            CallbackListener listener = new CallbackListener(provider, locationCallback);
            locationManager.requestLocationUpdates(provider, locationRequest.getIntervalMillis(),
                    locationRequest.getMinUpdateDistanceMeters(), listener, looper);
            synchronized (listeners) {
                listeners.put(locationCallback, listener);
            }
            task.setResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            task.setException(e);
        }
        return task;
    }

    @Override
    public LocationTask removeLocationUpdates(LocationCallback locationCallback) {
        LocationTask<Void> task = new LocationTask<>();
        removeListener(locationCallback);
        task.setResult(null);
        return task;
    }

    /**
     * Asks every provider in use to deliver the fixes it still holds (API 31 and up; older
     * platforms deliver each fix as soon as it is computed).
     */
    @Override
    public LocationTask flushLocations() {
        LocationTask<Void> task = new LocationTask<>();
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                List<CallbackListener> registered;
                synchronized (listeners) {
                    registered = new ArrayList<>(listeners.values());
                }
                for (CallbackListener listener : registered) {
                    locationManager.requestFlush(listener.provider, listener, 0);
                }
            }
            task.setResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            task.setException(e);
        }
        return task;
    }

    /**
     * One fix from the provider matching the priority: a recent cached one, else the next one to
     * arrive. The result is null when location is off or no fix arrives within 30 s.
     */
    @Override
    public LocationTask getCurrentLocation(int priority, CancellationToken cancellationToken) {
        final LocationTask<Location> task = new LocationTask<>();
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            task.setException(new CancellationException("Location request cancelled"));
            return task;
        }
        String provider = chooseProvider(priority);
        if (provider == null) {
            task.setResult(null);
            return task;
        }
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                locationManager.getCurrentLocation(provider, null, context.getMainExecutor(), task::setResult);
                return task;
            }
            Location cached = locationManager.getLastKnownLocation(provider);
            if (cached != null && ageMillis(cached) <= MAX_CURRENT_LOCATION_AGE_MILLIS) {
                task.setResult(cached);
                return task;
            }
            SingleFix single = new SingleFix(task);
            locationManager.requestSingleUpdate(provider, single, Looper.getMainLooper());
            single.handler.postAtTime(() -> single.finish(null), single, SystemClock.uptimeMillis() + CURRENT_LOCATION_TIMEOUT_MILLIS);
        } catch (SecurityException | IllegalArgumentException e) {
            task.setException(e);
        }
        return task;
    }

    /**
     * Newest last known fix of the GPS and network providers, or null.
     */
    static Location lastKnownLocation(LocationManager locationManager) {
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider on this device: that provider has no fix.
            }
        }
        return newest;
    }

    static boolean isProviderOn(LocationManager locationManager, String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String preferredProvider(int priority) {
        return priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * The enabled provider for the priority, or null when both are off.
     */
    private String chooseProvider(int priority) {
        String preferred = preferredProvider(priority);
        String other = LocationManager.GPS_PROVIDER.equals(preferred) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (isProviderOn(locationManager, preferred)) {
            return preferred;
        }
        if (isProviderOn(locationManager, other)) {
            return other;
        }
        return null;
    }

    private void removeListener(LocationCallback locationCallback) {
        CallbackListener listener;
        synchronized (listeners) {
            listener = listeners.remove(locationCallback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    private static long ageMillis(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
    }

    /**
     * One-shot listener of getCurrentLocation before API 30: the first fix, the provider turning
     * off (null) or the timeout (null) completes the task.
     */
    private final class SingleFix implements LocationListener {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final LocationTask<Location> task;
        private boolean done;

        SingleFix(LocationTask<Location> task) {
            this.task = task;
        }

        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Old status callback; only a fix, the provider turning off or the timeout ends the
            // request.
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Still waiting for the fix.
        }

        @Override
        public void onProviderDisabled(String provider) {
            finish(null);
        }

        void finish(Location location) {
            if (done) {
                return;
            }
            done = true;
            handler.removeCallbacksAndMessages(this);
            locationManager.removeUpdates(this);
            task.setResult(location);
        }
    }

    /**
     * Forwards platform fixes and provider changes to one LocationCallback.
     */
    private static final class CallbackListener implements LocationListener {
        private final String provider;
        private final LocationCallback callback;

        CallbackListener(String provider, LocationCallback callback) {
            this.provider = provider;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onLocationChanged(List<Location> locations) {
            callback.onLocationResult(LocationResult.create(locations));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Old status callback; availability follows onProviderEnabled and onProviderDisabled.
        }

        // LocationAvailability has no public factory: zza is the "available" instance and zzb the
        // "unavailable" one.
        @Override
        public void onProviderEnabled(String provider) {
            callback.onLocationAvailability(LocationAvailability.zza);
        }

        @Override
        public void onProviderDisabled(String provider) {
            callback.onLocationAvailability(LocationAvailability.zzb);
        }
    }
}
