/*
 * Shows one timesheet passed in the launching Intent under "element". onCreate reads it and, if it
 * is missing, shows a toast and finishes. Otherwise it builds the date, time and day-time formats,
 * and showTimesheet fills the date and shift views. showTimesheet then rebuilds the details layout
 * with rows for state, division, job, type, breaks and total. Back and toolbar navigation return
 * code 1 with refresh-needed false.
 */
package net.lanmenex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.timesheet.FTempsType;
import net.lanmenex.common.bean.timesheet.Timesheet;
import net.lanmenex.common.util.Utils;

public class TimesheetDetailsActivity extends DetailsBaseActivity {

    private Timesheet timesheet;

    private final String tag = this.getClass().getName();

    private SimpleDateFormat dateFormat;

    @Override
    public void onBackPressed() {
        Log.d(tag, "onBackPressed");
        final Intent intent = new Intent();
        intent.putExtra("refresh-needed", false);
        setResult(1, intent);
        super.onBackPressed();
    }

    private void showShiftTimes(Timesheet timesheet, TextView shiftStartView, TextView shiftEndView) {
        // Passes both shift times, together with the event date, to the base class's
        // showTimeRange.
        showTimeRange(shiftStartView, timesheet.getShiftStart(), shiftEndView, timesheet.getShiftEnd(), timesheet.getEventDate());
    }

    protected void showTimesheet(Timesheet timesheet) {
        // A null event date leaves the date view as the layout defines it, instead of formatting
        // null.
        if (timesheet.getEventDate() != null) {
            TextView tv = findViewById(R.id.eventDate);
            tv.setText(dateFormat.format(timesheet.getEventDate()));
        }

        TextView shiftStartView = findViewById(R.id.shiftStart);
        TextView shiftEndView = findViewById(R.id.shiftEnd);
        showShiftTimes(timesheet, shiftStartView, shiftEndView);

        LinearLayout linearLayout1 = findViewById(R.id.timesheet_details_layout);
        // Clearing first makes a rebuild replace the rows rather than append to them.
        linearLayout1.removeAllViews();

        // The state comes from a boolean: approved maps to APPROVED and anything else to
        // WAITING_APPROVAL, so no other state can appear here.
        linearLayout1.addView(createStateView(getResources().getText(R.string.state), timesheet.isApproved() ? ApprovalState.APPROVED : ApprovalState.WAITING_APPROVAL));
        linearLayout1.addView(createFieldView(R.string.division, timesheet.getDivisionName()));
        linearLayout1.addView(createFieldView(R.string.job, timesheet.getJob() == null ? "" : timesheet.getJob()));
        linearLayout1.addView(createFieldView(R.string.timesheet_ftemps_type, this.getResources().getText(FTempsType.textResourceId(timesheet.getType())).toString()));

        // Two positive meals give one double row. One positive meal gives a single row under the
        // lunch_break label, showing whichever value is set. No positive meal gives no row. E.g. 0
        // and 45 minutes produce one lunch_break row showing meal 2's duration.
        if (timesheet.getMeal1DurationInMin() > 0 && timesheet.getMeal2DurationInMin() > 0) {
            linearLayout1.addView(createDoubleFieldView(getResources().getString(R.string.lunch_break),
                    Utils.getHHmmStringFromMinutes(timesheet.getMeal1DurationInMin()),
                    getResources().getString(R.string.lunch_break_2),
                    Utils.getHHmmStringFromMinutes(timesheet.getMeal2DurationInMin())));
        } else if (timesheet.getMeal1DurationInMin() > 0 || timesheet.getMeal2DurationInMin() > 0) {
            String value;
            if (timesheet.getMeal1DurationInMin() > 0) {
                value = Utils.getHHmmStringFromMinutes(timesheet.getMeal1DurationInMin());
            } else {
                value = Utils.getHHmmStringFromMinutes(timesheet.getMeal2DurationInMin());
            }
            linearLayout1.addView(createFieldView(R.string.lunch_break, value));
        }

        // Punched breaks follow the same three cases; the single-row case uses the punched_break_1
        // label even when only break 2 is set.
        if (timesheet.getPunchedBreak1DurationInMin() > 0 && timesheet.getPunchedBreak2DurationInMin() > 0) {
            linearLayout1.addView(createDoubleFieldView(getResources().getString(R.string.punched_break_1),
                    Utils.getHHmmStringFromMinutes(timesheet.getPunchedBreak1DurationInMin()),
                    getResources().getString(R.string.punched_break_2),
                    Utils.getHHmmStringFromMinutes(timesheet.getPunchedBreak2DurationInMin())));
        } else if (timesheet.getPunchedBreak1DurationInMin() > 0 || timesheet.getPunchedBreak2DurationInMin() > 0) {
            String value;
            if (timesheet.getPunchedBreak1DurationInMin() > 0) {
                value = Utils.getHHmmStringFromMinutes(timesheet.getPunchedBreak1DurationInMin());
            } else {
                value = Utils.getHHmmStringFromMinutes(timesheet.getPunchedBreak2DurationInMin());
            }
            linearLayout1.addView(createFieldView(R.string.punched_break_1, value));
        }

        // The total row is added in every case, including a total of zero.
        linearLayout1.addView(createFieldView(R.string.total_duration,
                Utils.getHHmmStringFromMinutes(timesheet.getTotalDurationInMin())));
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_timesheet_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("element")) {
            this.timesheet = (Timesheet)extras.getSerializable("element");
        } else {
            Toast.makeText(getApplicationContext(), R.string.err_communication_err, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        String timeFormat = Utils.getDefaultTimeFormat(getBaseContext());
        // Locale-aware full date used for the event date view.
        dateFormat = new SimpleDateFormat("EEE d MMMM yyyy", getResources().getConfiguration().locale);

        this.setTimeFormat(new SimpleDateFormat(timeFormat));
        // Prefixes the day and month to the time pattern; e.g. a time pattern of HH:mm gives "d
        // MMMM HH:mm".
        this.setDayTimeFormat(new SimpleDateFormat("d MMMM " + timeFormat));

        this.setContentView(R.layout.activity_timesheet_detail);

        this.showTimesheet(this.timesheet);

        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected : up to parent activity ");
        final Intent intent = new Intent();
        intent.putExtra("refresh-needed", false);
        setResult(1, intent);
        return super.onOptionsItemSelected(item);
    }
}
