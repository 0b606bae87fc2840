/*
 * Fills one vacation-request row: the start date, an inclusive day count and the approval state.
 * The day count is worked out in one of two ways depending on the Android API level. The formatter
 * and resources come from the owning activity, which registers this binder for the row's root
 * view.
 */
package net.lanmenex;

import app.ui2.ApprovalStateStyler;
import app.ui2.ViewBinder;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.lanmenex.common.bean.ApprovableVacationRequest;

class RequestRowBinder implements ViewBinder {
    final VacationStatusActivity activity;

    RequestRowBinder(VacationStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bind(View v, Object obj) {
        this.bindRow(v, (ApprovableVacationRequest) obj);
    }

    public void bindRow(View v, ApprovableVacationRequest obj) {
        // Stays 0 if a date is null and the catch below fires, so such a row shows a count of 1.
        long daysBetween = 0;
        try {
            // java.time is used only from API 26; older devices use the Calendar arithmetic below.
            if (Build.VERSION.SDK_INT >= 26) {
                LocalDate dateBefore = obj.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate dateAfter = obj.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                daysBetween = ChronoUnit.DAYS.between(dateBefore, dateAfter);
                Log.d(activity.logTag, "daysBetween:" + daysBetween);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(obj.getStartDate());
                // Pinning the start to 10:00 and the end one hour later keeps the gap just above
                // whole days. The truncating conversion then still counts a 23-hour day as a full
                // day.
                cal.set(Calendar.HOUR_OF_DAY, 10);
                cal.set(Calendar.MINUTE, 0);
                Calendar end = Calendar.getInstance();
                end.setTime(obj.getEndDate());
                end.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
                end.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                long diff = end.getTimeInMillis() - cal.getTimeInMillis();
                // Truncates toward zero: Monday 10:00 to Friday 11:00 is 4 days and 1 hour, which
                // gives 4.
                daysBetween = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                Log.d(activity.logTag, "in min:" + diff / 1000 / 60 + "in hours" + diff / 1000 / 60 / 60);
                Log.d(activity.logTag, "daysBetween:" + daysBetween);
            }
        } catch (NullPointerException e) {
        }
        TextView tracking = (TextView) v.findViewById(R.id.req_vac_date_Reason);
        String txt = activity.dateFormat.format(obj.getStartDate());
        tracking.setText(txt);
        TextView nbDays = (TextView) v.findViewById(R.id.req_vac_date_days);
        // The +1 makes the count inclusive: a single-day request (start equals end) shows 1, and
        // Monday to Friday shows 5.
        nbDays.setText("" + ((int) daysBetween + 1));
        TextView status = (TextView) v.findViewById(R.id.req_vac_date_Status);
        // A null state blanks the text instead of styling it.
        if (obj.getApprovalState() != null) {
            ApprovalStateStyler.style(activity.getResources(), status, obj.getApprovalState());
        } else {
            status.setText("");
        }
    }
}
