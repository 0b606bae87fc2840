/*
 * Android screen where an employee records day punches (arrival, departure, meals, breaks) and
 * task start or end punches, stamped with time and device location. Loading runs as a chain: jobs
 * with units, or division units when there are none, then the latest server punches and tasks,
 * which fill the job field, task dropdown and history list. Each request runs on its own
 * background thread and returns its result on the UI thread. A punch passes settings checks, a
 * location wait and a geofence check, then is stored locally and sent after any pending punches.
 */
package net.lanmenex;

import app.memo.view.DateFieldBinder;
import app.memo.view.EnumLabelProvider;
import app.memo.view.FieldTextBinder;
import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import dialog.DialogBuilder;

import fusedlocation.FusedLocationClient;
import fusedlocation.LocationCallback;
import fusedlocation.LocationServices;

import tasks.FailureListener;
import tasks.LocationTask;
import tasks.SuccessListener;

import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;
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
import java.util.concurrent.atomic.AtomicBoolean;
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

public class PunchTaskActivity extends BaseActivity {


    private final String logTag = getClass().getName();
    /**
     * Request code for the fine-location permission request; it becomes 0 when the first request
     * with it throws IllegalArgumentException.
     */
    private int permissionRequestCode = 545454;
    /**
     * Set true when location updates are requested and false on the first LocationCallback result,
     * on stop, or when the punch countdown ends; punchClicked polls it to decide how long to wait
     * before asking for the current location.
     */
    private final AtomicBoolean locating = new AtomicBoolean( false );
    private FusedLocationClient locationClient;
    private LocationCallback locationCallback;



    /**
     * Shift picked by OpenShiftChooser on the last refresh, or null when none was picked; as a
     * weak reference its get() can also return null, which every reader treats as no shift.
     */
    private WeakReference openShiftRef = null;




    /**
     * MobilePunchHistory entries from the last successful refresh; replaced by a fresh list on
     * each success and read by scheduleLabel, refreshTaskList and findRecentShift.
     */
    private List punchHistories = new ArrayList();
    /**
     * EmployeeTimedTaskParams from the last successful refresh; refreshTaskList filters them
     * before they reach the task dropdown.
     */
    private List taskParams = new ArrayList();
    /**
     * Time pattern from Utils, used in banner texts and schedule labels.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat( Utils.getDefaultTimeFormat( this ) );
    /**
     * The day uses d, not dd, so single-digit days print without a leading zero while the month
     * keeps two digits.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-d" );

    /**
     * Dialog for the punch in progress: created by punchClicked and cancelled by the result,
     * duplicate, rejection and failure paths. Other loads keep their own dialogs in
     * AtomicReferences.
     */
    private AlertDialog progressDialog;




    /**
     * Computed once in onCreate and copied into every punch built by buildPunch.
     */
    private String deviceInfo;






    /**
     * Task chosen in the task dropdown; showTaskDropdown sets it to the first entry when it is
     * still null. Task punches are refused while it is null.
     */
    private EmployeeTimedTaskParams selectedTask;
    /**
     * Either a JobWithUnit or a Unit, depending on which list filled the job field; buildPunch and
     * confirmPunch branch on its runtime type.
     */
    private Object selectedItem;

    /**
     * Jobs from the server; when null or empty the screen falls back to workPlaces.
     */
    private List jobsWithUnits;
    /**
     * DIVISION units from the server, or the session's DIVISION root units when the server gives
     * none.
     */
    private List workPlaces;
    /**
     * Schedule ids the user confirmed from the banner. Every refresh passes them to OpenShiftChooser,
     * and entries are only ever added.
     */
    private List scheduleIds;
    /**
     * When true the job field is not locked to an open shift, and an arrival on another job still
     * carries the shift's schedule id.
     */
    private boolean canChangePunchPosition;

    private ListView historyList;

    TextInputLayout jobLayout;
    AutoCompleteTextView jobInput;
    /**
     * Kept so checkLocationEnabled can dismiss the previous dialog before possibly showing a new
     * one.
     */
    private AlertDialog locationDialog;

    /**
     * Time of the last full reload; onStart reloads only when it is more than 30 minutes old.
     */
    private AtomicLong lastRefreshTime;

    /**
     * Monitor for updateSelectionFor, which rewrites the job field and selectedItem.
     */
    Object lock = new Object();
    /**
     * Fallback employee code, used by buildPunch when reading it from the user aggregation throws.
     */
    private String employeeCode;


    @Override
    protected int getTitleResId() {
        return R.string.punch_activity_title;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_punch );

        setupDefaultToolbar();



        // Created before any start or stop of location updates, both of which use it.
        locationClient = LocationServices.getFusedLocationClient( this );

        // Opens on the punch tab; the history and task tabs are hidden.
        showTab( 1 );

        setupNavigation();


        // Button tags are PunchEventCode names, which the click handlers parse and the highlight
        // methods look up.
        buildDayShortcuts();

        buildTaskShortcuts();



        deviceInfo = new StoredValuesUtils().deviceInfo( "-", this );



        // Read once here; updateSelectionFor uses it to decide whether the job field may be
        // locked.
        canChangePunchPosition = getUserAggregation().isCanChangePunchPositionOnSchedule();

        addOptionSwitch();


        // Hidden until warnOpenShiftIfNeeded shows one of the shift banners.
        findViewById( R.id.job_for_next_punch ).setVisibility( View.GONE );

        // Starts empty for each activity instance; onAddScheduleId only appends to it.
        scheduleIds = new ArrayList();

        jobLayout = findViewById( R.id.job_choice_l );
        jobInput = findViewById( R.id.job_choice );
        jobLayout.setEnabled( true );
        jobInput.setEnabled( true );

        historyList = findViewById( R.id.history_list );

        locating.set( false );

