package net.lanmenex;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.memo.view.ScheduleItemBinder;
import app.ui2.ApprovalStateStyler;
import net.lanmenex.common.bean.ApprovalState;

/**
 * Base of the read-only detail screens. It keeps the time formats the screen chose and builds the
 * rows the screens add to their details container: a label over a value, two of them side by
 * side, the approval state, a date range, a time range and a titled list of lines.
 */
public abstract class DetailsBaseActivity extends BaseActivity {

    /**
     * Times on the reference day, e.g. "HH:mm".
     */
    private SimpleDateFormat timeFormat;

    /**
     * Times on another day than the reference day, e.g. "d MMMM HH:mm".
     */
    private SimpleDateFormat dayTimeFormat;

    /**
     * Formats a time against its reference day (time only on that day, day and time otherwise).
     */
    private ScheduleItemBinder scheduleBinder = new ScheduleItemBinder();

    /**
     * A detail layout's toolbar becomes the action bar, with the back arrow.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (findViewById(R.id.toolbar) != null) {
            setupDefaultToolbar();
        }
    }

    /**
     * Up leaves the screen as back does, so the screen reports the same result either way.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(SimpleDateFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    public SimpleDateFormat getDayTimeFormat() {
        return dayTimeFormat;
    }

    public void setDayTimeFormat(SimpleDateFormat dayTimeFormat) {
        this.dayTimeFormat = dayTimeFormat;
    }

    public ScheduleItemBinder getScheduleBinder() {
        return scheduleBinder;
    }

    public void setScheduleBinder(ScheduleItemBinder scheduleBinder) {
        this.scheduleBinder = scheduleBinder;
    }

    /**
     * A row with a label over a value.
     */
    protected View createFieldView(int labelResId, String value) {
        return createFieldView(getResources().getText(labelResId), value);
    }

    private View createFieldView(CharSequence label, CharSequence value) {
        View row = getLayoutInflater().inflate(R.layout.details_field_row, null);
        TextView labelView = row.findViewById(R.id.details_row_label);
        TextView valueView = row.findViewById(R.id.details_row_value);
        if (label == null) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setText(label);
        }
        valueView.setText(value);
        return row;
    }

    /**
     * Two label/value pairs side by side, e.g. the date and the duration of a request.
     */
    protected View createDoubleFieldView(String label1, String value1, String label2, String value2) {
        View row = getLayoutInflater().inflate(R.layout.details_double_field_row, null);
        ((TextView) row.findViewById(R.id.details_row_label)).setText(label1);
        ((TextView) row.findViewById(R.id.details_row_value)).setText(value1);
        ((TextView) row.findViewById(R.id.details_row_label2)).setText(label2);
        ((TextView) row.findViewById(R.id.details_row_value2)).setText(value2);
        return row;
    }

    /**
     * The approval state under its label, with the state's own text and colour.
     */
    protected View createStateView(CharSequence label, ApprovalState state) {
        View row = createFieldView(label, "");
        TextView valueView = row.findViewById(R.id.details_row_value);
        ApprovalStateStyler.style(getResources(), valueView, state);
        return row;
    }

    /**
     * A period from one date to another, both written with the given format. Inline, it is one
     * line ("begin Mon 3 June 2024 end Fri 7 June 2024"; without labels "08:00 - 12:00");
     * otherwise the two ends are shown side by side, each under its label.
     */
    protected View createDateRangeView(String fromLabel, Date from, String toLabel, Date to,
                                       SimpleDateFormat format, boolean inline) {
        String fromText = from == null ? "" : format.format(from);
        String toText = to == null ? "" : format.format(to);
        if (!inline) {
            return createDoubleFieldView(fromLabel, fromText, toLabel, toText);
        }
        StringBuilder text = new StringBuilder();
        if (fromLabel != null) {
            text.append(fromLabel).append(' ');
        }
        text.append(fromText);
        text.append(toLabel != null ? " " + toLabel + " " : " - ");
        text.append(toText);
        return createFieldView(null, text.toString());
    }

    /**
     * A time range under a label. Each end shows the time alone when it falls on the reference
     * day, the day and the time otherwise, and "???" when it is missing. The middle label, when
     * given, stands between the two ends ("09:00 to 17:00"), a dash otherwise ("09:00-17:00").
     */
    protected View createTimeRangeView(CharSequence label, Date start, CharSequence middleLabel,
                                       Date end, Date referenceDay) {
        StringBuilder text = new StringBuilder(formatTime(start, referenceDay));
        text.append(middleLabel != null ? " " + middleLabel + " " : "-");
        text.append(formatTime(end, referenceDay));
        return createFieldView(label, text.toString());
    }

    /**
     * Writes the start and the end of a range into two views, formatted as in
     * createTimeRangeView.
     */
    protected void showTimeRange(TextView startView, Date start, TextView endView, Date end,
                                 Date referenceDay) {
        startView.setText(formatTime(start, referenceDay));
        endView.setText(formatTime(end, referenceDay));
    }

    /**
     * A label followed by one line per entry.
     */
    protected View createGroupedListView(CharSequence label, List<String> lines) {
        View group = getLayoutInflater().inflate(R.layout.details_grouped_list_row, null);
        ((TextView) group.findViewById(R.id.details_row_label)).setText(label);
        LinearLayout container = group.findViewById(R.id.details_row_lines);
        for (String line : lines) {
            TextView lineView = (TextView) getLayoutInflater().inflate(R.layout.details_grouped_list_line, container, false);
            lineView.setText(line);
            container.addView(lineView);
        }
        return group;
    }

    private String formatTime(Date date, Date referenceDay) {
        return scheduleBinder.formatDay(date, referenceDay, "???", timeFormat, dayTimeFormat);
    }
}
