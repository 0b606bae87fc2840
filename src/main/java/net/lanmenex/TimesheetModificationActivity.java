/*
 * Lets the user create or edit one timesheet entry and send it to the server. onCreate fills the
 * form, either from a Timesheet passed in the "element" extra or with defaults for a new entry. It
 * then fetches InfoForAutoTimesheet on a worker thread; back on the UI thread the cost
 * configurations are grouped by type, the cost-distribution block is set up and a job is
 * preselected. Job, time-type and segment choices come back from list activities through result
 * launchers and update selectedJob, tempsType and the segment fields. On save, submitTimesheet
 * copies the validated form into the timesheet and posts it in the background, and onSaveResult
 * reports the outcome and leaves through onBackPressed.
 */
package net.lanmenex;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.EmployePoste;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.timesheet.CostDistributionType;
import net.lanmenex.common.bean.timesheet.EmployeHoraireCostDistribution;
import net.lanmenex.common.bean.timesheet.EnterpriseCostDistributionConfig;
import net.lanmenex.common.bean.timesheet.FTempsType;
import net.lanmenex.common.bean.timesheet.InfoForAutoTimesheet;
import net.lanmenex.common.bean.timesheet.Timesheet;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class TimesheetModificationActivity extends BaseActivity {
    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private final String logTag = getClass().getName();

    /**
     * Set to true at the start of every save attempt and read only by onBackPressed. It decides
     * whether the caller gets RESULT_OK with a "refresh-needed" extra or RESULT_CANCELED.
     */
    private final AtomicBoolean refreshNeeded = new AtomicBoolean(false);
    private UserAggregation userAggregation;
    /**
     * Entry being edited. populateForm keeps a passed-in timesheet only when its schedule id is
     * positive. Otherwise it replaces it with a new Timesheet, so the field is never null after
     * onCreate.
     */
    private Timesheet timesheet;
    private FTempsType tempsType;
    private Date eventDate;
    /**
     * Each of the four break Dates stores a duration as a time of day: midnight of the event day
     * plus the minutes. bindBreakRow and the time picker change these same instances in place, and
     * submitTimesheet reads them back. Replacing an instance would break the link with its field
     * listener.
     */
    private Date meal1Time;
    private Date meal2Time;
    private Date overBreak1Time;
    private Date overBreak2Time;
    /**
     * Job used on save. It is preselected in applyCostDistributionFields or picked in
     * JobListActivity. While it is null, submitTimesheet refuses to send.
     */
    private EmployePoste selectedJob;
    /**
     * Static, so each onCreate replaces the formatter shared by every instance. Its time zone is
     * also the one combineDateAndTime and the overnight shift rollover use.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Built from the device's default time pattern. Shift start and end text is written and parsed
     * with it, so both sides must use this same formatter.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Stays null until the server answers. Most readers check for null, but the cost-distribution
     * part of submitTimesheet dereferences it directly.
     */
    private InfoForAutoTimesheet infoForAutoTimesheet;
    /**
     * Stays null until indexCostConfigs runs in onInfoLoaded. setupSegmentField and
     * validateSegmentInput read it directly, so they may only run after the server info has been
     * indexed.
     */
    Map<CostDistributionType, List<EnterpriseCostDistributionConfig>> costConfigsByType = null;
    /**
     * Fixed 24-hour pattern for break durations, whatever the device's clock setting, so that
     * "01:30" always means 90 minutes.
     */
    private SimpleDateFormat hourMinuteFormat;
    private Button submitButton;


    /**
     * A subclass of Gson's TypeToken keeps the generic type JSonResult<Object> at runtime, despite
     * erasure, so the save response can be deserialized with it.
     */
    private class SaveTimesheetResponseType extends TypeToken<JSonResult<Object>> {
    }

    /**
     * Same TypeToken technique, used for the response of the info request.
     */
    private class InfoTimesheetResponseType extends TypeToken<JSonResult<InfoForAutoTimesheet>> {
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_modification);
        setupDefaultToolbar();
        // A missing "element" extra leaves timesheet null, and populateForm then treats the screen
        // as a new entry.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("element")) {
                timesheet = (Timesheet) extras.getSerializable("element");
            }
        }
        // The formatters must exist before populateForm, which formats the date, shift and break
        // fields with them.
        dateFormat = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);
        String modifiedFormat = Utils.getDefaultTimeFormat(getBaseContext());
        timeFormat = new SimpleDateFormat(modifiedFormat, getResources().getConfiguration().locale);
        hourMinuteFormat = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        userAggregation = getUserAggregation();

        // Created before populateForm because bindBreakRow writes into these instances rather than
        // replacing them.
        meal1Time = new Date();
        meal2Time = new Date();
        overBreak1Time = new Date();
        overBreak2Time = new Date();
        View costBloc = findViewById(R.id.costSegmentBlock);
        View costBloc2 = findViewById(R.id.subCostSplitBlock);

        // Both cost blocks start hidden; applyCostDistributionFields shows at most one of them
        // once the server info has arrived.
        costBloc.setVisibility(View.GONE);
        costBloc2.setVisibility(View.GONE);

        // populateForm runs first because the later job preselection reads the timesheet's
        // schedule, job and unit that this call settles.
        populateForm();
        loadTimesheetInfo();

        // register save button
        submitButton = findViewById(R.id.editTimesheetSaveBtn);
        submitButton.setOnClickListener(this::onSaveClick);
    }

    // Title of this activity.
    @StringRes
    @Override
    protected int getTitleResId() {
        return R.string.title_activity_timesheet_modification;
    }

    /**
     * Also called after a successful save, so the caller always gets a result that reflects
     * whether a save was attempted.
     */
    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        Intent resultIntent = new Intent();

        // The extra goes into the same Intent object already passed to setResult.
        if (refreshNeeded.get()) {
            setResult(RESULT_OK, resultIntent);
            resultIntent.putExtra("refresh-needed", refreshNeeded.get());
        } else {
            setResult(RESULT_CANCELED, resultIntent);
        }
        super.onBackPressed();
    }

    /**
     * Opens a date picker that starts on today and writes the chosen day into the field as text.
     * Only the text changes; submitTimesheet parses the text again. Null bounds leave that side
     * open.
     */
    private void showDatePicker(EditText date_time_in, Date minDate, Date maxDate) {

        //Initialize the Date Listener
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                //store the data in one string and set it to text
                final Calendar c;
                // Starts from now and overwrites only year, month and day; the time of day is
                // never shown because dateFormat has no time part.
                c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DATE, dayOfMonth);
                date_time_in.setText(dateFormat.format(c.getTime()));
            }
        };
        //Create the new Date picker Dialog
        final Calendar calendar = Calendar.getInstance();
        Context ctx = date_time_in.getContext();
        DatePickerDialog dpd = new DatePickerDialog(ctx, date,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        // Passing the same Date as both bounds locks the picker to a single day, which
        // onEventDateClick uses for scheduled entries and for today.
        if (maxDate != null) {
            dpd.getDatePicker().setMaxDate(maxDate.getTime());
        }
        if (minDate != null) {
            dpd.getDatePicker().setMinDate(minDate.getTime());
        }

        dpd.show();


    }

    /**
     * Opens a 24-hour picker for a break duration. The chosen value is written to the field as
     * "HH:mm" and, when setter is given, into that shared Date. For example, picking 0 h 45 gives
     * "00:45", which submitTimesheet reads as 45 minutes.
     */
    private void showTimePicker(EditText time_in, Date setter) {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                final Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                String newTime = hourMinuteFormat.format(c.getTime());
                time_in.setText(newTime);
                if (setter != null) {
                    // Changing the shared Date in place is what carries the new duration to
                    // submitTimesheet. The field text alone is never read back.
                    setter.setTime(c.getTimeInMillis());
                }
            }
        };
        int hour = 0;
        int minute = 0;

        Context ctx = time_in.getContext();
        try {
            // The picker opens on the field's current value. Text that cannot be parsed leaves
            // hour and minute at 0.
            Date date = hourMinuteFormat.parse(time_in.getText().toString());
            Calendar mcurrentTime = Calendar.getInstance();
            mcurrentTime.setTime(date);
            hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            minute = mcurrentTime.get(Calendar.MINUTE);
        } catch (Exception e) {
            // unreadable field: start the picker at 00:00
            minute = 0;
        }

        // Always 24-hour, because the value is a duration and not a clock time.
        TimePickerDialog timePickerDialog = new TimePickerDialog(ctx, timeSetListener, hour, minute, true);

        timePickerDialog.show();
    }

    /**
     * Opens a picker for a shift start or end time, shown in timeFormat and following the device's
     * 12/24-hour setting. When setToNextLastminute is true, choosing 00:00 is stored as 23:59 so
     * the time stays on the same day.
     */
    private void showTimeOfDayPicker(EditText time_in, final boolean setToNextLastminute) {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                final Calendar c = Calendar.getInstance();
                if (setToNextLastminute && (hour == 0 && minute == 0)) {
                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                } else {
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                }
                String newTime = timeFormat.format(c.getTime());
                time_in.setText(newTime);
            }
        };

        final Calendar mcurrentTime = Calendar.getInstance();
        int hour = 0;
        int minute = 0;

        Context ctx = time_in.getContext();
        try {
            // Parsing with timeFormat lets the picker open on the time shown in the field. If that
            // fails, it opens at 00:00.
            Date date = timeFormat.parse(time_in.getText().toString());
            mcurrentTime.setTime(date);
            hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            minute = mcurrentTime.get(Calendar.MINUTE);
        } catch (Exception ignored) {
            minute = 0;
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                ctx, timeSetListener, hour, minute, DateFormat.is24HourFormat(this));

        timePickerDialog.show();
    }

    /**
     * Chooses which cost block to show, based on the server info, and preselects a job. There are
     * three cases. Without the right to edit cost distribution, or with no info, nothing is shown.
     * An enterprise that uses job segments gets the segment rows. Any other enterprise gets the
     * division, service, department and sub-department block.
     */
    private void applyCostDistributionFields(InfoForAutoTimesheet info) {
        View costBloc = findViewById(R.id.costSegmentBlock);
        View costBloc2 = findViewById(R.id.subCostSplitBlock);
        TextView textSegment1Label;
        EditText segment1Edit;
        TextInputLayout segment1Layout;

        TextView textSegment2Label;
        EditText segment2Edit;
        TextInputLayout segment2Layout;
        TextView textSegment3Label;
        EditText segment3Edit;
        TextInputLayout segment3Layout;
        TextView textSegment4Label;
        EditText segment4Edit;
        TextInputLayout segment4Layout;
        TextView textSegment5Label;
        EditText segment5Edit;
        TextInputLayout segment5Layout;
        TextView textSegment6Label;
        EditText segment6Edit;
        TextInputLayout segment6Layout;


        // cost distribution fields
        if (!userAggregation.canModifyCostDistribution() || info == null) {
            // nothing
        } else if (info.getEnterprise() != null && info.getEnterprise().usesJobSegment()) {
            costBloc.setVisibility(View.VISIBLE);

            textSegment1Label = findViewById(R.id.segment1Label);
            segment1Edit = findViewById(R.id.segment1);
            segment1Layout = findViewById(R.id.segment1_layout);

            textSegment2Label = findViewById(R.id.segment2Label);
            segment2Edit = findViewById(R.id.segment2);
            segment2Layout = findViewById(R.id.segment2_layout);

            textSegment3Label = findViewById(R.id.segment3Label);
            segment3Edit = findViewById(R.id.segment3);
            segment3Layout = findViewById(R.id.segment3_layout);

            textSegment4Label = findViewById(R.id.segment4Label);
            segment4Edit = findViewById(R.id.segment4);
            segment4Layout = findViewById(R.id.segment4_layout);

            textSegment5Label = findViewById(R.id.segment5Label);
            segment5Edit = findViewById(R.id.segment5);
            segment5Layout = findViewById(R.id.segment5_layout);

            textSegment6Label = findViewById(R.id.segment6Label);
            segment6Edit = findViewById(R.id.segment6);
            segment6Layout = findViewById(R.id.segment6_layout);

            // Decides how many segment rows appear. For example, with 3, rows 1 to 3 are shown and
            // rows 4 to 6 stay hidden.
            int nbSegmentUsed = info.getEnterprise().getNbSegmentUsed();

            // All six rows are hidden first, so only the first nbSegmentUsed rows end up visible.
            textSegment1Label.setVisibility(View.GONE);
            segment1Layout.setVisibility(View.GONE);
            textSegment2Label.setVisibility(View.GONE);
            segment2Layout.setVisibility(View.GONE);
            textSegment3Label.setVisibility(View.GONE);
            segment3Layout.setVisibility(View.GONE);
            textSegment4Label.setVisibility(View.GONE);
            segment4Layout.setVisibility(View.GONE);
            textSegment5Label.setVisibility(View.GONE);
            segment5Layout.setVisibility(View.GONE);
            textSegment6Label.setVisibility(View.GONE);
            segment6Layout.setVisibility(View.GONE);

            if (nbSegmentUsed >= 1) {
                // A label from the enterprise replaces the layout's own text only when it is not
                // empty.
                if (!StringUtil.isEmpty(info.getEnterprise().getSegment1Label())) {
                    textSegment1Label.setText(info.getEnterprise().getSegment1Label());
                }
                textSegment1Label.setVisibility(View.VISIBLE);
                // Makes the row visible and attaches the option picker when options exist. This
                // relies on costConfigsByType, which onInfoLoaded fills just before this method
                // runs.
                setupSegmentField(segment1Edit, segment1Layout, CostDistributionType.SEGMENT1);
                // Prefills the row with the value already saved on the timesheet, if there is one.
                if (timesheet != null && timesheet.getEmployeeHoraireCostDistribution() != null && timesheet.getEmployeeHoraireCostDistribution().getSegment1() != null) {
                    segment1Edit.setText(timesheet.getEmployeeHoraireCostDistribution().getSegment1());
                }
            }
            if (nbSegmentUsed >= 2) {
                if (!StringUtil.isEmpty(info.getEnterprise().getSegment2Label())) {
                    textSegment2Label.setText(info.getEnterprise().getSegment2Label());
                }
                textSegment2Label.setVisibility(View.VISIBLE);
                setupSegmentField(segment2Edit, segment2Layout, CostDistributionType.SEGMENT2);
                if (timesheet != null && timesheet.getEmployeeHoraireCostDistribution() != null && timesheet.getEmployeeHoraireCostDistribution().getSegment2() != null) {
                    segment2Edit.setText(timesheet.getEmployeeHoraireCostDistribution().getSegment2());
                }
            }
            if (nbSegmentUsed >= 3) {
                if (!StringUtil.isEmpty(info.getEnterprise().getSegment3Label())) {
                    textSegment3Label.setText(info.getEnterprise().getSegment3Label());
                }
                textSegment3Label.setVisibility(View.VISIBLE);
                setupSegmentField(segment3Edit, segment3Layout, CostDistributionType.SEGMENT3);
                if (timesheet != null && timesheet.getEmployeeHoraireCostDistribution() != null && timesheet.getEmployeeHoraireCostDistribution().getSegment3() != null) {
                    segment3Edit.setText(timesheet.getEmployeeHoraireCostDistribution().getSegment3());
                }
            }
            if (nbSegmentUsed >= 4) {
                if (!StringUtil.isEmpty(info.getEnterprise().getSegment4Label())) {
                    textSegment4Label.setText(info.getEnterprise().getSegment4Label());
                }
                textSegment4Label.setVisibility(View.VISIBLE);
                setupSegmentField(segment4Edit, segment4Layout, CostDistributionType.SEGMENT4);
                if (timesheet != null && timesheet.getEmployeeHoraireCostDistribution() != null && timesheet.getEmployeeHoraireCostDistribution().getSegment4() != null) {
                    segment4Edit.setText(timesheet.getEmployeeHoraireCostDistribution().getSegment4());
                }
            }
            if (nbSegmentUsed >= 5) {
                if (!StringUtil.isEmpty(info.getEnterprise().getSegment5Label())) {
                    textSegment5Label.setText(info.getEnterprise().getSegment5Label());
                }
                textSegment5Label.setVisibility(View.VISIBLE);
                setupSegmentField(segment5Edit, segment5Layout, CostDistributionType.SEGMENT5);
                if (timesheet != null && timesheet.getEmployeeHoraireCostDistribution() != null && timesheet.getEmployeeHoraireCostDistribution().getSegment5() != null) {
                    segment5Edit.setText(timesheet.getEmployeeHoraireCostDistribution().getSegment5());
                }
            }
            // The sixth row appears only when exactly 6 segments are used.
            if (nbSegmentUsed == 6) {
                if (!StringUtil.isEmpty(info.getEnterprise().getSegment6Label())) {
                    textSegment6Label.setText(info.getEnterprise().getSegment6Label());
                }
                textSegment6Label.setVisibility(View.VISIBLE);
                setupSegmentField(segment6Edit, segment6Layout, CostDistributionType.SEGMENT6);
                if (timesheet != null && timesheet.getEmployeeHoraireCostDistribution() != null && timesheet.getEmployeeHoraireCostDistribution().getSegment6() != null) {
                    segment6Edit.setText(timesheet.getEmployeeHoraireCostDistribution().getSegment6());
                }
            }
        } else {
            // Enterprises without job segments edit the free-text division, service, department
            // and sub-department fields instead.
            costBloc2.setVisibility(View.VISIBLE);
        }
        // Job preselection runs whatever the cost-edit right. jobSegmentUsed is read from the
        // field, which onInfoLoaded sets to the same object just before this call.
        if (info != null && info.getJobs() != null) {
            boolean jobSegmentUsed = infoForAutoTimesheet != null && infoForAutoTimesheet.getEnterprise() != null && infoForAutoTimesheet.getEnterprise().usesJobSegment();
            for (EmployePoste job : info.getJobs()) {
                // Without a schedule, the first job flagged as default is chosen. With one, the
                // job whose job id and unit id both match the timesheet is chosen. If nothing
                // matches, selectedJob stays null and saving is refused until the user picks a
                // job.
                if (timesheet == null || timesheet.getScheduleId() <= 0) {
                    // only select default job if no schedule on this day
                    if (job.isDefaultJob()) {
                        selectedJob = job;
                        populateCostDistribution(job, jobSegmentUsed);
                        break;
                    }
                } else {
                    if (job.getJobId().equals(timesheet.getJobId()) &&
                            job.getUnitId().equals(timesheet.getUnitId())) {
                        selectedJob = job;
                        populateCostDistribution(job, jobSegmentUsed);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the job list only when server info with at least one job is loaded; otherwise it shows
     * a toast.
     */
    private void openJobList() {
        boolean ok = false;
        if (infoForAutoTimesheet != null && infoForAutoTimesheet.getJobs() != null && !infoForAutoTimesheet.getJobs().isEmpty()) {
            ok = true;
            final Intent intent = new Intent(getApplicationContext(), JobListActivity.class);
            // Registers a launcher under a fixed key on each open, and hands the result to
            // onJobSelected.
            ActivityResultLauncher<Intent> launcher = getActivityResultRegistry().register("ACTIVITY_DISPLAY_JOBS_CODE",
                    new ActivityResultContracts.StartActivityForResult(),
                    activityResult -> {
                        onJobSelected(activityResult);
                    });
            if (infoForAutoTimesheet.getJobs() != null) {
                ArrayList<EmployePoste> al = new ArrayList<>();
                al.addAll(infoForAutoTimesheet.getJobs());
                // Sends a copy of the job list as a parcelable ArrayList under "element", which
                // the list activity reads.
                intent.putParcelableArrayListExtra("element", al);
            }
            launcher.launch(intent);
        }
        if (!ok) {
            Toast.makeText(getApplicationContext(), R.string.no_job_options_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the option list for one segment type. The chosen config id comes back to
     * onSegmentSelected together with the same list, which is used to look it up.
     */
    private void openSegmentOptions(CostDistributionType costType, List<EnterpriseCostDistributionConfig> configs) {
        final Intent intent = new Intent(getApplicationContext(), SegmentOptionsListActivity.class);
        ActivityResultLauncher<Intent> launcher = getActivityResultRegistry().register("ACTIVITY_DISPLAY_SEGMENTS_CODE",
                new ActivityResultContracts.StartActivityForResult(),
                activityResult -> {
                    onSegmentSelected(configs, costType, activityResult);
                });
        // The options and title are passed only when the option list is non-null.
        if (configs != null) {
            ArrayList<EnterpriseCostDistributionConfig> al = new ArrayList<>();
            al.addAll(configs);
            intent.putParcelableArrayListExtra("element", al);
            // The title is the enterprise's label for the segment, or "Segment N" when that label
            // is empty.
            intent.putExtra("extraSegmentTitle", getSegmentLabel(costType));
        }
        launcher.launch(intent);
    }

    /**
     * Shows the localized name of the time type in its field. A null type leaves the field as it
     * is.
     */
    private void showTempsType(FTempsType selected) {
        if (selected == null) {
            return;
        }
        EditText myTextInput = findViewById(R.id.editTimesheetTempsType2);
        int labelId = FTempsType.textResourceId(selected);
        myTextInput.setText(labelId);
    }

    private void openTempsTypeList() {
        final Intent intent = new Intent(getApplicationContext(), TimesheetFTempsTypesActivity.class);
        ActivityResultLauncher<Intent> launcher = getActivityResultRegistry().register("ACTIVITY_DISPLAY_TIMESHEET_TYPES_CODE",
                new ActivityResultContracts.StartActivityForResult(),
                activityResult -> {
                    onTempsTypeSelected(activityResult);
                });
        launcher.launch(intent);
    }

    /**
     * Fills every field and attaches the click handlers. A timesheet with a positive schedule id
     * is shown as it is, with its date locked. Anything else becomes a new entry for today, of
     * type TRAVAIL, from 08:00 to 17:00, with all breaks off.
     */
    private void populateForm() {
        EditText myInput = findViewById(R.id.editTimesheetDate);
        EditText temptTypeInput = findViewById(R.id.editTimesheetTempsType2);
        EditText jobInput = findViewById(R.id.editTimesheetJob2);
        EditText noteInput = findViewById(R.id.editTimesheetNote2);
        EditText shiftStartInput = findViewById(R.id.editTimesheetShiftStart2);
        EditText shiftEndInput = findViewById(R.id.editTimesheetShiftEnd2);

        SwitchCompat meal1Switch = findViewById(R.id.editTimesheetMealSwitch1);
        EditText meal1TimeWidget = findViewById(R.id.editTimesheetMealDuration1);
        View meal1Bloc = findViewById(R.id.editTimesheetMealBlock1);

        SwitchCompat meal2Switch = findViewById(R.id.editTimesheetMealSwitch2);
        EditText meal2TimeWidget = findViewById(R.id.editTimesheetMealDuration2);
        View meal2Bloc = findViewById(R.id.editTimesheetMealBlock2);

        SwitchCompat overBreakSwitch = findViewById(R.id.editTimesheetOverBreakSwitch1);
        EditText overBreakTimeWidget = findViewById(R.id.editTimesheetOverBreakDuration1);
        View overBreakBloc = findViewById(R.id.editTimesheetOverBreakBlock1);

        SwitchCompat overBreak2Switch = findViewById(R.id.editTimesheetOverBreakSwitch2);
        EditText overBreak2TimeWidget = findViewById(R.id.editTimesheetOverBreakDuration2);
        View overBreak2Bloc = findViewById(R.id.editTimesheetOverBreakBlock2);

        if (timesheet != null && timesheet.getScheduleId() > 0) {
            eventDate = timesheet.getEventDate();
            // Disabling the date layout, together with the one-day picker bounds in
            // onEventDateClick, keeps a scheduled entry on its own day.
            View inputDate = findViewById(R.id.editTimesheetDate_lay);
            inputDate.setEnabled(false);

            tempsType = timesheet.getType();
            // Missing names become empty strings. For example, with no division and job "X", the
            // field shows " X".
            String divName = timesheet.getDivisionName() == null ? "" : timesheet.getDivisionName();
            String jobName = timesheet.getJob() == null ? "" : timesheet.getJob();
            jobInput.setText(divName.concat(" ").concat(jobName));
            noteInput.setText(timesheet.getTimesheetNote());

            Calendar day = Calendar.getInstance();
            // The shift times are moved onto the event day before formatting. Only the time part
            // is displayed, and submitTimesheet rebuilds the full date later.
            day.setTime(timesheet.getEventDate());

            Calendar cal = Calendar.getInstance();
            if (timesheet.getShiftStart() != null) {
                cal.setTime(timesheet.getShiftStart());
                cal.set(Calendar.YEAR, day.get(Calendar.YEAR));
                cal.set(Calendar.MONTH, day.get(Calendar.MONTH));
                cal.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
                shiftStartInput.setText(timeFormat.format(cal.getTime()));
            } else {
                shiftStartInput.setText("");
            }

            cal = Calendar.getInstance();
            if (timesheet.getShiftEnd() != null) {
                cal.setTime(timesheet.getShiftEnd());
                cal.set(Calendar.YEAR, day.get(Calendar.YEAR));
                cal.set(Calendar.MONTH, day.get(Calendar.MONTH));
                cal.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
                shiftEndInput.setText(timeFormat.format(cal.getTime()));
            } else {
                shiftEndInput.setText("");
            }
            // Each break row is switched on and shows its duration when the saved minutes are
            // above 0; otherwise it is off and shows 00:00.
            bindBreakRow(meal1Switch, meal1TimeWidget, meal1Bloc, timesheet.getEventDate(), timesheet.getMeal1DurationInMin(), meal1Time);
            bindBreakRow(meal2Switch, meal2TimeWidget, meal2Bloc, timesheet.getEventDate(), timesheet.getMeal2DurationInMin(), meal2Time);
            bindBreakRow(overBreakSwitch, overBreakTimeWidget, overBreakBloc, timesheet.getEventDate(), timesheet.getOverBreak1DurationInMin(), overBreak1Time);
            bindBreakRow(overBreak2Switch, overBreak2TimeWidget, overBreak2Bloc, timesheet.getEventDate(), timesheet.getOverBreak2DurationInMin(), overBreak2Time);

        } else {
            // The new Timesheet has no schedule id, so submitTimesheet will parse the date from
            // the date field.
            timesheet = new Timesheet();
            tempsType = FTempsType.TRAVAIL;

            final Calendar cal = Calendar.getInstance();

            eventDate = cal.getTime();
            // default shift from 8:00 to 17:00
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            shiftStartInput.setText(timeFormat.format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 17);
            shiftEndInput.setText(timeFormat.format(cal.getTime()));
            // New entries start with every break row off and at 00:00.
            bindBreakRow(meal1Switch, meal1TimeWidget, meal1Bloc, eventDate, 0, meal1Time);
            bindBreakRow(meal2Switch, meal2TimeWidget, meal2Bloc, eventDate, 0, meal2Time);
            bindBreakRow(overBreakSwitch, overBreakTimeWidget, overBreakBloc, eventDate, 0, overBreak1Time);
            bindBreakRow(overBreak2Switch, overBreak2TimeWidget, overBreak2Bloc, eventDate, 0, overBreak2Time);

        }
        // Listeners are attached in both modes. For a scheduled entry the date picker still opens,
        // but it is locked to the event day.
        myInput.setText(dateFormat.format(eventDate));
        myInput.setOnClickListener((view) -> onEventDateClick(myInput, view));
        shiftStartInput.setOnClickListener((view) -> onShiftStartClick(shiftStartInput, view));
        shiftEndInput.setOnClickListener((view) -> onShiftEndClick(shiftEndInput, view));

        showTempsType(tempsType);
        temptTypeInput.setOnClickListener((view) -> onTempsFieldClick(view));
        TextInputLayout tempsInputLayout = findViewById(R.id.editTimesheetTempsType2_lay);
        tempsInputLayout.setEndIconOnClickListener((view) -> onTempsIconClick(view));
        jobInput.setOnClickListener((view) -> onJobFieldClick(view));

        TextInputLayout jobInputLayout = findViewById(R.id.editTimesheetJob2_lay);
        jobInputLayout.setEndIconOnClickListener((view) -> onJobIconClick(view));

    }

    /**
     * Writes the chosen option's value into the field of the matching segment. A type outside
     * SEGMENT1 to SEGMENT6 changes nothing.
     */
    private void applySegmentConfig(CostDistributionType costType, EnterpriseCostDistributionConfig config) {
        EditText editSegment = null;
        switch (costType) {
            case SEGMENT1:
                editSegment = findViewById(R.id.segment1);
                break;
            case SEGMENT2:
                editSegment = findViewById(R.id.segment2);
                break;
            case SEGMENT3:
                editSegment = findViewById(R.id.segment3);
                break;
            case SEGMENT4:
                editSegment = findViewById(R.id.segment4);
                break;
            case SEGMENT5:
                editSegment = findViewById(R.id.segment5);
                break;
            case SEGMENT6:
                editSegment = findViewById(R.id.segment6);
                break;
        }
        if (editSegment != null) {
            editSegment.setText(config.getValue());
        }
    }

    /**
     * Makes the picked job current and refreshes the cost fields. The job field's text set here is
     * then replaced by the job label in populateCostDistribution.
     */
    private void applySelectedJob(EmployePoste jobInfo) {
        if (jobInfo == null) {
            return;
        }
        selectedJob = jobInfo;
        EditText myTextInput = findViewById(R.id.editTimesheetJob2);
        myTextInput.setText(FTempsType.textResourceId(tempsType));

        // When server info is missing, the job-segment mode is taken as false.
        populateCostDistribution(jobInfo, infoForAutoTimesheet != null && infoForAutoTimesheet.getEnterprise() != null ? infoForAutoTimesheet.getEnterprise().usesJobSegment() : false);
    }

    /**
     * Looks up the job returned by JobListActivity, matching on both job id and unit id. A missing
     * result Intent, missing server info or a null id on a job throws NullPointerException, which
     * is only logged.
     */
    private void onJobSelected(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        try {
            final String jobId = result.getData().getStringExtra("SELECTED_TIMESHEET_JOB_ID");
            String unitId = result.getData().getStringExtra("SELECTED_TIMESHEET_UNIT_ID");
            Log.d(logTag, "onActivityResult job selected:" + jobId);
            if (jobId != null) {
                for (EmployePoste job : infoForAutoTimesheet.getJobs()) {
                    if (job.getJobId().equals(jobId) && job.getUnitId().equals(unitId)) {
                        applySelectedJob(job);
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.e(logTag, "error on getting job ");
        }
    }

    /**
     * An id of 0, the default used when the extra is absent, means nothing was chosen. A positive
     * id is looked up in the list the picker was opened with.
     */
    private void onSegmentSelected(List<EnterpriseCostDistributionConfig> configs, CostDistributionType costType, ActivityResult result) {

        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        try {
            final long id = result.getData().getLongExtra("SELECTED_COST_DIST_CONFIG_ID", 0);
            Log.d(logTag, "onActivityResult job selected:" + id);
            if (id > 0) {
                for (EnterpriseCostDistributionConfig config : configs) {
                    if (config.getId() == id) {
                        applySegmentConfig(costType, config);
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.e(logTag, "error on getting job ");
        }
    }

    /**
     * Matches the returned code against every FTempsType. An unknown code leaves tempsType
     * unchanged, and a missing result Intent or code is logged.
     */
    private void onTempsTypeSelected(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        try {
            final String expenseTypeCode = result.getData().getStringExtra("SELECTED_TIMESHEET_FTEMPS_TYPE_CODE_ID");
            Log.d(logTag, "onActivityResult type selected:" + expenseTypeCode);
            for (FTempsType t : FTempsType.values()) {
                if (t.getCode().equals(expenseTypeCode)) {
                    tempsType = t;
                    showTempsType(t);
                    break;
                }
            }
        } catch (NullPointerException e) {
            Log.e(logTag, "error on getting expense type");
        }
    }

    private static int compareDates(Date o1, Date o2) {
        return o1.compareTo(o2);
    }

    /**
     * Sets the date picker's bounds. A scheduled entry is locked to its own day. With no allowed
     * dates, only today can be picked. Otherwise the server's list is sorted in place and its
     * earliest and latest dates become the bounds, so any day between them can be picked, not only
     * the listed ones.
     */
    private void onEventDateClick(EditText e, View view) {
        if (timesheet != null && timesheet.getScheduleId() > 0) {
            showDatePicker(e, timesheet.getEventDate(), timesheet.getEventDate());
        } else if (infoForAutoTimesheet == null ||
                infoForAutoTimesheet.getAllowedDates() == null ||
                infoForAutoTimesheet.getAllowedDates().isEmpty()) {
            // no allowed dates: only today
            final Calendar cal = Calendar.getInstance();
            showDatePicker(e, cal.getTime(), cal.getTime());
        } else {
            // limit the picker to the allowed dates
            Collections.sort(infoForAutoTimesheet.getAllowedDates(), (o1, o2) -> compareDates(o1, o2));
            showDatePicker(e,
                    infoForAutoTimesheet.getAllowedDates().get(0),
                    infoForAutoTimesheet.getAllowedDates().get(infoForAutoTimesheet.getAllowedDates().size() - 1));
        }
    }

    private void onShiftStartClick(EditText e, View view) {
        showTimeOfDayPicker(e, false);
    }

    private void onShiftEndClick(EditText e, View view) {
        showTimeOfDayPicker(e, false);
    }

    private void onTempsFieldClick(View view) {
        openTempsTypeList();
    }

    private void onTempsIconClick(View view) {
        openTempsTypeList();
    }

    private void onJobFieldClick(View view) {
        openJobList();
    }

    private void onJobIconClick(View view) {
        openJobList();
    }

    private void onSaveClick(View view) {
        submitTimesheet();
    }

    /**
     * Runs on the UI thread. The progress dialog is dismissed before the isFinishing check so it
     * closes even when the activity is finishing. The keep-screen-on flag added by
     * loadTimesheetInfo is cleared here.
     */
    private void onInfoLoaded(AlertDialog m_Dialog, ServerResponseJson r) {
        dismissDialog(m_Dialog);
        if (isFinishing()) {
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        if (r != null && r.getHttpCode() == 200) {
            if (r.isSuccess()) {
                Log.d(logTag, r.getHtml());
                // The cast is valid because the request was made with InfoTimesheetResponseType.
                JSonResult<InfoForAutoTimesheet> js = (JSonResult<InfoForAutoTimesheet>) r.getPayLoad();
                infoForAutoTimesheet = js.getData();
                // Indexing must come first, because applyCostDistributionFields reads
                // costConfigsByType through setupSegmentField.
                indexCostConfigs(infoForAutoTimesheet);
                applyCostDistributionFields(infoForAutoTimesheet);
            } else {
                Toast.makeText(getApplicationContext(), R.string.ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (r != null) {
                logAndShowError("timesheet list retrieval", r.getHttpCode(), r.getHtml());
            } else {
                Toast.makeText(getApplicationContext(), R.string.ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the worker thread, so the server exchange is done off the UI thread. The result is
     * then handed to onInfoLoaded on the UI thread.
     */
    private void fetchTimesheetInfo(AlertDialog m_Dialog) {
        InfoTimesheetResponseType responseType = new InfoTimesheetResponseType();
        ServerResponseJson r = exchangeWithServer(ConnectionParam.TimeoutType.READ, "getInfoForAutoTimesheet" + "/", responseType, null);
        this.runOnUiThread(() -> {
            onInfoLoaded(m_Dialog, r);
        });
    }

    private void onTimeFieldClick(EditText editText, Date dateSetter, View view) {
        showTimePicker(editText, dateSetter);
    }

    /**
     * Enables the break row's wrapper to match the toggle; the state is read from the button
     * itself rather than from the isChecked argument.
     */
    private static void toggleViewEnabled(View bloc, CompoundButton button, boolean isChecked) {
        bloc.setEnabled(button.isChecked());
    }

    private void onSegmentFieldClick(CostDistributionType costType, List<EnterpriseCostDistributionConfig> configs, View view) {
        openSegmentOptions(costType, configs);
    }

    private void onSegmentIconClick(CostDistributionType costType, List<EnterpriseCostDistributionConfig> configs, View view) {
        openSegmentOptions(costType, configs);
    }

    /**
     * Handles the save response on the UI thread. On success it shows timesheet_saved when the
     * shift crossed midnight and timesheet_created_pending otherwise, then goes back. Because
     * refreshNeeded is already true, the caller receives RESULT_OK.
     */
    private void onSaveResult(AlertDialog m_Dialog, ServerResponseJson r, boolean nextDay) {
        dismissDialog(m_Dialog);
        if (isFinishing()) {
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (r != null && r.getHttpCode() == 200) {
            if (r.isSuccess()) {
                int successId = nextDay ? R.string.timesheet_saved : R.string.timesheet_created_pending;
                Toast.makeText(getBaseContext(), successId, Toast.LENGTH_SHORT).show();
                JSonResult<Object> jss = (JSonResult<Object>) r.getPayLoad();
                Log.d(logTag, "success: " + jss.getData());
                onBackPressed();
            } else {
                String temp = getResources().getString(R.string.ERROR_MESSAGE);
                try {
                    // If the server message is null, concat throws and the generic error text is
                    // shown alone.
                    temp = temp.concat(" ").concat(r.getMessage());
                } catch (Exception ignored) {
                    // keep the generic message
                }
                Toast.makeText(getBaseContext(), temp, Toast.LENGTH_LONG).show();
            }
        } else {
            if (r != null) {
                logAndShowError("timesheet list retrieval", r.getHttpCode(), r.getHtml());
            } else {
                Toast.makeText(getApplicationContext(), R.string.ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Worker-thread half of the save. It posts the timesheet with the write timeout and passes
     * nextDay along to choose the success message.
     */
    private void postTimesheet(Timesheet timesheet, AlertDialog m_Dialog, boolean nextDay) {
        SaveTimesheetResponseType responseType = new SaveTimesheetResponseType();
        ServerResponseJson r = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, "saveManualTimesheet" + "/", responseType, timesheet);
        this.runOnUiThread(() -> {
            onSaveResult(m_Dialog, r, nextDay);
        });
    }

    /**
     * Returns the title for a segment type. It is "" when server info or the enterprise is
     * missing, the enterprise's label when that is set, and "Segment N" otherwise.
     */
    private String getSegmentLabel(CostDistributionType costType) {
        if (infoForAutoTimesheet == null || infoForAutoTimesheet.getEnterprise() == null) {
            return "";
        }
        switch (costType) {
            case SEGMENT1:
                if (StringUtil.isEmpty(infoForAutoTimesheet.getEnterprise().getSegment1Label())) {
                    return "Segment 1";
                } else {
                    return infoForAutoTimesheet.getEnterprise().getSegment1Label();
                }
            case SEGMENT2:
                if (StringUtil.isEmpty(infoForAutoTimesheet.getEnterprise().getSegment2Label())) {
                    return "Segment 2";
                } else {
                    return infoForAutoTimesheet.getEnterprise().getSegment2Label();
                }

            case SEGMENT3:
                if (StringUtil.isEmpty(infoForAutoTimesheet.getEnterprise().getSegment3Label())) {
                    return "Segment 3";
                } else {
                    return infoForAutoTimesheet.getEnterprise().getSegment3Label();
                }

            case SEGMENT4:
                if (StringUtil.isEmpty(infoForAutoTimesheet.getEnterprise().getSegment4Label())) {
                    return "Segment 4";
                } else {
                    return infoForAutoTimesheet.getEnterprise().getSegment4Label();
                }

            case SEGMENT5:
                if (StringUtil.isEmpty(infoForAutoTimesheet.getEnterprise().getSegment5Label())) {
                    return "Segment 5";
                } else {
                    return infoForAutoTimesheet.getEnterprise().getSegment5Label();
                }
            case SEGMENT6:
                if (StringUtil.isEmpty(infoForAutoTimesheet.getEnterprise().getSegment6Label())) {
                    return "Segment 6";
                } else {
                    return infoForAutoTimesheet.getEnterprise().getSegment6Label();
                }
            default:
                return "";
        }
    }

    /**
     * A segment field is required only when the server sent options for its type. For example,
     * SEGMENT2 with two options and an empty field shows missing_segment_value with the label and
     * stops the save. A type without options accepts an empty field.
     */
    private boolean validateSegmentInput(CostDistributionType costType, EditText editSegment, String label) {
        List<EnterpriseCostDistributionConfig> configs = costConfigsByType.get(costType);
        if (configs != null && configs.size() > 0 && StringUtil.isEmpty(editSegment.getText().toString())) {
            String temp = getString(R.string.missing_segment_value, label);
            Toast.makeText(getApplicationContext(), temp, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Parses the date text with the current locale first. If that fails, it retries with English
     * when the locale's display language name starts with "fr", and with French otherwise. The
     * month name may be written in either language.
     */
    private Date parseEventDate(String dateText) throws ParseException {
        try {
            return dateFormat.parse(dateText);
        } catch (ParseException e) {
            Locale locale = Locale.FRENCH;
            String lang = getResources().getConfiguration().locale.getDisplayLanguage();
            if (lang.startsWith("fr")) {
                locale = Locale.ENGLISH;
            }
            SimpleDateFormat tryDateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);
            return tryDateFormat.parse(dateText);
        }
    }

    /**
     * Keeps the day from eventDate and takes hour, minute and second from the time text, using
     * dateFormat's time zone. For example, the event day with "17:00" gives that same day at
     * 17:00:00.
     */
    private Date combineDateAndTime(Date eventDate, String timeText) throws ParseException {
        Date time = timeFormat.parse(timeText);
        Calendar eventDateCal = Calendar.getInstance(dateFormat.getTimeZone());
        eventDateCal.setTime(eventDate);
        Calendar timeCal = Calendar.getInstance(dateFormat.getTimeZone());
        timeCal.setTime(time);
        eventDateCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        eventDateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        eventDateCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
        return eventDateCal.getTime();
    }

    /**
     * Runs the info request on a new single-thread executor. Calling shutdown right after
     * submitting still lets the queued task run and then ends the thread. The screen is kept on
     * until onInfoLoaded clears the flag.
     */
    private void loadTimesheetInfo() {
        Log.d(logTag, "timesheets retrieval");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AlertDialog m_Dialog = createProgressDialog(R.string.LOADING_TITLE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            fetchTimesheetInfo(m_Dialog);
        });
        executor.shutdown();

    }

    /**
     * Copies the form into the timesheet in this order: date, type, job, shift range, breaks, note
     * and cost distribution. The first check that fails shows a toast and returns without sending.
     * When every check passes, the timesheet is posted in the background.
     */
    private void submitTimesheet() {
        // Set before any check, so going back after even a rejected attempt reports that a refresh
        // is needed.
        refreshNeeded.set(true);
        if (timesheet == null) {
            timesheet = new Timesheet();
        }
        // Scheduled entries that already have a date keep it; all others parse it from the date
        // field.
        if (timesheet.getScheduleId() < 1 || timesheet.getEventDate() == null) {
            try {
                EditText myInput = findViewById(R.id.editTimesheetDate);
                String temp = myInput.getText().toString();
                Date parsedDate = parseEventDate(temp);
                timesheet.setEventDate(parsedDate);
            } catch (ParseException e) {
                Toast.makeText(getApplicationContext(), R.string.invalid_event_date, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        timesheet.setType(tempsType);
        if (timesheet.getType() == null) {
            Toast.makeText(getApplicationContext(), R.string.missing_timesheet_type, Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedJob == null) {
            Toast.makeText(getApplicationContext(), R.string.missing_timesheet_job, Toast.LENGTH_SHORT).show();
            return;
        }
        timesheet.setJobId(selectedJob.getJobId());
        timesheet.setUnitId(selectedJob.getUnitId());

        {
            EditText input = findViewById(R.id.editTimesheetShiftStart2);
            EditText input2 = findViewById(R.id.editTimesheetShiftEnd2);
            String temp1 = input.getText().toString();
            String temp2 = input2.getText().toString();
            try {
                // The shift start is built on the event day from the field text.
                Date val = combineDateAndTime(timesheet.getEventDate(), temp1);
                timesheet.setShiftStart(val);
            } catch (ParseException e) {
                Toast.makeText(getApplicationContext(), R.string.invalid_start_date, Toast.LENGTH_SHORT).show();
                return;
            }
            boolean nextDay = false;
            try {
                Date val = combineDateAndTime(timesheet.getEventDate(), temp2);

                // An end time earlier than the start means the shift ends on the next day. For
                // example, 22:00 to 06:00 moves the end a day later, and nextDay is set to true.
                if (timesheet.getShiftStart().after(val)) {
                    Calendar eventDateCal = Calendar.getInstance(dateFormat.getTimeZone());
                    eventDateCal.setTime(val);
                    eventDateCal.add(Calendar.DAY_OF_MONTH, 1);
                    val = eventDateCal.getTime();
                    nextDay = true;
                }
                timesheet.setShiftEnd(val);
            } catch (ParseException e) {
                Toast.makeText(getApplicationContext(), R.string.invalid_end_date, Toast.LENGTH_SHORT).show();
                return;
            }
            // After the rollover the end cannot precede the start, so this mainly catches null
            // values.
            if (timesheet.getShiftStart() == null || timesheet.getShiftEnd() == null || timesheet.getShiftStart().after(timesheet.getShiftEnd())) {
                Toast.makeText(getApplicationContext(), R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                return;
            }
            SwitchCompat input3 = findViewById(R.id.editTimesheetMealSwitch1);
            SwitchCompat input4 = findViewById(R.id.editTimesheetMealSwitch2);
            SwitchCompat input5 = findViewById(R.id.editTimesheetOverBreakSwitch1);
            SwitchCompat input6 = findViewById(R.id.editTimesheetOverBreakSwitch2);
            int meal, overbreak;
            // The break Date stores the duration as a time of day: hour × 60 + minute. For
            // example, 01:30 gives 90 minutes. A switch that is off saves 0.
            if (input3.isChecked()) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(meal1Time);
                meal = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                timesheet.setMeal1DurationInMin(meal);
            } else {
                timesheet.setMeal1DurationInMin(0);
            }
            if (input4.isChecked()) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(meal2Time);
                meal = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                timesheet.setMeal2DurationInMin(meal);
            } else {
                timesheet.setMeal2DurationInMin(0);
            }
            if (input5.isChecked()) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(overBreak1Time);
                overbreak = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                timesheet.setOverBreak1DurationInMin(overbreak);
            } else {
                timesheet.setOverBreak1DurationInMin(0);
            }
            if (input6.isChecked()) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(overBreak2Time);
                overbreak = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                timesheet.setOverBreak2DurationInMin(overbreak);
            } else {
                timesheet.setOverBreak2DurationInMin(0);
            }
            EditText inputNote = findViewById(R.id.editTimesheetNote2);
            timesheet.setTimesheetNote(inputNote.getText().toString());
            // Without the right to edit cost distribution, the existing cost distribution is sent
            // unchanged.
            if (userAggregation.canModifyCostDistribution()) {
                if (timesheet.getEmployeeHoraireCostDistribution() == null) {
                    timesheet.setEmployeeHoraireCostDistribution(new EmployeHoraireCostDistribution());
                }
                // infoForAutoTimesheet must already be loaded here, because it is dereferenced
                // without a check.
                if (infoForAutoTimesheet.getEnterprise() != null && infoForAutoTimesheet.getEnterprise().usesJobSegment()) {
                    int nbSegmentUsed = infoForAutoTimesheet.getEnterprise().getNbSegmentUsed();

                    // Each of the first nbSegmentUsed segments is validated and then stored. The
                    // label shown on screen is used in the error message.
                    if (nbSegmentUsed >= 1) {
                        EditText editSegment = (EditText) findViewById(R.id.segment1);
                        TextView labelWidget = (TextView) findViewById(R.id.segment1Label);
                        if (!validateSegmentInput(CostDistributionType.SEGMENT1, editSegment, labelWidget.getText().toString())) {
                            return;
                        }
                        timesheet.getEmployeeHoraireCostDistribution().setSegment1(editSegment.getText().toString());
                    }
                    if (nbSegmentUsed >= 2) {
                        EditText editSegment = (EditText) findViewById(R.id.segment2);
                        TextView labelWidget = (TextView) findViewById(R.id.segment2Label);
                        if (!validateSegmentInput(CostDistributionType.SEGMENT2, editSegment, labelWidget.getText().toString())) {
                            return;
                        }
                        timesheet.getEmployeeHoraireCostDistribution().setSegment2(editSegment.getText().toString());
                    }

                    if (nbSegmentUsed >= 3) {
                        EditText editSegment = (EditText) findViewById(R.id.segment3);
                        TextView labelWidget = (TextView) findViewById(R.id.segment3Label);
                        if (!validateSegmentInput(CostDistributionType.SEGMENT3, editSegment, labelWidget.getText().toString())) {
                            return;
                        }
                        timesheet.getEmployeeHoraireCostDistribution().setSegment3(editSegment.getText().toString());
                    }

                    if (nbSegmentUsed >= 4) {
                        EditText editSegment = (EditText) findViewById(R.id.segment4);
                        TextView labelWidget = (TextView) findViewById(R.id.segment4Label);
                        if (!validateSegmentInput(CostDistributionType.SEGMENT4, editSegment, labelWidget.getText().toString())) {
                            return;
                        }
                        timesheet.getEmployeeHoraireCostDistribution().setSegment4(editSegment.getText().toString());
                    }
                    if (nbSegmentUsed >= 5) {
                        EditText editSegment = (EditText) findViewById(R.id.segment5);
                        TextView labelWidget = (TextView) findViewById(R.id.segment5Label);
                        if (!validateSegmentInput(CostDistributionType.SEGMENT5, editSegment, labelWidget.getText().toString())) {
                            return;
                        }
                        timesheet.getEmployeeHoraireCostDistribution().setSegment5(editSegment.getText().toString());
                    }
                    if (nbSegmentUsed >= 6) {
                        EditText editSegment = (EditText) findViewById(R.id.segment6);
                        TextView labelWidget = (TextView) findViewById(R.id.segment6Label);
                        if (!validateSegmentInput(CostDistributionType.SEGMENT6, editSegment, labelWidget.getText().toString())) {
                            return;
                        }
                        timesheet.getEmployeeHoraireCostDistribution().setSegment6(editSegment.getText().toString());
                    }
                } else {

                    // Enterprises without job segments send the four free-text cost fields exactly
                    // as typed.
                    EditText editDivision = (EditText) findViewById(R.id.costDivision);
                    EditText editService = (EditText) findViewById(R.id.costService);
                    EditText editDepartment = (EditText) findViewById(R.id.costDepartment);
                    EditText editSubDepartment = (EditText) findViewById(R.id.costSubDepartment);
                    timesheet.getEmployeeHoraireCostDistribution().setDivision(editDivision.getText().toString());
                    timesheet.getEmployeeHoraireCostDistribution().setService(editService.getText().toString());
                    timesheet.getEmployeeHoraireCostDistribution().setDepartment(editDepartment.getText().toString());
                    timesheet.getEmployeeHoraireCostDistribution().setSubDepartment(editSubDepartment.getText().toString());
                }
            }
            // Only reached once every check has passed. The same timesheet instance, now filled
            // in, is posted.
            submitInBackground(timesheet, nextDay);
        }
    }

    /**
     * Sets up one break row. The toggle and wrapper reflect whether the duration is above 0.
     * timeTarget receives midnight of the event day plus the duration, and the field shows it as
     * "HH:mm". The listeners keep the wrapper and timeTarget in step with later changes.
     */
    private void bindBreakRow(
            final CompoundButton toggle,
            final EditText field,
            final View wrapper,
            final Date eventDate,
            final int durationMinutes,
            final Date timeTarget
    ) {
        // Starts from midnight of the event day in the default time zone, so only the added
        // minutes appear as hour and minute.
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(eventDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (durationMinutes > 0) {
            toggle.setChecked(true);
            wrapper.setEnabled(true);
            // For example, 45 minutes gives 00:45 and 90 gives 01:30. A duration of a day or more
            // would wrap past midnight.
            calendar.add(Calendar.MINUTE, durationMinutes);
        } else {
            toggle.setChecked(false);
            wrapper.setEnabled(false);
        }
        // The shared Date is changed in place so submitTimesheet sees the same value.
        timeTarget.setTime(calendar.getTimeInMillis());
        field.setText(hourMinuteFormat.format(calendar.getTime()));
        toggle.setOnCheckedChangeListener((button, checked) -> toggleViewEnabled(wrapper, button, checked));
        field.setOnClickListener((view) -> onTimeFieldClick(field, timeTarget, view));
    }

    /**
     * Rebuilds the map on each call and groups the configs by their cost type in server order.
     * With no configs the map stays empty rather than null.
     */
    private void indexCostConfigs(InfoForAutoTimesheet info) {
        costConfigsByType = new HashMap<>();
        if (info != null && info.getEnterpriseCostDistributionConfigs() != null && !info.getEnterpriseCostDistributionConfigs().isEmpty()) {
            for (EnterpriseCostDistributionConfig config : info.getEnterpriseCostDistributionConfigs()) {
                CostDistributionType costDistributionType = config.getCostDistributionType();
                List<EnterpriseCostDistributionConfig> al = costConfigsByType.get(costDistributionType);
                if (al == null) {
                    al = new ArrayList<>();
                    costConfigsByType.put(costDistributionType, al);
                }
                al.add(config);
            }
        }
    }

    /**
     * Shows a segment row. When options exist for its type, the field becomes non-focusable and
     * both the field and its end icon open the option list, so a value can only be picked. Without
     * options the end icon is removed and the field stays as the layout defines it.
     */
    private void setupSegmentField(final EditText editText, final TextInputLayout layout, final CostDistributionType costType) {
        layout.setVisibility(View.VISIBLE);
        final List<EnterpriseCostDistributionConfig> configs = costConfigsByType.get(costType);
        if (costType == null || configs == null || configs.isEmpty()) {
            layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        } else {
            editText.setClickable(true);
            editText.setFocusable(false);
            editText.setOnClickListener(view -> onSegmentFieldClick(costType, configs, view));
            layout.setEndIconOnClickListener(view -> onSegmentIconClick(costType, configs, view));
        }
    }

    /**
     * Posts the timesheet on a new single-thread executor, with a progress dialog and the screen
     * kept on; onSaveResult clears both.
     */
    private void submitInBackground(Timesheet timesheet, boolean nextDay) {
        Log.d(logTag, "timesheets retrieval");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AlertDialog m_Dialog = createProgressDialog(R.string.SAVING_TIMESHEET);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            postTimesheet(timesheet, m_Dialog, nextDay);
        });
        executor.shutdown();
    }

    /**
     * Shows the selected job's label and, when cost distribution can be edited and job segments
     * are not used, fills the four cost fields. For each field, a non-empty value already on the
     * timesheet wins over the job's export value.
     */
    private void populateCostDistribution(EmployePoste job, boolean jobSegment) {
        EditText textDivision = findViewById(R.id.costDivision);
        EditText textService = findViewById(R.id.costService);
        EditText textDepartment = findViewById(R.id.costDepartment);
        EditText textSubDepartment = findViewById(R.id.costSubDepartment);
        EditText textJob = findViewById(R.id.editTimesheetJob2);
        textJob.setText(selectedJob.getJobLabel());
        if (userAggregation.canModifyCostDistribution() && !jobSegment) {
            if (selectedJob == null) {
                textDivision.setText("");
                textService.setText("");
                textDepartment.setText("");
                textSubDepartment.setText("");
            } else {
                if (timesheet != null && timesheet.getEmployeeHoraireCostDistribution() != null) {
                    if (StringUtil.isEmpty(timesheet.getEmployeeHoraireCostDistribution().getDivision())) {
                        textDivision.setText(selectedJob.getExportDivision());
                    } else {
                        textDivision.setText(timesheet.getEmployeeHoraireCostDistribution().getDivision());
                    }
                    if (StringUtil.isEmpty(timesheet.getEmployeeHoraireCostDistribution().getService())) {
                        textService.setText(selectedJob.getExportService());
                    } else {
                        textService.setText(timesheet.getEmployeeHoraireCostDistribution().getService());
                    }
                    if (StringUtil.isEmpty(timesheet.getEmployeeHoraireCostDistribution().getDepartment())) {
                        textDepartment.setText(selectedJob.getExportDepartment());
                    } else {
                        textDepartment.setText(timesheet.getEmployeeHoraireCostDistribution().getDepartment());
                    }
                    if (StringUtil.isEmpty(timesheet.getEmployeeHoraireCostDistribution().getSubDepartment())) {
                        textSubDepartment.setText(selectedJob.getExportSubDepartment());
                    } else {
                        textSubDepartment.setText(timesheet.getEmployeeHoraireCostDistribution().getSubDepartment());
                    }
                } else {
                    // With no saved cost distribution, all four fields take the job's export
                    // values.
                    textDivision.setText(selectedJob.getExportDivision());
                    textService.setText(selectedJob.getExportService());
                    textDepartment.setText(selectedJob.getExportDepartment());
                    textSubDepartment.setText(selectedJob.getExportSubDepartment());
                }
            }
        }
    }
}
