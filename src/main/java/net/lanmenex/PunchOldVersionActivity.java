/*
 * The activity loads the employee's recent shifts, timed tasks and job list from the server, lets
 * the employee pick a job or timed task and an event, and submits punches. Each server call runs
 * on its own single-thread executor and posts its result back with runOnUiThread.
 * onLatestPunchResponse fills punchHistories, timedTasks and openShiftRef, and applyOpenShift then
 * rebuilds the job spinner from jobsWithUnits or, when that is empty, from workPlaces. A click
 * reads the device location, builds the punch in createPunch, checks it with PunchZoneChecker and
 * hands it to punch, which rejects recent duplicates and sends stored backlog punches before the
 * new one. onStart repeats the two initial loads when the last one is over 30 minutes old.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import app.memo.view.DateFieldBinder;
import app.memo.view.EnumLabelProvider;
import app.memo.view.FieldTextBinder;
import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.lanmenex.common.PunchStorage;
import net.lanmenex.common.ResponseCallback;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.GeoFence;
import net.lanmenex.common.bean.JobWithUnit;
import net.lanmenex.common.bean.MobilePunchHistory;
import net.lanmenex.common.bean.Punch;
import net.lanmenex.common.bean.PunchEventCode;
import net.lanmenex.common.bean.PunchHistory;
import net.lanmenex.common.bean.PunchResult;
import net.lanmenex.common.bean.Unit;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.timedtask.EmployeeTimedTaskParams;
import net.lanmenex.common.bean.timedtask.TasksAndPunchesAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StoredValuesUtils;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Punch screen. It records job and timed-task punches with the device location and checks them
 * against the geofences of the selected job or schedule. It also shows the recent punch history
 * and the timed tasks. The callbacks onConnectionSuspended, onConnectionFailed and onConnected
 * near the end implement the two interfaces declared here.
 */
