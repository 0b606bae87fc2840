/*
 * Holds one circular geofence that Gson reads from or writes to JSON: a name, an active flag, a
 * centre in latitude and longitude, and a radius in meters. Only getters are shown, so values come
 * from deserialization or the field defaults.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class GeoFence implements Serializable {
    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Starts as true when the object is built through its constructor.
     */
    @Expose
    @SerializedName("active")
    private boolean active = true;

    @Expose
    @SerializedName("radiusInMeter")
    private double radiusInMeter;

    @Expose
    @SerializedName("lat")
    private double latitude;

    /**
     * The JSON key is "long", not "longitude".
     */
    @Expose
    @SerializedName("long")
    private double longitude;


    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public double getRadiusInMeter() {
        return radiusInMeter;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Equality compares the active flag, centre and radius with Double.compare, so NaN equals NaN
     * and 0.0 differs from -0.0. The name is ignored, and hashCode uses the same four fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoFence)) return false;
        GeoFence geoFence = (GeoFence) o;
        return active == geoFence.active && Double.compare(geoFence.latitude, latitude) == 0 && Double.compare(geoFence.longitude, longitude) == 0 && Double.compare(geoFence.radiusInMeter, radiusInMeter) == 0;
    }


    @Override
    public int hashCode() {
        return Objects.hash(active, latitude, longitude, radiusInMeter);
    }
}
