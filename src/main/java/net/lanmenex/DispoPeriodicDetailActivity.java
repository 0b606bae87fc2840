/*
 * An activity for editing a weekly recurring availability, held as 48 half-hour Hour slots per
 * DayType in hoursByDay. onCreate builds empty slots with initHours, then marks the slots covered
 * by the incoming details' ranges with applyDetailsToHours. The grid shows the selected day's list
 * itself, so taps and the range switches change hoursByDay directly. Saving parses the date field,
 * rebuilds the detail list from runs of available slots with fillPeriodicDetails, and shows a day
 * summary. After that, managers are fetched on a background thread, an approver is picked, and the
 * details are posted on another thread, with each result handled back on the UI thread through
 * runOnUiThread.
 */
package net.lanmenex;

import dialog.DialogBuilder;

import app.memo.view.CompositeBinder;
import app.memo.view.EmployeeNameBinder;
import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.availability.Availability;
import net.lanmenex.common.bean.availability.DayType;
import net.lanmenex.common.bean.availability.Hour;
import net.lanmenex.common.bean.availability.PeriodicAvailabilitiesDetails;
import net.lanmenex.common.bean.availability.PeriodicAvailabilityDetail;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class DispoPeriodicDetailActivity extends BaseActivity {

    /**
     * Shared by every instance and set in onCreate to "dd MMMM yyyy" in the device locale. The
     * same pattern writes the date field and parses it back in submitAvailability, so the two must
     * stay identical.
     */
    private static SimpleDateFormat dateFormat;
    private final String className = getClass().getName();
    /**
     * Maps each DayType to a LinkedList of 48 Hour slots in slotOrder, where slot i starts at i*30
     * minutes. The grid adapter, fillPeriodicDetails and setHourRangeChecked all work on these
     * same lists.
     */
    private Map hoursByDay;
    private ViewGroup weekDaysContainer;
    /**
     * The day whose slots are in the grid; selectDay reads it to un-highlight the old header and
     * then replaces it.
     */
    private DayType selectedDay;
    private PeriodicAvailabilitiesDetails details;
    private Locale locale;
    private int availableColor;
    private int unavailableColor;
    /**
     * The Calendar day-of-week number (1 = Sunday … 7 = Saturday) of the locale's first day,
     * assigned in setupWeekDayHeaders. Header index for a day d is (d - firstDayOfWeek + 7) % 7,
     * e.g. with Monday (2) first, Sunday (1) is at (1 - 2 + 7) % 7 = 6, the last header.
     */
    private static int firstDayOfWeek;
    private GridView hoursGrid;
    private Button saveButton;

    /**
     * Formats only the startTime/endTime text that fillPeriodicDetails stores on each detail; it
     * is built from Utils.getDefaultTimeFormat(null), while the display formats are built with the
     * activity.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(null));
    private SimpleDateFormat localTimeFormat = null;

    /**
     * Employee code of the manager checked in the picker, or null when none is checked; cleared
     * each time the picker opens and read when OK is pressed.
     */
    private AtomicReference selectedEmployeeCode = new AtomicReference();

    /**
     * Hour the grid scrolls to; grid positions are half-hours, so position is scrollOffset * 2 (7
     * gives position 14, the 07:00 slot).
     */
    private int scrollOffset = 8;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_periodic_availability);
        setupDefaultToolbar();

        // Resources.getColor(int, Theme) exists from API 23; older versions use the one-argument
        // form. Both branches use white for the available color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            unavailableColor = getResources().getColor(R.color.hour_off, getTheme());
            availableColor = Color.WHITE;
        } else {
            unavailableColor = getResources().getColor(R.color.hour_off);
            availableColor = Color.WHITE;
        }

        localTimeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(this));

        Bundle data = getIntent().getExtras();

        // Without an "element" extra this is a new availability with an empty detail list;
        // otherwise the serialized details from the caller are edited.
        if (data == null || !data.containsKey("element")) {
            details = new PeriodicAvailabilitiesDetails();
            Availability elementToAdd = new Availability();
            details.setAvailability(elementToAdd);
            details.setPeriodicAvailabilityDetails(new ArrayList());

        } else {
            details = (PeriodicAvailabilitiesDetails) data.getSerializable("element");
        }

        // Defaults the active date to now so the date field below always has a Date to format.
        if (details.getAvailability().getActiveThatDate() == null) {
            details.getAvailability().setActiveThatDate(Calendar.getInstance().getTime());
        }

        this.locale = getResources().getConfiguration().locale;
        dateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);

        // setupWeekDayHeaders must run before any selectDay call, because it assigns
        // firstDayOfWeek and the header tags that selectDay and onWeekDayClicked rely on; it
        // returns the locale's first day, which becomes the initially selected day.
        weekDaysContainer = (ViewGroup) findViewById(R.id.daysofWeekLayout);
        selectedDay = setupWeekDayHeaders();

        // initHours has to come first: applyDetailsToHours looks up each detail's day list in
        // hoursByDay and only ever sets slots to available, so it needs fresh all-unavailable
        // lists.
        initHours();
        applyDetailsToHours(details, hoursByDay);
        // Read-only mode hides the select-all switches and the check area, so no gesture handling
        // is attached.
        if (!isEditable()) {
            //remove the check buttons
            findViewById(R.id.layout_selectAll).setVisibility(View.GONE);
            findViewById(R.id.layout_check_container).setVisibility(View.GONE);

        } else {
            // gesture detection
            final GestureDetector gdt = new GestureDetector(this, createGestureListener());

            // Every touch is handed to the GestureDetector; FlingGestureListener returns true from
            // onDown, which keeps the detector receiving the rest of the gesture so onFling can
            // fire.
            View.OnTouchListener gestureListener =
                (v, event) -> onGestureTouch(gdt, v, event);

            ViewGroup checkAreaWrapper = (ViewGroup) findViewById(R.id.layout_check_container);
            //Make the Layout know that it's consuming the TouchEvent itself
            checkAreaWrapper.setLongClickable(true);
            checkAreaWrapper.setOnTouchListener(gestureListener);
            // The listener is also set on each child, so touches that land on a child view still
            // reach the detector.
            for (int i = 0; i < checkAreaWrapper.getChildCount(); i++) {
                View child = checkAreaWrapper.getChildAt(i);
                child.setLongClickable(true);
                child.setOnTouchListener(gestureListener);
            }
        }


        hoursGrid = (GridView) findViewById(R.id.grid_hours);
        // No previous day to un-highlight yet, hence null; selectDay also binds the grid to this
        // day's slots.
        selectDay(null, selectedDay);
        scrollOffset = 7;
        hoursGrid.setSelection(scrollOffset * 2);
        EditText dateTextView = (EditText) findViewById(R.id.date_of_apply);
        dateTextView.setText(dateFormat.format(details.getAvailability().getActiveThatDate()));
        // Tapping the date field opens a DatePickerDialog instead of editing the text.
        dateTextView.setOnClickListener((View v) -> onDateFieldClicked(dateTextView, v));

        saveButton = (Button) findViewById(R.id.btn_save_availability);
        // Saving does not post yet: it rebuilds the details and opens the day summary, which
        // starts the approver flow.
        saveButton.setOnClickListener((View v) -> submitAvailability(dateTextView, v));

        // handlers for the check all buttons
        SwitchCompat daySwitch = (SwitchCompat) findViewById(R.id.layout_selectWholeDay_CheckBox);
        SwitchCompat eveningSwitch = (SwitchCompat) findViewById(R.id.layout_selectEveningCheckBox);
        SwitchCompat nightSwitch = (SwitchCompat) findViewById(R.id.layout_selectNightCheckBox);

        // Each switch applies its hour range to every weekday; the handlers read the switch state
        // themselves, so turning a switch off clears that range.
        nightSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onNightToggled(buttonView, isChecked));
        eveningSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onEveningToggled(buttonView, isChecked));
        daySwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onDayToggled(buttonView, isChecked));

    }

    /**
     * enable/disable hour selection according to the state of the availability, the rights of the user
     */
    @Override
    protected void onStart() {
        // onStart runs each time the activity becomes visible, so the visibility and enabled
        // states below are recomputed on every return.
        super.onStart();

        Button saveButton = (Button) findViewById(R.id.btn_save_availability);
        EditText dateTextView = (EditText) findViewById(R.id.date_of_apply);
        View daySwitch = findViewById(R.id.layout_selectWholeDay_CheckBox);
        View dayLabel = findViewById(R.id.layout_selectWholeDay_CheckBoxLabel);
        View nightSwitch = findViewById(R.id.layout_selectNightCheckBox);
        View nightLabel = findViewById(R.id.layout_selectNightCheckboxLabel);

        View eveningSwitch = findViewById(R.id.layout_selectEveningCheckBox);
        View eveningLabel = findViewById(R.id.layout_selectEveningCheckBoxLabel);

        // canUseAvailability decides whether the controls are shown at all; isEditable then
        // decides whether the shown controls can be used.
        if (canUseAvailability()) {
            daySwitch.setVisibility(View.VISIBLE);
            dayLabel.setVisibility(View.VISIBLE);
            nightSwitch.setVisibility(View.VISIBLE);
            nightLabel.setVisibility(View.VISIBLE);
            eveningSwitch.setVisibility(View.VISIBLE);
            eveningLabel.setVisibility(View.VISIBLE);
            if (isEditable()) {
                saveButton.setVisibility(View.VISIBLE);
                dateTextView.setEnabled(true);
                daySwitch.setEnabled(true);
                nightSwitch.setEnabled(true);
                eveningSwitch.setEnabled(true);
            } else {
                saveButton.setVisibility(View.GONE);
                dateTextView.setEnabled(false);
                daySwitch.setEnabled(false);
                nightSwitch.setEnabled(false);
                eveningSwitch.setEnabled(false);
            }
        } else {
            saveButton.setVisibility(View.GONE);
            daySwitch.setVisibility(View.GONE);
            dayLabel.setVisibility(View.GONE);
            nightSwitch.setVisibility(View.GONE);
            nightLabel.setVisibility(View.GONE);
            eveningSwitch.setVisibility(View.GONE);
            eveningLabel.setVisibility(View.GONE);
            //disable the calendar field
            dateTextView.setEnabled(false);
        }

    }

    /**
     * Rebuilds the detail list from hoursByDay, replacing the old list. For each day it walks the
     * slots in order, opens a detail at the first available slot, moves its end to slot + 30
     * minutes on each following available slot, and closes it at the next unavailable slot.
     * Example: Monday 08:00, 08:30 and 09:00 available and 09:30 not gives one detail 08:00–09:30.
     * Days come in Hashtable key order, not week order.
     */
    private void fillPeriodicDetails(PeriodicAvailabilitiesDetails availabilityDetail) {

        availabilityDetail.setPeriodicAvailabilityDetails(new ArrayList());
        Calendar cal = Calendar.getInstance();
        for (DayType day : (Set<DayType>) hoursByDay.keySet()) {


            PeriodicAvailabilityDetail currentDetail = null;
            LinkedList list = (LinkedList) hoursByDay.get(day);
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                Hour hour = (Hour) iterator.next();
                if (hour.isAvailable()) {
                    if (currentDetail == null) {
                        // we start a new slot
                        currentDetail = new PeriodicAvailabilityDetail();
                        currentDetail.setAvailabilityId(availabilityDetail.getAvailability().getId());
                        currentDetail.setTypeOfDay(day);
                        // startHour is the 1970-01-01 Date built in initHours; startTime is its
                        // text in the field timeFormat.
                        currentDetail.setStartHour(hour.getActualHourWithMinutesDate());

                        currentDetail.setStartTime(timeFormat.format(hour.getActualHourWithMinutesDate()));
                    }
                    // The end is recomputed on every available slot, so after the last slot of a
                    // run it is that slot's start plus 30 minutes.
                    cal.setTime(hour.getActualHourWithMinutesDate());
                    cal.add(Calendar.MINUTE, 30);

                    // it's guaranteed that we have at least one hour so endDate would be valid
                    Date endDate = cal.getTime();
                    String endTime = timeFormat.format(endDate);
                    currentDetail.setEndHour(endDate);
                    // The 23:30 slot ends at the next midnight, which formats as "00:00"; that
                    // text is stored as "23:59". endHour keeps the midnight Date.
                    // applyDetailsToHours reads both 23:59 and a 00:00 end as end of day.
                    if (endTime.equals("00:00")) {
                        currentDetail.setEndTime("23:59");
                    } else {
                        currentDetail.setEndTime(endTime);
                    }


                } else {
                    // non available hour
                    if (currentDetail != null) {
                        // we close the current slot
                        availabilityDetail.getPeriodicAvailabilityDetails().add(currentDetail);
                        // Clearing the current detail makes the next available slot start a
                        // separate range.
                        currentDetail = null;
                    }
                }
            }
            // Keep this check outside of the loop as it might be the last hour that is had
            if (currentDetail != null) {
                // we close the current slot
                availabilityDetail.getPeriodicAvailabilityDetails().add(currentDetail);
            }
        }
    }

    /**
     * Editable when there is no availability yet, when its id is below 1 (not stored), or when its
     * state is neither APPROVED nor REJECTED. onCreate, onStart and bindHourGrid all ask this.
     */
    private boolean isEditable() {
        return details == null ||
            details.getAvailability() == null ||
            details.getAvailability().getId() < 1 ||
            (
                details.getAvailability().getState() != ApprovalState.APPROVED &&
                    details.getAvailability().getState() != ApprovalState.REJECTED)
            ;

    }

    /**
     * Shows the managers in a single-choice list and drives the approver choice. The builder's OK
     * listener does nothing; after show() the OK button gets its own click listener. That listener
     * closes the dialog only when a code is selected and always calls onApproverConfirmed, which
     * shows a toast and stops when the code is empty.
     */
    private void showManagerPicker(PeriodicAvailabilitiesDetails availabilityDetail, List result) {
        DialogBuilder dialogBuilder = new DialogBuilder(this);

        dialogBuilder.setTitle(R.string.approver_required);
        View mngPickerView = this.getLayoutInflater().inflate(R.layout.picker_manager, null);

        ListView mList = (ListView) mngPickerView.findViewById(R.id.managers_picker_layout);

        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Map bindingMap = new HashMap();
        bindingMap.put(android.R.id.text1, new CompositeBinder(new EmployeeNameBinder(), createCheckMarkTinter()));
       
        mList.setAdapter(new FilterableSpinnerAdapter(this, result, android.R.layout.simple_list_item_checked, bindingMap));
        // Cleared so a code chosen in an earlier opening of the picker cannot be submitted.
        selectedEmployeeCode.set(null);

        mList.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) -> onManagerItemSelected(result, adapterView, view, i, l));
        dialogBuilder.setView(mngPickerView);

        final AlertDialog editDialog = dialogBuilder.setPositiveButton(getResources().getString(R.string.OK).toUpperCase(),
            (DialogInterface dialog, int id) -> ignoreManagerDialogClick(dialog, id)).
            setNegativeButton(getResources().getString(R.string.Annuler).toUpperCase(), null).create();


        editDialog.show();
        Button okButton = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // AlertDialog buttons are only reachable after show(); overriding the click here keeps the
        // dialog open when nothing is checked, instead of the default dismiss.
        okButton.setOnClickListener((View v) -> {
            if (!StringUtil.isEmpty((String) selectedEmployeeCode.get())) {
                editDialog.dismiss();
            }
            onApproverConfirmed(availabilityDetail, v);
        });
        editDialog.show();

    }

    /**
     * Shows each day's saved ranges as cards in header order, starting at the locale's first day.
     * The OK button is replaced after show() so that it dismisses the dialog and starts
     * fetchManagers; the negative button only closes.
     */
    private void showDaySummaryDialog(PeriodicAvailabilitiesDetails element) {
        /* two column list one with the day labels the other with the time slots  */
        List<DayType> roll = new LinkedList<DayType>();

        // Each header tag holds its Calendar day of week, so this list follows the on-screen day
        // order.
        int n = weekDaysContainer.getChildCount();
        for (int i = 0; i < n; i++) {
            ViewGroup day = (ViewGroup) weekDaysContainer.getChildAt(i);
            // The header tag is its Calendar day of week, the same value onWeekDayClicked passes
            // to findByDayOfWeek.
            DayType dayType = DayType.findByDayOfWeek((Integer) day.getTag());
            roll.add(dayType);
        }
        SimpleDateFormat df = new SimpleDateFormat("EEEEEE", this.locale);
        SimpleDateFormat sf = new SimpleDateFormat(Utils.getDefaultTimeFormat(this));
        Calendar cal = Calendar.getInstance();

        /* create the dialog view and bind the day list to its adapter */
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.period_availability_daysummary, null);
        ListView dayList = (ListView) dialogView.findViewById(R.id.daysummary_list);

        dayList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        Map bindingMap = new HashMap();
        bindingMap.put(R.id.day_component, new ViewBinder() {
            /**
             * sets the day name and its time slots on the card
             * @param view
             * @param data is actually a DayType */
            @Override
            public void bind(View view, Object data) {
                bindDay(view, (DayType) data);
            }

            // Moves the shared cal to the card's weekday within the current week, only to format
            // the day name. It then lists each detail of that day as "start - end", one per line,
            // e.g. "08:00 - 09:30" and "14:00 - 15:00". The end is formatted from endHour, so a
            // range ending at midnight shows the formatted midnight rather than the 23:59 text.
            public void bindDay(View view, DayType data) {

                cal.set(Calendar.DAY_OF_WEEK, DayType.findCalendarRepresentationDayOfWeek(data));
                final String day = df.format(cal.getTime());
                StringBuilder hourList = new StringBuilder();
                for (PeriodicAvailabilityDetail hour : element.getPeriodicAvailabilityDetails()) {
                    if (data == hour.getTypeOfDay()) {
                        if (hourList.length() > 0) {
                            hourList.append("\n");
                        }
                        hourList.append(sf.format(hour.getStartHour())).append(" - ").append(sf.format(hour.getEndHour()));
                    }
                }
                ((TextView) view.findViewById(R.id.day_name)).setText(day);
                ((TextView) view.findViewById(R.id.day_timeslot)).setText(hourList.toString());
            }
        });

        dayList.setAdapter(new FilterableSpinnerAdapter(this, roll, R.layout.period_availability_daycard, bindingMap));
        dialogBuilder.setView(dialogView);

        final AlertDialog summaryDialog = dialogBuilder.setPositiveButton(getResources().getString(R.string.daySummaryMsg).toUpperCase(),
            (DialogInterface dialog, int id) -> ignoreDaySummaryDialogClick(dialog, id)).
            setNegativeButton(getResources().getString(R.string.daySummaryCancel).toUpperCase(), null).create();
        summaryDialog.show();
        Button okButton = summaryDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener((View v) -> onDaySummaryConfirmed(summaryDialog, element, v));
        summaryDialog.show();
    }


    /**
     * to be able to edit we first transfer the time-slots encoded in the element
     * onto the hours of the given map (DayType values mapped with the lists of hours/avails)
     */
    private void applyDetailsToHours(PeriodicAvailabilitiesDetails element, Map hours) {

        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        for (PeriodicAvailabilityDetail detail : element.getPeriodicAvailabilityDetails()) {
            if (detail.getTypeOfDay() == DayType.SUNDAY) {
                Log.d(className, "SUNDAY");
            }
            List dayHours = (List) hours.get(detail.getTypeOfDay());
            startCalendar.setTime(detail.getStartHour());
            int startMinutes = startCalendar.get(Calendar.HOUR_OF_DAY) * 60 + startCalendar.get(Calendar.MINUTE);
            endCalendar.setTime(detail.getEndHour());
            int endMinutes = endCalendar.get(Calendar.HOUR_OF_DAY) * 60 + endCalendar.get(Calendar.MINUTE);
            // An end of 23:59 or 00:00 becomes 1440, so the 23:30 slot (1410) is included; left at
            // 0, a 00:00 end would mark only the start slot.
            if (endCalendar.get(Calendar.HOUR_OF_DAY) == 23 && endCalendar.get(Calendar.MINUTE) == 59) {
                endMinutes = 24 * 60;
            } else {
                if ((endCalendar.get(Calendar.HOUR_OF_DAY) == 0 && endCalendar.get(Calendar.MINUTE) == 0) || endCalendar.get(Calendar.HOUR_OF_DAY) == 24) {
                    endMinutes = 24 * 60;
                }
            }
            for (Iterator iterator = dayHours.iterator(); iterator.hasNext(); ) {
                Hour hour = (Hour) iterator.next();
                try {
                    if (hour.getDayType() == DayType.SUNDAY) {
                        Log.d(className, "slot:" + hour.getSlotOrder() + "calculate hour: " + (hour.getTimeInMinutes() / 60) + ":" + (hour.getTimeInMinutes() % 60));

                    }

                    if (hour.getTimeInMinutes() == startMinutes) {
                        hour.setAvailable(true);
                    }

                    if (hour.getTimeInMinutes() > startMinutes && hour.getTimeInMinutes() < endMinutes) {
                        hour.setAvailable(true);
                    }

                    if (hour.getDayType() == DayType.SUNDAY) {
                        Log.d(className, "hour: " + hour);
                    }
                } catch (Exception e) {
                    Log.e(className, "periodic availability details " + detail);
                }
            }
            Log.d(className, "assembled");
        }
    }

    /**
     * The local class consumes every gesture. Horizontal flings are ignored. A vertical fling
     * anchors the hours container below another view: an upward fling anchors it below the date
     * container, and a downward fling below the select-all container. addRule with BELOW replaces
     * the previous anchor.
     */
    private GestureDetector.SimpleOnGestureListener createGestureListener() {

        class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
            private static final String LOG_TAG = "TAG";

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                Log.i(LOG_TAG, "onSingleTapConfirmed: ");
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                Log.i(LOG_TAG, "onDoubleTap: ");

                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                Log.d(LOG_TAG, "onDown: ");
                return true;
            }


            @Override

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {


                Log.d(LOG_TAG, "onFling: ");
                float diffY = Math.abs(e1.getY() - e2.getY());
                float diffX = Math.abs(e1.getX() - e2.getX());

                // A fling that travels more horizontally than vertically changes nothing but is
                // still reported as handled.
                if (diffX > diffY) {
                    return true;
                }

                View dateRoll = findViewById(R.id.layout_date_container);
                View selectAllRoll = findViewById(R.id.layout_selectAll);
                View hoursRoll = findViewById(R.id.layout_hours_container);

                if (e2.getY() < e1.getY()) {
                    Log.d(LOG_TAG, "onFling: vertical UP applied");
                    RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) hoursRoll.getLayoutParams();
                    relParam.addRule(RelativeLayout.BELOW, dateRoll.getId());
                    hoursRoll.setLayoutParams(relParam);
                } else {
                    Log.d(LOG_TAG, "onFling: vertical DOWN applied");
                    RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) hoursRoll.getLayoutParams();
                    relParam.addRule(RelativeLayout.BELOW, selectAllRoll.getId());
                    hoursRoll.setLayoutParams(relParam);

                }
                return true;

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.i(LOG_TAG, "onScroll");
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                Log.i(LOG_TAG, "onLongPress: ");
            }

        }
        return new FlingGestureListener();
    }

    /**
     * creates a list of hours /avail with a Map for each day with the keys as
     * DayType. the Hour instances in the list are ordered by slotOrder, the
     * actual order by hour is garanteed by looking at the timeInMinutes
     */
    private void initHours() {

        // A Hashtable keyed by DayType, so iterating its keys does not follow the week's order.
        hoursByDay = new Hashtable<DayType, List<Hour>>();
        DayType[] dayTypeArray = DayType.values();
        for (DayType type : dayTypeArray) {
            LinkedList hours = new LinkedList();
            for (int i = 0; i < 48; i++) {
                Hour hour = new Hour();
                hour.setAvailable(false);
                hour.setSlotOrder(i);
                hour.setTimeInMinutes(i * 60 / 2);
                hour.setDayType(type);

                // Calendar to generate Date objects from hours to avoid
                // handling of time zones.
                Calendar actualHour = Calendar.getInstance();
                actualHour.set(Calendar.YEAR, 1970);
                actualHour.set(Calendar.MONTH, 0);
                actualHour.set(Calendar.DATE, 1);
                actualHour.set(Calendar.HOUR_OF_DAY, hour.getTimeInMinutes() / 60);
                actualHour.set(Calendar.MINUTE, hour.getTimeInMinutes() % 60);

                hour.setActualHourWithMinutesDate(actualHour.getTime());
                hours.add(hour);
            }
            hoursByDay.put(type, hours);
        }
    }

    /**
     * In single-choice mode the row's checked state after the click tells whether it is now
     * selected. When checked, the code of the Employee at the same position in result is stored;
     * otherwise the selection is cleared. If the lookup throws, the previous value stays.
     */
    private void onManagerItemSelected(List result, AdapterView<?> adapterView, View view, int i, long l) {
        if (view instanceof CheckedTextView) {
            CheckedTextView textView = (CheckedTextView) view;

            try {
                if (textView.isChecked()) {
                    selectedEmployeeCode.set(((Employee) result.get(i)).getCodeEmploye());
                } else {
                    selectedEmployeeCode.set(null);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empty on purpose of flow: the real OK handling is installed on the button after show().
     */
    private static void ignoreManagerDialogClick(DialogInterface dialog, int id) {

    }


    private void onApproverConfirmed(PeriodicAvailabilitiesDetails availabilityDetail, View v) {
        saveWithApprover(availabilityDetail, (String) selectedEmployeeCode.get());
    }

    private static void ignoreDaySummaryDialogClick(DialogInterface dialog, int id) {
        
    }

    /**
     * The summary is dismissed first, then the manager fetch shows its own progress dialog.
     */
    private void onDaySummaryConfirmed(final AlertDialog summaryDialog, PeriodicAvailabilitiesDetails element, View v) {
        summaryDialog.dismiss();
        fetchManagers(element);
    }

    /**
     * The returned value tells the view whether the detector consumed the event.
     */
    private static boolean onGestureTouch(GestureDetector gdt, View v, MotionEvent event) {
        return gdt.onTouchEvent(event);
    }

    private void onDateFieldClicked(final EditText dateTextView, View v) {

        showDatePicker(dateTextView);
    }

    /**
     * The date is read back from the text field rather than from the picker. Because the pattern
     * has no time, the parsed Date is midnight of that day. On a ParseException a toast is shown,
     * the failure is recorded in Crashlytics, and the details are left unchanged with no summary.
     */
    private void submitAvailability(final EditText dateTextView, View v) {
        String dateString = dateTextView.getText().toString();
        try {


            details.getAvailability().setActiveThatDate(dateFormat.parse(dateString));
            // The availability is always stored for the logged-in user's employee code.
            details.getAvailability().setCodeEmploye(getUserAggregation().getUser().getEmployeeCode());

            fillPeriodicDetails(this.details);

            Log.d(className, "periodic json" + JsonManager.getGson().toJson(this.details));
            showDaySummaryDialog(this.details);
        } catch (ParseException e) {
            Toast.makeText(v.getContext(), R.string.dateParseFailure, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("parse exception for date " + dateString);
            crashlytics.recordException(e);
        }
    }

    /**
     * isChecked is not used here; the select methods read the switch's checked state themselves.
     */
    private void onNightToggled(CompoundButton buttonView, boolean isChecked) {
        selectNightHours(buttonView);
    }

    private void onEveningToggled(CompoundButton buttonView, boolean isChecked) {
        selectEveningHours(buttonView);
    }

    private void onDayToggled(CompoundButton buttonView, boolean isChecked) {
        selectDayHours(buttonView);
    }


    /**
     * Runs on the UI thread. The progress dialog is dismissed before anything else and nothing
     * more happens if the activity is finishing. A non-200 or missing response is reported, and an
     * empty or null manager list stops with a toast, so the picker never opens without entries.
     * Otherwise the list is sorted by name in place and handed to the picker. A 200 response
     * without success appends the server message; String.concat throws on a null message, which
     * the catch turns into the base text alone.
     */
    private void onManagersLoaded(final AlertDialog managersGetDialog, ServerResponseJson result, PeriodicAvailabilitiesDetails element) {
        dismissDialog(managersGetDialog);

        if (isFinishing()) {
            return ;
        }

        if (result == null || result.getHttpCode() != 200) {
            if (result != null) {
                logAndShowError("get managers for periodic dispo ", result.getHttpCode(), result.getHtml());
            } else {
                Toast.makeText(getBaseContext(), R.string.errorUnknown, Toast.LENGTH_LONG).show();
            }

        } else if (result.isSuccess()) {
            Log.d(className, "success: " + ((JSonResult) result.getPayLoad()).getData());
            if (((JSonResult) result.getPayLoad()).getData() == null ||
                ((List) ((JSonResult) result.getPayLoad()).getData()).size() == 0) {
                Toast.makeText(getApplicationContext(), R.string.dispoPeriodicNoManager, Toast.LENGTH_SHORT).show();
                return;
            }
            Collections.sort((List) ((JSonResult) result.getPayLoad()).getData(), getEmployeeNameComparator());
            showManagerPicker(element, (List) ((JSonResult) result.getPayLoad()).getData());

        } else {
            Log.e(className, "failure :" + result.getHtml());
            String errorMsg = getResources().getString(R.string.errorRespInvalid);
            try {
                errorMsg = errorMsg.concat(" ").concat(result.getMessage());
            } catch (Exception e) {
            }
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs on the executor thread started by fetchManagers: the server exchange returns its
     * response here, so it must stay off the UI thread. ManagersResponseHandler gives the parse
     * type JSonResult<List<Employee>>. The body is {"memoType":"…"} with the enum's string value,
     * and the path is "listManagers/". The result is handed back to the UI thread.
     */
    private void requestManagers(final AlertDialog managersGetDialog, PeriodicAvailabilitiesDetails availabilityDetail) {
        ManagersResponseHandler jsonHandler = new ManagersResponseHandler(this);
        String googleBodyParam = "{\"memoType\":\"" + String.valueOf(MemoInformationType.AVAILABILITIES_PERIODIC) + "\"}";

        StringBuilder headerParam = new StringBuilder().append("listManagers").append("/");
        final ServerResponseJson result = exchangeWithServerRaw(ConnectionParam.TimeoutType.READ, headerParam.toString(), jsonHandler, googleBodyParam, true);

        this.runOnUiThread(() -> onManagersLoaded(managersGetDialog, result, availabilityDetail));
    }

    /**
     * Runs on the UI thread after the post. A missing response is reported with code 0 and empty
     * text. On success the list activity is started and this one finished, so Back does not return
     * to the edited form.
     */
    private void onAvailabilitySaved(final AlertDialog sendDialog, ServerResponseJson result) {
        dismissDialog(sendDialog);

        if (isFinishing()) {
            return;
        }

        if (result == null || result.getHttpCode() != 200) {
            logAndShowError("post periodic dispo ", result == null ? 0 : result.getHttpCode(), result == null ? "" : result.getHtml());
        } else if (result.isSuccess()) {
            ((JSonResult) result.getPayLoad()).getData();
            Log.d(className, "success: " + ((JSonResult) result.getPayLoad()).getData());

            startActivity(new Intent(getApplicationContext(), DispoPeriodicListActivity.class));
            finish();

        } else {
            Log.e(className, "failure :" + result.getHtml());
            String errorMsg = "error:" + result.getHttpCode();
            try {
                errorMsg = errorMsg.concat(" ").concat(result.getMessage());
            } catch (Exception e) {
            }
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs on the executor thread from saveWithApprover, posting the details with the WRITE
     * timeout and a SaveResponseHandler parse type, then returns to the UI thread with the result.
     */
    private void saveAvailabilities(PeriodicAvailabilitiesDetails availabilityDetail, final AlertDialog sendDialog) {


        Log.d(className, "processing special event" + availabilityDetail);
        SaveResponseHandler jsonHandler = new SaveResponseHandler(this);
        StringBuilder headerParam = new StringBuilder().append("saveAvailabilitiesPeriodic").append("/");
        final ServerResponseJson result = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, headerParam.toString(), jsonHandler, availabilityDetail);
        this.runOnUiThread(() -> onAvailabilitySaved(sendDialog, result));
    }

    /**
     * toggles the availability of the tapped hour (non long press)
     */
    private void toggleHourAvailability(AdapterView<?> adapterView, View view, int position, long rowId) {
        // The Hour comes from the adapter, which wraps the day's list in hoursByDay, so flipping
        // it changes the data saved later. The colors set here are only immediate feedback;
        // notifyDataSetChanged rebinds the row through the grid's binder, which sets the colors
        // from the new state.
        if (view == null) {
            return;
        }
        Hour hour;
        hour = (Hour) adapterView.getAdapter().getItem(position);

        TextView text = (TextView) view.findViewById(R.id.hour_timeslot);
        if (hour.isAvailable()) {
            hour.setAvailable(!hour.isAvailable());
            text.setTextColor(availableColor);
            text.setBackgroundResource(R.drawable.card_border);
        } else {
            hour.setAvailable(!hour.isAvailable());
            text.setTextColor(Color.WHITE);
            text.setBackgroundResource(R.drawable.card_border_filled);
        }
        ((FilterableSpinnerAdapter) adapterView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The header tag is its Calendar day of week. The grid is scrolled back to the scrollOffset
     * hour for the new day.
     */
    private void onWeekDayClicked(View v) {
        // Un-highlights the current header, shows the tapped day, and scrolls back to scrollOffset
        // because a new adapter is bound.
        selectDay(selectedDay, DayType.findByDayOfWeek((Integer) v.getTag()));
        hoursGrid.setSelection(scrollOffset * 2);
    }

    /**
     * highlights the selected day header and shows its hours in the grid
     */
    private void selectDay(DayType lastDaySelected, DayType newDaySelected) {
        // The old header gets the unavailable color and no background; the new header gets the
        // available color on a filled border. Both are found by their distance from
        // firstDayOfWeek.
        TextView oldView;
        if (lastDaySelected != null) {
            int oldDayToFront = DayType.findCalendarRepresentationDayOfWeek(lastDaySelected);

            // The headers start at the locale's first day of the week, so a day's header index is
            // its distance from that day, as set in setupWeekDayHeaders.
            ViewGroup vg = (ViewGroup) weekDaysContainer.getChildAt((oldDayToFront - firstDayOfWeek + 7) % 7);
            oldView = (TextView) vg.getChildAt(0);
            oldView.setTextColor(unavailableColor);
            oldView.setBackgroundResource(0);
        }
        int dayToFront = DayType.findCalendarRepresentationDayOfWeek(newDaySelected);
        // Example: with Monday (2) as the first day, Friday (6) is header (6 - 2 + 7) % 7 = 4.
        ViewGroup vg = (ViewGroup) weekDaysContainer.getChildAt((dayToFront - firstDayOfWeek + 7) % 7);
        oldView = (TextView) vg.getChildAt(0);

        oldView.setTextColor(availableColor);
        oldView.setBackgroundResource(R.drawable.card_border_filled);

        // selectedDay must be updated before the grid is rebound, since the next call to selectDay
        // un-highlights this header.
        selectedDay = newDaySelected;
        bindHourGrid(newDaySelected, hoursGrid);
    }

    /**
     * loads the managers so that an approver can be chosen
     */
    private synchronized void fetchManagers(PeriodicAvailabilitiesDetails element) {
        // A new single-thread executor per call; shutdown() lets the already submitted request
        // finish and then ends the thread. The progress dialog is dismissed in onManagersLoaded.
        Log.d(className, "getting Managers");
        final AlertDialog managersDialog = createProgressDialogWithCancel(R.string.dispoPeriodicSite_message_get, false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> requestManagers(managersDialog, element));
        executor.shutdown();
    }

    /**
     * used after the savedialog was initiated with the selected manager defined
     */
    private void saveWithApprover(PeriodicAvailabilitiesDetails availabilityDetail, String employeeCode) {
        Log.d(className, "saving periodic dispo");

        // An empty code stops here with a toast, so the picker's OK click leaves the picker open
        // and nothing is sent.
        if (StringUtil.isEmpty(employeeCode)) {
            Toast.makeText(getApplicationContext(), R.string.dispoPeriodicSubmit_noManager, Toast.LENGTH_SHORT).show();
            return;
        }

        // The approver is set on the details object that fillPeriodicDetails filled, just before
        // it is posted.
        availabilityDetail.setApproverCode(employeeCode);
        final AlertDialog sendDialog = createProgressDialog(R.string.dispoPeriodicSite_message_send);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> saveAvailabilities(availabilityDetail, sendDialog));
        executor.shutdown();
    }

    /**
     * this is where the listener is actually set to the GridView which displays the hours.
     */
    private void bindHourGrid(final DayType day, final GridView grid) {
        // A new adapter is built over the day's list in hoursByDay on every call, so grid edits go
        // straight into the map. The local timeFormat shadows the field: the grid labels use the
        // activity-based format, not the one used for stored text.
        Map availableTimeTransformerMap = new HashMap();
        final SimpleDateFormat timeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(this));
        ViewBinder hourBinder = new ViewBinder() {
            @Override
            public void bind(View view, Object data) {
                bindHour(view, (Hour) data);
            }


            public void bindHour(View view, Hour data) {
                if (data == null)
                    return;
                TextView mTextView = (TextView) view.findViewById(R.id.hour_timeslot);

                mTextView.setText(timeFormat.format(data.getActualHourWithMinutesDate()));

                // Available slots are drawn with a filled border in the available color; the
                // others use a plain border in the unavailable color.
                if (data.isAvailable()) {
                    mTextView.setBackgroundResource(R.drawable.card_border_filled);
                    mTextView.setTextColor(availableColor);
                } else {
                    mTextView.setBackgroundResource(R.drawable.card_border);
                    mTextView.setTextColor(unavailableColor);
                }
            }
        };
        // Without this listener, taps on the grid do nothing, which keeps approved, rejected or
        // unusable availabilities read-only.
        if (canUseAvailability() && isEditable()) {

            grid.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) -> toggleHourAvailability(adapterView, view, position, id));
        }
        availableTimeTransformerMap.put(R.id.hour_component, hourBinder);

        grid.setAdapter(new FilterableSpinnerAdapter(this, (List) hoursByDay.get(day), R.layout.period_availability_hourcard, availableTimeTransformerMap));
    }

    /**
     * fills the day headers starting from the locale's first day of the week
     * and sets their click handlers
     *
     * @return the first day of the week
     */
    private DayType setupWeekDayHeaders() {


        // Seven day names are formatted starting at the locale's first day. roll on DAY_OF_WEEK
        // wraps within the week instead of moving to the next one, so Saturday rolls to Sunday.
        DateFormat df = new SimpleDateFormat("EEEEE", locale);
        String[] dayNamesArray = new String[7];
        Calendar cal = Calendar.getInstance();


        // The assignment inside the call stores the locale's first day in the static
        // firstDayOfWeek while positioning cal on it.
        cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek = Calendar.getInstance(this.locale).getFirstDayOfWeek());
        //start from the very first_day_of_the_week
        for (int i = 0; i < dayNamesArray.length; i++) {
            dayNamesArray[i] = df.format(cal.getTime());
            cal.roll(Calendar.DAY_OF_WEEK, 1);
        }
        int childCount = weekDaysContainer.getChildCount();
        // Each header's tag is the Calendar day of week at its position: with firstDayOfWeek 2,
        // headers 0..6 get 2, 3, 4, 5, 6, 7, 1. dayNamesArray has 7 entries, so the container is
        // read as holding at most 7 headers.
        for (int i = 0; i < childCount; i++) {
            ViewGroup dayContainer = (ViewGroup) weekDaysContainer.getChildAt(i);
            dayContainer.setTag(Integer.valueOf((firstDayOfWeek - 1 + i) % 7 + 1));
            TextView daText = (TextView) dayContainer.getChildAt(0);
            daText.setText(dayNamesArray[i]);
            dayContainer.setOnClickListener((View v) -> onWeekDayClicked(v));
        }

        weekDaysContainer.invalidate();
        return DayType.findByDayOfWeek(firstDayOfWeek);
    }

    private void selectMondayIfWeekend() {
        // The range switches skip Saturday and Sunday, so when a weekend day is shown the grid
        // moves to Monday, where the change is visible.
        if (selectedDay == DayType.SUNDAY || selectedDay == DayType.SATURDAY) {
            selectDay(selectedDay, DayType.MONDAY);
        }
    }


    public void showDatePicker(EditText dataTextView) {
        // The text field is held through a WeakReference inside the listener; the dialog opens on
        // today's date, not on the current active date.
        WeakReference weakText = new WeakReference(dataTextView);
        DatePickerDialog.OnDateSetListener datasetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // DatePicker months are 0-based like Calendar.MONTH, so they are set unchanged;
                // the time of day is the current one, and submitAvailability re-parses the text to
                // midnight later.
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, month);
                newDate.set(Calendar.DAY_OF_MONTH, day);

                details.getAvailability().setActiveThatDate(newDate.getTime());
                ((EditText) weakText.get()).setText(dateFormat.format(details.getAvailability().getActiveThatDate()));


            }
        };
        Calendar cal = Calendar.getInstance();
        Context c = dataTextView.getContext();

        DatePickerDialog dpD = new DatePickerDialog(c, datasetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        dpD.show();

    }

    /**
     * applies the selection on all Hour/Avail instances in {@link #hoursByDay}
     * which lay between 08:00 and 17:00
     * 
     * @param chkBox
     */
    public void selectDayHours(CompoundButton chkBox) {
        // [08:00, 17:00) covers slots 16 to 33 (08:00 to 16:30); the grid then scrolls to position
        // 16, the 08:00 slot.
        selectMondayIfWeekend();
        setHourRangeChecked(chkBox, 8, 17);
        hoursGrid.smoothScrollToPosition(8 * 2);
    }

    /**
     * applies the selection on all Hour/Avail instances in {@link #hoursByDay}
     * which lay between 16:00 and 21:00
     * 
     * @param chkBox
     */
    public void selectEveningHours(CompoundButton chkBox) {
        selectMondayIfWeekend();

        // [16:00, 21:00) covers slots 32 to 41, ending with 20:30; the grid scrolls to position
        // 44, the 22:00 slot. The first slot, 16:00, overlaps the day range.
        setHourRangeChecked(chkBox, 16, 21);
        hoursGrid.smoothScrollToPosition(22 * 2);
    }

    /**
     * applies the selection on all Hour/Avail instances in {@link #hoursByDay}
     * which lay between 00:00 and 07:00
     * 
     * @param chkBox
     */
    public void selectNightHours(CompoundButton chkBox) {
        selectMondayIfWeekend();
        // [00:00, 07:00) covers slots 0 to 13, ending with 06:30.
        setHourRangeChecked(chkBox, 0, 7);
        hoursGrid.smoothScrollToPosition(0);
    }

    /**
     * @param chkBox received as param to read out the isChecked value
     * @param startHour
     * @param endHour
     */
    public void setHourRangeChecked(CompoundButton chkBox, int startHour, int endHour) {
        // The switch's checked state is applied to every slot in the range on each weekday, so
        // unchecking also clears slots there set by taps or by an overlapping switch. ceiling
        // holds the lower bound and floor the exclusive upper bound: for 8 and 17, slots at 480
        // through 1010 minutes change. Saturday and Sunday are never touched. Only the visible
        // day's adapter is refreshed; the other days pick up the change when they are bound.
        boolean check = chkBox.isChecked();
        for (DayType day : DayType.values()) { // iterate over all the possible dayTypes
            if (day == DayType.SUNDAY || day == DayType.SATURDAY)
                continue;

            LinkedList hoursOfTheDay = (LinkedList) hoursByDay.get(day);
            int ceiling = startHour * 60;
            int floor = endHour * 60;

            for (Object objEntry : hoursOfTheDay) {
                Hour entry = (Hour) objEntry;
                if (entry.getTimeInMinutes() >= ceiling && entry.getTimeInMinutes() < floor) {
                    entry.setAvailable(check);
                }
            }

        }
        ((FilterableSpinnerAdapter) hoursGrid.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected int getTitleResId() {
        return R.string.dispoPeriodiqueDetail;
    }


}
