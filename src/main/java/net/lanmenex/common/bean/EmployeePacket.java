package net.lanmenex.common.bean;

import X2.a_2;
import X2.c_2;

import java.io.Serializable;

/**
 * Pairs an Employee with its EmployePrefAppel. Either one stays null until set.
 */
public class EmployeePacket implements Serializable {

    @a_2 @c_2("employe") private Employee employee;
    @a_2 @c_2("prefAppel") private EmployePrefAppel prefAppel;

    public Employee getEmployee() {
        return employee;
    }

    public EmployePrefAppel getPrefAppel() {
        return prefAppel;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public void setPrefAppel(EmployePrefAppel prefAppel) {
        this.prefAppel = prefAppel;
    }
}
