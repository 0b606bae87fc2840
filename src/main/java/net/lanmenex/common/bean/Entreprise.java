/*
 * Describes a company: its enterprise and entity codes, a numeric id, a name, a segment count, six
 * segment labels and a flag read through usesJobSegment. Gson fills each field from its
 * SerializedName key. equals and hashCode cover all twelve fields, so two instances with the same
 * id but different names are not equal. Every field can be replaced through a setter.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class Entreprise implements Serializable {
    @Expose @SerializedName("enterpriseCode") private String enterpriseCode;
    @Expose @SerializedName("entityCode") private String entityCode;
    @Expose @SerializedName("id") private int id;
    @Expose @SerializedName("name") private String name;
    /**
     * Nothing here ties nbSegmentUsed to how many of the six labels are non-null; a value of 2
     * with six labels set is accepted as it is.
     */
    @Expose @SerializedName("nbSegmentUsed") private int nbSegmentUsed;
    @Expose @SerializedName("segment1Label") private String segment1Label;
    @Expose @SerializedName("segment2Label") private String segment2Label;
    @Expose @SerializedName("segment3Label") private String segment3Label;
    @Expose @SerializedName("segment4Label") private String segment4Label;
    @Expose @SerializedName("segment5Label") private String segment5Label;
    @Expose @SerializedName("segment6Label") private String segment6Label;
    /**
     * As a primitive this reads false when not set; its accessor is usesJobSegment() rather than
     * an is-prefixed name.
     */
    @Expose @SerializedName("usesJobSegment") private boolean usesJobSegment;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Entreprise)) return false;
        Entreprise that = (Entreprise) o;
        // Primitives are compared with ==; the strings go through Objects.equals, so two null
        // labels match.
        return id == that.id && usesJobSegment == that.usesJobSegment && nbSegmentUsed == that.nbSegmentUsed && Objects.equals(entityCode, that.entityCode) && Objects.equals(enterpriseCode, that.enterpriseCode) && Objects.equals(name, that.name) && Objects.equals(segment1Label, that.segment1Label) && Objects.equals(segment2Label, that.segment2Label) && Objects.equals(segment3Label, that.segment3Label) && Objects.equals(segment4Label, that.segment4Label) && Objects.equals(segment5Label, that.segment5Label) && Objects.equals(segment6Label, that.segment6Label);
    }

    public String getEnterpriseCode() {
        return enterpriseCode;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNbSegmentUsed() {
        return nbSegmentUsed;
    }

    public String getSegment1Label() {
        return segment1Label;
    }

    public String getSegment2Label() {
        return segment2Label;
    }

    public String getSegment3Label() {
        return segment3Label;
    }

    public String getSegment4Label() {
        return segment4Label;
    }

    public String getSegment5Label() {
        return segment5Label;
    }

    public String getSegment6Label() {
        return segment6Label;
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, boxing the primitives, so equal
        // instances always share a hash.
        return Objects.hash(id, entityCode, enterpriseCode, name, usesJobSegment, nbSegmentUsed, segment1Label, segment2Label, segment3Label, segment4Label, segment5Label, segment6Label);
    }

    public void setEnterpriseCode(String enterpriseCode) {
        this.enterpriseCode = enterpriseCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNbSegmentUsed(int nbSegmentUsed) {
        this.nbSegmentUsed = nbSegmentUsed;
    }

    public void setSegment1Label(String segment1Label) {
        this.segment1Label = segment1Label;
    }

    public void setSegment2Label(String segment2Label) {
        this.segment2Label = segment2Label;
    }

    public void setSegment3Label(String segment3Label) {
        this.segment3Label = segment3Label;
    }

    public void setSegment4Label(String segment4Label) {
        this.segment4Label = segment4Label;
    }

    public void setSegment5Label(String segment5Label) {
        this.segment5Label = segment5Label;
    }

    public void setSegment6Label(String segment6Label) {
        this.segment6Label = segment6Label;
    }

    public void setUsesJobSegment(boolean usesJobSegment) {
        this.usesJobSegment = usesJobSegment;
    }

    public boolean usesJobSegment() {
        return usesJobSegment;
    }
}
