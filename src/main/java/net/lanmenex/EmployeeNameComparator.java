/*
 * Orders EmployeePackets by the name Utils.nameDisplay builds, ascending by String.compareTo, and
 * places packets that lack an employee last. ScheduleActivity sorts its subordinate list with it
 * before that list is shown or searched.
 */
package net.lanmenex;

import java.util.Comparator;

import net.lanmenex.common.bean.EmployeePacket;
import net.lanmenex.common.util.Utils;

class EmployeeNameComparator implements Comparator
{
    final ScheduleActivity activity;
    EmployeeNameComparator(ScheduleActivity activity)
    {
        this.activity = activity;
    }

    public int compareByName(EmployeePacket o1, EmployeePacket o2)
    {
        // A null packet or employee sorts after every named one and equal to another null.
        boolean n1 = o1 == null || o1.getEmployee() == null;
        boolean n2 = o2 == null || o2.getEmployee() == null;
        if (!n1 && !n2)
            return (Utils.nameDisplay(o1.getEmployee()).compareTo(Utils.nameDisplay(o2.getEmployee())));
        else
            return n1 == n2 ? 0 : (n1 ? 1 : -1);
    }

    @Override
    public int compare(Object a, Object b)
    {
        // This is a raw Comparator, so an element of any other type fails this cast with
        // ClassCastException.
        return compareByName((EmployeePacket) a, (EmployeePacket) b);
    }
}
