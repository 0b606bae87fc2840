/*
 * Serializable description of one survey: id, title, description, language, type, sort position,
 * owner name and the active, deletable and read-only flags, each mapped by Gson to a JSON key
 * equal to its field name. Equality and hashing use only part of these fields, so two surveys that
 * differ only in owner name or sort order count as equal and land in the same hash bucket.
 */
package net.lanmenex.common.bean.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class Survey implements Serializable {

    @Expose
    @SerializedName("active")
    private boolean active;

    @Expose
    @SerializedName("canBeDeleted")
    private boolean canBeDeleted;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("ownerFullName")
    private String ownerFullName;

    /**
     * Kept as a long here, while SurveyQuestion and SurveyAnswerChoice keep their sort positions
     * as int.
     */
    @Expose
    @SerializedName("sortOrder")
    private long sortOrder;

    @Expose
    @SerializedName("surveyType")
    private SurveyType surveyType;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * Explicitly false, which is also the boolean default, so an instance on which setReadonly is
     * never called reports false.
     */
    @Expose
    @SerializedName("readonly")
    private boolean readonly = false;

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public SurveyType getSurveyType() {
        return surveyType;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCanBeDeleted() {
        return canBeDeleted;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCanBeDeleted(boolean canBeDeleted) {
        this.canBeDeleted = canBeDeleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSurveyType(SurveyType surveyType) {
        this.surveyType = surveyType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Survey)) return false;
        Survey survey = (Survey) o;
        // Compares id, the three flags, title, description, language and surveyType, and ignores
        // ownerFullName and sortOrder. Strings go through Objects.equals, so two nulls match.
        // surveyType uses == because each enum constant is a single instance, and two null types
        // also match.
        return id == survey.id &&
                active == survey.active &&
                canBeDeleted == survey.canBeDeleted &&
                readonly == survey.readonly &&
                Objects.equals(title, survey.title) &&
                Objects.equals(description, survey.description) &&
                Objects.equals(language, survey.language) &&
                surveyType == survey.surveyType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eight fields that equals compares, which keeps equal surveys at equal
        // hashes; a field added to one method has to be added to the other.
        return Objects.hash(id, title, description, active, language, canBeDeleted, readonly, surveyType);
    }
}
