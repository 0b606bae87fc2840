/*
 * Shows the timesheets of one pay period, newest first, and lets the user move between periods,
 * open an entry and add one. Each load disables prev/next, shows a progress dialog and runs the
 * server request on a single background thread; the result comes back on the UI thread, which
 * re-enables the buttons, stores the aggregation, sorts it and displays it. The stored
 * aggregation's period bounds are the reference for the previous/next buttons. Clicking a row
 * opens either the editor or a read-only view, and an editor result asking for a refresh reloads
 * the affected period.
 */
package net.lanmenex;

import androidx.activity.result.contract.ActivityResultContracts;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.timesheet.FTempsType;
import net.lanmenex.common.bean.timesheet.Timesheet;
import net.lanmenex.common.bean.timesheet.TimesheetAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class TimesheetListActivity extends BaseActivity {

    /**
     * Uses the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Monitor held around the body of loadTimesheets while it sets up a load and hands it to the
     * executor.
     */
    private final Object lock = new Object();

    /**
     * A single thread, so fetches run one at a time in the order they were queued; it is shut down
     * in onDestroy.
     */
    private final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();

    private UserAggregation user;

    /**
     * Last aggregation received with a successful response; it stays null until then and keeps its
     * old value when a later load fails.
     */
    private TimesheetAggregation timesheetAggregation;

    /**
     * Format "yyyy-MM-dd" used both for the refDt value sent to the server and for the pay period
     * label.
     */
    private DateFormat isoDateFormat;

    /**
     * Package-visible because TimesheetItemViewBinder reads it to format each row's date.
     */
    DateFormat displayDateFormat;

    Button previousButton;
    Button nextButton;
    TextView payPeriodText;


    // ========= Display timesheets ============

    private void postShowAggregation(TimesheetAggregation timesheetAggregation) {
        // showAggregation touches views, so it is posted to the UI thread and runs after the
        // current message.
        runOnUiThread(() -> showAggregation(timesheetAggregation));
    }

    private void onTimesheetItemClick(AdapterView<?> parent, View view, int position, long id) {
        Timesheet timesheet = (Timesheet) parent.getItemAtPosition(position);
        Log.d(TAG, " clicked on " + timesheet.toString());
        // The editor opens only for a user who may modify timesheets, an entry not yet approved,
        // and a type of TRAVAIL or ENTRAINEMENT; every other case gets the read-only details
        // screen.
        if (user.canModifyTimesheets()
                && !timesheet.isApproved()
                && (FTempsType.TRAVAIL == timesheet.getType() || FTempsType.ENTRAINEMENT == timesheet.getType())) {
            openModification(timesheet);
        } else {
            openDetails(timesheet);
        }
    }

    private void showAggregation(TimesheetAggregation aggregation) {
        // Without a pay period the label keeps whatever text it had before.
        if (aggregation != null && aggregation.getPayPeriod() != null) {
            payPeriodText.setText(getString(R.string.timesheet_filter_period, isoDateFormat.format(aggregation.getPayPeriod().getStartDate()), isoDateFormat.format(aggregation.getPayPeriod().getEndDate())));
        }
        View emptyView = findViewById(R.id.timesheet_emptyElement);
        ListView listView = findViewById(R.id.timesheet_list);
        // A null aggregation, a null list and an empty list all show the empty view in place of
        // the list.
        if (aggregation == null || aggregation.getTimesheetList() == null || aggregation.getTimesheetList().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // A new adapter is built on each display, with one binder keyed by the row's
            // R.id.timesheet_item view.
            Map<Integer, ViewBinder> bindersHm = new HashMap<>();
            TimesheetItemViewBinder binder = new TimesheetItemViewBinder(this);
            bindersHm.put(R.id.timesheet_item, binder);
            FilterableSpinnerAdapter spinnerAdapter = new FilterableSpinnerAdapter(this, aggregation.getTimesheetList(), R.layout.timesheet_list_item, bindersHm);
            listView.setAdapter(spinnerAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> onTimesheetItemClick(parent, view, position, id));

        }
    }

    private void onDetailsResult(ActivityResult result) {
        // The details screen changes nothing, so its result triggers no reload.
        Log.d(TAG, "onActivityResult refresh: this is display only no need to refresh");
    }

    private void onModificationResult(Timesheet timesheet,ActivityResult result) {
        boolean refresh = false;
        // A reload happens only when the editor returns data with "refresh-needed" set to true; no
        // data or a missing extra means no reload.
        if (result.getData() != null) {
            refresh = result.getData().getBooleanExtra("refresh-needed", false);
        }
        Log.d(TAG, "onActivityResult refresh:" + refresh);
        if (refresh) {
            // Reloads the period that holds the edited entry's date, or the current period when
            // the editor was opened for a new entry (null timesheet).
            loadTimesheets(timesheet == null ? new Date() : timesheet.getEventDate());
        }
    }

    private void onAddButtonClick(View view) {
        openNewTimesheet();
    }

    private void onTimesheetsRetrieved(AlertDialog dialog, ServerResponseJson ret) {

        // The dialog is dismissed before the finishing check so it never outlives the load.
        dismissDialog(dialog);
        if (isFinishing()) {
            return;
        }
        // The buttons are re-enabled and the keep-screen-on flag cleared whatever the outcome, so
        // the user can retry after a failure.
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Four outcomes: HTTP 200 with success stores and shows the data; HTTP 200 with a
        // server-side failure and a null response each show a generic toast; any other HTTP code
        // is logged and shown through logAndShowError.
        if (ret != null && ret.getHttpCode() == HttpURLConnection.HTTP_OK) {
            if (ret.isSuccess()) {
                // process response
                timesheetAggregation = ((JSonResult<TimesheetAggregation>) ret.getPayLoad()).getData();
                Log.d(TAG, ret.getHtml());
                // Sorting happens in place on the stored list, before it is shown.
                sortTimesheets(timesheetAggregation);

                postShowAggregation(timesheetAggregation);
            } else {
                // error message by the server
                Toast.makeText(getApplicationContext(), R.string.processing_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (ret != null) {
                logAndShowError("timesheet list retrieval", ret.getHttpCode(), ret.getHtml());
            } else {
                // server not reachable
                Toast.makeText(getApplicationContext(), R.string.processing_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the executor thread, so the blocking exchange stays off the UI thread.
     */
    private void fetchTimesheets(Date date, AlertDialog dialog) {
        TimesheetAggregationTypeToken type = new TimesheetAggregationTypeToken(this);
        // The body is {"refDt":"yyyy-MM-dd"} for any day inside the wanted period; a null date
        // sends today, which is how the first load in onCreate asks for the current period.
        ServerResponseJson serverResponse = exchangeWithServerRaw(ConnectionParam.TimeoutType.READ, "getTimesheetPerPayPeriodForDevice"+"/", type, String.format("{\"refDt\":\"%1$s\"}", isoDateFormat.format(date == null ? new Date() : date)), true);

        // The response, possibly null, goes back to the UI thread together with the dialog to
        // dismiss.
        runOnUiThread(() -> onTimesheetsRetrieved(dialog, serverResponse));
    }

    /**
     * Orders timesheets newest first; when either entry or either event date is null the pair
     * counts as equal (0).
     */
    private static int compareByEventDate(Timesheet timesheet1, Timesheet timesheet2) {
        int retour = 0;
        if (timesheet1 != null
                && timesheet2 != null
                && timesheet1.getEventDate() != null
                && timesheet2.getEventDate() != null) {
            // Comparing the second date to the first reverses the natural order, giving descending
            // dates.
            retour = timesheet2.getEventDate().compareTo(timesheet1.getEventDate());
        }
        return retour;
    }

    private void openDetails(Timesheet timesheet) {
        Intent intentShiftDisplayActivity = new Intent(getApplicationContext(), TimesheetDetailsActivity.class);
        intentShiftDisplayActivity.putExtra("element", timesheet);
        // The callback is registered under a fixed key and launched at once; the details result is
        // only logged.
        getActivityResultRegistry().register("ACTIVITY_TIMESHEET_DISPLAY_CODE", new ActivityResultContracts.StartActivityForResult(), (result) -> TimesheetListActivity.this.onDetailsResult(result)).launch(intentShiftDisplayActivity);
    }

    private void openModification(Timesheet timesheet) {
        Intent intentShiftDisplayActivity = new Intent(getApplicationContext(), TimesheetModificationActivity.class);
        // With no timesheet the editor gets no "element" extra, which is how a new entry is
        // requested.
        if (timesheet != null) {
            intentShiftDisplayActivity.putExtra("element", timesheet);
        }
        // The lambda captures the timesheet so the result handler can reload that entry's period.
        getActivityResultRegistry().register("ACTIVITY_TIMESHEET_DISPLAY_CODE", new ActivityResultContracts.StartActivityForResult(), (result) -> TimesheetListActivity.this.onModificationResult(timesheet,result)).launch(intentShiftDisplayActivity);
    }

    /**
     * Prev/next stay disabled until onTimesheetsRetrieved, which prevents overlapping period loads
     * from those buttons. Each call runs on the activity's single-thread executor.
     */
    private void loadTimesheets(Date date) {
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        synchronized (lock) {
            Log.d(TAG, "timesheets retrieval");
            // The screen stays on while the request runs; onTimesheetsRetrieved clears the flag.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Created here on the UI thread and dismissed in onTimesheetsRetrieved once the
            // response arrives.
            AlertDialog dialog = createProgressDialog(R.string.timesheet_retrieval_in_progress);
            fetchExecutor.execute(() -> fetchTimesheets(date, dialog));
        }
    }

    private void sortTimesheets(TimesheetAggregation aggr) {
        if (aggr != null && aggr.getTimesheetList() != null) {
            Collections.sort(aggr.getTimesheetList(), (timesheet1, timesheet2) -> compareByEventDate(timesheet1, timesheet2));
        }
    }

    private void openNewTimesheet() {
        // A null timesheet makes openModification start the editor for a new entry.
        openModification(null);
    }

    @Override
    protected int getTitleResId() {
        return R.string.hours;
    }


    private void onNextClick(View view) {
        // With no period loaded yet, the reference is now, so "next" loads the period containing
        // tomorrow.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        if (timesheetAggregation != null && timesheetAggregation.getPayPeriod() != null) {
            cal.setTime(timesheetAggregation.getPayPeriod().getEndDate());
        }
        // The day after the current period's end falls in the following period, which the server
        // resolves from that date.
        cal.add(Calendar.DATE, 1);

        loadTimesheets(cal.getTime());
    }

    private void onPreviousClick(View view) {
        // With no period loaded yet, "previous" loads the period containing yesterday.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        if (timesheetAggregation != null && timesheetAggregation.getPayPeriod() != null) {
            cal.setTime(timesheetAggregation.getPayPeriod().getStartDate());
        }
        // The day before the current period's start falls in the preceding period.
        cal.add(Calendar.DATE, -1);

        loadTimesheets(cal.getTime());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timesheet_list_content);
        setupDefaultToolbar();

        previousButton = findViewById(R.id.timesheet_previousButton);
        previousButton.setOnClickListener(view -> onPreviousClick(view));
        nextButton = findViewById(R.id.timesheet_nextButton);
        nextButton.setOnClickListener(view -> onNextClick(view));

        payPeriodText = findViewById(R.id.timesheet_periodText);

        View addButton = findViewById(R.id.timesheet_addButton);
        user = getUserAggregation();
        // Users without the modify right never see the add button.
        if (user.canModifyTimesheets()) {
            addButton.setOnClickListener(view -> onAddButtonClick(view));
        } else {
            addButton.setVisibility(View.GONE);
        }

        // Both formats must exist before loadTimesheets, since the fetch and the row binder use
        // them.
        isoDateFormat = createDateFormat("yyyy-MM-dd");
        displayDateFormat = createDateFormat("dd MMMM yyyy");

        // ========= Get timesheets ============
        loadTimesheets(null);
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new fetches but lets one already running finish; its result then
        // hits the isFinishing check in onTimesheetsRetrieved.
        fetchExecutor.shutdown();
        super.onDestroy();
    }


}
