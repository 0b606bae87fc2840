/*
 * Bundles the periodic availabilities and the one-off special events into one Gson-mapped object,
 * with the two lists serialized under the keys periodicAvailabilities and specialEvents. Equality
 * and hashing delegate to the lists, and through them to each element's own equals and hashCode.
 */
package net.lanmenex.common.bean.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AvailabilityAggregation implements Serializable{
    @Expose
    @SerializedName("periodicAvailabilities")
    private List<PeriodicAvailabilitiesDetails> periodicAvailabilities;
    @Expose
    @SerializedName("specialEvents")
    private List<SpecialEvent> specialEvents;

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof AvailabilityAggregation ) ) return false;

        final AvailabilityAggregation that = (AvailabilityAggregation) o;

        // List equality depends on order, so the same two details in swapped order make the
        // aggregations unequal. A null list equals only another null list, not an empty one.
        if ( periodicAvailabilities != null ? !periodicAvailabilities.equals( that.periodicAvailabilities ) : that.periodicAvailabilities != null ) return false;
        return specialEvents != null ? specialEvents.equals( that.specialEvents ) : that.specialEvents == null;
    }

    public List<PeriodicAvailabilitiesDetails> getPeriodicAvailabilities() {
        return periodicAvailabilities;
    }

    public List<SpecialEvent> getSpecialEvents() {
        return specialEvents;
    }

    @Override
    public int hashCode() {
        // A null list counts as 0, so an aggregation with both lists null hashes to 31 * 0 + 0 =
        // 0.
        int result = periodicAvailabilities != null ? periodicAvailabilities.hashCode() : 0;
        result = 31 * result + ( specialEvents != null ? specialEvents.hashCode() : 0 );
        return result;
    }

    public void setPeriodicAvailabilities(List<PeriodicAvailabilitiesDetails> periodicAvailabilities) {
        this.periodicAvailabilities = periodicAvailabilities;
    }

    public void setSpecialEvents( List<SpecialEvent> specialEvents) {
        this.specialEvents = specialEvents;
    }

    @Override
    public String toString() {
        return "AvailabilityAggregation{" +
                "periodicAvailabilities=" + periodicAvailabilities +
                ", specialEvents=" + specialEvents +
                '}';
    }
}
