/*
 * Edits one special availability event (day, start time, end time and note) and submits it for
 * approval by a chosen manager. onCreate takes the event from the "element" extra, or starts a new
 * one, and fills the fields. The save button validates the input, puts the day onto both times and
 * calls requestManagers. That fetches approvers on a worker thread, and handleManagersResponse
 * shows them in a single-choice picker on the UI thread. Confirming a checked approver calls
 * submitEvent, which saves on another worker thread; handleSaveResponse then opens the list and
 * finishes. The picker's row clicks and its OK button share the chosen code through
 * selectedApproverCode.
 */
package net.lanmenex;

import dialog.DialogBuilder;
import app.memo.view.CompositeBinder;
import app.memo.view.EmployeeNameBinder;
import app.ui2.ApprovalStateStyler;
import app.ui2.FilterableSpinnerAdapter;
import app.ui2.HalfHourTimePickerDialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.lanmenex.common.DayPickerTool;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.availability.SpecialEvent;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class DispoSpecialEventDetailActivity extends BaseActivity {

  private final String tag = getClass().getName();

  private Button saveButton;

  private SpecialEvent event = null;

  /**
   * Pattern from Utils.getDefaultTimeFormat(null). It is the fallback when parsing a time, the
   * output format in 24-hour mode, and the reference that decides whether the picker runs in
   * 24-hour mode.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(null));

  /**
   * Built in onCreate from Utils.getDefaultTimeFormat(this) and null until then. It is the first
   * format tried when parsing, and the format the time picker writes back to the field.
   */
  private SimpleDateFormat localTimeFormat = null;

  /**
   * Static, so every instance shares it. Each onCreate replaces it with the current configuration
   * locale, and both the day picker and the save parsing read it.
   */
  private static SimpleDateFormat dayFormat;

  /**
   * Employee code of the approver checked in the picker, or null. It is cleared whenever the
   * picker opens and read by the OK button; the raw type means readers cast it to String.
   */
  private AtomicReference selectedApproverCode = new AtomicReference<>();

  /**
   * Shows icList as a single-choice list. Each row's text1 is rendered by the employee name binder
   * combined with a check-mark tinter.
   */
  private void showManagerPicker(SpecialEvent event, List<Employee> icList) {
    DialogBuilder dialogBuilder = new DialogBuilder(this);
    dialogBuilder.setTitle(R.string.selectedApprover);

    LayoutInflater inflater = getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.approvervacation_list, null);
    ListView managersList = (ListView) dialogView.findViewById(R.id.approverList);
    managersList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    Map resourceBinderMap = new HashMap<>();
    CompositeBinder employeeItemBinder =
        new CompositeBinder(new EmployeeNameBinder(), createCheckMarkTinter());
    resourceBinderMap.put(android.R.id.text1, employeeItemBinder);

    ListAdapter clnList = new FilterableSpinnerAdapter(this, icList,
        android.R.layout.simple_list_item_checked, resourceBinderMap);
    managersList.setAdapter(clnList);
    // Clears any code left from an earlier picker, so OK needs a fresh selection.
    selectedApproverCode.set(null);
    managersList.setOnItemClickListener((parent, v, position, id) -> {
      onManagerSelected(icList, parent, v, position, id);
    });
    dialogBuilder.setView(dialogView);
    AlertDialog mAlert = dialogBuilder
        .setPositiveButton(getResources().getString(R.string.okButton).toUpperCase(),
            (dialog, which) -> DispoSpecialEventDetailActivity.ignoreDialogClick(dialog, which))
        .setNegativeButton(getResources().getString(R.string.cancelButton).toUpperCase(), null)
        .create();
    mAlert.show();
    // getButton only returns the button after show(). Replacing its listener here means the dialog
    // closes on OK only once an approver is checked, so it stays open when no approver is checked.
    Button button = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
    button.setOnClickListener((View v) -> {
      // Ignores clicks that arrive after the dialog has already been dismissed.
      if (!mAlert.isShowing())
        return;
      // With no code the dialog stays open, but onConfirmApprover still runs; submitEvent then
      // shows the no_approver_selected toast and saves nothing.
      if (!StringUtil.isEmpty((String) selectedApproverCode.get()))
        mAlert.dismiss();
      onConfirmApprover(event, v);
    });
  }

  /**
   * The ListView has already toggled the row's check before this runs, so a checked row stores the
   * code of the employee at position and an unchecked row clears it. Any exception from the lookup
   * is swallowed and keeps the previous value.
   */
  private void onManagerSelected(List<Employee> aggregations, AdapterView<?> parent, View v,
      int position, long id) {
    if (v instanceof CheckedTextView) {
      CheckedTextView ctv = (CheckedTextView) v;
      try {
        if (ctv.isChecked())
          selectedApproverCode.set(aggregations.get(position).getCodeEmploye());
        else
          selectedApproverCode.set(null);
      } catch (Exception e) {

      }
    }
  }

  private static void ignoreDialogClick(DialogInterface dialog, int which) {}

  private void onConfirmApprover(SpecialEvent event, View v) {
    submitEvent(event, (String) selectedApproverCode.get());
  }

  private void onDayFieldClick(EditText v, View ev) {
    showDayPicker(v);
  }

  private void onStartTimeClick(EditText v, View ev) {
    showTimePicker(v, false);
  }

  /**
   * Passes true so that picking 00:00 for the end becomes 23:59.
   */
  private void onEndTimeClick(EditText v, View ev) {
    showTimePicker(v, true);
  }

  /**
   * Runs on the UI thread. The progress dialog is dismissed before the finishing check, so it
   * never stays on screen. A 200 success with a null or empty list only shows no_approver;
   * otherwise the list is sorted by name and shown. A 200 that is not a success shows
   * erreurConnexion followed by the server message. A null message makes concat throw, which is
   * caught, so only the base text appears.
   */
  private void handleManagersResponse(AlertDialog progressDialog, ServerResponseJson result,
      SpecialEvent event) {
    dismissDialog(progressDialog);
    if (isFinishing())
      return;
    if (result != null && result.getHttpCode() == 200) {
      if (result.isSuccess()) {
        Log.d(tag, "success: " + ((JSonResult) result.getPayLoad()).getData());
        if ((((JSonResult) result.getPayLoad()).getData() == null)
            || ((List<Employee>) ((JSonResult) result.getPayLoad()).getData()).size() == 0) {
          Toast.makeText(getApplicationContext(), R.string.no_approver, Toast.LENGTH_SHORT).show();
        } else {
          Collections.sort(((List<Employee>) ((JSonResult) result.getPayLoad()).getData()),
              getEmployeeNameComparator());
          showManagerPicker(event,
              ((List<Employee>) ((JSonResult) result.getPayLoad()).getData()));
        }
      } else {
        Log.e(tag, "failure :" + result.getHtml());
        String error = getResources().getString(R.string.erreurConnexion);
        try {
          error = error.concat(" ").concat(result.getMessage());
        } catch (Exception e) {

        }
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
      }
    } else {
      // A null result is reported as HTTP code 0 with empty HTML.
      logAndShowError("availability event- get managers ",
          result != null ? result.getHttpCode() : 0, result != null ? result.getHtml() : "");
    }
  }

  /**
   * Runs on the executor thread and blocks on the exchange. It posts a JSON body naming the
   * AVAILABILITIES_SE memo type to "listManagers/" with the read timeout, and ManagersCallback
   * types the payload as a list of Employee. The handler is posted back with runOnUiThread because
   * it touches views.
   */
  private void fetchManagers(AlertDialog progressDialog, SpecialEvent event) {
    ManagersCallback callback = new ManagersCallback(this);
    final String jsonData = "{\"memoType\":\"" + MemoInformationType.AVAILABILITIES_SE + "\"}";
    final ServerResponseJson result = exchangeWithServerRaw(ConnectionParam.TimeoutType.READ,
        "listManagers/", callback, jsonData, true);
    runOnUiThread(() -> handleManagersResponse(progressDialog, result, event));
  }

  /**
   * On success it opens the list activity and finishes this one, so the editor is closed after a
   * save. A failed success flag shows erreurReponseServeur plus the server message, and any other
   * outcome goes to logAndShowError.
   */
  private void handleSaveResponse(AlertDialog progressDialog, ServerResponseJson result) {
    dismissDialog(progressDialog);
    if (isFinishing())
      return;
    if (result != null && result.getHttpCode() == 200) {
      if (result.isSuccess()) {
        ((JSonResult) result.getPayLoad()).getData();
        Intent intent = new Intent(getApplicationContext(), DispoSpecialEventListActivity.class);
        startActivity(intent);
        finish();
        Log.d(tag, "success: " + ((JSonResult) result.getPayLoad()).getData());
      } else {
        Log.e(tag, "failure :" + result.getHtml());
        String error = getResources().getString(R.string.erreurReponseServeur);
        try {
          error = error.concat(" ").concat(result.getMessage());
        } catch (Exception e) {

        }
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
      }
    } else {
      logAndShowError("post availability event ", result == null ? 0 : result.getHttpCode(),
          result != null ? result.getHtml() : "");
    }
  }

  /**
   * Runs on the executor thread. It sends the whole event to "saveAvailabilitiesEvent/" with the
   * write timeout and hands the result to the UI thread.
   */
  private void saveEvent(SpecialEvent event, AlertDialog progressDialog) {
    Log.d(tag, "processing special event" + event);
    SaveEventCallback callback = new SaveEventCallback(this);
    final ServerResponseJson result = exchangeWithServer(ConnectionParam.TimeoutType.WRITE,
        "saveAvailabilitiesEvent/", callback, event);
    runOnUiThread(() -> handleSaveResponse(progressDialog, result));
  }

  /** parse the time with the local format, falling back to the default format */
  private Calendar parseCalendar(String time) throws ParseException {
    // ParseException escapes only when both formats reject the text, and a null localTimeFormat
    // gives a NullPointerException. Only the time of day is meaningful in the result, which is why
    // the save handler copies the event's day onto it.
    Date date;
    try {
      date = localTimeFormat.parse(time);
    } catch (ParseException pe) {
      date = timeFormat.parse(time); // or default time format
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }

  /** return the time or null if time can't be parsed */
  private Date parseTime(String time) {
    // Catching NullPointerException as well lets a missing local format behave like unparseable
    // text, giving null.
    Date result;
    try {
      result = this.parseCalendar(time).getTime();
    } catch (NullPointerException | ParseException npe) {
      Log.e(tag, "invalid time " + time);
      result = null;
    }
    return result;
  }

  /**
   * A new single-thread executor is made for each request. shutdown still lets the queued fetch
   * finish and then ends the thread. The progress dialog is created with a cancel option.
   */
  private synchronized void requestManagers(SpecialEvent event) {
    Log.d(tag, "getting Managers");
    final AlertDialog progressDialog = createProgressDialogWithCancel(R.string.loadManager, false);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> fetchManagers(progressDialog, event));
    executor.shutdown();
  }

  /**
   * An empty approver code stops here with a toast. Otherwise the code is stored on the event
   * before the background save sends it.
   */
  private synchronized void submitEvent(SpecialEvent event, String managerCode) {
    if (StringUtil.isEmpty(managerCode)) {
      Toast.makeText(getApplicationContext(), R.string.no_approver_selected, Toast.LENGTH_SHORT)
          .show();
      return;
    }
    event.setApproverCode(managerCode);
    Log.d(tag, "saving special event");
    final AlertDialog progressDialog = createProgressDialog(R.string.specialEventSaveInProgress);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> saveEvent(event, progressDialog));
    executor.shutdown();
  }

  /**
   * Uses timeFormat when the device is set to 24-hour time and localTimeFormat otherwise. If
   * formatting fails, it logs and shows the current time instead.
   */
  private String formatTime(Date date) {
    String time;
    try {
      if (DateFormat.is24HourFormat(this)) {
        time = timeFormat.format(date);
      } else {
        time = localTimeFormat.format(date);
      }
    } catch (Exception pe) {
      Log.d(tag, date.toString(), pe);
      time = timeFormat.format(new Date());
    }
    return time;
  }

  public void showDayPicker(final EditText field) {
    DayPickerTool.displayDayPicker(field, dayFormat);
  }

  public void showTimePicker(final EditText field, final boolean afterMidnightIsEndOfDay) {
    // Writes the chosen time with localTimeFormat, which parseCalendar tries first. For the end
    // field, 00:00 becomes 23:59, so a start of 08:00 with an end picked at 00:00 becomes
    // 08:00–23:59 and passes the start-before-end check.
    TimePickerDialog.OnTimeSetListener l = new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar selTime = Calendar.getInstance();
        if (afterMidnightIsEndOfDay && hourOfDay == 0 && minute == 0) {
          selTime.set(Calendar.HOUR_OF_DAY, 23);
          selTime.set(Calendar.MINUTE, 59);
        } else {
          selTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
          selTime.set(Calendar.MINUTE, minute);
        }
        String selectedTime = localTimeFormat.format(selTime.getTime());
        field.setText(selectedTime);
      }
    };
    Context ctx = field.getContext();
    int hour, min;
    // The picker opens on the field's current time, or on 00:00 when the text cannot be parsed.
    try {
      Calendar startTime = parseCalendar(field.getText().toString());
      hour = startTime.get(Calendar.HOUR_OF_DAY);
      min = startTime.get(Calendar.MINUTE);
    } catch (Exception e) {
      hour = 0;
      min = 0;
    }
    // The picker uses 24-hour mode when the local format equals the default one.
    boolean new24Hour = timeFormat.equals(localTimeFormat);
    new HalfHourTimePickerDialog(ctx, l, hour, min, new24Hour).show();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected int getTitleResId() {
    return R.string.DemandeIndispo;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dispo_specialevent_detail);
    setupDefaultToolbar();
    Bundle extra = this.getIntent().getExtras();
    if ((extra != null) && extra.containsKey("element"))
      event = (SpecialEvent) extra.getSerializable("element");
    else
      event = new SpecialEvent();
    if (event.getEventDate() == null)
      event.setEventDate(Calendar.getInstance().getTime());

    // Must be set before formatTime and any parse below, since both read it.
    localTimeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(this));
    Date startHour = event.getStartHour();
    if (startHour == null) {
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, 00);
      cal.set(Calendar.MINUTE, 00);
      startHour = cal.getTime();
    }
    Date endHour = event.getEndHour();
    if (endHour == null) {
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, 23);
      cal.set(Calendar.MINUTE, 59);
      endHour = cal.getTime();
    }

    // Parsing on save uses this same pattern and locale, so a day written here reads back
    // unchanged.
    dayFormat = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);

    EditText dateField = (EditText) findViewById(R.id.dayField);
    dateField.setText(dayFormat.format(event.getEventDate()));
    dateField.setOnClickListener((v) -> onDayFieldClick(dateField, v));

    EditText startTimeField = (EditText) findViewById(R.id.startTimeField);
    startTimeField.setText(formatTime(startHour));
    startTimeField.setOnClickListener((v) -> onStartTimeClick(startTimeField, v));

    EditText endTimeField = (EditText) findViewById(R.id.endTimeField);
    endTimeField.setText(formatTime(endHour));
    endTimeField.setOnClickListener((v) -> onEndTimeClick(endTimeField, v));

    saveButton = (Button) findViewById(R.id.saveButton);

    final EditText noteField = (EditText) findViewById(R.id.noteField);
    if (!StringUtil.isEmpty(event.getNote())) {
      noteField.setText(event.getNote());
    }

    final TextView approvalLabel = (TextView) findViewById(R.id.labelApproval);
    // Shows the event's approval state on the label.
    ApprovalStateStyler.apply(getResources(), approvalLabel, event);

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Order of checks: the note is required, then the start may not be after the end, then the
        // day is parsed. Only after that are the times placed on the day and the approvers
        // requested.
        String dateString = dateField.getText().toString();
        try {
          if (StringUtil.isEmpty(noteField.getText().toString())) {
            Toast.makeText(v.getContext(), R.string.event_with_no_note, Toast.LENGTH_LONG).show();
            return;
          }
          // parseTime returns null for bad text. The after call below then throws
          // NullPointerException, which the last catch turns into the bad_time_period toast.
          Date stH = parseTime(startTimeField.getText().toString());
          Date endH = parseTime(endTimeField.getText().toString());
          // The comparison is strict, so equal start and end times are accepted. It compares the
          // time-only values, before the day is applied.
          if (stH.after(endH)) {
            Toast
                .makeText(v.getContext(), R.string.indispoEndDateMustBeAfterStartDate,
                    Toast.LENGTH_LONG)
                .show();
            return;
          }

          try {
            event.setEventDate(dayFormat.parse(dateString));
          } catch (ParseException e) {
            // retry with the month names of the other language
            java.text.DateFormat format;
            // The retry uses French month names, or English ones when the configured language's
            // display name starts with "fr". If this parse fails too, its ParseException reaches
            // the outer catch.
            Locale locale = Locale.FRENCH;
            String displayLanguage =
                getResources().getConfiguration().locale.getDisplayLanguage();
            if (displayLanguage.startsWith("fr")) {
              locale = Locale.ENGLISH;
            }
            format = new SimpleDateFormat("dd MMMM yyyy", locale);
            event.setEventDate(format.parse(dateString));
          }

          Calendar today = Calendar.getInstance();
          today.setTime(event.getEventDate());

          // Copies year, month and day from the event date onto each parsed time. Start and end
          // thus become timestamps on the event's day, keeping their own hour, minute and second.
          Calendar mTimeCal = Calendar.getInstance();
          mTimeCal.setTime(stH);
          mTimeCal.set(Calendar.YEAR, today.get(Calendar.YEAR));
          mTimeCal.set(Calendar.MONTH, today.get(Calendar.MONTH));
          mTimeCal.set(Calendar.DATE, today.get(Calendar.DATE));
          event.setStartHour(mTimeCal.getTime());

          mTimeCal.setTime(endH);
          mTimeCal.set(Calendar.YEAR, today.get(Calendar.YEAR));
          mTimeCal.set(Calendar.MONTH, today.get(Calendar.MONTH));
          mTimeCal.set(Calendar.DATE, today.get(Calendar.DATE));
          event.setEndHour(mTimeCal.getTime());

          // The event is filed under the logged-in user's employee code.
          event.setCodeEmploye(getUserAggregation().getUser().getEmployeeCode());
          event.setNote(noteField.getText().toString());
          requestManagers(event); // will save event if approver selected
        } catch (ParseException pex) {
          // An unparseable day is rethrown as an unchecked exception carrying the day and both
          // time texts.
          throw new RuntimeException("Parse exception date" + dateString + "time period:"
              + startTimeField.getText().toString() + "-" + endTimeField.getText().toString(),
              pex);
        } catch (NullPointerException pex) {
          // Logs both field texts to Crashlytics before telling the user the period is invalid.
          FirebaseCrashlytics.getInstance()
              .log("start date "
                  + (startTimeField.getText() == null ? " null"
                      : startTimeField.getText().toString())
                  + " end date "
                  + (endTimeField.getText() == null ? " null"
                      : endTimeField.getText().toString()));
          Toast.makeText(v.getContext(), R.string.bad_time_period, Toast.LENGTH_LONG).show();
        }
      }
    });
  }
}