        // The callback only marks that a first location has arrived; the punch itself asks for a
        // fresh location through getCurrentLocation.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                locating.set( false );
                Log.d( logTag, "location callback on result" );
            }
        };


        // Set to now so the first onStart, which follows at once, does not repeat the load started
        // below.
        lastRefreshTime = new AtomicLong( System.currentTimeMillis() );


        // Starts the load chain: jobs, then work places if there are no jobs, then the latest
        // punches.
        loadJobsWithUnits();


        // Warns without blocking; punchClicked repeats this check and refuses the punch while it
        // fails.
        if( ! isAutoTimeEnabled() ) {

            showTimeSettingsWarning();
        }
    }









    @Override
    protected void onStart() {
        super.onStart();

        /*
        soft mode means the soft keyboard input method does not appear
        until the user clicks on a text field
         */
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                                   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );


        setTitle( getTitleResId() );


        // Updates start only when a provider is enabled and fine location is granted; without the
        // permission a request dialog is launched and no updates start on this call.
        if( checkLocationEnabled() && hasLocationPermission( true ) ) {

            startLocationUpdates();
        }





        //
        // refresh intervalms
        //
        long currentMillis = System.currentTimeMillis();

        // For example, with a last reload at time T, a return at T plus 31 minutes reloads and
        // moves lastRefreshTime to now, while a return at T plus 29 minutes does nothing.
        if( lastRefreshTime.get() < currentMillis - 30 * 60 * 1000 ) { // refesh every 30 minutes

            Log.d( logTag, "updating previous: " + lastRefreshTime.get() );
            Log.d( logTag, "          current: " + currentMillis );

            lastRefreshTime.set( currentMillis );
            // Both loads run; handleJobsResponse or handleWorkPlacesResponse refresh the latest
            // punch once more when the job load completes.
            refreshLatestPunch();

            loadJobsWithUnits();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops updates and clears locating so no callback remains after destruction.
        stopLocationUpdates();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Restarted by onStart when the activity becomes visible again.
        stopLocationUpdates();

        // Trims old local punches off the UI thread; storage failures are ignored.
        runInBackground( () -> clearOldPunches() );
    }


    private void stopLocationUpdates() {
        try {
            // The main looper is left running because quitting it is not supported; a looper on
            // another thread, such as one prepared by startLocationUpdates, is quit so its
            // Looper.loop returns. A thread with no looper makes myLooper() null, and that
            // exception is logged.
            if( Thread.currentThread() == Looper.myLooper().getThread() ) {

                Log.d( logTag, "myLooper is main thread" );
            } // android.os.Looper ' quit on the main thread. This is not supported.
            else {
                Log.d( logTag, "myLooper is NOT main thread" );
                Looper.myLooper().quit();
            }
        } catch( Exception e ) {
            Log.d( logTag, "stopLocationUpdates : my looper quit ", e );
        }

        locating.set( false );

        // Failures are ignored, for example when updates were never requested.
        try {
            locationClient.removeLocationUpdates( locationCallback );
        } catch( Exception e ) {

        }
    }


    private void startLocationUpdates() {
        // With neither fine nor coarse permission nothing is requested and locating stays false.
        if( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {

            return;
        }

        // Set before the request so a punch started now waits for the first result.
        locating.set( true );

        // High accuracy, a wanted interval of 1 second, and updates only after a move of at least
        // 10 meters.
        LocationRequest locationRequest = new LocationRequest.Builder( LocationRequest.PRIORITY_HIGH_ACCURACY, 1000 )
                .setMinUpdateDistanceMeters( 10 )
                .setMinUpdateIntervalMillis( 1000 )
                .build();



        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            crashlytics.log( "requestLocationUpdates with  main  looper" );

            // First attempt delivers results on the main looper.
            locationClient.requestLocationUpdates( locationRequest, locationCallback, Looper.getMainLooper() );
        } catch( Exception e ) {
            crashlytics.log( "1 - exception on location updates with main thread looper" );
            crashlytics.recordException( e );

            try {
                Log.d( logTag, "prepare my looper" );
                // Fallback: turns the current thread into a looper thread and blocks in
                // Looper.loop until that looper quits. On a thread that already has a looper,
                // prepare throws and the last attempt runs instead.
                Looper.prepare();

                locationClient.requestLocationUpdates( locationRequest, locationCallback, Looper.myLooper() );
                Looper.loop();
            } catch( Exception e1 ) {
                crashlytics.log( "2 - exception on location updates with myLooper" );
                crashlytics.recordException( e1 );

                // Last attempt passes no looper; an exception here reaches the caller.
                locationClient.requestLocationUpdates( locationRequest, locationCallback, null );
            }

        }
    }

    private boolean hasLocationPermission( boolean askOnNo ) {
        // Only fine location counts here, although startLocationUpdates also accepts coarse
        // location alone.
        if( PermissionChecker.checkSelfPermission( getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION ) == PermissionChecker.PERMISSION_GRANTED ) {
            Log.d( logTag, "  can  punch" );
            return true;
        }

        // The permission request is asynchronous, so false is returned at once even when the user
        // is about to grant it.
        if( askOnNo ) {

            try {

                ActivityCompat.requestPermissions( this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode );
            } catch( IllegalArgumentException e ) {

                // Retries once with request code 0, which is kept for later requests.
                permissionRequestCode = 0;

                ActivityCompat.requestPermissions( this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode );
            }
        }

        Log.d( logTag, "can NOT punch" );
        return false;
    }

    private List loadLocalHistory() {
        // The same storage call as clearOldPunches, but here the remaining local history is
        // returned after old entries are dropped.
        return new PunchStorage().removeOldAndGetLocalHistory( getApplicationContext() );
    }

    /**
     * Toggles the show-all switch; a missing or mistyped view is ignored.
     */
    private void setSwitchChecked( boolean checked ) {
        try {
            SwitchCompat selection = findViewById( R.id.show_all_tasks );
            selection.setChecked( checked );
        } catch( Exception e ) {
            //
        }
    }

    private void clearOldPunches() {
        try {
            new PunchStorage().removeOldAndGetLocalHistory( getApplicationContext() );
        } catch( Exception e ) {
            //
        }
    }

    private void showAirplaneModeWarning() {
        // Shows showNoScheduleDialog, whose message is the airplane-mode error.
        runOnUiThread( () -> showNoScheduleDialog() );
    }

    private void showTimeSettingsWarning() {
        // Shows showAirplaneDialog, whose message is the time settings error and whose button
        // opens the date settings.
        runOnUiThread( () -> showAirplaneDialog() );
    }


    private boolean isAutoTimeEnabled() {
        try {
            String timeAuto = android.provider.Settings.Global.getString( getContentResolver(), Settings.Global.AUTO_TIME );
            String timezoneAuto = android.provider.Settings.Global.getString( getContentResolver(), Settings.Global.AUTO_TIME_ZONE );

            // Both automatic time and automatic time zone must read "1"; an unset value is null
            // and counts as off. If reading throws, the check passes.
            return "1".equals( timeAuto ) && "1".equals( timezoneAuto );
        } catch( Exception e ) {

            Log.e( logTag, " on permissions for timezone" + e.getMessage() );
        }

        return true;
    }

    private void setupNavigation() {
        NavigationBarView navigationBarView = findViewById( R.id.bottom_navigation );
        navigationBarView.setOnItemSelectedListener( item -> {
            return onNavItemSelected( item );
        } );
    }

    /**
     * Adds the switch that flips the history between server data (off) and local punches (on).
     */
    private void addOptionSwitch() {
        ViewGroup switchLayout = findViewById( R.id.taskSelectionOptionSwitch );

        CompoundButton.OnCheckedChangeListener toggleListener = ( buttonView, isChecked ) -> {
            onToggleTasks( buttonView, isChecked );
        };

        try {
            CompoundButton switchView = (MaterialSwitch) getLayoutInflater().inflate( R.layout.fragment_switchview_mode, null );

            switchLayout.addView( switchView );

            switchView.setOnCheckedChangeListener( toggleListener );
        }
        catch( Exception e ) {

            // If inflating or casting the switch fails, its container is hidden and only the
            // server view remains.
            switchLayout.setVisibility( View.GONE );
        }
    }

    /**
     * A punch is a duplicate when the newest local entry has the same event and is at most 30
     * minutes old; task start and end punches must also have the same task name. For example, an
     * ARRIVAL stored 10 minutes ago blocks a new ARRIVAL, one stored 31 minutes ago does not.
     */
    private boolean isDuplicatePunch( Punch newEntry ) {

        try {
            List currentHistory = loadLocalHistory();

            if( currentHistory != null ) {
                // Newest first, so index 0 is the latest local punch.
                Collections.sort( currentHistory, newTimestampComparator() );
            }

            if( currentHistory == null || currentHistory.isEmpty() ) {
                return false;
            }

            PunchHistory lastLocalPunch = (PunchHistory) currentHistory.get( 0 );

            if( lastLocalPunch.getEvent() == newEntry.getEvent() &&
                    lastLocalPunch.getTimestamp() + ( 30 * 60 * 1000 ) >= System.currentTimeMillis() ) {

                if( PunchEventCode.TASK_START.equals( newEntry.getEvent() ) ||
                        PunchEventCode.TASK_END.equals( newEntry.getEvent() ) ) {
                    // A null task name on the new punch throws NullPointerException, caught below,
                    // and the punch counts as new.
                    return newEntry.getTaskName().equals( lastLocalPunch.getTaskName() );
                } else {
                    return true;
                }
            }
        } catch( NullPointerException e ) {
            // ignore bcz History can be null
        }

        return false;
    }

    /**
     * Checks in order: punch feature allowed, a location provider on (else the settings dialog),
     * fine permission (else a permissions dialog). Then confirmPunch asks before punching with the
     * selected job or unit.
     */
    private void onDayPunchClicked( View view ) {


        if( ! canUsePunchFeature() ) {

            Toast.makeText( getBaseContext(), R.string.punch_forbidden, Toast.LENGTH_LONG ).show();
            return;
        }


        if( ! checkLocationEnabled() ) {
            return;
        }

        // The tag is the PunchEventCode name set by createShortcutView, so valueOf always matches
        // a constant.
        String tag = (String) view.getTag();

        if( hasLocationPermission( false ) ) {
            hideKeyboard( view );
            confirmPunch( selectedItem, PunchEventCode.valueOf( tag ) );
        }
        else {
            showLocationWarning();
        }
    }

    /**
     * Same checks as day punches, but a task must be selected and there is no confirmation dialog;
     * without permission only a toast is shown.
     */
    private void onTaskPunchClicked( View view ) {


        if( ! canUsePunchFeature() ) {

            Toast.makeText( getBaseContext(), R.string.punch_forbidden, Toast.LENGTH_LONG ).show();
            return;
        }

        if( ! checkLocationEnabled() ) {
            return;
        }

        if( hasLocationPermission( false ) ) {

            if( selectedTask == null ) {

                Toast.makeText( getBaseContext(),
                                R.string.task_missing,
                                Toast.LENGTH_LONG ).show();
                return;
            }

            String tag = (String) view.getTag();
            hideKeyboard( view );
            punchClicked( selectedTask, PunchEventCode.valueOf( tag ) );

        }
        else {
            Toast.makeText( getBaseContext(),
                            R.string.conf_location_permissions,
                            Toast.LENGTH_SHORT ).show();
        }
    }

    /* hide the keyboard display */
    private void hideKeyboard( final View view ) {

        try {

            // Failures are ignored, as hiding the keyboard is cosmetic.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );

            inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
        } catch( Exception e ) {
            //
        }
    }


    private boolean onNavItemSelected( MenuItem item ) {

        // Checked before the id test, so even an unknown item is marked before false is returned.
        item.setChecked( true );


        int itemId = item.getItemId();
        if( itemId == R.id.nav_punch ) {
            showTab( 1 );
        }
        else if( itemId == R.id.nav_history ) {
            showTab( 2 );
        }
        else if( itemId == R.id.nav_task ) {
            showTab( 3 );
        }
        else {
            // Returning false tells the navigation bar the item was not handled.
            return false;
        }

        return true;
    }

    /**
     * Exactly one tab is visible; any value other than 2 or 3 shows the punch tab.
     */
    private void showTab( int tab ) {
        ViewGroup main = findViewById( R.id.ptab_main );
        ViewGroup history = findViewById( R.id.ptab_history );
        ViewGroup task = findViewById( R.id.ptab_task );

        switch( tab ) {
            case 2:
                main.setVisibility( View.GONE );
                history.setVisibility( View.VISIBLE );
                task.setVisibility( View.GONE );
                break;
            case 3:
                main.setVisibility( View.GONE );
                history.setVisibility( View.GONE );
                task.setVisibility( View.VISIBLE );
                break;
            default:
                main.setVisibility( View.VISIBLE );
                history.setVisibility( View.GONE );
                task.setVisibility( View.GONE );
        }
    }


    /**
     * The lock covers only creating the dialog and starting the thread; the fetch itself runs
     * later without it.
     */
    private synchronized void loadWorkPlaces() {
        Log.d( logTag, "getting work places" );

        // Holder for the dialog so the background step can pass it to the UI step; it stays empty
        // when the dialog cannot be created, and dismissing then fails silently.
        AtomicReference progress = new AtomicReference();

        try {
            progress.set( createProgressDialogWithCancel( R.string.patience, false ) );


        } catch( Exception e ) {
            //
        }

        runInBackground( () -> fetchWorkPlaces( progress ) );
    }

    private void fetchWorkPlaces( AtomicReference progress ) {
        // The callback holds the user aggregation as its element; the fallback below reads it back
        // through getElement.
        ResponseCallback retrieveWorkPlaceCallback = new ResponseCallback( getUserAggregation() );

        UnitsRequest unitsRequest = new UnitsRequest( this );

        retrieveWorkPlaceCallback.onResponse( exchangeWithServer( ConnectionParam.TimeoutType.READ,
                                                                  "listUnits" + "/", unitsRequest, null ) );

        if( ResponseCallback.State.SUCCESS == retrieveWorkPlaceCallback.getState() ) {

            List<Unit> firstEchelons = new ArrayList();

            // Only units of type DIVISION are kept; a null data list gives an empty result.
            if( ( (JSonResult) retrieveWorkPlaceCallback.getResponseJson().getPayLoad() ).getData() != null ) {
                for( Unit unit : ( (JSonResult<List<Unit>>) retrieveWorkPlaceCallback.getResponseJson().getPayLoad() ).getData() ) {

                    if( "DIVISION".equals( unit.getType() ) ) {
                        firstEchelons.add( unit );
                    }
                }
            }

            // Replaced only on success; after a failure the previous list stays and the fallback
            // runs only if it is null or empty.
            workPlaces = firstEchelons;
        }




        // pas de réponse : on utilise les unités de la session

        if( workPlaces == null || workPlaces.isEmpty() ) {

            try {

                // Fallback to the session's DIVISION root units; an exception while reading them
                // leaves the list as built so far.
                workPlaces = new ArrayList();

                for( Unit root : ( (UserAggregation) retrieveWorkPlaceCallback.getElement() ).getRootUnits() ) {

                    if( "DIVISION".equals( root.getType() ) ) {
                        workPlaces.add( root );
                    }
                }

            } catch( Exception e ) {
                //
            }
        }

        // Runs on the background thread; view work is handed to the UI thread here.
        runOnUiThread( () -> handleWorkPlacesResponse( progress, retrieveWorkPlaceCallback ) );
    }

    private void handleWorkPlacesResponse( AtomicReference progress, ResponseCallback retrieveWorkPlaceCallback ) {
        try {
            /*
            hide the progress dialog
             */
            ( (AlertDialog) progress.get() ).dismiss();
        } catch( Exception e ) {

            //
        }

        // Runs on every outcome, so the latest punches load even when work places failed.
        refreshLatestPunch();

        if( retrieveWorkPlaceCallback.getState() == ResponseCallback.State.SUCCESS ) {

            Log.d( logTag, "number of work places: " + ( this.workPlaces == null ? "null" : workPlaces.size() ) );
        }
        else if( retrieveWorkPlaceCallback.getState() == ResponseCallback.State.FAILURE ) {
            // FAILURE means the server answered; its body is logged.
            Log.e( logTag, "work places retrieval :" + retrieveWorkPlaceCallback.getResponseJson().getHtml() );
        }
        else {
            // Any other state: a null response means the server was not reached; only this case
            // shows a toast.
            Log.e( logTag, retrieveWorkPlaceCallback.getResponseJson() == null ? "not reaching the server" : "code:" + retrieveWorkPlaceCallback.getResponseJson().getHttpCode() + " message:" + retrieveWorkPlaceCallback.getResponseJson().getHtml() );
            Toast.makeText( getBaseContext(), R.string.error_prefix, Toast.LENGTH_SHORT ).show();
        }
    }



    private void loadJobsWithUnits() {
        Log.d( logTag, "getting jobs with units" );

        AtomicReference progress = new AtomicReference();

        try {
            progress.set( createProgressDialogWithCancel( R.string.patience, false ) );


        } catch( Exception e ) {
            //
        }

        runInBackground( () -> fetchJobsWithUnits( progress ) );
    }


    private void fetchJobsWithUnits( AtomicReference progress ) {
        // The token only fixes the Gson result type for exchangeWithServer; no request body is
        // sent.
        JobsWithUnitsRequest rq = new JobsWithUnitsRequest( this );

        ServerResponseJson response = exchangeWithServer( ConnectionParam.TimeoutType.READ,
                                                          "listJobsWithUnits" + "/",
                                                          rq, null );

        runOnUiThread( () -> handleJobsResponse( progress, response ) );

    }

    private void handleJobsResponse( AtomicReference progress, ServerResponseJson response ) {
        try {
            // cancel the progress dialog
            ( (AlertDialog) progress.get() ).dismiss();
        } catch( Exception e ) {

            //
        }

        // Clears keep-screen-on on the window after the job load.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );


        // Only an HTTP 200 marked successful replaces jobsWithUnits; otherwise the earlier list
        // stays.
        if( response != null && response.getHttpCode() == 200 && response.isSuccess() ) {

            jobsWithUnits = ( (JSonResult<List<JobWithUnit>>) response.getPayLoad() ).getData();

            Log.d( logTag, response.getHtml() );
        }


        // No jobs: load work places, whose handler then refreshes the latest punch; with jobs,
        // refresh directly. Either way one refresh follows each job load.
        if( jobsWithUnits == null || jobsWithUnits.isEmpty() ) {


            loadWorkPlaces();
        }
        else {
            refreshLatestPunch();

        }
    }

    private void refreshLatestPunch() {

        AtomicReference progress = new AtomicReference();

        try {
            Log.d( logTag, "getLatestPunchScheduleAndAvailableTasks : start" );
            // Failure to show the dialog is ignored; the load still runs.
            progress.set( createProgressDialogWithCancel( R.string.refreshing_history_progress, false ) );
        } catch( Exception e ) { }

        Log.d( logTag,"getting last available punches" );

        runInBackground( () -> fetchLatestPunchSchedule( progress ) );
    }

    /**
     * Runs the task on a fresh single-thread executor that ends once the task is done.
     */
    private static void runInBackground( Runnable task ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( task );
        // Each call gets its own thread, so background tasks do not wait for one another and may
        // finish in any order.
        executor.shutdown();
    }

    private void fetchLatestPunchSchedule( AtomicReference progress ) {
        LatestPunchRequest rq = new LatestPunchRequest( this );


        // Sent with no body; the token gives the result type for Gson.
        ServerResponseJson response = exchangeWithServer( ConnectionParam.TimeoutType.READ,
                                                          "listLatestPunchSchedule" + "/", rq, null );


        runOnUiThread( () -> handleLatestPunchResponse( response, progress ) );

    }

    /**
     * On a good response, rebuilds the history and task lists, picks the open shift and refreshes
     * dropdowns; on any failure, shows local history instead. Either way the job field is
     * refreshed and the dialog dismissed.
     */
    private void handleLatestPunchResponse( ServerResponseJson response, AtomicReference progress ) {
            TasksAndPunchesAggregation remoteLatest;

            View historyProgress = findViewById( R.id.history_progress );

            try {


                // Thrown only to reach the fallback path below.
                if( response == null || response.getHttpCode() != 200 || ! response.isSuccess() ) {
                    throw new RuntimeException( " no remote log available" );
                }

                historyProgress.setVisibility( View.GONE );

                // Fresh lists so entries from the last refresh never remain.
                punchHistories = new ArrayList();
                taskParams = new ArrayList();

                try {
                    // Null data or lists throw NullPointerException, leaving the new lists empty
                    // or partly filled.
                    remoteLatest = ( (JSonResult<TasksAndPunchesAggregation>) response.getPayLoad() ).getData();



                    punchHistories.addAll( remoteLatest.getPunchHistoryList() );
                    taskParams.addAll( remoteLatest.getTaskList() );

                    // Must follow the fill above, since the chooser reads the new history.
                    pickOpenShift( punchHistories, scheduleIds );

                }
                catch( NullPointerException e ) {
                    // ignore
                }

                // Rebuilds the task dropdown and history from the lists just filled.
                refreshTaskList();

                MobilePunchHistory openOrUpcomingScheduledShift;

                try {
                    openOrUpcomingScheduledShift = openShiftRef != null ? (MobilePunchHistory) openShiftRef.get() : null;
                }
                catch( Exception e ) {
                    openOrUpcomingScheduledShift = null;
                }

                // True only for a shift chosen by OpenShiftChooser. Such a shift can lock the job
                // field.
                boolean foundAnOpenShift = openOrUpcomingScheduledShift != null;

                // Fallback when no shift was chosen or it has no start: the newest unscheduled
                // open punch of the last 9 hours, which never locks the job field.
                if( openOrUpcomingScheduledShift == null || openOrUpcomingScheduledShift.getStartDate() == null ) {

                    MobilePunchHistory found = findRecentShift( punchHistories );
                    if( found != null ) {

                        openOrUpcomingScheduledShift = found;
                        foundAnOpenShift = false;
                    }

                }

                refreshSelection( openOrUpcomingScheduledShift, foundAnOpenShift );
            } catch( Exception e ) {
                // Shows the history progress view again, since no server list is available.
                historyProgress.setVisibility( View.VISIBLE );

                // Marks the switch as showing local punches, matching the list shown next.
                setSwitchChecked( true );
                List previousRuns = loadLocalHistory();

                showHistoryList( previousRuns );

                // The dropdown is still rebuilt when the server could not be reached.
                refreshSelection( openShiftRef != null ? (MobilePunchHistory) openShiftRef.get() : null, true );
            }
            finally {

                // Runs in every case, so the refresh dialog never stays open.
                try {
                    ( (AlertDialog) progress.get() ).dismiss();

                    Log.d( logTag, "================= getLatestPunchScheduleAndAvailableTasks : end" );
                } catch( Exception e1 ) { }
            }
    }

    private void refreshSelection( MobilePunchHistory openOrUpcomingScheduledShift, boolean foundAnOpenShift ) {

        // runOnUiThread runs the action at once when already on the UI thread, as it is from
        // handleLatestPunchResponse.
        runOnUiThread( () -> updateSelectionFor( foundAnOpenShift, openOrUpcomingScheduledShift ) );
    }

    /**
     * Default jobs first, then job descriptions in ascending order; a null entry compares equal to
     * anything. For example Welder (default), Cook, Baker sorts to Welder, Baker, Cook.
     */
    private static int compareJobs( JobWithUnit o1, JobWithUnit o2 ) {

        if( o1 == null || o2 == null ) {
            return 0;
        }

        if( o1.isDefaultJob() && ! o2.isDefaultJob() ) {
            return -1;
        }
        else if( o2.isDefaultJob() && ! o1.isDefaultJob() ) {
            return 1;
        }
        else {

            return o1.getJobDescription().compareTo( o2.getJobDescription() );
        }
    }

    private void updateSelectionFor( boolean openShift, MobilePunchHistory openShiftPunchDetail ) {

        synchronized( lock ) {

            // A user allowed to change position never gets a locked job field.
            if( canChangePunchPosition ) {
                openShift = false;
            }

            warnOpenShiftIfNeeded( openShiftPunchDetail );

            // Jobs are preferred; work places fill the field only when no jobs are loaded.
            if( jobsWithUnits != null && jobsWithUnits.size() > 0 ) {

                populateJobDropdown( jobsWithUnits, openShiftPunchDetail, openShift );
            }
            else if( workPlaces != null ) {

                populateUnitDropdown( workPlaces, openShiftPunchDetail, openShift );
            }
        }
    }

    /**
     * Text is the unit name and a space when present, then the task name; for example unit Kitchen
     * with no task shows "Kitchen ".
     */
    private static void bindHistoryItem( View view, Object value ) {

        if( value == null ) return;

        PunchHistory point = (PunchHistory) value;


        StringBuilder tmp = new StringBuilder();

        if( ! StringUtil.isEmpty( point.getUnitName() ) ) {
            tmp.append( point.getUnitName() );
            tmp.append( " " );
        }

        tmp.append( point.getTaskName() == null ? "" : point.getTaskName() );

        ( (TextView) view ).setText( tmp );
    }

    /**
     * Looks only at unscheduled entries that started and have not ended, keeps those started 0 to
     * 9 hours ago, and returns the one with the greatest latest timestamp. For example, starts 2
     * and 10 hours ago: only the first qualifies. An exception returns what was found so far.
     */
    private MobilePunchHistory findRecentShift( List punchHistories ) {
        MobilePunchHistory ongoing = null;

        try {
            Calendar currentCal = Calendar.getInstance( TimeZone.getDefault() );

            for( MobilePunchHistory p : (List<MobilePunchHistory>) punchHistories ) {

                if( p.getScheduleStartDate() != null || p.getScheduleEndDate() != null ||
                        p.getEndDate() != null || p.getStartDate() == null ) { continue; }

                long deltatMillis = currentCal.getTimeInMillis() - p.getStartDate().getTime();

                // 9 hours is 32,400,000 ms; a start in the future gives a negative delta and is
                // skipped.
                if( deltatMillis > 0 && deltatMillis <= ( 9 * 3600 * 1000 ) ) { // started less than 9 hours ago and is still active

                    if( ongoing == null ) {

                        ongoing = p;
                    }
                    else {

                        if( ongoing.getLatestTimestampAssociatedWithSameSchedulePunching() < p.getLatestTimestampAssociatedWithSameSchedulePunching() ) {

                            ongoing = p;
                        }
                    }
                }
            }
        } catch( Exception e ) {
//
        }

        return ongoing;
    }



    private void pickOpenShift( List history, List scheduleIds ) {
        // Reset first so a refresh without a choice clears the previous shift.
        openShiftRef = null;

        OpenShiftChooser.ShiftSelection selection = new OpenShiftChooser.ShiftSelection();

        new OpenShiftChooser().selectShifts( history, scheduleIds, selection );

        // A past shift takes precedence over a current or upcoming one.
        if( selection.getPastShift() != null ) {
            Log.d( logTag, "r:open recent passed shift is set to " + selection.getPastShift().getScheduleId() );
            openShiftRef = new WeakReference( selection.getPastShift() );
        }
        else if( selection.getCurrentShift() != null ) {
            Log.d( logTag, "u: open or upcoming shift is set to " + selection.getCurrentShift().getScheduleId() );
            openShiftRef = new WeakReference( selection.getCurrentShift() );
        }

        Log.d( logTag, "openOrUpcomingScheduledShift is " + ( openShiftRef == null ? "null" : openShiftRef.get() ) );
    }


    /**
     * Banner for an unscheduled shift started earlier today; its link carries the schedule id and
     * opens the confirmation dialog. An unknown job shows as null in the text.
     */
    private void showOpenShiftBanner( MobilePunchHistory forOpenShift ) {
        Object[] args = new Object[]{ jobDescriptionOf( forOpenShift ),
                timeFormat.format( forOpenShift.getStartDate() ),
                dateFormat.format( forOpenShift.getStartDate() ) };


        findViewById( R.id.job_for_next_punch ).setVisibility( View.VISIBLE );
        TextView tipMessage = findViewById( R.id.warning_for_next_select );
        tipMessage.setText( getString( R.string.banner_of_change_allowed,
                                       /* job */ args[ 0 ],

                                       /* start time */ args[ 1 ],

                                       /* date */ args[ 2 ] ) );

        Button okButton = findViewById( R.id.open_next_schedule );
        okButton.setPaintFlags( okButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        okButton.setTag( forOpenShift.getScheduleId() );
        okButton.setOnClickListener( view -> onOpenShiftClicked( view ) );

    }

    private void hideOpenShiftBanner() {
        findViewById( R.id.job_for_next_punch ).setVisibility( View.GONE );
    }

    private void warnOpenShiftIfNeeded( MobilePunchHistory latestPunchStatus ) {
        Log.d( logTag, " verify if Warning for an open shift is required" );

        // Hidden first, so each check starts with no banner and shows at most one.
        runOnUiThread( () -> hideOpenShiftBanner() );

        Calendar cal = Calendar.getInstance( TimeZone.getDefault() );


        /*
        no schedule but open shift
         */
        if( latestPunchStatus == null ) return;


        // Without a scheduled end: a banner only for a punch started today, not yet ended, and
        // started before now.
        if( latestPunchStatus.getScheduleEndDate() == null ) {


            if( latestPunchStatus.getStartDate() == null || latestPunchStatus.getEndDate() != null ||
                    ( ! Utils.sameDates( cal, latestPunchStatus.getStartDate() ) ) ) {

                return;
            }

            if( latestPunchStatus.getStartDate().before( cal.getTime() ) ) {

                runOnUiThread( () -> showOpenShiftBanner( latestPunchStatus ) );
            }

            return;
        }




        // With a scheduled end: a punch still open after that end shows the pending-shift banner
        // with the scheduled end time and date.
        if( latestPunchStatus.getEndDate() == null && latestPunchStatus.getScheduleEndDate().before( cal.getTime() ) ) {

            Object[] args = new Object[]{
                    jobDescriptionOf( latestPunchStatus ),
                    timeFormat.format( latestPunchStatus.getScheduleEndDate() ),
                    dateFormat.format( latestPunchStatus.getScheduleEndDate() ) };


            runOnUiThread( () -> showEndedShiftBanner( args, latestPunchStatus ) );
        }
    }

    /**
     * Linear search by job id; null when the entry has no job id, no jobs are loaded or none
     * matches.
     */
    private String jobDescriptionOf( MobilePunchHistory history ) {
        if( history == null ) return null;

        if( history.getJobId() != null && jobsWithUnits != null ) {
            for( JobWithUnit jwu : (List<JobWithUnit>) jobsWithUnits ) {
                if( history.getJobId().equals( jwu.getJobId() ) ) {
                    return jwu.getJobDescription();
                }
            }
        }


        return null;
    }

    private void showEndedShiftBanner( Object[] args, MobilePunchHistory latestPunchStatus ) {
        findViewById( R.id.job_for_next_punch ).setVisibility( View.VISIBLE );
        TextView tipMessage = findViewById( R.id.warning_for_next_select );
        tipMessage.setText( getString( R.string.banner_of_pending_shift,
                                       /* job */ args[ 0 ],

                                       /* time */ args[ 1 ],

                                       /* date */ args[ 2 ] ) );

        Button okButton = findViewById( R.id.open_next_schedule );
        okButton.setPaintFlags( okButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        okButton.setTag( latestPunchStatus.getScheduleId() );
        okButton.setOnClickListener( view -> onPendingShiftClicked( view ) );
    }

    /**
     * Both banner links end in the same confirmation; the tag is the schedule id set when the
     * banner was shown.
     */
    private void onOpenShiftClicked( View v ) {

        confirmOpenShift( (Integer) v.getTag() );
    }

    private void onPendingShiftClicked( View v ) {

        confirmOpenShift( (Integer) v.getTag() );
    }

    /**
     * Fills the job field from jobWithUnitList, selects the job of the given shift when one
     * matches, and locks the field when openShift is set.
     */
    private void populateJobDropdown( List jobWithUnitList, MobilePunchHistory openShiftActivityStatus, boolean openShift ) {
        jobLayout.setEnabled( true );
        jobInput.setEnabled( true );

        // Skips the rebuild when an adapter exists, no shift is given and the adapter holds as
        // many rows as the list, keeping the user's choice; the field was still re-enabled above.
        if( jobInput.getAdapter() != null && openShiftActivityStatus == null &&
                jobWithUnitList != null && jobInput.getAdapter().getCount() == jobWithUnitList.size() ) {

            return;
        }



        // Sorts the passed list in place, which is the shared jobsWithUnits list.
        Collections.sort( jobWithUnitList, ( o1, o2 ) -> compareJobs( (JobWithUnit) o1, (JobWithUnit) o2 ) );


        // Counts jobs per description; for example two units both offering "Cook" give Cook a
        // count of 2, so each Cook row shows its unit in parentheses.
        final Map<String,AtomicInteger> jobNames = new HashMap();
        for( JobWithUnit jobWithUnit : (List<JobWithUnit>) jobWithUnitList ) {

            if( jobNames.containsKey( jobWithUnit.getJobDescription() ) ) {

                jobNames.get( jobWithUnit.getJobDescription() ).getAndIncrement();
            }
            else {

                jobNames.put( jobWithUnit.getJobDescription(), new AtomicInteger( 1 ) );
            }
        }

        Map<Integer,ViewBinder> binders = new HashMap();


        binders.put( R.id.job_desc, new ViewBinder() {


            @Override
            public void bind( View view, Object value ) {

                bindJob( view, (JobWithUnit) value );
            }

            public void bindJob( View view, JobWithUnit value ) {

                ( (TextView) view.findViewById( R.id.field_label ) ).setText( value.getJobDescription() );

                TextView divisionTV = view.findViewById( R.id.punch_shortcut_title );

                if( value.getDivision() == null ) {
                    divisionTV.setVisibility( View.GONE );
                }
                else {
                    divisionTV.setVisibility( View.VISIBLE );
                    try {

                        divisionTV.setText( value.getDivision().getName() );
                    } catch( NullPointerException e ) {
                        // ignore
                    }
                }

                TextView unitTV = view.findViewById( R.id.unit_label );

                // Without a division, the unit name is always shown; with one, it shows only to
                // tell apart jobs sharing a description.
                if( value.getDivision() == null ) {
                    unitTV.setVisibility( View.VISIBLE );
                    unitTV.setText( value.getUnit().getName() );
                }
                else if( jobNames.get( value.getJobDescription() ).get() > 1 ) {

                    unitTV.setVisibility( View.VISIBLE );

                    try {

                        unitTV.setText( " (".concat( value.getUnit().getName() ).concat( ") " ) );
                    }
                    catch( NullPointerException e ) {

                        //
                    }
                }
                else {

                    unitTV.setVisibility( View.GONE );
                }
            }
        } );


        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(
                this, jobWithUnitList, R.layout.fragment_textfield_autocomplete_item, binders );

        jobInput.setAdapter( adapter );
        jobInput.setEnabled( true );


        jobInput.setOnItemClickListener( ( parent, view, position, id ) -> onJobSelected( parent, view, position, id ) );


        // Matches the shift's job id and unit id; a job without a unit matches on job id alone.
        if( openShiftActivityStatus != null && openShiftActivityStatus.getJobId() != null ) {


            for( int i = 0; i < jobWithUnitList.size(); i++ ) {

                JobWithUnit jwu = (JobWithUnit) jobWithUnitList.get( i );

                if( openShiftActivityStatus.getJobId().equals( jwu.getJobId() ) &&
                        ( jwu.getUnit() == null || openShiftActivityStatus.getUnitId().equals( jwu.getUnit().getId() ) ) ) {


                    jobInput.setListSelection( i );
                    selectedItem = jwu;


                    // Locks both the layout and the input so the user cannot move off the shift's
                    // job.
                    if( openShift ) {
                        jobLayout.setEnabled( false );
                        jobInput.setEnabled( false );
                    }
                    break;
                }
            }
        }


        // An earlier JobWithUnit choice survives the rebuild; when there is none, or it is a Unit,
        // the first row is taken, which after sorting is a default job if any.
        if( ! ( selectedItem instanceof JobWithUnit ) ) {
            jobInput.setListSelection( 0 );
            selectedItem = jobInput.getAdapter().getItem( 0 );
        }

        jobInput.setText( jobLabel( (JobWithUnit) selectedItem ), false );
        jobInput.setFreezesText( false );
    }

    /**
     * Unit variant of the job field, used when no jobs are loaded; rows show each unit's name.
     */
    private void populateUnitDropdown( List workPlaces, MobilePunchHistory openShiftActivityStatus, boolean openShift ) {
        jobLayout.setEnabled( true );
        jobInput.setEnabled( true );

        jobInput.setOnItemClickListener( ( parent, view, position, id ) -> onUnitSelected( parent, view, position, id ) );

        Map binders = new HashMap();


        binders.put( R.id.txt_unit, new FieldTextBinder( "name" ) );


        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter( this, workPlaces, R.layout.fragment_textfield_autocomplete_verysmall_item, binders );
        jobInput.setAdapter( adapter );

        // A match needs the shift to have a job id but compares unit ids only.
        if( openShiftActivityStatus != null && openShiftActivityStatus.getJobId() != null ) {

            for( int i = 0; i < workPlaces.size(); i++ ) {
                Unit unit = (Unit) workPlaces.get( i );

                if( openShiftActivityStatus.getUnitId().equals( unit.getId() ) ) {

                    jobInput.setListSelection( i );
                    selectedItem = unit;


                    // Only the input is disabled here; the layout stays enabled.
                    if( openShift ) {

                        jobInput.setEnabled( false );
                    }

                    break;
                }
            }
        }


        // Same default rule as for jobs: an earlier Unit choice is kept, otherwise the first unit
        // is taken.
        if( ! ( selectedItem instanceof Unit ) ) {

            jobInput.setListSelection( 0 );
            selectedItem = jobInput.getAdapter().getItem( 0 );
        }

        jobInput.setText( unitName( (Unit) selectedItem ), false );
        jobInput.setFreezesText( false );
    }

    private String unitName( Unit selectedItem ) {
        // "???" stands in for a missing unit or name.
        return selectedItem == null || selectedItem.getName() == null ? "???" : selectedItem.getName();
    }

    /**
     * Two lines: job description in bold, colored and with a quote stripe, then the division name
     * plain. For example Cook in division North gives "Cook\nNorth" with all three spans over
     * characters 0 to 4.
     */
    private Spannable jobLabel( JobWithUnit value ) {

        String jobDescription = value.getJobDescription() == null ? "" : value.getJobDescription();

        String divisionName = value.getDivision() != null && value.getDivision().getName() != null ? value.getDivision().getName() : "";

        Spannable spannable = new SpannableString( jobDescription + "\n" + divisionName );

        spannable.setSpan( new StyleSpan( Typeface.BOLD ), 0, jobDescription.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

        // The color resource is read on API 23 and up; older versions use dark gray.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            spannable.setSpan( new ForegroundColorSpan( getColor( R.color.black ) ), 0, jobDescription.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
        }
        else {
            spannable.setSpan( new ForegroundColorSpan( Color.DKGRAY ), 0, jobDescription.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
        }

        spannable.setSpan( new QuoteSpan( Color.WHITE ), 0, jobDescription.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

        return spannable;
    }

    private void onJobSelected( AdapterView<?> parent, View view, int position, long l ) {

        JobWithUnit selectedJobWithUnit = (JobWithUnit) parent.getItemAtPosition( position );
        // Becomes the item used by confirmPunch and buildPunch for the next day punch.
        selectedItem = selectedJobWithUnit;
        Log.d( logTag, " clicked on " + selectedJobWithUnit.toString() );


        jobInput.setText( jobLabel( selectedJobWithUnit ), false );

    }

    private void onUnitSelected( AdapterView<?> parent, View view, int position, long l ) {

        Unit selectedUnit = (Unit) parent.getItemAtPosition( position );
        selectedItem = selectedUnit;
        Log.d( logTag, " clicked on " + selectedUnit.toString() );

        jobInput.setText( unitName( selectedUnit ), false );

    }


    /**
     * Sorts the given list in place, newest first, and shows it with the event label, date, time
     * and unit or task text per row.
     */
    private void showHistoryList( List history ) {

        if( history != null ) {
            Collections.sort( history, newTimestampComparator() );
        }


        Map binders = new HashMap();

        binders.put( R.id.history_point_event_code, new FieldTextBinder( "event", eventLabeler() ) );

        // Date and time come from the same timestamp field with different patterns and the current
        // locale.
        binders.put( R.id.history_point_date, new DateFieldBinder( "timestamp", DateFieldBinder.defaultPattern(), getResources().getConfiguration().locale ) );

        binders.put( R.id.history_point_time, new DateFieldBinder( "timestamp", Utils.getDefaultTimeFormat( this ), getResources().getConfiguration().locale ) );

        binders.put( R.id.history_point_info, (ViewBinder) (view, value) -> bindHistoryItem( view, value ) );



        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(
                this, history, R.layout.fragment_historylist_punch_item, binders );
        historyList.setAdapter( adapter );
    }


    private void punchClicked( EmployeeTimedTaskParams task, PunchEventCode eventType ) {
        Log.d( logTag, "====================== punch on click =================" );


        // Automatic time and time zone are required, so the punch timestamp follows network time.
        if( ! isAutoTimeEnabled() ) {

            Log.d( logTag, "timezone or time is not auto" );
            showTimeSettingsWarning();
            return;
        }

        /*
        bloquer la mise à jour si le mode avion est actif
         */
        String airplaneModeStatus = null;

        // Airplane mode blocks the punch; if the setting cannot be read, the error is reported and
        // the punch continues.
        try {

            airplaneModeStatus = android.provider.Settings.Global.getString( getContentResolver(), Settings.Global.AIRPLANE_MODE_ON );

            if( "1".equals( airplaneModeStatus ) ) {

                showAirplaneModeWarning();

                return;
            }
        } catch( Exception e ) {

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log( "airplane mode status " + airplaneModeStatus );
            crashlytics.recordException( e );
        }





        Log.d( logTag, "started to update location " );



        // Replaces the reference to any earlier punch dialog.
        progressDialog = createProgressDialogWithCancel( R.string.wait_for_gps, false );



        // Buttons are dimmed only while still waiting for a first location result.
        if( locating.get() ) {
            highlightDayButtons( false );
            highlightTaskButtons( false );
        }





        // Taken at click time, before the wait, and used as the punch timestamp.
        long timeStampAtCurrentLocationRequest = System.currentTimeMillis();


        // Wait budget: each tick while locating removes 1000 ms, so starting from 30000 the ticks
        // at 30000 down to 0 all wait and the punch follows the 32nd tick, about 32 seconds after
        // the click. If locating is already false at the first tick, the punch starts after 1
        // second.
        final AtomicInteger remainingLocationMillis = new AtomicInteger( 30 * 1000 );

        new Handler( Looper.getMainLooper() ).post( () -> showFetchingLocation() );


        //
        // 30 secondes d'attente au maximum pour obtenir la localisation
        //
        Handler waitForResult = new Handler();

        // Posts to the handler of the current thread, which is the UI thread for clicks and dialog
        // buttons.
        waitForResult.postDelayed( new Runnable() {

            protected void finishCountdown() {
                Log.d( logTag, "on Finish" );

                highlightDayButtons( true );
                highlightTaskButtons( true );

                locating.set( false );
            }

            @Override
            public void run() {

                if( locating.get() && remainingLocationMillis.get() >= 0 ) {

                    Log.d( logTag, "handler : location countdown started - ms left " + remainingLocationMillis.get() );

                    remainingLocationMillis.getAndAdd( -1000 );

                    waitForResult.postDelayed( this, 1000 );
                }
                else {

                    Log.d( logTag, "handler : location obtained : waiting for Location Result=" + locating.get() );

                    // Called once, whether a location result arrived or the budget ran out.
                    requestLocationAndPunch( timeStampAtCurrentLocationRequest, eventType, task );


                    // Restores the buttons and clears locating so the next punch does not wait.
                    finishCountdown();
                }
            }
        }, 1000 );
    }

    /**
     * Up to three lines: schedule, task group, task text. The span offsets follow the built
     * string; for example schedule "Cashier 08:00-16:00" (19 characters) and group "Store" give
     * spans 0 to 19, then 20 to 25, then 26 to the end.
     */
    private Spannable taskLabel( EmployeeTimedTaskParams value ) {

        StringBuilder headerSb = new StringBuilder();

        String schedule = scheduleLabel( value );
        if( schedule.length() > 0 ) {
            headerSb.append( schedule );
            headerSb.append( "\n" );
        }

        String groupDesc = "";
        try {

            groupDesc = value.getTimedTask().getTimedTaskGroup().getDescription();

            if( ! StringUtil.isEmpty( groupDesc ) ) {
                headerSb.append( groupDesc );
                headerSb.append( "\n" );
            }
        } catch( Exception e ) {

        }

        String task = taskDescription( value );

        headerSb.append( task );

        Spannable spannable = new SpannableString( headerSb.toString() );

        int s = 0;


        // schedule part
        if( schedule.length() > 0 ) {
            // Same value as schedule above, so the span covers exactly the schedule text.
            s = scheduleLabel( value ).length();

            spannable.setSpan( new StyleSpan( Typeface.BOLD ), 0, s, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                spannable.setSpan( new ForegroundColorSpan( getColor( R.color.black ) ), 0, s, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
            }
            else {
                spannable.setSpan( new ForegroundColorSpan( Color.DKGRAY ), 0, s, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
            }

            // skip the newline after the schedule
            s += 1;
        }


        // group part
        if( groupDesc.length() > 0 ) {

            spannable.setSpan( new QuoteSpan( Color.WHITE ), s, s + groupDesc.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
            spannable.setSpan( new StyleSpan( Typeface.BOLD ), s, s + groupDesc.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
            // Skips the group text and its newline.
            s += groupDesc.length() + 1;
        }

        // task part
        if( task.length() > 0 ) {

            // Covers the rest of the text, which is the task part.
            spannable.setSpan( new QuoteSpan( Color.WHITE ), s, headerSb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
        }


        return spannable;
    }

    /**
     * Task description, or the note when the description is empty; an empty string when neither
     * exists or reading throws.
     */
    private String taskDescription( EmployeeTimedTaskParams value ) {

        StringBuilder sb = new StringBuilder();

        try {

            String taskDescription = value.getTimedTask().getDescription();

            if( ! StringUtil.isEmpty( taskDescription ) ) {
                sb.append( taskDescription );
            }
            // without a task description the note is shown
            else if( StringUtil.isEmpty( taskDescription ) && ! StringUtil.isEmpty( value.getNote() ) ) {

                sb.append( value.getNote() );
            }
        } catch( Exception e ) {

        }
        return sb.toString();
    }

    /**
     * One button per DayShortcut in enum order; the width holders are shared so the width is
     * measured from the first button only.
     */
    private void buildDayShortcuts() {


        int screenWidthInPx = getResources().getDisplayMetrics().widthPixels;
        AtomicInteger totalWidthPx = new AtomicInteger( 0 );
        AtomicInteger itemWidthPx = new AtomicInteger( 0 );

        int padding = (int) getResources().getDimension( R.dimen.punch_icon_horizontal_spacing );

        ViewGroup grid = findViewById( R.id.day_shortcut_list );
        grid.removeAllViews();

        // Ranks alternate even and odd, giving the two columns of each row.
        int rankInLine = 0;


        for( DayShortcut shortcutEnumElement : DayShortcut.values() ) {

            View shortcutView = createShortcutView( shortcutEnumElement, rankInLine++, totalWidthPx, itemWidthPx, padding, screenWidthInPx );

            shortcutView.setOnClickListener( v -> onDayPunchClicked( v ) );

            grid.addView( shortcutView );
        }
    }

    private void buildTaskShortcuts() {


        int screenWidthInPx = getResources().getDisplayMetrics().widthPixels;
        AtomicInteger totalWidthPx = new AtomicInteger( 0 );
        AtomicInteger itemWidthPx = new AtomicInteger( 0 );

        int padding = (int) getResources().getDimension( R.dimen.punch_icon_horizontal_spacing );

        ViewGroup grid = findViewById( R.id.task_shortcut_list );
        grid.removeAllViews();

        int rankInLine = 0;


        for( TaskShortcut shortcutEnumElement : TaskShortcut.values() ) {

            View shortcutView = createShortcutView( shortcutEnumElement, rankInLine++, totalWidthPx, itemWidthPx, padding, screenWidthInPx );

            shortcutView.setOnClickListener( v -> onTaskPunchClicked( v ) );

            grid.addView( shortcutView );
        }
    }

    private View createShortcutView( PunchShortcut element, int rankInLine, AtomicInteger totalWidthPx, AtomicInteger itemWidthPx, int horizontalSpacingPx, int screenWidthInPx ) {
        View view;

        view = getLayoutInflater().inflate( R.layout.fragment_button_personal_shortcut, null );

        view.setEnabled( true );

        // Tag is the event name, used by the click handlers and by findViewWithTag in the
        // highlight methods.
        view.setTag( element.getPunchEventCode().name() );

        // A generated id keeps each inflated button distinct in the grid.
        view.setId( View.generateViewId() );

        ImageView iconView = view.findViewById( R.id.shortcut_img );

        iconView.setImageDrawable( ResourcesCompat.getDrawable( getResources(), element.getIconId(), getTheme() ) );
        ( (TextView) view.findViewById( R.id.punch_shortcut_title ) ).setText( element.getTitleId() );


        View container = view.findViewById( R.id.punch_shortcut_wrapper );
        ViewGroup.LayoutParams lp = container.getLayoutParams();

        //
        //  sommer les attributs absolus
        //
        if( totalWidthPx.get() == 0 || itemWidthPx.get() == 0 ) {
            // Measured once from the first button: row width is 2 times (item width plus spacing)
            // plus its side margins, assuming two buttons per row. For example width 300, spacing
            // 20 and margins 16 give 656.
            int margin_sum_px = 0;

            if( lp instanceof LinearLayout.LayoutParams ) {

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                margin_sum_px += llp.rightMargin + llp.leftMargin;
            }
            else if( lp instanceof RelativeLayout.LayoutParams ) {

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                margin_sum_px += rlp.rightMargin + rlp.leftMargin;
            }

            // avoir la nouvelle largeur du container
            itemWidthPx.set( lp.width );
            totalWidthPx.set( ( itemWidthPx.get() + horizontalSpacingPx ) * 2 + margin_sum_px );
        }

        int newButtonWidth = itemWidthPx.get();

        // When the row is wider than the screen, each button loses half the excess; 656 on a 600
        // px screen gives an excess of 56, so 300 becomes 272.
        if( totalWidthPx.get() > screenWidthInPx ) {

            int squeezeMargin = ( totalWidthPx.get() - screenWidthInPx ) / 2;

            newButtonWidth = itemWidthPx.get() - squeezeMargin;
        }

        container.setMinimumWidth( newButtonWidth );


        // ajuster les marges par ligne et colonne

        if( rankInLine % 2 == 0 ) {

            // First button of each pair: cyan icon and spacing on the start side; the second gets
            // the other tint and spacing on the end side.
            iconView.setColorFilter( ContextCompat.getColor( this, R.color.f_cyan ), PorterDuff.Mode.SRC_IN );

            if( lp instanceof LinearLayout.LayoutParams ) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;

                // LinearLayout params are rebuilt with the new width; RelativeLayout params are
                // edited in place and keep their width, so only the minimum width above changes
                // them.
                LinearLayout.LayoutParams resized = new LinearLayout.LayoutParams( newButtonWidth, params.height );

                resized.setMargins( horizontalSpacingPx, params.topMargin, params.getMarginEnd(), params.bottomMargin );
                container.setLayoutParams( resized );
            }
            else if( lp instanceof RelativeLayout.LayoutParams ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;

                params.setMargins( horizontalSpacingPx, params.topMargin, params.getMarginEnd(), params.bottomMargin );
                container.setLayoutParams( params );
            }
        }
        else {

            iconView.setColorFilter( ContextCompat.getColor( this, R.color.f_blue_grey_shade_70 ), PorterDuff.Mode.SRC_IN );

            if( lp instanceof LinearLayout.LayoutParams ) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;

                LinearLayout.LayoutParams resized = new LinearLayout.LayoutParams( newButtonWidth, params.height );

                resized.setMargins( params.getMarginStart(), params.topMargin, horizontalSpacingPx, params.bottomMargin );
                container.setLayoutParams( resized );
            }
            else if( lp instanceof RelativeLayout.LayoutParams ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;

                params.setMargins( params.getMarginStart(), params.topMargin, horizontalSpacingPx, params.bottomMargin );
                container.setLayoutParams( params );
            }
        }

        return view;
    }

    /**
     * Swaps the background of each day button found by its event tag; the buttons must already be
     * built.
     */
    private void highlightDayButtons( boolean enable ) {
        for( DayShortcut item : DayShortcut.values() ) {

            GridLayout dayShortcuts = findViewById( R.id.day_shortcut_list );
            ViewGroup itemBtn = dayShortcuts
                    .findViewWithTag( item.getPunchEventCode().name() )
                    .findViewById( R.id.punch_shortcut_wrapper );


            if( enable ) {

                itemBtn.setBackground( AppCompatResources.getDrawable( this, R.drawable.user_shortcut_bg ) );
            }
            else {

                itemBtn.setBackground( AppCompatResources.getDrawable( this, R.drawable.user_shortcut_bg_off ) );
            }
        }
    }

    /**
     * Task counterpart of highlightDayButtons, on the task shortcut grid.
     */
    private void highlightTaskButtons( boolean enable ) {
        for( TaskShortcut item : TaskShortcut.values() ) {

            GridLayout dayShortcuts = findViewById( R.id.task_shortcut_list );
            ViewGroup itemBtn = dayShortcuts
                    .findViewWithTag( item.getPunchEventCode().name() )
                    .findViewById( R.id.punch_shortcut_wrapper );


            if( enable ) {

                itemBtn.setBackground( AppCompatResources.getDrawable( this, R.drawable.user_shortcut_bg ) );
            }
            else {

                itemBtn.setBackground( AppCompatResources.getDrawable( this, R.drawable.user_shortcut_bg_off ) );
            }
        }
    }

    private void requestLocationAndPunch( final long ts, PunchEventCode event, EmployeeTimedTaskParams task ) { // obtain location & punch


        Log.d( logTag, "obtain location and punch " );

        try {

            // Asks for a fresh location at balanced power, separate from the update stream started
            // in onStart.
            LocationTask<Location> lastLocationTask = locationClient.getCurrentLocation( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null );

            setProgressMessage( progressDialog, R.string.looking_for_location );

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();


            crashlytics.log( "lastLocationTask is null ? " + ( lastLocationTask == null ? "true" : "false" ) );

            lastLocationTask.addOnSuccessListener( new SuccessListener<Location>() {
                @Override
                public void onSuccess( Location location ) {

                    if( location != null ) {
                        Log.d( logTag,
                               " location success " + location.getLatitude() + "/" + location.getLongitude() );
                    }

                    // Punches also with a null location; the geofence check then decides.
                    punchWithLocation( ts, event, location, task );

                }
            } );

            lastLocationTask.addOnFailureListener( new FailureListener() {
                @Override
                public void onFailure( Exception e ) {


                    Log.d( logTag, " location failure " + e.getMessage() );

                    // A failed lookup still punches without location, then reports the error.
                    punchWithLocation( ts, event, null, task );

                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log( getUsername2() + " at:" + ts + " on location failure:" + e );
                    crashlytics.recordException( e );
                }
            } );
        } catch( NullPointerException e ) {

            // A null client or task ends here; the punch still goes ahead without location.
            try {

                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log( "googleLocationClient is null " + ( locationClient == null ? "true" : "false" ) );
                crashlytics.recordException( e );
            } catch( Exception e1 ) {
            }

            punchWithLocation( ts, event, null, task );
        }
    }



    private void punchWithLocation( final long ts, PunchEventCode event, Location location, EmployeeTimedTaskParams task ) {
        final Punch punch;

        try {
            LocationValidator locationValidator = new LocationValidator( location );
            // Throws IllegalStateException when the event is null; that is caught below.
            punch = buildPunch( ts, event, location, task, locationValidator );



            // The validator was given the job and shift by buildPunch, so the check matches the
            // selection.
            if( locationValidator.isLocationAllowed( punch.getEvent() ) ) {

                submitPunch( punch );
            }
            else {

                // Rejected by the geofence: a toast tells whether a location was found and the
                // punch dialog closes.
                new Handler( Looper.getMainLooper() ).post( () -> showLocationResult( location ) );
                new Handler( Looper.getMainLooper() ).post( () -> dismissProgress() );
            }
        } catch( IllegalStateException e ) {

            new Handler( Looper.getMainLooper() ).post( () -> showLocationFailure() );

        } catch( IndexOutOfBoundsException e ) {

            new Handler( Looper.getMainLooper() ).post( () -> showLocationNotAllowed() );

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log( getUsername2() + ":" + e );
        }
    }

    private void showLocationNotAllowed() {

        try {
            progressDialog.cancel();
        } catch( Exception e ) { }

        Toast.makeText( getApplicationContext(), R.string.no_location_found, Toast.LENGTH_SHORT ).show();

    }

    private void showLocationFailure() {

        try {
            progressDialog.cancel();
        } catch( Exception e ) { }

        Toast.makeText( getApplicationContext(), R.string.location_accuracy, Toast.LENGTH_SHORT ).show();

    }

    private void showLocationResult( Location location ) {

        if( location == null ) {

            Toast.makeText( this, R.string.no_location, Toast.LENGTH_LONG ).show();
        }
        else {

            Toast.makeText( this, R.string.punch_with_location, Toast.LENGTH_LONG ).show();
        }
    }

    private void dismissProgress() {
        try {
            progressDialog.cancel();
        } catch( Exception e ) { }
    }

    /**
     * Used once the punch is being sent, after the location step.
     */
    private void showGettingLocation() {
        setProgressMessage( progressDialog, R.string.sending_punch );
    }

    private void showFetchingLocation() {
        setProgressMessage( progressDialog, R.string.wait_for_gps );
    }

    /**
     * Day punches (task null) take their unit and job from the selection and note field; task
     * punches take the task id, note and name. Both then get time, zone, event, employee, device
     * and coordinates.
     */
    private Punch buildPunch( final long ts, PunchEventCode event, Location location, EmployeeTimedTaskParams task, LocationValidator locationValidator ) {

        final Punch punch = new Punch();

        if( task == null ) {

            // ======================================================
            // work place
            // ======================================================

            MobilePunchHistory openOrUpcomingScheduledShift = null;
            if( openShiftRef != null ) {
                openOrUpcomingScheduledShift = (MobilePunchHistory) openShiftRef.get();
            }

            try {
                // Falls back to the first row of the job field when nothing was chosen.
                final Object currentSelection = selectedItem == null ? jobInput.getAdapter().getItem( 0 ) : selectedItem;


                if( currentSelection instanceof JobWithUnit ) {

                    Log.d( logTag, " job with unit is associated to the punch" );

                    JobWithUnit selectedJobWithUnit = (JobWithUnit) currentSelection;

                    Log.d( logTag, " job and unit for new punch" + selectedJobWithUnit );

                    punch.setUnit( selectedJobWithUnit.getUnit() );
                    punch.setJobId( selectedJobWithUnit.getJobId() );
                    // By default only the job's geofences apply.
                    locationValidator.setJobAndSchedule( selectedJobWithUnit, null );

                    try {


                        // Shift geofences apply only when the selected job and unit match the
                        // shift; otherwise a user allowed to change position ties an arrival to
                        // the shift's schedule id. With no shift, the NullPointerException is
                        // logged and only the job geofences remain.
                        if( openOrUpcomingScheduledShift.getJobId().equals( selectedJobWithUnit.getJobId() ) &&
                                openOrUpcomingScheduledShift.getUnitId().equals( selectedJobWithUnit.getUnit().getId() ) ) {

                            locationValidator.setJobAndSchedule( selectedJobWithUnit, openOrUpcomingScheduledShift );
                        }
                        else if( canChangePunchPosition && ( event == PunchEventCode.ARRIVAL ) ) {

                            punch.setScheduleId( openOrUpcomingScheduledShift.getScheduleId().intValue() );
                        }
                    } catch( NullPointerException e ) {


                        Log.e( logTag, "mostRecentPunch and current association", e );
                    }
                }

                else {
                    Log.d( logTag, " division is associated to the punch" );
                    // A unit selection leaves the validator without job or shift, so the geofence
                    // check passes.
                    punch.setUnit( (Unit) currentSelection );
                }
            } catch( Exception e ) {
                // ignore
            }


            // The optional note is stored only when non-empty.
            String note = ( (EditText) findViewById( R.id.optional_note ) ).getText().toString();

            if( note.length() > 0 ) {
                punch.setNote( note );
            }
        }
        else {

            // ======================================================
            // task
            // ======================================================

            punch.setEmployeeTimedTaskParamsId( task.getId() );


            // Task punches take their note from the current task name view when it has text.
            TextView taskName = findViewById( R.id.currentTaskName );

            if( taskName.length() > 0 ) {
                punch.setNote( taskName.getText().toString() );
            }

            try {

                // The task name also feeds the duplicate check for task events.
                punch.setTaskName( task.getTimedTask().getDescription() );
            } catch( NullPointerException e ) {

                // ignore
            }
        }

        // ======================================================
        // event details
        // ======================================================

        if( event == null ) {
            // Caught in punchWithLocation, which shows the location failure toast.
            Toast.makeText( this.getBaseContext(), R.string.general_choice_missing, Toast.LENGTH_SHORT ).show();
            throw new IllegalStateException();
        }


        // Punches without a unit go to the root unit.
        if( punch.getUnitId() == null ) {

            punch.setUnit( getRootUnit() );
        }


        // The click time, not the moment the location arrived.
        punch.setTimestamp( ts );
        punch.setTimeZoneId( TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : null );
        punch.setEvent( event );
        try {
            // Any failure reading the code from the session uses the stored fallback.
            punch.setEmployeeCode( getUserAggregation().getUser().getEmployeeCode() );
        } catch( Exception e ) {
            punch.setEmployeeCode( employeeCode );
        }
        punch.setDeviceInfo( deviceInfo );


        // Coordinates only when a location was obtained.
        if( location != null ) {
            punch.setLatitude( location.getLatitude() );
            punch.setLongitude( location.getLongitude() );
        }


        Log.d( logTag, "new punch: " + punch );

        return punch;
    }



    /*
       - Stockage local des pointages et envoi synchrone au service de pointage.

       - même le nouveau pointage passe par le stockage local
     */
    private synchronized void submitPunch( final Punch newPunch ) {


        // First duplicate check on the calling thread; it is repeated under the lock below, since
        // another submission may store a punch in between.
        if( isDuplicatePunch( newPunch ) ) {

            new Handler( Looper.getMainLooper() ).post( () -> cancelProgress() );

            Toast.makeText( this.getBaseContext(), R.string.punch_duplicate, Toast.LENGTH_SHORT ).show();
            return;
        }


        Log.d( logTag, "getting punch" );




        new Handler( Looper.getMainLooper() ).post( () -> showGettingLocation() );


        // Background job: under a class-wide lock it stores the new punch, resends pending
        // punches, sends the new one, then reports and refreshes on the UI thread.
        Runnable runner = new Runnable() {
            final PunchStorage storage = new PunchStorage();

            // Three outcomes: null means duplicate; FAILURE with HTTP 200 means the server
            // refused; anything else counts as sent, since the punch stays queued locally. The
            // latest punches are refreshed afterwards.
            private void showResult( ResponseCallback<Punch, PunchResult> callback ) {


                if( callback == null ) {
                    Toast.makeText( PunchTaskActivity.this, R.string.punch_duplicate, Toast.LENGTH_SHORT ).show();
                }
                else if( callback.getState() == ResponseCallback.State.FAILURE && callback.getResponseJson().getHttpCode() == 200 ) {
                    // The server answered and refused the punch.
                    Toast.makeText( PunchTaskActivity.this, R.string.punch_not_recorded, Toast.LENGTH_SHORT ).show();
                }
                else {
                    // Also when the server could not be reached: the punch is kept and sent later.
                    Toast.makeText( PunchTaskActivity.this, R.string.punch_sent, Toast.LENGTH_SHORT ).show();
                }
                refreshLatestPunch();

                if( callback != null && ResponseCallback.State.FAILURE != callback.getState() ) {

                    callback.getState();
                }
            }

            private void cancelDialog() {
                try {
                    progressDialog.cancel();
                } catch( Exception e ) {

                    //
                }
            }

            // The pending copy is deleted only on SUCCESS with a successful body; in every other
            // case it stays and is resent by a later submission.
            private void handlePunchResponse( ResponseCallback<Punch, PunchResult> callback ) {
                if( callback == null ) {
                    return;
                }

                if( callback.getState() == ResponseCallback.State.SUCCESS ) {

                    if( callback.getResponseJson().isSuccess() ) {

                        PunchResult pr = callback.getResponseJson().getPayLoad().getData();


                        Log.d( logTag,
                               "punch result: " + ( pr == null ? "null" : pr.isAuthorized() ) +
                                       " sequence state" + ( pr == null ? "null" : pr.getOutOfSequence() ) );


                        storage.deteteTmpPunch( callback.getElement(), getApplicationContext() );
                    }
                    else {

                        logFailure( callback );
                    }
                }
                else {

                    logFailure( callback );
                }
            }

            // Timed-task events go to one endpoint, others to another, with the write timeout and
            // the punch as body.
            private void sendPunch( ResponseCallback<Punch, PunchResult> callback ) {
                Log.d( logTag, "processing punch" + callback.getElement().toString() );


                // The anonymous subclass keeps the generic result type for Gson.
                TypeToken returnType = new TypeToken<JSonResult<PunchResult>>() {
                };

                callback.onResponse( exchangeWithServer( ConnectionParam.TimeoutType.WRITE,
                                                         ( ( isTimedTaskEvent( callback.getElement() ) ) ?
                                                                 "saveTimedTaskFromPortal" :
                                                                 "savePunch" ) + "/", returnType, callback.getElement() ) );
            }

            private void logFailure( ResponseCallback<Punch, PunchResult> callback ) {

                try {

                    if( callback != null && callback.getResponseJson() != null ) {

                        Log.e( logTag, " punch processing - code:" + callback.getResponseJson().getHttpCode() + " : " + callback.getResponseJson().getHtml() );


                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.log( "unable to process punch  :  " + ( callback.getElement() == null ? "null" : callback.getElement().toString() ) );
                        crashlytics.recordException( new Exception( "unable to process punch " + callback.getResponseJson().getHtml() ) );

                    }
                    else {

                        Log.e( logTag, "not reaching the server for punch processing" );
                    }
                } catch( Exception e ) {
                    //
                }
            }

            // Stored as pending and added to local history before sending, so an unreachable
            // server leaves it queued and the duplicate check sees it.
            private void storePunch( Punch newEntry ) {

                storage.saveTmpPunch( newEntry, getApplicationContext() );

                storage.addPunchToHistory( newEntry, getApplicationContext() );
            }


            public void postResult( ResponseCallback<Punch, PunchResult> callback ) {

                runOnUiThread( () -> showResult( callback ) );
            }


            @Override
            public void run() {
                try {
                    Log.d( logTag, "new punch in background " );



                    ResponseCallback<Punch, PunchResult> currentResponse = null;


                    // Serializes every submission that locks BaseActivity.class, including those
                    // from other instances of this activity.
                    synchronized( BaseActivity.class ) {

                        Log.d( logTag, "new punch in background in synchronized block" );

                        // Second duplicate check, now under the lock.
                        if( isDuplicatePunch( newPunch ) ) {
                            this.postResult( null );
                            return;
                        }



                        // Read before the new punch is stored, so the loop resends only earlier
                        // punches and the new one is sent once, last.
                        List<Punch> backlog = getSortedTmpPunches( storage );



                        Log.d( logTag, "backlog size" + backlog.size() );


                        storePunch( newPunch );


                        for( Punch element : backlog ) {

                            try {
                                Log.d( logTag, "stored element:" + element.toString() );


                                // Pending punches without a unit are sent with the root unit.
                                if( StringUtil.isEmpty( element.getUnitId() ) ) {

                                    element.setUnit( getRootUnit() );
                                }

                                currentResponse = new ResponseCallback( element );

                                sendPunch( currentResponse );

                                /*
                                supprimer le punch local stocké si bien reçu -> sinon l'envoi se répetera plus tard
                                 */
                                handlePunchResponse( currentResponse );




                                // Only an ERROR result from a pending punch is shown right away;
                                // other results stay silent.
                                if( currentResponse.getState() == ResponseCallback.State.ERROR ) { // permet d'afficher le dernier code d'erreur
                                    this.postResult( currentResponse );
                                }
                            } catch( Exception e ) {


                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.log( "processing a punch from backlog :  " + ( element == null ? "null" : element.toString() ) );
                                crashlytics.recordException( e );
                            }
                        }


                        // The new punch is sent after the backlog, keeping punch order on the
                        // server.
                        currentResponse = new ResponseCallback( newPunch );

                        sendPunch( currentResponse );




                        handlePunchResponse( currentResponse );
                    }

                    // Outside the lock; shows the result and refreshes the latest punches.
                    this.postResult( currentResponse );
                }
                finally {

                    // Runs on every exit, including the duplicate return, so the punch dialog
                    // always closes.
                    PunchTaskActivity.this.runOnUiThread( () -> cancelDialog() );
                }
            }
        };

        runInBackground( runner );
    }

    private void cancelProgress() {
        try {
            progressDialog.cancel();
        } catch( Exception e ) {

        }
    }

    /*
    sort the list by timestamp, most recent first
    */
    private Comparator newTimestampComparator() {

        return new Comparator() {
            @Override
            public int compare( Object o1, Object o2 ) {

                return compareHistories( (PunchHistory) o1, (PunchHistory) o2 );
            }

            // Descending by timestamp; identical or null entries compare equal. For example
            // timestamps 100, 300, 200 sort to 300, 200, 100.
            public int compareHistories( PunchHistory element0, PunchHistory element1 ) {
                if( element0 == element1 ) {
                    return 0;
                }

                if( element0 == null || element1 == null ) {
                    return 0;
                }

                // descending order
                if( element0.getTimestamp() < element1.getTimestamp() ) {
                    return 1;
                }
                else if( element0.getTimestamp() == element1.getTimestamp() ) {
                    return 0;
                }

                return -1;
            }
        };
    }

    private EnumLabelProvider eventLabeler() {
        return new EnumLabelProvider() {

            @Override
            public String labelFor( Enum e ) {
                return toLabel( (PunchEventCode) e );
            }

            // Null or unlisted events give an empty label.
            public String toLabel( PunchEventCode event ) {
                if( event == null ) return "";
                switch( event ) {
                    case DEPARTURE:
                        return getResources().getString( R.string.evt_dep );
                    case ARRIVAL:
                        return getResources().getString( R.string.evt_arr );
                    case MEAL_START:
                        return getResources().getString( R.string.evt_ms );
                    case MEAL_END:
                        return getResources().getString( R.string.evt_me );
                    case PAUSE_START:
                        return getResources().getString( R.string.evt_bs );
                    case PAUSE_END:
                        return getResources().getString( R.string.evt_be );
                    case TASK_START:
                        return getResources().getString( R.string.evt_ts );
                    case TASK_END:
                        return getResources().getString( R.string.evt_te );
                }
                return "";
            }
        };
    }




    /**
     * Yes adds the schedule id and reloads, so OpenShiftChooser takes the confirmed shift into
     * account; no dialog is shown while the activity is finishing.
     */
    public void confirmOpenShift( final Integer scheduleId ) {


        DialogBuilder builder = new DialogBuilder( this );

        builder.setMessage( R.string.confirm_schedule_selection );

        builder.setPositiveButton( getResources().getString( R.string.btn_yes ),
                ( dialog, which ) -> onAddScheduleId( scheduleId, dialog, which ) );

        builder.setNegativeButton( getResources().getString( R.string.btn_no ),
                ( dialog, which ) -> onDismissDialog( dialog, which ) );


        if( ! isFinishing() ) {

            builder.show();
        }
    }

    private static void onDismissDialog( DialogInterface dialog, int which ) {
        dialog.dismiss();
    }

    /**
     * Ids are appended even if already present; a null id only closes the dialog.
     */
    private void onAddScheduleId( Integer scheduleId, DialogInterface dialog, int which ) {
        if( scheduleId != null ) {
            scheduleIds.add( scheduleId );
            refreshLatestPunch();
        }

        dialog.dismiss();
    }

    /**
     * The question names the event and the job description or unit name; a null payload reads
     * "null". Yes starts a day punch.
     */
    public void confirmPunch( Object payload, PunchEventCode imputation ) {

        String mark = eventLabeler().labelFor( imputation );

        String msg = payload instanceof JobWithUnit ?
                getString( R.string.question_confirm_punch, mark, ( (JobWithUnit) payload ).getJobDescription() ) :
                getString( R.string.question_confirm_punch, mark, payload == null ? "null" : ( (Unit) payload ).getName() );


        DialogBuilder builder = new DialogBuilder( this );

        builder.setMessage( msg );

        builder.setPositiveButton( getResources().getString( R.string.btn_yes ),
                ( dialog, which ) -> onConfirmPunch( imputation, dialog, which ) );

        builder.setNegativeButton( getResources().getString( R.string.btn_no ),
                ( dialog, which ) -> onCancelDialog( dialog, which ) );


        if( ! isFinishing() ) {

            builder.show();
        }
    }

    private static void onCancelDialog( DialogInterface dialog, int which ) {
        dialog.dismiss();
    }

    private void onConfirmPunch( PunchEventCode imputation, DialogInterface dialog, int which ) {

        // A null task selects the day punch path in buildPunch.
        punchClicked( null, imputation );

        dialog.dismiss();
    }

    @Override
    public AlertDialog createProgressDialogWithCancel( int message, boolean cancelable ) {

        // Shows the dialog at once and returns it, or null on any failure; callers wrap dismissal
        // in try blocks for that case.
        try {
            DialogBuilder dialogBuilder = new DialogBuilder( this );

            View dialogContent = getLayoutInflater().inflate( R.layout.fragment_dialog_progress_indeterminate, null );
            TextView content = dialogContent.findViewById( R.id.text );
            content.setText( message );

            dialogBuilder.setView( dialogContent );

            dialogBuilder.setCancelable( cancelable );

            AlertDialog alertDialog = dialogBuilder.show();


            return alertDialog;
        } catch( Exception e ) {
            return null;
        }
    }

    public void setProgressMessage( AlertDialog progressDialog, int message ) {
        try {

            // A null dialog or missing text view is ignored.
            TextView content = progressDialog.findViewById( R.id.text );
            content.setText( message );
        } catch( Exception e ) {
        }
    }

    private void onTaskSelected( AutoCompleteTextView view, AdapterView<?> parent, View v, int position, long l ) {


        EmployeeTimedTaskParams item = (EmployeeTimedTaskParams) parent.getItemAtPosition( position );
        // Becomes the task for the next task punch.
        selectedTask = item;
        Log.d( logTag, " clicked on " + item.toString() );

        view.setText( taskLabel( item ), false );
    }

    /**
     * Finds the first history entry with the task's schedule id and builds "position start-end",
     * with "?" for a missing time, e.g. "Cashier 08:00-?". Empty when the task has no positive
     * schedule id or nothing matches; entries with a null schedule id are skipped through the
     * caught exception.
     */
    private String scheduleLabel( EmployeeTimedTaskParams value ) {

        StringBuilder t = new StringBuilder();

        if( value.getScheduleId() != null && value.getScheduleId() > 0 ) {
            Long scheduleId = value.getScheduleId();


            for( MobilePunchHistory punchPeriod : (List<MobilePunchHistory>) punchHistories ) {

                try {
                    if( scheduleId.equals( punchPeriod.getScheduleId().longValue() ) ) {
                        t.append( punchPeriod.getPosteDesc() );
                        t.append( " " );
                        if( punchPeriod.getScheduleStartDate() == null ) {
                            t.append( "?" );
                        }
                        else {
                            t.append( timeFormat.format( punchPeriod.getScheduleStartDate() ) );
                        }
                        t.append( "-" );
                        if( punchPeriod.getScheduleEndDate() == null ) {
                            t.append( "?" );
                        }
                        else {
                            t.append( timeFormat.format( punchPeriod.getScheduleEndDate() ) );
                        }

                        // association is made : exit the loop
                        break;
                    }
                } catch( Exception e ) {
                    // ignore
                }
            }
        }
        return t.toString();
    }

    private void showTaskDropdown( List taskWithScheduleList ) {

        ViewGroup dropdown = findViewById( R.id.task_dropdown );
        View noTask = findViewById( R.id.empty_tasklist );


        // An empty or null list shows the no-task placeholder instead of the dropdown.
        if( taskWithScheduleList == null || taskWithScheduleList.isEmpty() ) {

            noTask.setVisibility( View.VISIBLE );
            dropdown.setVisibility( View.GONE );
        }
        else {

            noTask.setVisibility( View.GONE );
            dropdown.setVisibility( View.VISIBLE );



            Map<Integer,ViewBinder> binders = new HashMap();


            AutoCompleteTextView taskAutoComplete = findViewById( R.id.exclusive_task_autocomplete );

            taskAutoComplete.setOnItemClickListener( ( parent, view, position, id ) -> onTaskSelected( taskAutoComplete, parent, view, position, id ) );

            binders.put( R.id.task_item, new ViewBinder() {

                @Override
                public void bind( View view, Object value ) {

                    bindTask( view, (EmployeeTimedTaskParams) value );

                }

                public void bindTask( View view, EmployeeTimedTaskParams value ) {

                    TextView scheduleDesc = view.findViewById( R.id.task_schedule );

                    scheduleDesc.setVisibility( View.GONE );

                    String schedule = scheduleLabel( value );

                    if( ! schedule.isEmpty() ) {

                        scheduleDesc.setText( schedule );

                        scheduleDesc.setVisibility( View.VISIBLE );
                    }

                    TextView groupDesc = view.findViewById( R.id.task_groupe );

                    try {
                        String groupDescription = value.getTimedTask().getTimedTaskGroup().getDescription();

                        if( StringUtil.isEmpty( groupDescription ) ) {

                            groupDesc.setVisibility( View.GONE );
                        }
                        else {

                            groupDesc.setVisibility( View.VISIBLE );
                            groupDesc.setText( groupDescription );
                        }

                    } catch( Exception e ) {

                        groupDesc.setVisibility( View.GONE );
                    }

                    ( (TextView) view.findViewById( R.id.task_description ) ).setText( taskDescription( value ) );


                }
            } );


            FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(
                    this, taskWithScheduleList, R.layout.fragment_textfield_autocomplete_timetask_item, binders );

            FilterableSpinnerAdapter pickerAdapter = ( adapter );


            // Collapsed and opened rows use different layouts.
            pickerAdapter.setDropDownViewResource( R.layout.fragment_textfield_autocomplete_timetask_dropdown_item );

            taskAutoComplete.setAdapter( pickerAdapter );


            // Defaults to the first task; an earlier choice is kept across refreshes.
            if( selectedTask == null ) {

                taskAutoComplete.setListSelection( 0 );
                selectedTask = (EmployeeTimedTaskParams) taskAutoComplete.getAdapter().getItem( 0 );
            }

            taskAutoComplete.setText( taskLabel( selectedTask ), false );

            taskAutoComplete.setFreezesText( false );
        }
    }

    /**
     * Lists tasks without a schedule, plus scheduled tasks whose matching history entry has
     * started but not ended; the first entry with the same schedule id decides.
     */
    private void refreshTaskList() {

        List<EmployeeTimedTaskParams> uniqueTasksForSchedule = new ArrayList();



        for( EmployeeTimedTaskParams i : (List<EmployeeTimedTaskParams>) taskParams ) {

            if( i.getScheduleId() == null || i.getScheduleId() == 0 ) {

                uniqueTasksForSchedule.add( i );
                continue;
            }


            for( MobilePunchHistory h : (List<MobilePunchHistory>) punchHistories ) {

                try {
                    if( i.getScheduleId().longValue() == h.getScheduleId().longValue() ) {

                        if( h.getStartDate() != null && h.getEndDate() == null ) {

                            uniqueTasksForSchedule.add( i );
                        }
                        // skip to next scheduled task
                        break;
                    }
                } catch( Exception e ) {
                    // ignore
                }
            }
        }



        // Marks the switch as showing server data, matching the lists shown below.
        setSwitchChecked( false );

        List punchHistory = toPunchHistoryList( punchHistories );

        showTaskDropdown( uniqueTasksForSchedule );

        showHistoryList( punchHistory );
    }

    /**
     * Expands each history entry into one row per recorded time: day events carry the unit
     * description, task events the task name. For example an entry with a start and a first break
     * start and end gives three rows.
     */
    private List toPunchHistoryList( List remotePunches ) {

        if( remotePunches == null ) return new ArrayList();


        List<PunchHistory> punchHistory = new ArrayList();

        for( MobilePunchHistory channel : (List<MobilePunchHistory>) remotePunches ) {

            if( channel.getStartDate() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getStartDate().getTime(), PunchEventCode.ARRIVAL, channel.getUnitDescription() ).build() );
            }

            if( channel.getEndDate() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getEndDate().getTime(), PunchEventCode.DEPARTURE, channel.getUnitDescription() ).build() );
            }

            if( channel.getBreak1Start() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getBreak1Start().getTime(), PunchEventCode.PAUSE_START, channel.getUnitDescription() ).build() );
            }
            if( channel.getBreak2Start() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getBreak2Start().getTime(), PunchEventCode.PAUSE_START, channel.getUnitDescription() ).build() );
            }
            if( channel.getBreak1End() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getBreak1End().getTime(), PunchEventCode.PAUSE_END, channel.getUnitDescription() ).build() );
            }
            if( channel.getBreak2End() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getBreak2End().getTime(), PunchEventCode.PAUSE_END, channel.getUnitDescription() ).build() );
            }

            if( channel.getMeal1Start() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getMeal1Start().getTime(), PunchEventCode.MEAL_START, channel.getUnitDescription() ).build() );
            }
            if( channel.getMeal2Start() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getMeal2Start().getTime(), PunchEventCode.MEAL_START, channel.getUnitDescription() ).build() );
            }

            if( channel.getMeal1End() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getMeal1End().getTime(), PunchEventCode.MEAL_END, channel.getUnitDescription() ).build() );
            }
            if( channel.getMeal2End() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getMeal2End().getTime(), PunchEventCode.MEAL_END, channel.getUnitDescription() ).build() );
            }


            if( channel.getTaskStart() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getTaskStart().getTime(), PunchEventCode.TASK_START, null, channel.getTaskName() ).build() );
            }
            if( channel.getTaskEnd() != null ) {

                punchHistory.add( new PunchHistory.Builder().punchLog( channel.getTaskEnd().getTime(), PunchEventCode.TASK_END, null, channel.getTaskName() ).build() );
            }
        }
        return punchHistory;
    }

    /**
     * Unchecked rebuilds from server data; checked shows local punches.
     */
    private void onToggleTasks( CompoundButton buttonView, boolean isChecked ) {
        if( ! isChecked ) {


            refreshTaskList();
        }
        else {


            List history = loadLocalHistory();


            showHistoryList( history );
        }
    }

    /**
     * Shared by the shortcut enums so createShortcutView can build either kind of button.
     */
    interface PunchShortcut {
        int getTitleId();

        int getIconId();

        PunchEventCode getPunchEventCode();
    }

    /**
     * Closes any earlier prompt; when neither GPS nor network is enabled, shows a dialog linking
     * to location settings and returns false. A provider check that throws counts as disabled.
     */
    private boolean checkLocationEnabled() {

        try {
            locationDialog.dismiss();
        } catch( Exception e ) { }


        Context context = this.getBaseContext();



        LocationManager lManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        boolean gpsProviderEnabled = false;
        boolean networkProviderEnabled = false;



        // exceptions will be thrown if provider is not permitted.
        try {
            gpsProviderEnabled = lManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        } catch( Exception ex ) { }

        try {

            networkProviderEnabled = lManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        } catch( Exception e ) { }






        if( ! gpsProviderEnabled && ! networkProviderEnabled ) {

            if( ! gpsProviderEnabled && ! networkProviderEnabled ) {

                DialogBuilder builder = new DialogBuilder( this );

                builder.setTitle( R.string.warning_title );
                builder.setMessage( context.getResources().getString( R.string.location_disabled_request ) );



                builder.setPositiveButton( context.getResources().getString( R.string.open_location_settings ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface paramDialogInterface, int paramInt ) {

                                Intent locationSourceSettings = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                startActivity( locationSourceSettings );
                            }
                        }
                );


                locationDialog = builder.create();
                locationDialog.show();
            }

            return false;
        }
        else {

            return true;
        }
    }

    private void showLocationWarning() {
        runOnUiThread( () -> showLocationDisabledDialog() );
    }

    /**
     * Shown when fine location permission is missing; OK opens the location settings screen.
     */
    private void showLocationDisabledDialog() {

        DialogBuilder builder = new DialogBuilder( this );

        builder.setTitle( R.string.device_settings );
        builder.setMessage( getResources().getString( R.string.conf_location_permissions ) );

        builder.setPositiveButton( getResources().getString( R.string.btn_ok ),
                ( dialog, which ) -> onOpenLocationSettings( dialog, which ) );


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onOpenLocationSettings( DialogInterface dialog, int which ) {
        openLocationSettings();
    }

    private void openLocationSettings() {
        Intent i = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        startActivity( i );
    }

    /**
     * Message about time settings; OK opens the date settings screen.
     */
    private void showAirplaneDialog() {

        DialogBuilder builder = new DialogBuilder( this );

        builder.setTitle( R.string.device_settings );
        builder.setMessage( getResources().getString( R.string.settings_time_error ) );

        builder.setPositiveButton( getResources().getString( R.string.btn_ok ),
                ( dialog, which ) -> onOpenDateSettings( dialog, which ) );


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onOpenDateSettings( DialogInterface dialog, int which ) {
        openDateSettings();
    }

    private void openDateSettings() {
        Intent i = new Intent( Settings.ACTION_DATE_SETTINGS );
        startActivity( i );
    }

    /**
     * Message about airplane mode; OK only closes the dialog.
     */
    private void showNoScheduleDialog() {

        DialogBuilder builder = new DialogBuilder( this );

        builder.setTitle( R.string.warning_title );
        builder.setMessage( getResources().getString( R.string.settings_airplane_error ) );

        builder.setPositiveButton( getResources().getString( R.string.btn_ok ),
                ( dialog, which ) -> onOkClicked( dialog, which ) );


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onOkClicked( DialogInterface dialog, int which ) {
        dialog.dismiss();
    }



    /**
     * Decides whether a punch location fits the geofences of its shift or job; buildPunch sets the
     * job and shift before the check.
     */
    class LocationValidator {
        private final Location location;
        private JobWithUnit job;
        private MobilePunchHistory history;

        public LocationValidator( Location location ) {

            this.location = location;
        }

        /**
         * Task events and punches with no job or shift pass. Active shift geofences are used, else
         * active job ones; with none the punch passes. Otherwise a location is required and must
         * lie within the radius of at least one fence.
         */
        private boolean isLocationAllowed( PunchEventCode eventCode ) {

            if( ( eventCode == PunchEventCode.TASK_START || eventCode == PunchEventCode.TASK_END ) ) {
                return true;
            }


            if( job == null && history == null ) {

                Log.e( logTag, "no job or schedule" );
                return true;
            }



            List<GeoFence> geoFences = new ArrayList();




            try {

                for( GeoFence g : history.getGeoFenceList() ) {
                    if( g.isActive() ) {
                        geoFences.add( g );
                    }
                }
            }
            catch( NullPointerException e ) { }

            if( geoFences.isEmpty() ) {
                try {

                    for( GeoFence g : job.getGeoFenceList() ) {
                        if( g.isActive()  ) {
                            geoFences.add( g );
                        }
                    }
                }
                catch( NullPointerException e ) { }
            }



            /*-------------------------------
            there are no zones
             -------------------------------
             */
            if( geoFences.isEmpty() ) {

                Log.d( logTag, "no geo fencing found" );
                return true;
            }



            if( location == null ) {

                Log.e( logTag, "no location obtained" );
                return false;
            }
            else {


                Log.d( logTag, "" );



                for( GeoFence geoFence : geoFences ) {


                    float[] distance = new float[ 3 ];

                    android.location.Location.distanceBetween( location.getLatitude(), location.getLongitude(), geoFence.getLatitude(),
                                                       geoFence.getLongitude(), distance );


                    // distance[0] is the distance in meters; for example a point 80 m from a fence
                    // of radius 100 passes.
                    if( distance[ 0 ] * 1.0 <= geoFence.getRadiusInMeter() ) {

                        Log.d( logTag, "location zone respected" );
                        return true;
                    }
                }



                Log.e( logTag, "location zone NOT respected" );

                return false;
            }
        }

        public void setJobAndSchedule( JobWithUnit jobWithUnit, MobilePunchHistory scheduledTime ) {
            this.job = jobWithUnit;
            this.history = scheduledTime;
        }
    }



    /**
     * Day punch buttons in display order; each links an icon and title resource to an event code.
     */
    public enum DayShortcut implements PunchShortcut {
        DAY_START( R.drawable.ic_shortcut_go_in, R.string.evt_arr, PunchEventCode.ARRIVAL ),
        DAY_END( R.drawable.ic_shortcut_go_out, R.string.evt_dep, PunchEventCode.DEPARTURE ),
        MEAL_START( R.drawable.ic_shortcut_food, R.string.evt_ms, PunchEventCode.MEAL_START ),
        MEAL_END( R.drawable.ic_shortcut_food, R.string.evt_me, PunchEventCode.MEAL_END ),
        BREAK_START( R.drawable.ic_shortcut_coffee, R.string.evt_bs, PunchEventCode.PAUSE_START ),
        BREAK_END( R.drawable.ic_shortcut_coffee, R.string.evt_be, PunchEventCode.PAUSE_END );


        private final int iconDrawableId;

        private final int titleId;

        private final PunchEventCode punchEventCode;

        DayShortcut( int aniconDrawableId, int titleId, PunchEventCode event ) {
            this.iconDrawableId = aniconDrawableId;
            this.titleId = titleId;
            this.punchEventCode = event;
        }

        @Override
        public int getTitleId() {
            return titleId;
        }

        @Override
        public int getIconId() {
            return iconDrawableId;
        }

        @Override
        public PunchEventCode getPunchEventCode() {
            return punchEventCode;
        }
    }

    /**
     * Task punch buttons; only start and end.
     */
    public enum TaskShortcut implements PunchShortcut {
        TASK_START( R.drawable.ic_shortcut_go_in, R.string.evt_ts, PunchEventCode.TASK_START ),
        TASK_END( R.drawable.ic_shortcut_go_out, R.string.evt_te, PunchEventCode.TASK_END );

        private final int iconDrawableId;

        private final int titleId;

        private final PunchEventCode punchEventCode;

        TaskShortcut( int iconDrawableId, int titleId, PunchEventCode event ) {
            this.iconDrawableId = iconDrawableId;
            this.titleId = titleId;
            this.punchEventCode = event;
        }

        @Override
        public int getTitleId() {
            return titleId;
        }

        @Override
        public int getIconId() {
            return iconDrawableId;
        }

        @Override
        public PunchEventCode getPunchEventCode() {
            return punchEventCode;
        }
    }
}
