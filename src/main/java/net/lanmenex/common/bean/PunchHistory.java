package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Punch history value object, only the task name can be changed after creation
 */
public class PunchHistory implements Serializable {

    /**
     * Every field but taskName is final and set once through the private constructor, so instances
     * can only be made through Builder.
     */
    @Expose
    @SerializedName("event")
    private final PunchEventCode event;

    @Expose
    @SerializedName("latitude")
    private final double latitude;

    @Expose
    @SerializedName("longitude")
    private final double longitude;

    /**
     * The only mutable field; changing it never affects equals or hashCode.
     */
    @Expose
    @SerializedName("taskName")
    private String taskName;

    @Expose
    @SerializedName("timestamp")
    private final long timestamp;

    @Expose
    @SerializedName("unit")
    private final String unitName;

    public PunchEventCode getEvent() {
        return event;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTaskName() {
        return taskName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PunchHistory that = (PunchHistory) o;

        // Identity is the timestamp alone: two punches with the same timestamp are equal even if
        // event, position, unit or task differ, so a HashSet keeps only one of them.
        return timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones; for timestamp 4294967301 (high word 1, low
        // word 5) the result is 1 ^ 5 = 4.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    private PunchHistory(long timestamp, double latitude, double longitude, PunchEventCode event, String unitName, String taskName) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.event = event;
        this.unitName = unitName;
        this.taskName = taskName;
    }

    /**
     * A PunchHistory builder
     */
    public static class Builder {

        private PunchEventCode event;
        private double latitude;
        private double longitude;
        private String taskName;
        private long timestamp;
        private String unitName;

        /**
         * @return a new PunchHistory object
         */
        public PunchHistory build() {
            // Builds from whatever is set: a fresh builder yields timestamp 0, position 0,0 and
            // null event, unit and task. The builder keeps its values, so repeated calls give
            // equal objects.
            return new PunchHistory(timestamp, latitude, longitude, event, unitName, taskName);
        }

        /**
         * Sets the event data
         * 
         * @param punch
         *                  the punch
         * @return the Builder itself
         */
        public Builder punch(Punch punch) {
            this.timestamp = punch.getTimestamp();
            this.latitude = punch.getLatitude();
            this.longitude = punch.getLongitude();
            this.event = punch.getEvent();
            // A punch without a unit gets an empty unit name rather than null; a null punch throws
            // NullPointerException.
            this.unitName = punch.getUnit() == null ? "" : punch.getUnit().getName();
            this.taskName = punch.getTaskName();
            return this;
        }

        /**
         * Sets the event data without a position
         * 
         * @param timestamp
         *                        the timestamp of the event
         * @param punchEventCode
         *                        the event
         * @param unitName
         *                        the name of the current unit
         * @return the Builder itself
         */
        public Builder punchLog(long timestamp, PunchEventCode punchEventCode, String unitName) {
            this.timestamp = timestamp;
            // A missing position is stored as latitude and longitude 0.
            latitude = 0;
            longitude = 0;
            this.event = punchEventCode;
            // taskName is not touched here, so it keeps any value set earlier on this builder, or
            // null on a fresh one.
            this.unitName = unitName;
            return this;
        }

        /**
         * Sets the event data without a position
         * 
         * @param timestamp
         *                        the timestamp of the event
         * @param punchEventCode
         *                        the event
         * @param unitName
         *                        the name of the current unit
         * @param taskName
         *                        the name of the current task
         * @return the Builder itself
         */
        public Builder punchLog(long timestamp, PunchEventCode punchEventCode, String unitName, String taskName) {
            this.timestamp = timestamp;
            latitude = 0;
            longitude = 0;
            this.event = punchEventCode;
            this.unitName = unitName;
            this.taskName = taskName;
            return this;
        }
    }
}
