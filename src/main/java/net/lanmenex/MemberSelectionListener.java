/*
 * Keeps the add-members screen's selectedEmployees in step with the checked rows, and shows the
 * add button only while at least one employee is selected.
 */
package net.lanmenex;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import java.util.List;

import net.lanmenex.common.bean.Employee;

class MemberSelectionListener implements AdapterView.OnItemClickListener
{
    final ChatroomAddMembersActivity activity;
    final List/*<Employee>*/         employees;

    MemberSelectionListener (ChatroomAddMembersActivity activity, List/*<Employee>*/ employees)
    {
        this.activity  = activity;
        this.employees = employees;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // In multiple-choice mode the list flips the row's checked state before calling this
        // listener, so isChecked gives the new state.
        if (view instanceof CheckedTextView)
        {
            CheckedTextView ctv = (CheckedTextView) view;
            try
            {
                // Position i indexes the same list the adapter shows, so checking a row and later
                // unchecking it adds and then removes the same employee.
                if (ctv.isChecked())
                    activity.selectedEmployees.add((Employee) employees.get(i));
                else
                {
                    Employee employee = (Employee) employees.get(i);
                    activity.selectedEmployees.remove(employee);
                }
            }
            catch (Exception ignored)
            {
            }

            // For example, checking two rows and then unchecking one leaves a size of 1, so the
            // button stays visible.
            if (activity.selectedEmployees.size() > 0)
                activity.addButton.setVisibility(View.VISIBLE);
            else
                activity.addButton.setVisibility(View.GONE);
        }
    }
}