public class PunchOldVersionActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The log tag is the runtime class name, so a subclass would log under its own name.
     */
    private final String tag = this.getClass().getName();

    /**
     * Time of the last full reload. It is set in onCreate and reset by onStart, which refetches
     * schedules and jobs only when this value is more than 30 minutes old.
     */
    private AtomicLong lastRefreshTime;
    private Spinner jobSpinner;
    private RadioGroup punchTypeGroup;
    private AlertDialog locationDialog;
    private ListView historyListView;
    /**
     * 9 * 60 * 60 * 1000 = 32,400,000 ms, nine hours. findLatestPastShift ignores shifts that
     * started longer ago than this.
     */
    private int maxHistoryAgeMillis = 9 * 60 * 60 * 1000;

    /**
     * Handle passed to removeLocationUpdates in stopLocationUpdates. The callback built in
     * onCreate only logs each result.
     */
    private LocationCallback locationCallback ;
    /**
     * Location used before API 23. It is written by onConnected and by the single-update listeners
     * that onConnected registers, and read by createPunch and the click handler on those versions.
     * It may hold null when no fix is known.
     */
    private Location lastLocation = null;
    /**
     * Weak reference to the MobilePunchHistory chosen by computeOpenShift, or null when no shift
     * was chosen. Readers cast get() and must expect null, because the garbage collector can also
     * clear the referent.
     */
    private WeakReference openShiftRef = null;
    private Spinner timedTaskSpinner;
    /**
     * Fused location client. onStart creates it on API 23 and later when location is enabled, and
     * onStop sets it back to null.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Read once in onCreate. When true, applyOpenShift leaves the job spinner unlocked, and
     * createPunch may attach the open shift's schedule id to an arrival at a different job.
     */
    private boolean canChangePunchPosition;

    /**
     * Built only below API 23, with this activity receiving its connection callbacks. It is
     * connected in onStart when location is enabled and disconnected in onStop.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Each successful onLatestPunchResponse replaces these with new lists. They are read by
     * refreshTimedTasks, the timed-task row binder and findLatestPastShift.
     */
    private List<MobilePunchHistory> punchHistories = new ArrayList<>();
    private List<EmployeeTimedTaskParams> timedTasks = new ArrayList<>();

    /**
     * Computed in onCreate and copied into every punch that createPunch builds.
     */
    private String deviceInfo;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(this));

    /**
     * Units of type DIVISION loaded by onUnitsLoaded. The job spinner uses them only when
     * jobsWithUnits is null or empty.
     */
    private List<Unit> workPlaces;

    /**
     * Jobs loaded from listJobsWithUnits. applyOpenShift prefers this list over workPlaces,
     * populateJobSpinner sorts it in place, and jobDescriptionFor searches it.
     */
    private List<JobWithUnit> jobsWithUnits;

    /**
     * Formats the date part of the open and upcoming shift warning texts.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-d");
    /**
     * Both buttons share one click listener. The primary button records a job punch, and the
     * secondary one a punch for the selected timed task.
     */
    private Button punchButtonPrimary;
    private Button punchButtonSecondary;
     /**
      * Monitor that applyOpenShift holds while it refreshes the warning and rebuilds the job
      * spinner.
      */
     Object lock     = new Object();
    /**
     * Request code that checkLocationPermission passes to requestPermissions.
     */
    private int locationPermissionRequestCode = 545454;
    /**
     * Schedule ids the user confirmed in the shift warning dialog. The list is created in
     * onCreate, grown by addScheduleAndRefresh and passed to OpenShiftChooser on every
     * computeOpenShift.
     */
    private  List<Integer> scheduleIds;





    /**
     * Runs on the worker thread that refreshWorkPlaces starts. The reply is wrapped in a
     * ResponseCallback whose element is the user aggregation, so onUnitsLoaded can fall back to
     * its root units. The result is then posted to the main thread, since only that thread may
     * touch views.
     */
    private void fetchUnits(final AlertDialog dialog){
        UnitsCallback callbackUnits = new UnitsCallback(this);
        String resource = "listUnits";
        final ResponseCallback<UserAggregation, List<Unit>> fresh = new ResponseCallback<>(getUserAggregation());
        // exchangeWithServer returns the reply directly, so this worker thread waits until the
        // listUnits exchange is over.
        fresh.onResponse(exchangeWithServer(ConnectionParam.TimeoutType.READ,  resource + "/",callbackUnits,null ));
        runOnUiThread(() -> onUnitsLoaded(dialog, fresh));
    }

    /**
     * Handles the selection of the displayed modes.
     *
     * @param item data associated with the displayed mode
     * @return true if is selection is intended to be performed
     */
    private boolean onPunchModeSelected(final MenuItem item) {
        // Maps the bottom navigation items to showMode: item_powderroom to mode 1, item_history to
        // mode 2 and item_tasks to mode 3. Any other item returns false.
        item.setChecked(true);
        final int id = item.getItemId();
        if (id == R.id.item_powderroom) {
            showMode(1);
        } else if (id == R.id.item_history) {
            showMode(2);
        } else  if (id == R.id.item_tasks) {
            showMode(3);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Negative button of the confirmation dialog. The button index is not used.
     */
    private static void dismissOnCancel(final DialogInterface dialog, final int newOne) {
        dialog.dismiss();
    }


    /**
     * Positive button of the confirmation dialog. A non-null id is added to scheduleIds before the
     * reload, so the next computeOpenShift takes the confirmed schedule into account. A null id,
     * from a warning shift without a schedule id, only closes the dialog.
     */
    private void addScheduleAndRefresh(final Integer scheduleId, final DialogInterface dialog,  int e) {
        if(scheduleId != null){
            this.scheduleIds.add(scheduleId);
            fetchLatestPunchSchedule();
        }
        dialog.dismiss();
    }

    /**
     * Hides the warning block that the open and upcoming shift warnings share.
     */
    private void hideOpenShiftWarning() {
        findViewById(R.id.continuous_shift).setVisibility(View.GONE);
    }

    private void onOpenShiftButtonClick(final View v) {
        // The tag holds the schedule id set by showOpenShiftWarning, which may be null.
        final Integer scheduleId = (Integer)v.getTag();
        showPunchConfirmation(scheduleId);
    }

    private void showOpenShiftWarning(final MobilePunchHistory openShift) {
        // Format arguments for the header: the job description from jobDescriptionFor (null when
        // the job is not in jobsWithUnits), then the start time and the start date.
        final Object[] outlet = new Object[]{jobDescriptionFor(openShift), timeFormat.format(openShift.getStartDate()),dateFormat.format(openShift.getStartDate())};
        findViewById(R.id.continuous_shift).setVisibility(View.VISIBLE);

        final TextView textViewToChange = (TextView) findViewById(R.id.header_of_continuous);
        textViewToChange.setText(getString(R.string.header_of_continuous, outlet));
        final Button continueExistingShiftButton = (Button) findViewById(R.id.continuous_shift_button);
        continueExistingShiftButton.setPaintFlags(continueExistingShiftButton.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        // The tag is rewritten on each call, so a click confirms the shift shown last.
        continueExistingShiftButton.setTag(openShift.getScheduleId());
        continueExistingShiftButton.setOnClickListener(v -> onOpenShiftButtonClick(v));
    }

    private void onUpcomingShiftButtonClick(final View v) {
        // Reads the schedule id that showUpcomingShiftWarning put in the tag.
        final Integer scheduleId = (Integer)v.getTag();
        showPunchConfirmation(scheduleId);
    }

    /**
     * Reuses the view block and button of the open shift warning with the header_of_upcoming text.
     * The outlet comes from checkOpenShiftWarning and holds the job description and the scheduled
     * end time and date.
     */
    private void showUpcomingShiftWarning(final Object[] outlet, final MobilePunchHistory upcomingShift) {
        findViewById(R.id.continuous_shift).setVisibility(View.VISIBLE);

        final TextView textViewToChange = (TextView) findViewById(R.id.header_of_continuous);
        textViewToChange.setText(getString(R.string.header_of_upcoming, outlet));
        final Button continueExistingShiftButton = (Button) findViewById(R.id.continuous_shift_button);
        continueExistingShiftButton.setPaintFlags(continueExistingShiftButton.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        continueExistingShiftButton.setTag(upcomingShift.getScheduleId());
        continueExistingShiftButton.setOnClickListener(v -> onUpcomingShiftButtonClick(v));
    }

    /**
     * handles synchronization for punch backlog ,i.e. several punches posted at the same time are processed one at a time.
     * The stored punches are sent before the current one.
     *
     */
    private synchronized void punch(final Punch punch) {
        //prevent duplicate punches
        List org = loadLocalHistory();
        // loadLocalHistory sorts newest first, so element 0 is the latest local punch. This check
        // runs on the main thread before any dialog or worker is created; submitPunch repeats it
        // under its lock.
        if (org != null && org.size() > 0) {
            final PunchHistory lastHistoryElement = (PunchHistory) org.get(0);
            // A task punch without a task name counts as matching the latest entry, so it is
            // rejected whenever the event and the time window match.
            if (lastHistoryElement.getEvent() == punch.getEvent()
                    && (!(PunchEventCode.TASK_START.equals(punch.getEvent()) || PunchEventCode.TASK_END.equals(punch.getEvent()))
                    || punch.getTaskName() == null || punch.getTaskName().equals(lastHistoryElement.getTaskName()))) {
                // 1000 * 60 * 30 = 1,800,000 ms. The same event within 30 minutes of the newest
                // local entry is rejected. Task punches count only when their task name matches too.
                if (lastHistoryElement.getTimestamp() + 1000 * 60 * 30 >= System.currentTimeMillis()) {
                    Toast.makeText(getBaseContext(), R.string.handle_duplicate_punch, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Log.d(tag, "getting punch");
        // Progress dialog opened on the main thread; finishPunch closes it once the worker is
        // done.
        final AlertDialog scheduleDialog = createProgressDialogWithCancel(R.string.saving_punch, false);

        // Each punch gets its own single-thread executor. Submissions are serialized by the lock
        // in submitPunch, not by this executor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            // One PunchStorage per submission, shared by storePunch and handleResponse.
            PunchStorage storage = new PunchStorage();

            // Runs on the main thread. It closes the dialog, then shows the outcome and reloads.
            private void finishPunch(final AlertDialog dialog, final ResponseCallback result) {
                dismissDialog(dialog);
                showResult(result);
            }

            // Only a SUCCESS state with a successful JSON reply deletes the punch from temporary
            // storage. On any other outcome the punch is left there, for the backlog that the next
            // submission reads.
            private  void handleResponse(ResponseCallback callback){
                if(callback == null ){
                    return;
                }
                if (callback.getState() == ResponseCallback.State.SUCCESS) {
                    if(callback.getResponseJson().isSuccess()){
                        JSonResult<PunchResult> payload =(JSonResult<PunchResult> )callback.getResponseJson().getPayLoad();
                        PunchResult result = payload.getData();
                        // The punch result can be null, and both of its flags are then logged as
                        // null.
                        Log.d(tag,  "punch result: "+(result == null ?"null": result.isAuthorized()) + " sequence state" + (result == null?"null":result.getOutOfSequence()));
                        storage.deteteTmpPunch((Punch) callback.getElement(), getApplicationContext());
                    }else{
                        Log.e(tag,  "punch processing :" +  callback.getResponseJson().getHtml());
                    }
                } else {
                    Log.e(tag,  callback.getResponseJson() == null ?"not reaching the server":  ("code:" + callback.getResponseJson().getHttpCode() +" : " + callback.getResponseJson().getHtml()));
                }
             }

            // Picks the endpoint through isTimedTaskEvent: saveTimedTaskFromPortal for those
            // punches, savePunch otherwise, with the WRITE timeout. The reply goes into the
            // callback for handleResponse.
            private void sendPunch(ResponseCallback punchCallback){

                    Log.d(tag, "processing punch" + ((Punch) punchCallback.getElement()).toString());
                    // An anonymous subclass lets Gson's TypeToken keep the generic type
                    // JSonResult<PunchResult> at runtime.
                    TypeToken<JSonResult<PunchResult>> cbR = new TypeToken<JSonResult<PunchResult>>() {
                    };
                        punchCallback.onResponse(exchangeWithServer(ConnectionParam.TimeoutType.WRITE, isTimedTaskEvent((Punch) punchCallback.getElement()) ? "saveTimedTaskFromPortal" + "/" : "savePunch" + "/", cbR, punchCallback.getElement()));

            }

            // The punch goes to temporary storage, which later backlogs are read from. It also
            // goes to the local history, which the duplicate checks and the history list read.
            private void storePunch(final Punch punch) {
                storage.saveTmpPunch(punch, getApplicationContext());
                storage.addPunchToHistory(punch, getApplicationContext());
            }

            // Holding the lock on BaseActivity.class lets one submission at a time read, store and
            // send punches. Returns the callback that decides the message shown, or null for a
            // duplicate.
            public ResponseCallback submitPunch(final  Punch...punches) {
                Log.d(tag, "new punch in background ");
                synchronized (BaseActivity.class){
                    Log.d(tag, "new punch in background in synchronized block");
                    // Checked inside the lock, where a submission queued behind another one sees
                    // the earlier punch in the local history, because storePunch has written it by
                    // then.
                    if(isDuplicatePunch(punches[0])){
                        return null;
                    }
                    // The backlog is read before the current punch is stored. The loop therefore
                    // covers only earlier punches, and the current one is sent once, after the
                    // loop.
                    List<Punch>  lastPunches = getSortedTmpPunches(storage);
                    Log.d(tag, "backlog size" + lastPunches.size());
                    storePunch(punches[0]);
                    //sending  stored punches first
                    for(Punch punch :lastPunches ){
                        Log.d(tag,"stored element:"+ punch.toString());
                        // Stored punches without a unit id get the root unit before they are sent.
                        if(StringUtil.isEmpty(punch.getUnitId())){
                            punch.setUnit(getRootUnit());
                        }
                        ResponseCallback punchCallback = new ResponseCallback<>(punch);
                        // An exception on one backlog punch is reported to Crashlytics. It does
                        // not stop the loop unless the callback ended in ERROR.
                        try {
                            sendPunch(punchCallback);
                            handleResponse(punchCallback);
                        }catch (Exception e){
                            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                            crashlytics.log("old API while processing a punch from backlog with current punch");
                            crashlytics.recordException(e);
                        }
                        //server error preventing to process punches
                        if(punchCallback.getState() == ResponseCallback.State.ERROR){
                            return  punchCallback;
                        }
                    }
                    // The current punch is sent last, after every earlier stored punch was tried.
                    ResponseCallback punchCallback = new ResponseCallback<>(punches[0]);
                    sendPunch(punchCallback);
                    handleResponse(punchCallback);
                    return punchCallback;
                }


             }


            // Runs on the main thread. The saved message appears for every outcome, including a
            // duplicate. Then the schedule is reloaded and the tasks_zone view is shown. A FAILURE
            // shows the server text, and an ERROR shows the no-internet message.
            public void showResult(ResponseCallback result) {
                //in spite of any error punches are saved to device storage
                Toast.makeText(PunchOldVersionActivity.this, R.string.saved_location, Toast.LENGTH_SHORT).show();
                fetchLatestPunchSchedule();
                showMode(3);
                if(result != null) {
                    if (result.getState() == ResponseCallback.State.FAILURE) {
                        Toast.makeText(getBaseContext(), result.getResponseJson().getHtml(), Toast.LENGTH_SHORT).show();
                    } else if(result.getState() == ResponseCallback.State.ERROR) {
                        Toast.makeText(getBaseContext(), R.string.err_no_internet, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void run() {

                // The blocking network work runs here on the worker, and the UI part is posted
                // back.
                final ResponseCallback result = submitPunch(punch);
                runOnUiThread(() -> finishPunch(scheduleDialog, result));
            }
        });
        // shutdown does not cancel the queued task. It lets the thread exit once that task ends.
        executor.shutdown();
    }

    /**
     * Orders histories newest first. Example: timestamps 200 and 100 give 200 before 100. Equal
     * timestamps, a null element or the same object compare as 0.
     */
    private Comparator<PunchHistory> historyComparator() {
        return new Comparator<PunchHistory>() {
            @Override
            public int compare(final PunchHistory a, final PunchHistory b) {
                if (a == b) {
                    return 0;
                }
                if (a == null || b == null) {
                    return 0;
                }
                if (a.getTimestamp() < b.getTimestamp()) {
                    return 1;
                } else if (a.getTimestamp() == b.getTimestamp()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        };
    }

    /**
     * Opens a progress dialog on the main thread and loads listJobsWithUnits on a worker.
     * onJobsWithUnitsLoaded then decides whether work places must be loaded too.
     */
    private void refreshJobs() {
        Log.d(tag, "getting work places");
        final AlertDialog pd = createProgressDialogWithCancel(R.string.getting_locations, false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchJobsWithUnits(pd));
        executor.shutdown();

    }
    /**
     * Fallback loader, started by onJobsWithUnitsLoaded when no job with unit is available.
     * fetchUnits runs on a worker, and onUnitsLoaded runs on the main thread.
     */
    private synchronized void refreshWorkPlaces() {
        Log.d(tag, "getting work places");
        final AlertDialog pd = createProgressDialogWithCancel(R.string.getting_locations, false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchUnits(pd));
        executor.shutdown();
    }

    /**
     * setChecked notifies the switch's change listener only when the state actually changes, so
     * calling it again with the same value does nothing more.
     */
    private void setOpenShiftSwitch( final boolean modeSelected){
        final SwitchCompat punchModeSelector = findViewById(R.id.timed_tasks_selector_switch);
        punchModeSelector.setChecked(modeSelected);

    }

    /**
     * Selections on the bottom bar go to onPunchModeSelected.
     */
    private void setupNavigation() {
        final NavigationBarView navigationView = (NavigationBarView) findViewById(R.id.bottom_navigation);
        navigationView.setOnItemSelectedListener(item -> onPunchModeSelected(item));
    }

    /**
     * determines the open schedule associated to the punches.
     * @param punches the punches
     * @param scheduleIds the schedule ids confirmed by the user
     */
    private void computeOpenShift(final List<MobilePunchHistory> punches, final List<Integer> scheduleIds) {
        // Cleared first, so a reply without a past or current shift leaves no shift from an
        // earlier reply.
        openShiftRef = null;
        final OpenShiftChooser.ShiftSelection choiceResult = new OpenShiftChooser.ShiftSelection();
        OpenShiftChooser chooser = new OpenShiftChooser();
        // The chooser fills choiceResult from the punches and the confirmed schedule ids.
        chooser.selectShifts(punches, scheduleIds, choiceResult);
        // A past shift wins over a current one. When the chooser returns neither, openShiftRef
        // stays null.
        if (choiceResult.getPastShift() != null) {
            Log.d(tag, "r:open recent passed shift is set to " + choiceResult.getPastShift().getScheduleId());
            openShiftRef = new WeakReference<>(choiceResult.getPastShift());

        } else if (choiceResult.getCurrentShift() != null) {
            Log.d(tag, "u: open or upcoming shift is set to " + choiceResult.getCurrentShift().getScheduleId());
            openShiftRef = new WeakReference<>(choiceResult.getCurrentShift());

        }
        Log.d(tag, "openOrUpcomingScheduledShift is " + (openShiftRef == null?"null":openShiftRef.get()));

    }
    /**
     * if needed find the most relevant past shift ,i.e. started no more than maxHistoryAgeMillis ago and for which the user has been punched in the most recent timestamp
     * @return  the most relevant past shift
     */
    private MobilePunchHistory findLatestPastShift(final List<MobilePunchHistory> punches) {
        // Keeps only entries with no schedule start or end that were started and not ended, with a
        // start between 0 and 9 hours ago. Among them it returns the one with the largest
        // getLatestTimestampAssociatedWithSameSchedulePunching. Example: a start 2 h ago
        // (7,200,000 ms) qualifies; a start 10 h ago (36,000,000 ms) or in the future does not.
        MobilePunchHistory result = null;
        try {
            //list can be null
            final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            for (MobilePunchHistory historyState : punches) {
                if (historyState.getScheduleStartDate() == null && historyState.getScheduleEndDate() == null && historyState.getEndDate() == null && historyState.getStartDate() != null) {
                    long timeElapsedMillis = cal.getTimeInMillis() - historyState.getStartDate().getTime();

                    if (timeElapsedMillis > 0 && timeElapsedMillis <= maxHistoryAgeMillis) {
                        if(result == null || result.getLatestTimestampAssociatedWithSameSchedulePunching() < historyState.getLatestTimestampAssociatedWithSameSchedulePunching()){
                            result = historyState;
                        }

                    }

                }
             }
        } catch (Exception ex) {
        }
        // Any exception, for instance from a null list, ends the loop early. The best entry found
        // before it is returned, or null.
        return result;
    }

    private void stopLocationUpdates() {
        // Below API 23 no fused client is used, so there is nothing to remove. Any exception is
        // swallowed, including a null client when onStart skipped initLocationClient.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        try {
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception ex) {
            //unregistered listener
        }
    }

    /**
     * Checks if a previous shift is not ended.
     * @param openShift the continuous shift
     */
    private void checkOpenShiftWarning(final MobilePunchHistory openShift) {
        // Called from applyOpenShift on the main thread, where runOnUiThread runs its action at
        // once, so the warning is hidden before it may be shown again. Without a scheduled end,
        // the warning appears when the shift started earlier today and has no end. With a
        // scheduled end, it appears when that end has passed and the shift has no end.
        Log.d(tag, " verify if Warning for an open shift is required");
        runOnUiThread(() -> hideOpenShiftWarning());
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        if (openShift != null) {
            if (openShift.getScheduleEndDate() == null) {
                if (openShift.getStartDate() != null && openShift.getEndDate() == null) {
                    if (Utils.sameDates(cal, openShift.getStartDate()) && openShift.getStartDate().before(cal.getTime())) {
                        runOnUiThread(() -> showOpenShiftWarning(openShift));
                    }
                }
            } else {
                // Example: a scheduled end at 17:00, no end punch and a clock at 17:30 give the
                // upcoming warning, with 17:00 in the text.
                if (openShift.getEndDate() == null && openShift.getScheduleEndDate().before(cal.getTime())) {
                    final Object[] outlet = new Object[]{jobDescriptionFor(openShift), timeFormat.format(openShift.getScheduleEndDate()),dateFormat.format(openShift.getScheduleEndDate())};
                    runOnUiThread(() -> showUpcomingShiftWarning(outlet, openShift));
                }
            }
        }
    }
    /**
     * Checks if location is turned on or no. Only warns the user if location providers are turned off
     */
    private boolean checkLocationEnabled() {
        // Closes any dialog left by an earlier call first, so the checks from onStart and from
        // clicks do not stack dialogs. A null or already closed dialog is ignored.
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            locationDialog.dismiss();
        } catch (Exception e) { /*can be null or finished*/

        }
        Context context = getBaseContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        // A provider that throws counts as disabled. Location counts as enabled when either GPS or
        // the network provider is on. Only when both are off is the settings dialog shown and
        // false returned.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            if (!gps_enabled && !network_enabled) {
                AlertDialog.Builder builderNet = new AlertDialog.Builder(this);
                builderNet.setTitle(R.string.gps_network_not_enabled);
                builderNet.setMessage(context.getResources().getString(R.string.open_settings_location));
                builderNet.setPositiveButton(context.getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });

                locationDialog = builderNet.create();
                locationDialog.show();
                return false;
            }
        }
        return true;
    }

    private void showMode(int mode) {
        // Mode 2 shows only supporting_text_zone, mode 3 only tasks_zone, and any other value,
        // such as 1, only punch_zone.
        final ViewGroup punchArea = findViewById(R.id.punch_zone);
        final ViewGroup tasksArea = findViewById(R.id.supporting_text_zone);
        final ViewGroup supportingArea = findViewById(R.id.tasks_zone);

        switch(mode)
        {
            case 2:
                punchArea.setVisibility(View.GONE);
                tasksArea.setVisibility(View.VISIBLE);
                supportingArea.setVisibility(View.GONE);
                break;
            case 3:
                punchArea.setVisibility(View.GONE);
                tasksArea.setVisibility(View.GONE);
                supportingArea.setVisibility(View.VISIBLE);
                break;
            default:
                punchArea.setVisibility(View.VISIBLE);
                tasksArea.setVisibility(View.GONE);
                supportingArea.setVisibility(View.GONE);
        }
    }

    /**
     * Displays a dialog explaining that punch cannot be recorded while Airplane mode on
     */
    private void showAirplaneModeWarning() {
            // Shown by the click handler when the airplane mode setting reads 1. The handler
            // returns right after, so no punch is built.
            AlertDialog.Builder builderNet = new AlertDialog.Builder(this);
            builderNet.setTitle(R.string.gps_network_not_enabled);
            builderNet.setMessage(getResources().getString(R.string.punch_in_airplane_mode_not_possible));
            builderNet.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builderNet.create();
            alert.show();
    }

    private boolean checkLocationPermission(boolean requestPermission) {

        // Below API 23 the permission is granted at install time, so true is returned. From API 23
        // only ACCESS_FINE_LOCATION is checked. When requestPermission is true the request is
        // started, but this call still returns false, and a grant only counts on a later call.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (PermissionChecker.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(tag, "  can  punch");
                return true;
            }
            if(requestPermission){
                  ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        locationPermissionRequestCode);

            }

            Log.d(tag, "can NOT punch");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adapt punches history to be used by list adapter.
     * @param punches the punches to show
     * @return a list of punch to be presented
     */
    private List<PunchHistory> buildHistoryPunches(final List<MobilePunchHistory> punches) {
        // Expands each record into one PunchHistory per non-null timestamp, up to 12: start and
        // end, two breaks as PAUSE events, two meals as MEAL events, and task start and end. Task
        // entries carry the task name and no unit. The order follows the fields, and showHistory
        // sorts the entries by time. A null list gives an empty one.
        final List<PunchHistory> destPunches;
        if (punches == null) {
            destPunches = new ArrayList<>();
        } else {

            destPunches = new ArrayList<>();
            for (final MobilePunchHistory punch : punches) {
                if( punch.getStartDate() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getStartDate().getTime(), PunchEventCode.ARRIVAL, punch.getUnitDescription()).build());
                }
                if( punch.getEndDate() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getEndDate().getTime(), PunchEventCode.DEPARTURE, punch.getUnitDescription()).build());
                }
                if( punch.getBreak1Start() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getBreak1Start().getTime(), PunchEventCode.PAUSE_START, punch.getUnitDescription()).build());
                }
                if( punch.getBreak2Start() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getBreak2Start().getTime(), PunchEventCode.PAUSE_START, punch.getUnitDescription()).build());
                }
                if( punch.getBreak1End() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getBreak1End().getTime(), PunchEventCode.PAUSE_END, punch.getUnitDescription()).build());
                }
                if( punch.getBreak2End() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getBreak2End().getTime(), PunchEventCode.PAUSE_END, punch.getUnitDescription()).build());
                }
                if( punch.getMeal1Start() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getMeal1Start().getTime(), PunchEventCode.MEAL_START, punch.getUnitDescription()).build());
                }
                if( punch.getMeal2Start() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getMeal2Start().getTime(), PunchEventCode.MEAL_START, punch.getUnitDescription()).build());
                }
                if( punch.getMeal1End() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getMeal1End().getTime(), PunchEventCode.MEAL_END, punch.getUnitDescription()).build());
                }
                if( punch.getMeal2End() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getMeal2End().getTime(), PunchEventCode.MEAL_END, punch.getUnitDescription()).build());
                }
                if( punch.getTaskStart() != null){
                    destPunches.add(new PunchHistory.Builder().punchLog(punch.getTaskStart().getTime(), PunchEventCode.TASK_START, null, punch.getTaskName() ).build());
                }
                if( punch.getTaskEnd() != null){
                     destPunches.add(new PunchHistory.Builder().punchLog(punch.getTaskEnd().getTime(), PunchEventCode.TASK_END, null, punch.getTaskName()).build());
                }
            }
         }
        return destPunches;
    }

    /**
     * Builds user punch
     * @param timestamp the timestamp of the punch
     * @param location the last known location
     * @param checkPosition collects the job and schedule used for the location zone check
     * @return Created punch
     */
    private Punch createPunch(final long timestamp, Location location,final EmployeeTimedTaskParams timedTask, final PunchZoneChecker checkPosition) {

        // Below API 23, onConnected reloads lastLocation from the Google API client, and that
        // value replaces a null location argument.
        if ( android.os.Build.VERSION.SDK_INT < 23) {
            onConnected(null);
            if (location == null) {
                location = this.lastLocation;
            }
        }


        final PunchEventCode event;
        Punch punch = new Punch();


        // No timed task means a job punch. The event comes from punchTypeGroup, and the job or
        // unit comes from the job spinner.
        if (timedTask == null) {
            event = punchEventFromRadio(punchTypeGroup.getCheckedRadioButtonId());
            final MobilePunchHistory openShift = openShiftRef == null ?null:(MobilePunchHistory) openShiftRef.get();
            final JobWithUnit selectedJob;
            try {
                // The item is read at the spinner's first visible position. It is a JobWithUnit or
                // a Unit, depending on which adapter applyOpenShift installed last.
                int pos = jobSpinner.getFirstVisiblePosition();
                Object object = jobSpinner.getAdapter().getItem(pos);
                if (object instanceof JobWithUnit) {
                    Log.d(tag, " job with unit is associated to the punch");
                    selectedJob = (JobWithUnit) object;
                    punch.setUnit(selectedJob.getUnit());
                    punch.setJobId(selectedJob.getJobId());
                    // The checker starts with the job alone, so the job's geofences apply unless
                    // the open shift matches below.
                    checkPosition.setJobAndSchedule(selectedJob, null);
                    try {
                        // When the open shift has the same job and unit, its schedule geofences
                        // take priority in the check. Otherwise, if the user may change position
                        // and the event is ARRIVAL, the punch takes the open shift's schedule id.
                        // A null open shift or field throws the NullPointerException caught below,
                        // which leaves the job-only check.
                        if(openShift.getJobId().equals(selectedJob.getJobId()) && openShift.getUnitId().equals(selectedJob.getUnit().getId()) ){
                            checkPosition.setJobAndSchedule(selectedJob, openShift);
                        } else if( canChangePunchPosition && event == PunchEventCode.ARRIVAL){
                            punch.setScheduleId(openShift.getScheduleId().intValue());
                        }


                    } catch (NullPointerException ex) {

                    }

                } else{
                    Log.d(tag, " division is associated to the punch");
                    // Not a job: the adapter holds work places, so the item is taken as the unit.
                    punch.setUnit((Unit) object);
                }

            } catch (Exception ex) {

            }
        } else {
            // Timed task punch: the event comes from time_event_group, and the punch carries the
            // task params id.
            event = punchEventFromRadio(((RadioGroup) findViewById(R.id.time_event_group)).getCheckedRadioButtonId());
            punch.setEmployeeTimedTaskParamsId(timedTask.getId());
            final TextView notes = (TextView) findViewById(R.id.optional_text);
            // Notes of one character are ignored: "a" is dropped, "ok" is kept.
            if (notes.length() > 1) {
                punch.setNote(notes.getText().toString());
            }
            try{
                // A task without a description leaves the task name unset.
                punch.setTaskName(timedTask.getTimedTask().getDescription());
            }catch(NullPointerException ex){

            }
        }

        // No event was picked. After the toast, the exception unwinds to recordPunch, which shows
        // punch_not_recorded.
        if (event == null) {
            Toast.makeText(getBaseContext(), R.string.pick_punch_event, Toast.LENGTH_SHORT).show();
            throw new IllegalStateException();
        }
        // Punches with neither a job unit nor a work place fall back to the root unit.
        if (punch.getUnit() == null) {
            punch.setUnit(getRootUnit());
        }
        punch.setTimestamp(timestamp);
        punch.setTimeZoneId(TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : null);
        punch.setEvent(event);
        punch.setEmployeeCode(getUserAggregation().getUser().getEmployeeCode());
        punch.setDeviceInfo(deviceInfo);

        // Without a location, the coordinates stay unset on the punch.
        if (location != null) {
            punch.setLatitude(location.getLatitude());
            punch.setLongitude(location.getLongitude());
        }
        return punch;
    }


    /**
     * Populate job spinner with locations
     *
     * @param jobsWithUnits   a list of loaded locations
     * @param openShift        indicator of open schedule
     */
    private void populateJobSpinner(final List<JobWithUnit> jobsWithUnits, final MobilePunchHistory openShift, final boolean lockLocation) {
       // Sorts the shared list in place, default job first, then by description.
       java.util.Collections.sort(jobsWithUnits, (a, b) -> compareJobs(a, b));
        // Counts jobs per description, so that a row with a division shows its unit name in
        // parentheses only when another job shares the description. Example: two Cashier jobs at
        // units A and B show " (A) " and " (B) ", while a lone Driver job hides the unit line.
        // Rows without a division show the unit name plain.
        final Map<String, AtomicInteger> commonJobDescription = new HashMap<>();

        for (final JobWithUnit unit : jobsWithUnits) {
            if(commonJobDescription.containsKey(unit.getJobDescription())){
                commonJobDescription.get(unit.getJobDescription()).getAndIncrement();
            }else{
                commonJobDescription.put(unit.getJobDescription(), new AtomicInteger(1));
            }
        }
        final Map<Integer, ViewBinder> bindings = new HashMap<>();
        bindings.put(R.id.layout_job_item, new ViewBinder() {
            @Override
            public void bind(View view, Object object) {
                bindJobRow(view, (JobWithUnit) object);
            }

            public void bindJobRow(View view, JobWithUnit object) {
                final JobWithUnit toUse = object;

                final TextView firstView = (TextView) view.findViewById(R.id.jobShownName);

                firstView.setText(toUse.getJobDescription());

                final TextView secondView = (TextView) view.findViewById(R.id.divisionNameAndJobCount);
                if(toUse.getDivision() == null){
                    secondView.setVisibility(View.GONE);
                } else {
                    secondView.setVisibility(View.VISIBLE);
                    secondView.setText(toUse.getDivision().getName());
                }

                final TextView thirdView = (TextView) view.findViewById(R.id.unitNames);
                if (toUse.getDivision() == null) {
                    thirdView.setVisibility(View.VISIBLE);
                    thirdView.setText(toUse.getUnit().getName());
                } else {
                    if (commonJobDescription.get(toUse.getJobDescription()).get() > 1) {
                        thirdView.setVisibility(View.VISIBLE);
                        thirdView.setText(" (".concat(toUse.getUnit().getName()).concat(") "));

                    } else {
                        thirdView.setVisibility(View.GONE);
                    }
                }

            }
        });
        final FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this,
                jobsWithUnits, R.layout.job_with_units_homepage_spinner_row, bindings);
        adapter.setDropDownViewResource(R.layout.dropdown_row_for_homepage_spinner);

        jobSpinner.setAdapter(adapter);
        // Re-enabled on each rebuild, so an earlier lock is lifted unless the loop below applies
        // it again.
        jobSpinner.setEnabled(true);
        // Without an open shift job, the spinner keeps the adapter's initial selection.
        if (openShift == null || openShift.getJobId() == null) {
            return;
        }
        // The first job whose id matches the open shift is selected. When lockLocation is true,
        // the spinner is disabled so the punch stays on that job.
        for (int i = 0; i < jobsWithUnits.size(); i++) {
            final JobWithUnit state = jobsWithUnits.get(i);
            if (openShift.getJobId().equals(state.getJobId())) {
                jobSpinner.setSelection(i);
                if(lockLocation){
                    jobSpinner.setEnabled(false);
                }
                break;
            }
        }
    }



    private void updateOpenShiftUi(final MobilePunchHistory openShift, final boolean lockLocation) {
       // Posts applyOpenShift to the main thread, so this can be called from any thread.
       runOnUiThread(() -> applyOpenShift(lockLocation, openShift));
    }

    private void showHistory(final List<PunchHistory> history) {

        if (history != null) {
            // Sorted newest first. A null list reaches the adapter unsorted.
            Collections.sort(history, historyComparator());
        }
        final Map<Integer, ViewBinder> bindings = new HashMap<>();
        // Each row binds the event label, the date and the time of the timestamp, and the unit and
        // task text.
        bindings.put(R.id.event_name, new FieldTextBinder("event", punchEventNameFormatter()));
        bindings.put(R.id.event_date, new DateFieldBinder("timestamp", DateFieldBinder.defaultPattern(), getResources().getConfiguration().locale));
        bindings.put(R.id.event_time, new DateFieldBinder("timestamp", Utils.getDefaultTimeFormat(this), getResources().getConfiguration().locale));
        bindings.put(R.id.event_unit_task, (view, object) -> bindHistoryRow(view, object));
        final FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, history, R.layout.history_zone_row, bindings);
        historyListView.setAdapter(adapter);
    }


    /**
     * set timed tasks but does some internal adjustment: mainly fixing the case the open or upcoming scheduleId fronts the unlogged timed task.
     *
     */
    private void refreshTimedTasks() {
        // Keeps tasks whose schedule id is null or 0, and tasks whose schedule appears in
        // punchHistories as started and not ended. Only the first punch with the same schedule id
        // decides. A punch with a null schedule id throws and is skipped.
        final List<EmployeeTimedTaskParams> destPunches = new ArrayList<>();
        //keep tasks without schedule or whose schedule is started and not ended
        for (EmployeeTimedTaskParams timedTask : timedTasks) {
            if ((timedTask.getScheduleId() == null || timedTask.getScheduleId() == 0)) {
                destPunches.add(timedTask);
            } else {
                for (final MobilePunchHistory punch : punchHistories) {
                    try {
                        if( timedTask.getScheduleId().longValue() == punch.getScheduleId().longValue()){
                            if(punch.getStartDate() != null && punch.getEndDate() == null) {
                                destPunches.add(timedTask);
                            }
                            break;
                        }
                    }catch(Exception ex){

                    }
                }
            }
        }
        // Unchecks the history switch before showing the server data, then fills the task spinner
        // and the history list from punchHistories.
        setOpenShiftSwitch(false);
        final List<PunchHistory> history = buildHistoryPunches(punchHistories);
        showTimedTasks(destPunches);
        showHistory(history);



    }



    /**
     * A null or empty list hides the selection zone and shows the no-task message instead.
     */
    private void showTimedTasks(final List<EmployeeTimedTaskParams> tasks) {
        final ViewGroup timedTaskSelectionZone = findViewById(R.id.punch_time_event_dedicated_zone);
        final View noTimeTaskMessage = findViewById(R.id.no_time_punch_message_block);
        if (tasks != null && !tasks.isEmpty()) {
            noTimeTaskMessage.setVisibility(View.GONE);
            timedTaskSelectionZone.setVisibility(View.VISIBLE);
            final Map<Integer, ViewBinder> bindings = new HashMap<>();
            bindings.put(R.id.layout_time_punch_task_item, new ViewBinder() {
                @Override
                public void bind(View view, Object object) {
                    bindTaskRow(view, (EmployeeTimedTaskParams) object);
                }

                public void bindTaskRow(View view, EmployeeTimedTaskParams object) {
                    final EmployeeTimedTaskParams toUse = object;

                    final TextView scheduleView = (TextView) view.findViewById(R.id.schedule_view);
                    scheduleView.setVisibility(View.GONE);
                    // The schedule line appears only when a punch with the same schedule id is
                    // found. It shows the getPosteDesc text and the scheduled start and end times.
                    // Punches whose fields throw are skipped.
                    if( toUse.getScheduleId() != null && toUse.getScheduleId() > 0){
                        for (final MobilePunchHistory punch : punchHistories) {
                            try {
                                if( toUse.getScheduleId().equals(punch.getScheduleId().longValue())){
                                    scheduleView.setText(punch.getPosteDesc() + " " +timeFormat.format(punch.getScheduleStartDate()) +"-"+timeFormat.format(punch.getScheduleEndDate()));
                                    scheduleView.setVisibility(View.VISIBLE);
                                    break;
                                }
                            } catch (Exception ex) {

                            }
                        }
                    }

                    final TextView firstView = (TextView) view.findViewById(R.id.timedTaskGroupName);
                    // Any exception on the way to the group description hides the group line.
                    try {
                        final String groupDesc = toUse.getTimedTask().getTimedTaskGroup().getDescription();
                        if(StringUtil.isEmpty(groupDesc)){
                            firstView.setVisibility(View.GONE);
                        }else {
                            firstView.setVisibility(View.VISIBLE);
                            firstView.setText(groupDesc);
                        }
                    } catch ( Exception ex) {
                        firstView.setVisibility(View.GONE);
                    }
                    final TextView secondView = (TextView) view.findViewById(R.id.timedTaskName);
                    try {
                        final String description = toUse.getTimedTask().getDescription();
                        // Shows the task description first, the note when the description is
                        // empty, and an empty text otherwise or on error.
                        if(!StringUtil.isEmpty(description)){
                            secondView.setText(description);
                        }else if(StringUtil.isEmpty(description) && !StringUtil.isEmpty(toUse.getNote())){
                            secondView.setText(toUse.getNote());
                        }else {
                            secondView.setText("");
                        }

                    } catch ( Exception ex) {
                        secondView.setText("");
                    }
                }
            });
            final FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, tasks, R.layout.time_punch_task_time_homepage_spinner_row, bindings);
            adapter.setDropDownViewResource(R.layout.dropdown_time_punch_task_for_homepage_spinner);
            this.timedTaskSpinner.setAdapter(adapter);

        } else {
            noTimeTaskMessage.setVisibility(View.VISIBLE);
            timedTaskSelectionZone.setVisibility(View.GONE);
        }
    }


    /**
     * Populate  spinner with locations
     *
     * @param units a list of loaded locations
     * @param openShift  indicator of open schedule
     */
    private void showWorkPlaceSpinner(final List<Unit> units, final MobilePunchHistory openShift, final boolean lockLocation) {
        // Rows show the unit name. The loop below runs only when the open shift has a job id. It
        // matches the shift by unit id and locks the spinner on that unit when asked.
        final Map<Integer, ViewBinder> bindings = new HashMap<>();
        bindings.put(android.R.id.text1, new FieldTextBinder("name"));

        final FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this,
                units, android.R.layout.simple_spinner_item, bindings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        jobSpinner.setAdapter(adapter);
        if (openShift == null || openShift.getJobId() == null) {
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            final Unit state = units.get(i);
            if (openShift.getUnitId().equals(state.getId())) {
                jobSpinner.setSelection(i);
                if(lockLocation){
                    jobSpinner.setEnabled(false);
                }
                break;
            }
        }
    }


    /**
     * Retrieve punch from local storage
     */
    private List<PunchHistory>    loadLocalHistory() { final PunchStorage         storage  = new PunchStorage();
        // Sorted newest first, so index 0 is the latest local punch that both duplicate checks
        // compare with.
        final List<PunchHistory> array = storage.removeOldAndGetLocalHistory(getApplicationContext());
        Collections.sort(array, historyComparator());
        return array;
    }


    private void fetchLatestPunchSchedule() {
        // The AtomicReference carries the dialog to the main-thread callback. It stays empty when
        // the dialog cannot be created, and onLatestPunchResponse tolerates that.
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        try {
            Log.d(tag, "getLatestPunchScheduleAndAvailableTasks : start");
            dialogRef.set( createProgressDialogWithCancel(R.string.formsubmittingdata, false));
        } catch (Exception ex) {

        }

        Log.d(tag, "getting last available punches");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // requestLatestPunchSchedule makes the blocking call on the worker and posts
        // onLatestPunchResponse.
        executor.execute(() -> requestLatestPunchSchedule(dialogRef));
        executor.shutdown();
    }

    /**
     * creates location listening.
     */
    private LocationListener createLocationListener() {
        // Used by onConnected for single updates below API 23. A null fix keeps the previous
        // lastLocation.
        return new LocationListener() {
            @Override
            public void onLocationChanged(final Location newLocation) {
                if (newLocation != null) {
                    lastLocation = newLocation;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(final String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int codeState, Bundle extras) {
            }
        };
    }

    /**
     * Returns null for no selection (-1) or an unknown id, which makes createPunch stop with an
     * IllegalStateException.
     */
    private PunchEventCode punchEventFromRadio(final int checkedRadioButtonId) {
        if(checkedRadioButtonId == R.id.radio_arrival ){
            return PunchEventCode.ARRIVAL;
        } else if(checkedRadioButtonId == R.id.radio_end ){
            return PunchEventCode.DEPARTURE;

        }else if(checkedRadioButtonId == R.id.radio_pause_start ){
            return PunchEventCode.PAUSE_START;

        }else if(checkedRadioButtonId == R.id.radio_pause_end ){
            return PunchEventCode.PAUSE_END;

        }else if(checkedRadioButtonId == R.id.radio_meal_start ){
            return PunchEventCode.MEAL_START;

        }else if(checkedRadioButtonId == R.id.radio_meal_end ){
            return PunchEventCode.MEAL_END;

        }else if(checkedRadioButtonId == R.id.radio_task_start ){
            return PunchEventCode.TASK_START;

        }else if(checkedRadioButtonId == R.id.radio_task_end ){
            return PunchEventCode.TASK_END;
        }
        return null;
    }

    private EnumLabelProvider punchEventNameFormatter() {
        // Labels for the history rows. A null code, or an event not listed, gives an empty text.
        return new EnumLabelProvider() {
            @Override
            public String labelFor(final Enum value) {
                final PunchEventCode code = (PunchEventCode) value;
                return labelForCode(code);
            }

            public String labelForCode(final PunchEventCode code) {
                if (code == null) {
                    return "";
                }
                switch (code) {
                    case ARRIVAL:
                        return getResources().getString(R.string.punch_state_arrival);
                    case PAUSE_START:
                        return getResources().getString(R.string.punch_state_pauseStart);
                    case PAUSE_END:
                        return getResources().getString(R.string.punch_state_excursionStop);
                    case MEAL_START:
                        return getResources().getString(R.string.punch_state_break_start);
                    case MEAL_END:
                        return getResources().getString(R.string.punch_state_break_end);
                    case DEPARTURE:
                        return getResources().getString(R.string.punch_state_end);
                    case TASK_START:
                        return getResources().getString(R.string.punch_state_task_start);
                    case TASK_END:
                        return getResources().getString(R.string.punch_state_task_end);
                    default:
                        return "";
                }
            }
        };
    }




    private String jobDescriptionFor( final MobilePunchHistory schedule) {
        // Returns the description of the first job with the schedule's job id. It returns null
        // when the schedule, its job id or the job list is absent, or when no job matches.
        if( schedule == null ){
            return null;
        }
        if (schedule.getJobId() != null && jobsWithUnits != null) {
            for (final JobWithUnit state : jobsWithUnits) {
                if (schedule.getJobId().equals(state.getJobId())) {
                    return state.getJobDescription();
                }
            }
        }
        return null;
    }

    private void addPositionSwitch() {
        // Adds the history switch to the action bar. Checked shows the local history; unchecked
        // shows the server tasks and history.
        final ViewGroup topActionBar = findViewById(R.id.action_bar_container);
        final CompoundButton.OnCheckedChangeListener selectionManagement  = (buttonView, isChecked) -> onPositionSwitchChanged(buttonView, isChecked);

        final SwitchCompat punchModeSelector = (SwitchCompat) this.getLayoutInflater().inflate(R.layout.history_selector, null);
        topActionBar.addView(punchModeSelector);
        punchModeSelector.setOnCheckedChangeListener(selectionManagement);
    }

    private void initLocationClient(){
        // API 23 and later use the fused client. Older versions build the GoogleApiClient, which
        // onStart then connects.
        if (Build.VERSION.SDK_INT < 23) {
            buildGoogleApiClient();
        } else {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }


    /**
     * Builds the location api client once, with this activity as connection listener.
     */
    private void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Checks whether the punch repeats the latest local punch within 30 minutes.
     * @param punch the current punch
     * @return true if duplicate punch
     */
    private boolean isDuplicatePunch(final Punch punch){
        // Same 30-minute rule as the check in punch, now applied under the submission lock.
        // Example: with a latest ARRIVAL at 08:00, another ARRIVAL checked at 08:20 is a duplicate
        // and one checked at 08:31 is not. Task events also need equal task names.
        List<PunchHistory> org = loadLocalHistory();
        if ( org != null  ){
            Collections.sort(org, historyComparator());
        }

        if(  org != null && org.size() > 0){
            final PunchHistory lastHistoryElement = org.get(0);
            if(lastHistoryElement.getEvent() ==   punch.getEvent()){
                if(lastHistoryElement.getTimestamp() + 1000*60*30 >= System.currentTimeMillis()){
                    if(PunchEventCode.TASK_START.equals(punch.getEvent()) || PunchEventCode.TASK_END.equals(punch.getEvent())) {
                        if (punch.getTaskName().equals(lastHistoryElement.getTaskName())) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Compares two jobs, the default job first, then by job description.
     */
    private static int compareJobs(final JobWithUnit a, final JobWithUnit b) {
        // Example: a default job Zeta sorts before a non-default Alpha, and two non-default jobs
        // Alpha and Beta sort by description. A null job compares equal to anything.
        if (a == null || b == null) {
            return 0;
        }
        if (a.isDefaultJob() && !b.isDefaultJob()) {
            return -1;
        }
        if (b.isDefaultJob() && !a.isDefaultJob()) {
            return 1;
        }
        return a.getJobDescription().compareTo(b.getJobDescription());
    }



    private void applyOpenShift(final boolean lockLocation, final MobilePunchHistory openShift) {
        synchronized (lock) {
            // When the user may change position on a schedule, the spinner is not locked, whatever
            // lockLocation says.
            boolean lockLocationUpdated = canChangePunchPosition ? false : lockLocation;
            checkOpenShiftWarning(openShift);
            // Jobs with units win. Work places are used only when there is no job, and with
            // neither list the spinner is left as it is.
            if (jobsWithUnits != null && jobsWithUnits.size() > 0) {
                populateJobSpinner(jobsWithUnits, openShift, lockLocationUpdated);

            } else if (workPlaces != null) {
                showWorkPlaceSpinner(workPlaces, openShift, lockLocationUpdated);

            }
        }
    }

    private static void bindHistoryRow(View view, Object object) {
        // Example: unit Store 1 with no task gives "Store 1 ".
        if (object == null) {
            return;
        }
        final PunchHistory punchHistory = ((PunchHistory)object);
        final StringBuilder sb = new StringBuilder();
        if (!StringUtil.isEmpty(punchHistory.getUnitName())) {
            sb.append(punchHistory.getUnitName()).append(" ");
        }
        sb.append(punchHistory.getTaskName() == null ? "" : punchHistory.getTaskName());
        ((TextView) view).setText(sb);
    }


    private void onLatestPunchResponse(final ServerResponseJson result, final AtomicReference<AlertDialog> dialog) {
        // Runs on the main thread. A missing, non-200 or unsuccessful reply is thrown into the
        // catch below, which shows the error text, checks the history switch and lists the local
        // history.
        View errorMessage = findViewById(R.id.fetch_punch_failure_message);
        boolean shiftUiUpdated = false;
        try {
            if (result == null || result.getHttpCode() != 200 || !result.isSuccess()) {
                throw new RuntimeException(" no remote log available");
            } else {
                errorMessage.setVisibility(View.GONE);
                // New lists replace the old ones, so the previous reply's shifts and tasks are
                // dropped even when the payload below is empty.
                punchHistories = new ArrayList<>();
                timedTasks = new ArrayList<>();
                try {
                    final JSonResult<TasksAndPunchesAggregation> json = (JSonResult<TasksAndPunchesAggregation>) result.getPayLoad();

                    TasksAndPunchesAggregation tasksAndPunchesAggregation = json.getData();
                    // A null payload or punch list throws NullPointerException before
                    // computeOpenShift, so openShiftRef keeps its earlier value. A null task list
                    // after a good punch list keeps the punches.
                    punchHistories.addAll(tasksAndPunchesAggregation.getPunchHistoryList());
                    timedTasks.addAll(tasksAndPunchesAggregation.getTaskList());
                    computeOpenShift(punchHistories, scheduleIds);
                }catch ( NullPointerException ex){
                    //if result is null
                }
                refreshTimedTasks();
                MobilePunchHistory openSchedule = null;
                try {
                    openSchedule = openShiftRef == null?null: (MobilePunchHistory) openShiftRef.get();
                } catch(Exception ex){

                }
                // Traced lock decision: an open shift with a start date locks. Otherwise a recent
                // unscheduled past shift, if one exists, becomes the shift and does not lock. An
                // open shift without a start date and no past shift stays locked, and no shift at
                // all gives false.
                boolean lockLocation = openSchedule != null;
                if (lockLocation && openSchedule.getStartDate() != null ) {
                    lockLocation = true;
                } else {
                    final MobilePunchHistory pastShift = findLatestPastShift(punchHistories);
                    if (pastShift != null) {
                        openSchedule = pastShift;
                        lockLocation = false;
                    }
                 }
                updateOpenShiftUi(openSchedule, lockLocation);
                shiftUiUpdated = true;
            }
        } catch (Exception ex) {
            errorMessage.setVisibility(View.VISIBLE);
            setOpenShiftSwitch( true);
            showHistory(loadLocalHistory());
        }finally {
            // Runs after either branch and after the call above, since both run immediately on
            // this thread. When the call above did not complete, the open shift and lock true
            // decide the final spinner state.
            if (!shiftUiUpdated) {
                updateOpenShiftUi(openShiftRef == null?null: (MobilePunchHistory) openShiftRef.get(), true);
            }
            try {
                // Closed after success and failure alike.
                dialog.get().dismiss();
                Log.d(tag, "================= getLatestPunchScheduleAndAvailableTasks : end");
            } catch (Exception ex) {
                //dialog may be missing or already closed
            }
        }
    }

    private void requestLatestPunchSchedule(final AtomicReference<AlertDialog> dialog) {
        // Worker thread: makes the blocking listLatestPunchSchedule call, then posts the
        // main-thread handler.
        final TasksAndPunchesCallback callback = new TasksAndPunchesCallback(this);
        final ServerResponseJson fresh = exchangeWithServer(ConnectionParam.TimeoutType.READ, "listLatestPunchSchedule" + "/", callback, null);
        runOnUiThread(() -> onLatestPunchResponse(fresh, dialog));
    }

    private void onPositionSwitchChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Checked shows the history stored on the device; unchecked rebuilds tasks and history
        // from the last server reply.
        if (isChecked) {
            showHistory(loadLocalHistory());

        } else {
            refreshTimedTasks();
        }
    }

    private void onPunchTypeChanged(final RadioGroup group, final int checkedId) {
        // Reads the current checked id, which is -1 when nothing is checked.
        final int selectedType = group.getCheckedRadioButtonId();
        MobilePunchHistory openSchedule = null;
        try {
            // A null openShiftRef or a cleared reference leaves openSchedule null.
            openSchedule = (MobilePunchHistory) openShiftRef.get();
        } catch (Exception ex) {

        }
        boolean lockLocation = true;
        // No event or ARRIVAL: the current open shift is applied with the lock requested.
        if (selectedType == -1  ||  selectedType == R.id.radio_arrival) {
            updateOpenShiftUi(openSchedule, true);
        } else {

            // Other events follow the same rules as onLatestPunchResponse, except that the lock
            // starts true. With no open shift and no past shift, a null shift is applied, so no
            // job is selected.
            if (openSchedule != null && openSchedule.getStartDate() != null ) {
                lockLocation = true;
            } else {
                final MobilePunchHistory pastShift = findLatestPastShift(punchHistories);
                if (pastShift != null) {
                    openSchedule = pastShift;
                    lockLocation = false;
                }
            }
            updateOpenShiftUi(openSchedule, lockLocation);
        }

    }

    private void clearLocalHistory() {
        // Runs on a worker from onStop. removeOldAndGetLocalHistory is called only for its effect
        // on storage; the returned list is dropped and errors are ignored.
        try{
            final PunchStorage         storage  = new PunchStorage();
            storage.removeOldAndGetLocalHistory(getApplicationContext());
        } catch (Exception ex){
        }
     }

    private void onJobsWithUnitsLoaded(final AlertDialog pd, final ServerResponseJson current) {
        // Runs on the main thread after the fetch. The dialog and the keep-screen-on flag are
        // cleared whatever the result.
        dismissDialog(pd);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A failed reply keeps the previous jobsWithUnits.
        if (current != null && current.getHttpCode() == 200 &&  current.isSuccess()) {
            final JSonResult<List<JobWithUnit>> json = (JSonResult<List<JobWithUnit>>)current.getPayLoad();
            jobsWithUnits = json.getData();
            Log.d(tag, current.getHtml());
        }
        // With no job with unit, the work places are loaded instead. Otherwise the spinner is
        // rebuilt around the current open shift with the lock requested.
        if(jobsWithUnits == null || jobsWithUnits.isEmpty()){
            refreshWorkPlaces();
        }else{
            updateOpenShiftUi(openShiftRef == null?null:(MobilePunchHistory) openShiftRef.get(), true);
        }
    }

    /*
    *Fetch job-unit association (synchronously).
    */

    private void fetchJobsWithUnits(final AlertDialog pd) {

        // Worker thread started by refreshJobs. The reply, typed by JobsWithUnitsCallback, is
        // posted to onJobsWithUnitsLoaded.
        final JobsWithUnitsCallback cbJob = new JobsWithUnitsCallback(this);
        final String resource = "listJobsWithUnits";
        final ServerResponseJson fresh = exchangeWithServer(ConnectionParam.TimeoutType.READ, resource + "/",cbJob ,null );
        runOnUiThread(() -> onJobsWithUnitsLoaded(pd,fresh));
     }
    private void onUnitsLoaded(final AlertDialog pd, final ResponseCallback result) {
        dismissDialog(pd);
        // A failed request keeps the previous workPlaces. A successful one replaces them with the
        // DIVISION units of the reply, possibly none.
        if (result == null || ResponseCallback.State.SUCCESS != result.getState()) {
         } else {
            List<Unit> divisionOnly = new ArrayList<>();
            if ( ((JSonResult<List<Unit>>) result.getResponseJson().getPayLoad()).getData() != null) {
                for ( Unit unit :((JSonResult<List<Unit>>) result.getResponseJson().getPayLoad()).getData() ) {
                    if ("DIVISION".equals(unit.getType())) {
                        divisionOnly.add(unit);
                    }
                }
            }
            workPlaces = divisionOnly;
         }
        // When no division came from the server, the DIVISION root units of the user aggregation
        // held as the callback element are used. An error there leaves an empty list.
        if(workPlaces == null || workPlaces.isEmpty()){
            try {
                workPlaces = new ArrayList<>();
                for ( Unit unit : ((UserAggregation) result.getElement()).getRootUnits() ) {
                    if ("DIVISION".equals(unit.getType())) {
                        workPlaces.add(unit);
                    }
                }
            }catch ( Exception ex){

            }
        }
        // The spinner is rebuilt before the outcome is logged. A state other than SUCCESS or
        // FAILURE also shows the no-internet message.
        updateOpenShiftUi(openShiftRef == null?null:(MobilePunchHistory) openShiftRef.get(), true);
        if (result.getState() == ResponseCallback.State.SUCCESS) {
            Log.d(tag, "number of work places: " + (workPlaces == null ? "null":workPlaces.size()));
         } else if (result.getState() == ResponseCallback.State.FAILURE) {
            Log.e(tag,  "work places retrieval :" + result.getResponseJson().getHtml());
        } else {
            Log.e(tag, result.getResponseJson() == null ?"not reaching the server":  ("code:" + result.getResponseJson().getHttpCode() + " message:"+ result.getResponseJson().getHtml()));
            Toast.makeText(getBaseContext(), R.string.err_no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks user a confirmation of a sensitive operation
     */
   public void  showPunchConfirmation( final Integer scheduleId) {
        // Confirming adds the schedule id and reloads. The dialog is not shown once the activity
        // is finishing.
        final MaterialAlertDialogBuilder builderNet = new MaterialAlertDialogBuilder(this);
        builderNet.setMessage(R.string.header_of_continuous_confirmation);
        builderNet.setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> addScheduleAndRefresh(scheduleId, dialog, which));
        builderNet.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dismissOnCancel(dialog, which));
        if (!isFinishing()) {
            builderNet.show();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

     }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        result.getErrorCode();
    }

    /**
     * Called when the API client connects, and directly by createPunch below API 23. Without fine
     * or coarse permission nothing is read and lastLocation is unchanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
         if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try{
            // When the fused provider reports no location available, single updates are requested
            // from the network and GPS providers, and their listeners write lastLocation later.
            // Any exception in this block is ignored.
            if(!LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient).isLocationAvailable()) {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                try {
                    // Request location updates
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, createLocationListener(), null);
                } catch (Exception ex2) {
                }
                // Request  GPS location updates
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, createLocationListener(), null);
            }
        }catch(Exception ex){

        }
        // The last fused fix is read at once and replaces lastLocation, even when it is null.
        lastLocation= LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation != null) {
            Log.d(tag, " OLD WAY : latitude,longitude:" + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        }
   }
    @Override
    protected int getTitleResId() {
        return R.string.punch_title;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The layout is set before any findViewById. scheduleIds and the listeners are ready
        // before the first loads at the end start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punchzone);
        setupDefaultToolbar();
        showMode(1);
        setupNavigation();
        addPositionSwitch();
        timedTaskSpinner = (Spinner) findViewById(R.id.punch_time_event_select);

        punchButtonPrimary = (Button) findViewById(R.id.send_location_time);
        punchButtonSecondary = (Button) findViewById(R.id.send_location);
        // Both punch buttons start enabled.
        punchButtonPrimary.setEnabled(true);
        punchButtonSecondary.setEnabled(punchButtonPrimary.isEnabled());
        jobSpinner = (Spinner) findViewById(R.id.job_picker);
        jobSpinner.setEnabled(true);
        historyListView = (ListView) findViewById(R.id.history_list);
        findViewById(R.id.continuous_shift).setVisibility(View.GONE);
        this.scheduleIds = new ArrayList<>();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(tag, "location callback on result");
            }
        };
        final  View.OnClickListener punchListener = new View.OnClickListener() {
            // Builds a zone checker for this location, then a job punch for the primary button or
            // a timed-task punch for the task spinner's item. The punch is submitted only if the
            // checker accepts it.
            private void recordPunch(final View v, final  long now, final Location location) {
                 try {
                    final PunchZoneChecker geofencePositionSpecialRules = new PunchZoneChecker(location);
                     Punch punch;
                    if (v.getId() == punchButtonPrimary.getId()) {
                        punch =  createPunch(now, location,null,geofencePositionSpecialRules);
                    } else {
                        final Spinner timeEventSelect = (Spinner) findViewById(R.id.punch_time_event_select);
                         int pos =   timeEventSelect.getFirstVisiblePosition();
                           // The task is the adapter item at the first visible position. An index
                           // outside the adapter throws IndexOutOfBoundsException, which is caught
                           // below.
                           EmployeeTimedTaskParams timed =   (EmployeeTimedTaskParams) timeEventSelect.getAdapter().getItem(pos);
                          punch =  createPunch(now, location, timed, geofencePositionSpecialRules);
                     }
                    // Task events pass directly. Job events are checked against the geofences that
                    // createPunch put into the checker.
                    if (geofencePositionSpecialRules.isWithinGeoFence(punch.getEvent())) {
                        punch(punch);
                     } else {
                        // A rejection without a location means an active geofence applied but no
                        // fix was available.
                        if (location  == null) {
                            Toast.makeText(getApplicationContext(), R.string.error_no_location, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.outside_authorized_zone, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (IllegalStateException ex) {
                    //no punch event picked
                    Toast.makeText(getApplicationContext(), R.string.punch_not_recorded, Toast.LENGTH_SHORT).show();


                }catch (IndexOutOfBoundsException ex) {
                     Toast.makeText(getApplicationContext(), R.string.punch_not_recorded_selection_issue, Toast.LENGTH_SHORT).show();
                     FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                     crashlytics.log(getUsername2() +":"+ex);

                 }
            }


            @Override
            public void onClick(final View v) {

                // Checks in order: feature allowed, airplane mode off, location enabled, and
                // permission granted without asking. Then the punch is recorded with the click
                // time.
                if( !canUsePunchFeature()){
                    Toast.makeText(getBaseContext(), R.string.locked_punch, Toast.LENGTH_LONG).show();
                    return;
                }

                String isAirplaneMode = null;
                try {

                    isAirplaneMode = Settings.Global.getString(getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON);
                    // The setting reads "1" while airplane mode is on.
                    if ("1".equals(isAirplaneMode)) {
                        showAirplaneModeWarning();
                        return;
                    }
                } catch (Exception e) {
                    final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("airplane mode status " + isAirplaneMode);
                    crashlytics.recordException(e);
                }

                try {
                    if ( !checkLocationEnabled()) {
                        return;
                    }
                    if (!checkLocationPermission(false)) {
                        Toast.makeText(getBaseContext(), R.string.err_location_permissions, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The timestamp is taken at the click, so a slow location lookup does not move
                    // it.
                    final long now = System.currentTimeMillis();
                     if (Build.VERSION.SDK_INT >= 23) {
                         // The last fused location arrives asynchronously. Success and failure
                         // both still record the punch; on failure the location is null, which the
                         // zone check accepts only for task events or when no active geofence
                         // applies.
                         final Task task = locationClient.getLastLocation();
                         task.addOnSuccessListener(new OnSuccessListener() {
                             public void handleLocation(Location location) {
                                 if (location != null) {
                                     Log.d(tag, " location success " + location.getLatitude() + "/" + location.getLongitude());
                                 }
                                 try {
                                     recordPunch(v, now, location);
                                 } catch (IllegalStateException ex) {
                                     //no punch event picked
                                 }
                             }

                             @Override
                             public void onSuccess(Object result) {
                                 handleLocation((Location) result);
                             }
                         });
                         task.addOnFailureListener(new OnFailureListener() {

                             @Override
                             public void onFailure(Exception exception) {
                                 final Location location = null;
                                 Log.d(tag, " location failure " + exception.getMessage());
                                 try {
                                     recordPunch(v, now, location);
                                 } catch (IllegalStateException ex) {
                                     //no punch event picked
                                 }


                                 final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                              crashlytics.log(getUsername2() + " at:"+ now +" on location failure:" + exception);

                              }

                         });
                      }else {
                         // Below API 23 the stored lastLocation is used at once, and createPunch
                         // replaces a null value through onConnected.
                         recordPunch(v, now, lastLocation);

                        try {
                             final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                             crashlytics.log(" location OLD WAY "+ getUsername2() +" : " + (lastLocation == null ? "no location"   : (lastLocation.getLatitude() + "," + lastLocation.getLongitude())));
                          } catch (Exception ex) {
                             //logging exceptions
                          }
                     }
                 } catch (IllegalStateException ex) {
                    //the punch was not created

                } catch (IndexOutOfBoundsException ex) {
                    Toast.makeText(PunchOldVersionActivity.this, R.string.punch_not_recorded_selection_issue, Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log(getUsername2() +":"+ex);

                }
            }


        };
        punchButtonPrimary.setOnClickListener(punchListener);
        punchButtonSecondary.setOnClickListener(punchListener);
        final StoredValuesUtils storedValuesUtils = new StoredValuesUtils();

        // Device info is built once, with "-" passed as the first argument.
        deviceInfo = storedValuesUtils.deviceInfo("-", this);

        canChangePunchPosition =  getUserAggregation().isCanChangePunchPositionOnSchedule();
        this.punchTypeGroup = (RadioGroup) findViewById(R.id.punch_type_event_group);
       this.punchTypeGroup.setOnCheckedChangeListener((group, checkedId) -> onPunchTypeChanged(group, checkedId));

        // Set before the first loads, so the onStart that follows onCreate does not load the same
        // data again.
        lastRefreshTime = new AtomicLong(System.currentTimeMillis());
        fetchLatestPunchSchedule();
        refreshJobs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Location services are set up only when a provider is enabled; otherwise locationClient
        // stays null until a later onStart.
        boolean locationEnabled = checkLocationEnabled();
        if(locationEnabled ) {
            initLocationClient();
        }
        if( !checkLocationPermission(true)){
            Toast.makeText(getBaseContext(), R.string.err_location_permissions, Toast.LENGTH_LONG).show();
        }
        setTitle(getTitleResId());
        // Connects the client that initLocationClient has just built under the same conditions.
        if ( android.os.Build.VERSION.SDK_INT < 23  && locationEnabled){
            googleApiClient.connect();
        }
        final long now = System.currentTimeMillis();
        // 1000 * 60 * 30 = 1,800,000 ms. Example: with the last reload at 09:00, returning at
        // 09:29 skips the reload, while returning at 09:31 reloads and resets the time.
        if (lastRefreshTime.get() < now - 1000 * 60 * 30) {
            Log.d(tag,"updating previous: " + lastRefreshTime.get());
            Log.d(tag, "          current: " + now);
            lastRefreshTime.set(now);
            fetchLatestPunchSchedule();
            refreshJobs();
        }
    }

    @Override
    protected void onStop() {
        // Updates are stopped and the client is dropped; onStart creates a new one.
        stopLocationUpdates();
        locationClient= null;
         if ( android.os.Build.VERSION.SDK_INT < 23  ){
             try {
                 googleApiClient.disconnect();
             }catch(Exception ex) {
             }
        }
        super.onStop();
        // The local history call runs on a worker after the activity has stopped.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> clearLocalHistory());
        executor.shutdown();
    }

 /**
  * Inner class, created per click with the fix at hand; createPunch fills its job and schedule.
  * Rules, in order: task events pass, and a punch with no job and no schedule passes. Active
  * schedule geofences are used, or else active job geofences. With no fence the punch passes, and
  * with no location it fails. Otherwise it passes when the location lies inside any fence.
  */
 class PunchZoneChecker{
     private final Location location;
      private JobWithUnit presetJob;
      private MobilePunchHistory presetSchedule;

      public PunchZoneChecker(final Location location){
         this.location = location;
     }

     private boolean isWithinGeoFence(final PunchEventCode code) {
         if(PunchEventCode.TASK_START.equals(code) || PunchEventCode.TASK_END.equals(code))        {
             return true;
         }

         if(presetJob != null || presetSchedule !=  null ){
             List<GeoFence> geoFences = new ArrayList<>();
             try{
                 // A null schedule or fence list throws NullPointerException, which leaves the
                 // list empty so that the job's fences are tried.
                 for (GeoFence geoFence:presetSchedule.getGeoFenceList()) {
                     if(geoFence.isActive()) {
                         geoFences.add(geoFence);
                     }
                 }
             }catch ( NullPointerException ex){
             }
             if(geoFences.isEmpty()){
                 try{
                     for (GeoFence geoFence:presetJob.getGeoFenceList()) {
                         if(geoFence.isActive()) {
                             geoFences.add(geoFence);
                         }
                     }
                 }catch ( NullPointerException ex){
                 }
             }
              if(geoFences.isEmpty()  ){
                 Log.e(tag, "no geo fencing found");
                 return true;
             } else if(location == null){
                 Log.e(tag, "no location obtained");
                 return false;
             }
             Log.e(tag, "");

             for (GeoFence geoFence:geoFences) {
                 final float[] distance = new float[3];
                 // distanceBetween writes the distance in meters to distance[0]. Example: with a
                 // radius of 100 m, a distance of 80 m passes, and 150 m fails unless another
                 // fence contains the point.
                 Location.distanceBetween(location.getLatitude(), location.getLongitude(), geoFence.getLatitude(), geoFence.getLongitude(), distance);
                 if ((distance[0] * 1.0) <= geoFence.getRadiusInMeter()) {
                     Log.e(tag, "location zone respected");
                      return true;
                 }
             }
             Log.e(tag, "location zone NOT respected");
               return false;
          }
         Log.e(tag, "no job or schedule");
         return true;
     }



     /**
      * Replaces both values. createPunch first sets the job alone, then the job and the open shift
      * when they match.
      */
     public void setJobAndSchedule(final JobWithUnit job,final MobilePunchHistory schedule) {
         this.presetJob = job;
         this.presetSchedule = schedule;
     }

 }
 }
