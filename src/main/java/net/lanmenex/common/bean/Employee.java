/*
 * Carries an employee's personal and contact details: birth date, names, language, phone numbers,
 * email, an availability note and a communication type. Gson maps each field to its SerializedName
 * key. communicationType has no SerializedName, so its JSON key is its own field name under Gson's
 * default naming. Identity rests on four fields only, the code, last name, first name and birth
 * date, shared by equals and hashCode. toString prints every field.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Employee implements Serializable {
    @Expose @SerializedName("bdate") private Date birthdate;
    @Expose @SerializedName("telCell") private String cell;
    @Expose @SerializedName("id") private String codeEmploye;
    @Expose @SerializedName("email") private String email;
    @Expose @SerializedName("fname") private String firstName;
    @Expose @SerializedName("lang") private Language langue;
    @Expose @SerializedName("lname") private String lastName;
    @Expose @SerializedName("tel1") private String tel1;
    @Expose @SerializedName("tel2") private String tel2;
    @Expose @SerializedName("noteDispo") private String noteDispo;
    @Expose private CommunicationType communicationType;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Employee)) return false;

        Employee employee = (Employee) o;

        // Each of these checks treats two nulls as a match, and a null against a non-null as a
        // mismatch. Phones, email, language, note and communication type are ignored, so two
        // records that differ only in email are equal.
        if (codeEmploye != null ? !codeEmploye.equals(employee.codeEmploye) : employee.codeEmploye != null)
            return false;
        if (lastName != null ? !lastName.equals(employee.lastName) : employee.lastName != null) return false;
        if (firstName != null ? !firstName.equals(employee.firstName) : employee.firstName != null) return false;
        // Date.equals compares the millisecond instants, so two birth dates on the same day but at
        // different times of day are not equal.
        return birthdate != null ? birthdate.equals(employee.birthdate) : employee.birthdate == null;

    }

    public Date getBirthdate() {
        return birthdate;
    }

    public String getCell() {
        return cell;
    }

    public String getCodeEmploye() {
        return codeEmploye;
    }

    public CommunicationType getCommunicationType() {
        return communicationType;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Language getLangue() {
        return langue;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNoteDispo() {
        return noteDispo;
    }

    public String getTel1() {
        return tel1;
    }

    public String getTel2() {
        return tel2;
    }

    @Override
    public int hashCode() {
        // Starts from the code's hash, or 0 for null, then folds in each further field as 31 times
        // the running result plus that field's hash. With all four fields null the result is 0.
        int result = codeEmploye != null ? codeEmploye.hashCode() : 0;
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (birthdate != null ? birthdate.hashCode() : 0);
        return result;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public void setCodeEmploye(String codeEmploye) {
        this.codeEmploye = codeEmploye;
    }

    public void setCommunicationType(CommunicationType communicationType) {
        this.communicationType = communicationType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLangue(Language langue) {
        this.langue = langue;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNoteDispo(String noteDispo) {
        this.noteDispo = noteDispo;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    @Override
    public String toString() {
        // Builds the text by concatenation, so a null field prints as null; the langue, birthdate
        // and communicationType values use their own toString.
        return "Employee{" +
                "codeEmploye='" + codeEmploye + '\'' +
                ", lastName='" + lastName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", langue=" + langue +
                ", tel1='" + tel1 + '\'' +
                ", tel2='" + tel2 + '\'' +
                ", cell='" + cell + '\'' +
                ", birthdate=" + birthdate +
                ", email='" + email + '\'' +
                ", noteDispo='" + noteDispo + '\'' +
                ", communicationType=" + communicationType +
                '}';
    }
}
