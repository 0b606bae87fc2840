package net.lanmenex.common.bean;

import X2.a_2;
import X2.c_2;

import java.io.Serializable;
import java.util.Objects;

/**
 * name is left out of equals and hashCode, so fences that differ only by name compare equal and
 * hash alike.
 */
public class GeoFence implements Serializable {
    @a_2
    @c_2("name")
    private String name;

    /**
     * Starts as true on construction.
     */
    @a_2
    @c_2("active")
    private boolean active = true;

    @a_2
    @c_2("radiusInMeter")
    private double radiusInMeter;

    @a_2
    @c_2("lat")
    private double latitude;

    @a_2
    @c_2("long")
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoFence)) return false;
        GeoFence geoFence = (GeoFence) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
        // boxed doubles hashed below.
        return active == geoFence.active && Double.compare(geoFence.latitude, latitude) == 0 && Double.compare(geoFence.longitude, longitude) == 0 && Double.compare(geoFence.radiusInMeter, radiusInMeter) == 0;
    }


    @Override
    public int hashCode() {
        return Objects.hash(active, latitude, longitude, radiusInMeter);
    }
}
