/*
 * Fills one timesheet list row with the event date, the job label, the total duration in HH:mm and
 * an approval badge. The date uses the owning activity's displayDateFormat, and the type text and
 * badge style come from its resources.
 */
package net.lanmenex;

import app.ui2.ApprovalStateStyler;
import app.ui2.ViewBinder;

import android.view.View;
import android.widget.TextView;

import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.timesheet.FTempsType;
import net.lanmenex.common.bean.timesheet.Timesheet;
import net.lanmenex.common.util.Utils;

class TimesheetItemViewBinder implements ViewBinder {

    final TimesheetListActivity activity;

    TimesheetItemViewBinder(TimesheetListActivity activity){
        this.activity=activity;
    }

    @Override
    public void bind(View row, Object o) {
        // The row object must be a Timesheet; any other type throws ClassCastException here.
        bindView(row, (Timesheet) o);
    }

    public void bindView(View row, Timesheet timesheet) {

        TextView dateTextView = (TextView) row.findViewById(R.id.timesheet_item_date);
        dateTextView.setText(activity.displayDateFormat.format(timesheet.getEventDate()));

        TextView jobTextView = (TextView) row.findViewById(R.id.timesheet_item_job);
        // A null job becomes an empty string, so a non-work entry with no job shows as " -
        // <type>".
        String jobName = timesheet.getJob() == null ? "" : timesheet.getJob();
        if (timesheet.getType() == FTempsType.TRAVAIL) {
            jobTextView.setText(jobName);
        } else {
            // Non-work types get the type description appended, e.g. job "Site A" with a training
            // type gives "Site A - <training text>"; if the resource lookup throws, the row falls
            // back to the job name alone.
            try {
                String typeDesc = activity.getResources().getText(FTempsType.textResourceId(timesheet.getType())).toString();
                jobTextView.setText(String.format("%s - %s", jobName, typeDesc));
            } catch (Exception e) {
                jobTextView.setText(jobName);
            }
        }

        String totalHoursStr = Utils.getHHmmStringFromMinutes(timesheet.getTotalDurationInMin());
        TextView totalTextView = (TextView) row.findViewById(R.id.timesheet_item_duration);
        totalTextView.setText(totalHoursStr);


        TextView approveTextView = (TextView) row.findViewById(R.id.timesheet_item_approved);
        // Only two states are ever shown: approved, or waiting for approval.
        if (timesheet.isApproved()) {
            ApprovalStateStyler.applyStyle(activity.getResources(), approveTextView, ApprovalState.APPROVED);
        } else {
            ApprovalStateStyler.applyStyle(activity.getResources(), approveTextView, ApprovalState.WAITING_APPROVAL);
        }

    }
}
