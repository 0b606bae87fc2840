/*
 * Lets a user offer a scheduled shift for exchange: they pick a manager, check the colleagues to
 * address, write a note and send. The schedule comes from the "element" extra, and onCreate fills
 * the shift labels and starts the manager fetch. Each server call runs on its own single-thread
 * executor and posts its response back to the UI thread, where a progress dialog shared through an
 * AtomicReference is dismissed. The manager result feeds bindManagerInput, which picks the first
 * manager and starts the addressee fetch. Checking rows in the addressee list fills the addressees
 * field, which validateRequest puts into the request. updateListLayout swaps the labels for a help
 * icon when space is short.
 */
package net.lanmenex;

import app.memo.view.CompositeBinder;
import app.memo.view.EmployeeNameBinder;
import app.memo.view.ScheduleItemBinder;
import app.ui2.FilterableSpinnerAdapter;
import dialog.DialogBuilder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.bean.memo.WorkShiftExchangeRequest;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class ExchangeShiftActivity extends BaseActivity {
    private final String TAG = getClass().getName();

    /**
     * Shift being offered, read from the "element" extra. When it is absent, onCreate loads no
     * managers and wires no send button.
     */
    private MobileSchedule schedule;

    /**
     * Candidate addressees for the current manager, sorted by name once loaded. Row positions in
     * the addressee ListView index into this list.
     */
    private List employees = new ArrayList<>(0);

    /**
     * Employees the user has checked. It is replaced by an empty list whenever a non-empty
     * employee list arrives, so switching manager drops earlier checks. validateRequest requires
     * at least one entry.
     */
    private List addressees = new ArrayList<>();
    private SimpleDateFormat timeFormat;

    private SimpleDateFormat dateTimeFormat;
    /**
     * Manager who will receive the request. bindManagerInput sets it to the first adapter entry,
     * or the user's pick sets it; validateRequest refuses to send while it is null.
     */
    private Employee manager;
    private List managers;

    /**
     * True while updateListLayout still has to measure. It is cleared after one measurement with a
     * valid list position and set again in onCreate and on each onResume.
     */
    private AtomicBoolean needsLayoutCheck;
    @Override
    protected int getTitleResId() {
        return R.string.title_activity_exchange_shift;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_shift);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("element")) {
            schedule = (MobileSchedule) extras.getSerializable("element");
        }
        // Only this date format follows the configuration locale; the two formats below use the
        // default locale.
        SimpleDateFormat scheduleDateFormat = new SimpleDateFormat("d MMMM yyyy", getResources().getConfiguration().locale);
        needsLayoutCheck = new AtomicBoolean(true);

        String timeFormatString = Utils.getDefaultTimeFormat(getBaseContext());
        timeFormat = new SimpleDateFormat(timeFormatString);
        // Both time formats are handed to ScheduleItemBinder.formatRange, together with the
        // schedule's start, end and date.
        dateTimeFormat = new SimpleDateFormat("dd MMMM " + timeFormatString);


        // Everything that needs the schedule, including the manager fetch and the send button
        // listener, is skipped when no schedule was passed.
        if (schedule != null) {
            // Starts the asynchronous chain. Managers are fetched first, and the addressee list is
            // loaded only once a manager is known.
            loadManagers(schedule);
            ((TextView) findViewById(R.id.scheduleUnit)).setText((schedule.getUnitDescription() == null) ? "" : schedule.getUnitDescription());
            ((TextView) findViewById(R.id.scheduleJob)).setText((schedule.getJobDescription() != null) ? schedule.getJobDescription() : "")  ;
            // A date that cannot be formatted is logged to Crashlytics with the schedule id. The
            // date label is then left unchanged instead of the screen failing.
            try {
            ((TextView) findViewById(R.id.scheduleDate)).setText(scheduleDateFormat.format(schedule.getDate()));
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().log(schedule.getScheduleId() + " date problem");
            }
            ((TextView)findViewById(R.id.scheduleTime)).setText((new ScheduleItemBinder()).formatRange(schedule.getStartDate(), schedule.getEndDate(), schedule.getDate(), "???", timeFormat, dateTimeFormat));

            Button sendButton = findViewById(R.id.sendExchangeRequest);
            sendButton.setOnClickListener(button-> onSendClicked(button));

            // The listener is never removed, so updateListLayout runs on every layout pass;
            // needsLayoutCheck keeps the measurement from being redone after it succeeds.
            final ViewTreeObserver vto = sendButton.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateListLayout("layoutListener");
                }
            });
        }
        findViewById(R.id.helpAddressees).setOnClickListener(v-> onHelpClicked(v));
    }
    @Override
    public void onStart() {
        super.onStart();
        // ADJUST_PAN moves the window instead of resizing it when the keyboard opens.
        // STATE_ALWAYS_HIDDEN keeps the keyboard closed when the screen comes forward.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the measurement so this call and later layout passes recompute the label
        // visibility.
        needsLayoutCheck.set(true);
        updateListLayout("onResume");
    }
    /**
     * Decides whether the addressee list has room on screen. It takes the list's Y plus its
     * minimum height and compares that with the content height minus the send button's height and
     * vertical margins. If the list would reach into that strip, the manager and note labels are
     * hidden and the help icon is shown; otherwise the labels show and the icon hides.
     */
    public void updateListLayout(String caller) {
        Log.d(TAG, "caller " + caller);
        final View helpAddressees = findViewById(R.id.helpAddressees);

        // Once the help icon is visible the decision is final: every later call returns here, even
        // after onResume re-arms the flag.
        if (helpAddressees.getVisibility() == View.VISIBLE) return;


        if (needsLayoutCheck.get()) {
            int contentViewHeight = findViewById(android.R.id.content).getHeight();
            Log.d(TAG, "contentViewHeight " + contentViewHeight);

            ListView listView = findViewById(R.id.addresseesListView);

            float listY = listView.getY();
            // Uses the minimum height, not the current height, so the check asks whether the
            // list's minimum still fits above the button.
            float bottomY = listY + listView.getMinimumHeight();
            Log.d(TAG, "list bottom " +bottomY + " min list height" + listView.getMinimumHeight());

            // A Y under 10 px is treated as not yet laid out. The flag stays set, so a later
            // layout pass retries.
            if (listY < 10) return; //ignore invalid state

            Log.d(TAG, "recalculating");
            needsLayoutCheck.set(false);

            //estimate of space needed after the listView
            int estimatedLayoutWidgetsHeight;
            // These defaults of 10 apply only when the button's layout params are neither
            // RelativeLayout nor LinearLayout params.
            int marginBottom = 10;
            int marginTop = 10;

            Button sendButton = findViewById(R.id.sendExchangeRequest);
            ViewGroup.LayoutParams sendButtonLayoutParam = sendButton.getLayoutParams();

            if (sendButtonLayoutParam instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) sendButtonLayoutParam;
                marginBottom = relativeLayoutParams.bottomMargin;
                marginTop = relativeLayoutParams.topMargin;
            } else if (sendButtonLayoutParam instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) sendButtonLayoutParam;
                marginBottom = linearLayoutParams.bottomMargin;
                marginTop = linearLayoutParams.topMargin;
            }
            estimatedLayoutWidgetsHeight = sendButton.getHeight() + marginBottom + marginTop;

            View managerLabel = findViewById(R.id.managerLabel);
            View noteToManagerLabel = findViewById(R.id.noteToManagerLabel);


            // Example: a content height of 1000 px and an 80 px button with 10 px margins give a
            // strip of 100, so the limit is 900. A list at Y 700 with a minimum height of 250 ends
            // at 950, which is over 900, so the labels go and the help icon shows.
            if (bottomY  > (contentViewHeight - estimatedLayoutWidgetsHeight)) {
                managerLabel.setVisibility(View.GONE);
                noteToManagerLabel.setVisibility(View.GONE);
                helpAddressees.setVisibility(View.VISIBLE);

            } else {
                managerLabel.setVisibility(View.VISIBLE);
                noteToManagerLabel.setVisibility(View.VISIBLE);
                helpAddressees.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the sorted managers to the autocomplete field, showing one name per row. A
     * NullPointerException or IndexOutOfBoundsException from the preselection or binding is
     * swallowed, and the field then shows no bound name.
     */
    private void bindManagerInput(final List managers) {
        final AutoCompleteTextView textView = findViewById(R.id.manager);
        EmployeeNameBinder employeeNameBinder = new EmployeeNameBinder();
        Map columnBinders = new HashMap<>();
        columnBinders.put(R.id.singleColumnName, employeeNameBinder);

        textView.setAdapter(new FilterableSpinnerAdapter(this, managers, R.layout.row_one_column, columnBinders));
        textView.setOnItemClickListener((adapterView, view, position, id)-> onManagerSelected(managers, employeeNameBinder, adapterView, view, position, id));

        try {
            // Only the first binding preselects a manager and starts the addressee fetch. If a
            // manager is already set, that choice is kept and only its name is shown.
            if (manager == null) {
                textView.setListSelection(0);
                manager = (Employee) textView.getAdapter().getItem(0);
                loadAddressees(manager, schedule);
            }
            employeeNameBinder.bind(textView, manager);
            textView.setFreezesText(false);
        } catch(NullPointerException | IndexOutOfBoundsException e) {
        }
    }
    /**
     * Looks up the manager at the clicked position in the managers list given at binding time. It
     * then fetches that manager's addressees and writes the name back into the field.
     */
    private void onManagerSelected(List managers, EmployeeNameBinder employeeNameBinder, AdapterView<?> adapterView, View view, int position, long id) {
        try {
            manager = (Employee) managers.get(position);
            loadAddressees(manager, schedule);

            AutoCompleteTextView textView = findViewById(R.id.manager);
            employeeNameBinder.bind(textView, manager);
        } catch(NullPointerException | IndexOutOfBoundsException e) {
        }
    }
    /**
     * The button is disabled first, so repeated taps cannot start a second send. It is re-enabled
     * here when validation fails, or by onRequestSent after the server answers.
     */
    private void onSendClicked(View view) {
        view.setEnabled(false);

        WorkShiftExchangeRequest exchangeRequest = new WorkShiftExchangeRequest();
        if (validateRequest(exchangeRequest)) {
            startSending(exchangeRequest);
        } else {
            view.setEnabled(true);
        }
    }

    private void onHelpClicked(View view) {
        showConfirmDialog(view);
    }
    /**
     * loadAddressees is called on the UI thread, so runOnUiThread runs this at once. The reference
     * is therefore filled before the worker's result can be posted for dismissal.
     */
    private void showLoadingDialog (AtomicReference dialogRef) {
        AlertDialog dialog = showProgressDialog(R.string.addressee_loading);
        dialogRef.set(dialog);
    }
    /**
     * Runs on the UI thread. On HTTP 200 with success and a non-empty list, it replaces employees,
     * resets addressees, sorts by name and rebuilds the checkable list. A null or empty list only
     * shows a toast and keeps the old list and checks. A 200 without success shows the generic
     * error plus the server message. Any other code goes to logAndShowError, and a null response
     * is reported as code 0.
     */
    private void onEmployeesLoaded(AtomicReference dialogRef, ServerResponseJson serverResponse) {
        dismissDialog((AlertDialog)dialogRef.get());

        if (serverResponse != null && serverResponse.getHttpCode() == 200) {
            if (serverResponse.isSuccess()) {
                Log.d(TAG, "success: " + ((JSonResult)serverResponse.getPayLoad()).getData());
                if (((JSonResult)serverResponse.getPayLoad()).getData() == null || ((List)((JSonResult)serverResponse.getPayLoad()).getData()).size() == 0) {
                    Toast.makeText(getApplicationContext(),R.string.no_data_found,Toast.LENGTH_SHORT).show();
                    return;
                }
                employees = (List) ((JSonResult)serverResponse.getPayLoad()).getData();
                addressees = new ArrayList<>();
                if (employees != null) Collections.sort(employees, getEmployeeNameComparator());
                setupAddresseeList(employees);
            } else {
                Log.e(TAG, "failure :" + serverResponse.getHtml());
                String msg = getResources().getString(R.string.journey_recording_request_error);

                try {

                    // String.concat throws on a null message; the catch then keeps the generic
                    // text on its own.
                    msg = msg.concat(" ").concat(serverResponse.getMessage());
                } catch(Exception e) {
                }
                Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();

            }
        } else {
            logAndShowError("get employees for job ", (serverResponse != null)? serverResponse.getHttpCode() : 0, (serverResponse == null)? "" : serverResponse.getHtml());
        }


    }
    /**
     * Runs on the worker thread and blocks on the call to getEmployeesForWorkShiftExchange/ with
     * the schedule id, passing the manager as the request argument. It then hands the response to
     * the UI thread.
     */
    private void fetchEmployees(MobileSchedule schedule, Employee manager, AtomicReference dialogRef) {
        EmployeesCallback callback = new EmployeesCallback(this);
        ServerResponseJson serverResponse = exchangeWithServer(ConnectionParam.TimeoutType.READ, "getEmployeesForWorkShiftExchange/" + String.valueOf(schedule.getScheduleId()) + "/", callback, manager);
        // Post Executing
        runOnUiThread(()-> onEmployeesLoaded(dialogRef, serverResponse));
    }
    private void showManagersLoadingDialog(AtomicReference dialogRef) {
        AlertDialog dialog = showProgressDialog(R.string.managers_loading, false);
        dialogRef.set(dialog);
    }
    /**
     * Handles the response the same way as onEmployeesLoaded. A good list is sorted into managers
     * and bound to the manager field, which in turn may preselect a manager and load its
     * addressees.
     */
    private void onManagersLoaded(AtomicReference dialogRef, ServerResponseJson serverResponseJson) {
        dismissDialog((AlertDialog)dialogRef.get());

        if (serverResponseJson != null && serverResponseJson.getHttpCode() == 200) {
            if (serverResponseJson.isSuccess()) {
                Log.d(TAG, "success: " + ((JSonResult)serverResponseJson.getPayLoad()).getData());
                if (((JSonResult)serverResponseJson.getPayLoad()).getData() == null || ((List)((JSonResult)serverResponseJson.getPayLoad()).getData()).size() == 0) {
                    Toast.makeText(getApplicationContext(),R.string.no_data_found,Toast.LENGTH_SHORT).show();
                    return;
                }

                managers = (List)((JSonResult)serverResponseJson.getPayLoad()).getData();

                if (managers != null) Collections.sort(managers, getEmployeeNameComparator());
                bindManagerInput(managers);

            } else {
                String msg = getResources().getString(R.string.journey_recording_request_error);
                try {
                    msg = msg.concat(" ").concat(serverResponseJson.getMessage());
                } catch(Exception e) {
                }
                Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
            }
        } else {
            logAndShowError("get managers for job ", (serverResponseJson != null)? serverResponseJson.getHttpCode() : 0, (serverResponseJson == null)? "" : serverResponseJson.getHtml());
        }
    }

    /**
     * Blocks on the worker thread for listManagersForJob/ with the schedule id and the work shift
     * exchange information type, passing no request argument.
     */
    private void fetchManagers(MobileSchedule schedule, AtomicReference dialogRef) {
        ManagersCallback callback = new ManagersCallback(this);
        ServerResponseJson serverResponseJson= exchangeWithServer(ConnectionParam.TimeoutType.READ,"listManagersForJob/" + String.valueOf(schedule.getScheduleId()) + "/" + String.valueOf(MemoInformationType.WORK_SHIFT_EXCHANGE) + "/", callback, null);

        // Post Executing
        runOnUiThread(()-> onManagersLoaded(dialogRef, serverResponseJson));
    }

    /**
     * Runs on the UI thread after a send. It always re-enables the button and clears the
     * keep-screen-on flag set by startSending. On success it shows a toast, sets result code 50001
     * and goes back through onBackPressed; a NullPointerException in those finishing steps is
     * caught.
     */
    private void onRequestSent(WeakReference activityRef, ServerResponseJson serverResponseJson) {
        findViewById(R.id.sendExchangeRequest).setEnabled(true);
        ((Activity)activityRef.get()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (serverResponseJson != null && serverResponseJson.getHttpCode() == 200) {
            if (serverResponseJson.isSuccess()) {
                Toast.makeText(getBaseContext(), R.string.shift_exchange_request_sent, Toast.LENGTH_SHORT).show();
                try {
                    Log.e(TAG, "finishing " + ((Activity) activityRef.get()).getLocalClassName());
                    ((Activity)activityRef.get()).setResult(50001);
                    ((Activity)activityRef.get()).onBackPressed();
                } catch(NullPointerException npe) {

                }
                Log.d(TAG, "success: " + ((JSonResult)serverResponseJson.getPayLoad()).getData());
            } else {
                // Here the failure text starts with "error:" and the HTTP code, not with the
                // localized message used by the two loads.
                String msg = "error:" + serverResponseJson.getHttpCode();
                try {
                    msg = msg.concat(" ").concat(serverResponseJson.getMessage());
                } catch(Exception e) {
                }
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        } else {
            logAndShowError("post shift exchange request ", (serverResponseJson != null)? serverResponseJson.getHttpCode() : 0, (serverResponseJson == null)? "" : serverResponseJson.getHtml());
        }
    }

    /**
     * Runs on the worker thread. The save uses the WRITE timeout type and posts the validated
     * request to saveShiftExchangeRequest/.
     */
    private void sendExchangeRequest(WorkShiftExchangeRequest exchangeRequest, WeakReference activityRef) {
        Log.d(TAG, "processing shift exchange request" + exchangeRequest);

        // Do some long loading things
        SaveRequestCallback callback = new SaveRequestCallback(this);
        ServerResponseJson serverResponseJson= exchangeWithServer(ConnectionParam.TimeoutType.WRITE, "saveShiftExchangeRequest" + "/", callback, exchangeRequest);

        // Post Executing
        runOnUiThread(()-> onRequestSent(activityRef, serverResponseJson));
    }

    /**
     * Turns a dialog button click into a plain dismiss; the interface and button arguments play no
     * part.
     */
    private static void dismissDialog(AlertDialog dialog, DialogInterface given0, int given1) {
        dialog.dismiss();
    }
    /**
     * Called on the UI thread, so the loading dialog is shown before the fetch starts. Calls that
     * overlap, such as quick manager changes, run on separate executors, and their results arrive
     * in whatever order the server answers.
     */
    private void loadAddressees(Employee manager, MobileSchedule schedule) {
        Log.d(TAG, "getting shift exchange addressees  for the shift");
        final AtomicReference dialogRef = new AtomicReference();
        runOnUiThread(()-> showLoadingDialog(dialogRef));
        // Each call creates a new single-thread executor, shut down once its task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> fetchEmployees(schedule, manager, dialogRef));
        // shutdown lets the queued fetch run to its end and then lets the thread stop; it does not
        // cancel the fetch.
        executor.shutdown();
    }
    /**
     * Follows the same dialog, executor and post-back pattern as loadAddressees, applied to the
     * manager list; onCreate calls it.
     */
    private synchronized void loadManagers(MobileSchedule schedule) {
        Log.d(TAG, "getting managers for job");

        final AtomicReference dialogRef = new AtomicReference();
        runOnUiThread(()-> showManagersLoadingDialog(dialogRef));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> fetchManagers(schedule, dialogRef));
        executor.shutdown();
    }
    /**
     * Keeps the screen on while the send runs. The worker gets a WeakReference to the activity,
     * which onRequestSent uses to clear the flag and finish.
     */
    private void startSending(WorkShiftExchangeRequest exchangeRequest) {
        final WeakReference activityRef = new WeakReference(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> sendExchangeRequest(exchangeRequest, activityRef));
        executor.shutdown();
    }

    /**
     * Shows the help dialog about addressees. Its single positive button only dismisses the
     * dialog.
     */
    private void showConfirmDialog(View v) {
        DialogBuilder b = new DialogBuilder(v.getContext());
        b.setTitle(getResources().getString(R.string.shift_exchange_managers_help));
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.dialog_exchange_managers_help, null);
        b.setView(dialogView);
        final AlertDialog dialog = b.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, v.getResources().getString(R.string.dont_show_again), (given0, given1)-> dismissDialog(dialog, given0, given1));
        dialog.show();
    }

    /**
     * Checks, in order, the manager, at least one addressee and a non-empty note. The first
     * failure shows its toast and returns false, leaving the request unfilled; only when all pass
     * is the request filled. schedule is not checked because the send button is wired only when a
     * schedule exists. A null request throws.
     */
    private boolean validateRequest(WorkShiftExchangeRequest exchangeRequest) {
        if (exchangeRequest == null) throw new RuntimeException("exchangeRequest not provided");

        if (manager == null) {
            Toast.makeText(getBaseContext(),R.string.no_exchange_manager_provided,Toast.LENGTH_SHORT).show();
            return false;
        }
        if (addressees == null || addressees.size() < 1) {
            Toast.makeText(getBaseContext(),R.string.exchange_no_addressee_provided,Toast.LENGTH_SHORT).show();
            return false;
        }

        final String note = ((TextView)findViewById(R.id.managerNote)).getText().toString();
        if (StringUtil.isEmpty(note)) {
            Toast.makeText(getBaseContext(),R.string.exchange_no_note_provided,Toast.LENGTH_SHORT).show();
            return false;
        }

        exchangeRequest.setScheduleId(schedule.getScheduleId());
        exchangeRequest.setManager(manager);
        exchangeRequest.setAddressees(addressees);
        exchangeRequest.setNoteFromRequester(note);

        return true;
    }
        /**
         * Builds the multiple-choice addressee list over employees and keeps addressees in step
         * with the user's taps.
         */
        private void setupAddresseeList(List employees) {
        final ListView listView = findViewById(R.id.addresseesListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Map columnBinders = new HashMap<>();
        CompositeBinder employeeNameBinder = new CompositeBinder(new EmployeeNameBinder(), createCheckMarkTinter());
        columnBinders.put(android.R.id.text1, employeeNameBinder);
        // The platform checked-item layout has a CheckedTextView as text1, which the click handler
        // below depends on.
        listView.setAdapter(new FilterableSpinnerAdapter(this, employees, android.R.layout.simple_list_item_checked, columnBinders));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In CHOICE_MODE_MULTIPLE the ListView flips the row's checked state before
                // calling this listener, so isChecked is the state after the tap. Checked adds the
                // employee at that position, unchecked removes it, and remove matches by equals.
                if (view instanceof CheckedTextView) {
                    CheckedTextView item = (CheckedTextView)view;
                    try {
                    if (item.isChecked()) {
                        addressees.add((Employee) employees.get(position));
                    } else {
                        Employee employee = (Employee)employees.get(position);
                        addressees.remove(employee);
                    }
                    } catch(Exception e) {}
                }
            }
        });
    }
}
