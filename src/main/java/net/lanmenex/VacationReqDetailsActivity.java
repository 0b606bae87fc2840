/*
 * Displays a read-only view of one vacation request passed in as a serialized extra: its approval
 * state, its start and end dates, optionally the start and end times, and the requester's note.
 * onCreate reads the request, builds the date and time formats, sets the layout and then fills it
 * through showRequestDetails. That call must come after setContentView because it looks up the
 * layout's container. Leaving through back or the toolbar returns RESULT_FIRST_USER with
 * refresh-needed set to false.
 */
package net.lanmenex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.lanmenex.common.bean.ApprovableVacationRequest;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class VacationReqDetailsActivity extends DetailsBaseActivity {

    private final String logTag = this.getClass().getName();

    private ApprovableVacationRequest request;
    private SimpleDateFormat dateFormat;

    /**
     * Taken from the user aggregation; when true, requests are measured in minutes and their times
     * may be shown.
     */
    private boolean vacationsInMinutes;

    /**
     * Clears the container first, so calling this again rebuilds the views instead of appending
     * duplicates.
     */
    protected void showRequestDetails(final ApprovableVacationRequest request) {
        final LinearLayout parent = (LinearLayout) this.findViewById(R.id.vacation_details_body_linear_layout);
        parent.removeAllViews();
        parent.addView(this.createStateView(this.getResources().getText(R.string.Status), request
                .getApprovalState()));

        parent.addView(this.createDateRangeView(this.getResources().getString(R.string.begin), request.getStartDate(), this
                .getResources().getString(R.string.end_on_2), request.getEndDate(), dateFormat, true));

        if (vacationsInMinutes) {
            Calendar calStart = Calendar.getInstance();
            calStart.setTime(request.getStartDate());
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(request.getEndDate());
            calStart.get(Calendar.HOUR_OF_DAY);
            // show the times too unless the request covers whole days
            if (!(calStart.get(Calendar.HOUR_OF_DAY) == calEnd.get(Calendar.HOUR_OF_DAY) && calStart.get(Calendar.HOUR_OF_DAY) == 0 && calStart.get(Calendar.MINUTE) == 0 && calStart.get(Calendar.MINUTE) == calEnd.get(Calendar.MINUTE))) {
                // Example: a request from 00:00 to 00:00 counts as whole days and shows no times,
                // while one from 08:00 to 12:00 adds a second range formatted with the time
                // format.
                parent.addView(this.createDateRangeView(null, request.getStartDate(), null, request.getEndDate(), this
                        .getTimeFormat(), true));
            }
        }

        // The note row is added only when the note is not empty.
        if (!StringUtil.isEmpty(request.getNoteFromRequester())) {
            parent.addView(this.createFieldView(R.string.comment_vacation_request, request.getNoteFromRequester()));

        }

    }


    @Override
    protected int getTitleResId() {
        return R.string.title_vacation_request_details;
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        final Intent data = new Intent();
        data.putExtra("refresh-needed", false);
        setResult(RESULT_FIRST_USER, data);
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Without the element extra there is nothing to show, so the activity reports an error and
        // finishes before any layout is set.
        if (b != null && b.containsKey("element")) {
            this.request = (ApprovableVacationRequest) b.getSerializable("element");
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_technical_display, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        vacationsInMinutes = getUserAggregation().isVacationsAreInMinutes();

        final String dateTimeFormat = Utils.getDefaultTimeFormat(getBaseContext());

        // Dates use the locale from the resource configuration, while the time pattern from Utils
        // is formatted with the default locale.
        dateFormat = new SimpleDateFormat("EEE d MMMM yyyy", this.getResources().getConfiguration().locale);
        this.setTimeFormat(new SimpleDateFormat(dateTimeFormat));

        this.setContentView(R.layout.activity_vacation_details);

        this.showRequestDetails(request);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
        final Intent data = new Intent();
        data.putExtra("refresh-needed", false);
        setResult(RESULT_FIRST_USER, data);
        // The result is set before delegating, so it holds for any menu item the superclass goes
        // on to handle.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


}
