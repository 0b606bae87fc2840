/*
 * Lets the user request vacation as whole days or, when vacations are counted in minutes, with
 * optional hours on the first and last day. The submit handler checks the note and dates and turns
 * the form into one to three ApprovableVacationRequest objects. fetchManagers then loads approvers
 * on a worker thread and onManagersLoaded shows them; Accept passes the chosen code to
 * submitVacationRequests, which posts on another worker thread for onVacationPosted to finish. The
 * switches write firstRangeTimes and secondRangeTimes, and the approver list writes
 * selectedApproverCode. onCreate must set the static dateFormat before any date is parsed.
 */
package net.lanmenex;

import dialog.DialogBuilder;

import app.memo.view.CompositeBinder;
import app.memo.view.EmployeeNameBinder;
import app.ui2.FilterableSpinnerAdapter;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.lanmenex.common.DayPickerTool;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovableVacationRequest;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class RequestVacationActivity extends BaseActivity {

	private final String logTag = this.getClass().getName();

	/**
	 * Static, yet rebuilt by every onCreate with the current locale's full month names; parseDate,
	 * combineDateTime, refreshSecondRangeVisibility and the day picker all read it.
	 */
	private static SimpleDateFormat dateFormat;
	private Button submitButton;
	/**
	 * Midnight today in minutes mode and midnight tomorrow in days mode; both date fields start on
	 * it, and the submit check refuses any start before it.
	 */
	private Date defaultDate;
	/**
	 * Device time pattern from Utils.getDefaultTimeFormat; the hour fields are written and parsed
	 * with it, so hour text in any other pattern fails to parse.
	 */
	private SimpleDateFormat timeFormat;
	/**
	 * Read from the user's settings in onCreate; true shows the hour rows and posts the whole list
	 * to the timed endpoint, while false keeps whole days and posts a single request.
	 */
	private boolean inMinutes;

	/**
	 * Code of the approver checked in the dialog, or null when none is checked; it is cleared each
	 * time the dialog opens and read when Accept is pressed.
	 */
	private AtomicReference<String> selectedApproverCode = new AtomicReference<String>();
	/**
	 * True when the first-day switch is off, meaning the first day is sent with the hours typed in
	 * the first row.
	 */
	AtomicBoolean firstRangeTimes = new AtomicBoolean(false);
	/**
	 * Same as firstRangeTimes, for the last day and the second hour row.
	 */
	AtomicBoolean secondRangeTimes = new AtomicBoolean(false);

	/**
	 * Sentinel for a missing "element" extra; the label then shows "?" instead of an amount.
	 */
	private int noElement = -100000;

	/**
	 * Marks the result refresh-needed false before closing, the same result that
	 * onOptionsItemSelected sets.
	 */
	@Override
	public void onBackPressed() {
		Log.d(logTag, "onBackPressed");

		Intent myIntent = new Intent();
		myIntent.putExtra("refresh-needed", false);
		setResult(Activity.RESULT_FIRST_USER, myIntent);

		super.onBackPressed();

	}

	@Override
	protected int getTitleResId() {
		return R.string.loading_request_vacation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_vacation);
		setupDefaultToolbar();

		// Stays at the sentinel unless the launching intent carries a long under "element".
		long element = noElement;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("element")) {
				element = extras.getLong("element");
			}
		}

		// Read before the label and the default date are built, since both depend on it.
		inMinutes = getUserAggregation().isVacationsAreInMinutes();

		TextView elementContainer = (TextView) findViewById(R.id.text_used_element_value);
		// The amount is formatted as hours and minutes in minutes mode and as a plain count of
		// days otherwise.
		if (inMinutes) {
			if (element != noElement) {
				elementContainer.setText(getString(R.string.element_request_hhmm, Utils.getHHmmStringFromMinutes(element)));
			} else {
				elementContainer.setText(getString(R.string.element_request_hhmm, "?"));
			}
		} else {

			if (element != noElement) {
				elementContainer.setText(getString(R.string.element_request_dd, String.valueOf(element)));
			} else {
				elementContainer.setText(getString(R.string.element_request_dd, "?"));
			}
		}

		// Hours, minutes and seconds are zeroed, but milliseconds keep their current value; the
		// submit check zeroes them on its own copy.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		if (!inMinutes) {
			// in Days
			// tomorrow by default
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		defaultDate = calendar.getTime();

		// parseDate tries this locale first and then falls back to English or French.
		dateFormat = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);
		String defaultFormat = Utils.getDefaultTimeFormat(getBaseContext());
		timeFormat = new SimpleDateFormat(defaultFormat, getResources().getConfiguration().locale);

		submitButton = (Button) findViewById(R.id.btn_submit_vacation_request);
		final EditText startDateField = (EditText) findViewById(R.id.input_vacation_start_date_align);
		// Both date fields start on the same default day, so the second hour row begins hidden.
		startDateField.setText(dateFormat.format(defaultDate));
		// Both date fields open the day picker with a fresh DayPrecedenceVerifier.
		startDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestVacationActivity.this.onStartDateClick(startDateField, v);
			}
		});

		final EditText endDateField = (EditText) findViewById(R.id.input_vacation_end_date_align);
		endDateField.setText(dateFormat.format(defaultDate));
		endDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestVacationActivity.this.onEndDateClick(endDateField, v);
			}
		});

		// The hour fields are filled with the time of this midnight calendar, so every hour field
		// starts at midnight.
		bindDateFields(calendar.getTime());

		// Checks run in this order: non-empty note, start not before defaultDate, end not before
		// start, then valid hours. Each failure shows a toast and returns before any server call;
		// on success the built list goes to fetchManagers.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				List<ApprovableVacationRequest> requests = new ArrayList<ApprovableVacationRequest>();
				ApprovableVacationRequest request;

				String note = ((EditText) findViewById(R.id.input_vacation_reason_align)).getText().toString();

				if (StringUtil.isEmpty(note)) {
					Toast toast = Toast.makeText(v.getContext(), R.string.warn_note_request, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// The requesting employee comes from the logged-in user, not from the form.
				String employeCode = getUserAggregation().getUser().getEmployeeCode();
				String start = startDateField.getText().toString();
				String end = endDateField.getText().toString();

				Date startDate;
				Date endDate;
				Calendar today;
				Calendar startCal;
				Calendar endCal;
				try {
					// Each date is parsed in the current locale and then in the other supported
					// one; if both fail, the RuntimeException below is thrown.
					startDate = parseDate(start);
					endDate = parseDate(end);

					today = Calendar.getInstance();
					today.setTime(defaultDate);
					// Zeroing the leftover milliseconds of defaultDate makes the default day start
					// exactly at its midnight.
					today.set(Calendar.MILLISECOND, 0);

					startCal = Calendar.getInstance();
					try {
						startCal.setTime(startDate);
						// 500 ms past the day start, so a start on the default day is not taken as before it
						startCal.set(Calendar.MILLISECOND, 500);
					} catch (Exception e) {
					}

					endCal = Calendar.getInstance();
					try {
						endCal.setTime(endDate);
						// same offset as the start date
						endCal.set(Calendar.MILLISECOND, 500);

					} catch (Exception e) {
					}

					// Example in days mode: defaultDate is tomorrow at 00:00:00.000. A start of
					// today gives 00:00:00.500 today, which is earlier, so it is refused; a start
					// of tomorrow gives 00:00:00.500 tomorrow, which passes.
					if (today.getTimeInMillis() > startCal.getTimeInMillis()) {
						Toast toast = Toast.makeText(v.getContext(), R.string.warn_past_date, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					// Equal days pass, because both carry the same 500 ms offset.
					if (endCal.getTimeInMillis() < startCal.getTimeInMillis()) {
						Toast toast = Toast.makeText(v.getContext(), R.string.warn_end_before_start_date, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					// split into several requests
					ApprovableVacationRequest firstRequest = null;
					ApprovableVacationRequest secondRequest = null;

					// Days mode, or minutes mode with both switches checked, sends one request
					// spanning the parsed days from midnight to midnight.
					if (!inMinutes || (!secondRangeTimes.get() && !firstRangeTimes.get())) {
						// single request for whole days
						request = new ApprovableVacationRequest();
						request.setEmployeeCode(employeCode);
						request.setNoteFromRequester(note);
						request.setStartDate(startDate);
						request.setEndDate(endDate);
						requests.add(request);

					} else {

						// The first-day hours are joined to the start date, so both ends of this
						// request fall on the first day.
						if (firstRangeTimes.get()) {

							firstRequest = new ApprovableVacationRequest();
							firstRequest.setEmployeeCode(employeCode);
							firstRequest.setNoteFromRequester(note);

							EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_hour_align);
							EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_hour_align);

							try {
								String startHour = inputStart.getText().toString();
								String endHour = inputEnd.getText().toString();

								// Example: a start date at midnight and an hour field reading nine
								// in the morning give that day at 09:00:00.
								Date startfull = combineDateTime(startDate, startHour);
								Log.d(logTag, " start date with time is " + startfull);

								firstRequest.setStartDate(startfull);

								Date endFull = combineDateTime(startDate, endHour);
								Log.d(logTag, " end date with time is " + endFull);

								firstRequest.setEndDate(endFull);
								// An empty or reversed range is refused; 10:00 to 10:00 fails just
								// as 10:00 to 09:00 does.
								if (endFull.before(startfull) || endFull.equals(startfull)) {
									Toast toast = Toast.makeText(v.getContext(), R.string.warn_end_before_start_date, Toast.LENGTH_SHORT);
									toast.show();
									return;
								}
								requests.add(firstRequest);

							} catch (Exception e) {

								Toast toast = Toast.makeText(v.getContext(), R.string.warn_inval_hour, Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
						}

						// end first part ----------------------------------------------

						if (secondRangeTimes.get() && !Utils.sameDates(startDate, endDate)) {

							// Built only when the last-day switch is off and the range spans
							// different days; on a single day the second row is hidden and only
							// the first-day hours count.
							secondRequest = new ApprovableVacationRequest();
							secondRequest.setEmployeeCode(employeCode);
							secondRequest.setNoteFromRequester(note);

							EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_hour_align2);
							EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_hour_align2);

							try {
								String startHour = inputStart.getText().toString();
								String endHour = inputEnd.getText().toString();

								// Both times are joined to the end date, so this request covers
								// part of the last day.
								Date startfull = combineDateTime(endDate, startHour);
								Log.d(logTag, " start date with time is " + startfull);

								secondRequest.setStartDate(startfull);

								Date endFull = combineDateTime(endDate, endHour);
								Log.d(logTag, " end date with time is " + endFull);

								secondRequest.setEndDate(endFull);
								if (endFull.before(startfull) || endFull.equals(startfull)) {
									Toast toast = Toast.makeText(v.getContext(), R.string.warn_end_before_start_date, Toast.LENGTH_SHORT);
									toast.show();
									return;
								}
								requests.add(secondRequest);

							} catch (Exception e) {

								Toast toast = Toast.makeText(v.getContext(), R.string.warn_inval_hour, Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
						}
						// end second part ----------------------------------------------

						// whole days in between

						request = new ApprovableVacationRequest();
						// The middle request is always built; the gap check below decides whether
						// it is added.
						request.setEmployeeCode(employeCode);
						request.setNoteFromRequester(note);

						// Example: a start of day D at midnight becomes D+1 at midnight, using the
						// time zone of the onCreate calendar.
						if (firstRequest != null) {
							// the first day has its own request, so start on the next day
							Calendar startPlusOne = Calendar.getInstance(calendar.getTimeZone());
							startPlusOne.setTime(startDate);
							startPlusOne.add(Calendar.DATE, 1);

							Log.d(logTag, "time before rolling first day to next day " + startDate.toString());

							startDate = startPlusOne.getTime();

							Log.d(logTag, "time after  rolling first day to next day " + startDate.toString());

						}
						request.setStartDate(startDate);

						// Example: an end of D+3 at midnight becomes D+2 at midnight.
						if (secondRequest != null) {
							// the last day has its own request, so end on the previous day
							Calendar endPlusOne = Calendar.getInstance(calendar.getTimeZone());
							endPlusOne.setTime(endDate);
							endPlusOne.add(Calendar.DATE, -1);

							Log.d(logTag, "time before rolling last day to previous day " + endDate.toString());

							endDate = endPlusOne.getTime();

							Log.d(logTag, "time after  rolling last day to previous day " + endDate.toString());

						}
						request.setEndDate(endDate);

						// A negative difference means no whole day lies between the partial days,
						// so the middle request is dropped. Example: start on day D with hours and
						// end on D+1 with hours gives D+1 to D, which is -86,400,000 ms, so -1
						// day. Another example: start and end both on D with only first-day hours
						// gives D+1 to D, which is also dropped. Any gap below zero drops it, even
						// when a daylight-saving change makes it shorter than one full day.
						long diffInMillies = endDate.getTime() - startDate.getTime();

						long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
						// A zero gap is still sent: start D and end D+2 with both partial days
						// give D+1 to D+1, a one-day middle request.
						if (diffInMillies >= 0) {
							requests.add(request);
						}
					}
				} catch (ParseException e) {
					// Reached only when a date field parses in neither locale; the exception
					// leaves the click handler.
					throw new RuntimeException("Parse exception date" + start + " " + end, e);
				}
				// The list holds at least one request here, because the middle request is dropped
				// only when a partial-day request exists.
				fetchManagers(requests);
			}
		});
	}

	/**
	 * Callback for both date pickers. When the chosen start lies after the current end, the end
	 * field is moved to that day so end never precedes start; an end picked before the start is
	 * caught at submit. Either way the last-day hour range is then shown or hidden for the new days.
	 */
	class DayPrecedenceVerifier implements DayPickerTool.DayPrecedenceCallback {

		@Override
		public void verifyPrecedence(EditText v, Date selectedDate) {

			try {
				EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_date_align);

				// One callback type serves both fields, so the field id tells which one was
				// picked.
				int id = v.getId();
				if (id == inputStart.getId()) {

					EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_date_align);
					String endDateString = inputEnd.getText().toString();
					// Example: moving the start to the 10th while the end reads the 5th rewrites
					// the end as the 10th.
					Date curEnd = parseDate(endDateString);

					if (selectedDate.after(curEnd)) {
						inputEnd.setText(dateFormat.format(selectedDate));
					}

				}
			} catch (Exception e) {
				// field value not parseable
			}
			// Runs even when the end field fails to parse, so the second hour row follows the new
			// days either way.
			refreshSecondRangeVisibility();
		}
	}

	/**
	 * The picker receives the same dateFormat that parseDate and refreshSecondRangeVisibility read
	 * first.
	 */
	private void showDayPicker(EditText submitVacationRequest, DayPickerTool.DayPrecedenceCallback callback) {
		DayPickerTool.displayDayPicker(submitVacationRequest, dateFormat, callback);
	}

	/**
	 * Inflated without a parent and then added to the given container. The listener is attached
	 * before setChecked(true), so if the switch starts unchecked, the change reaches the listener
	 * and the hour fields are disabled.
	 */
	private void addTimesSwitch(ViewGroup parent, CompoundButton.OnCheckedChangeListener onCheckedListener) {
		MaterialSwitch switchView = (MaterialSwitch) getLayoutInflater().inflate(R.layout.activity_request_vacation_switcher, null);
		parent.addView(switchView);
		switchView.setOnCheckedChangeListener(onCheckedListener);
		// checked by default: whole day, no custom time
		switchView.setChecked(true);
	}

	/**
	 * Checked means whole day: the first hour row is disabled and firstRangeTimes is cleared.
	 * Unchecked enables the row and sets the flag that the submit handler reads.
	 */
	private void onFirstRangeSwitchChanged(CompoundButton whichView, boolean isChecked) {

		TextView labelStart = (TextView) findViewById(R.id.text_vacation_start_hour);
		TextView labelEnd = (TextView) findViewById(R.id.text_vacation_end_hour);
		EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_hour_align);
		EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_hour_align);
		if (isChecked) {
			labelStart.setEnabled(false);
			labelEnd.setEnabled(false);
			inputStart.setEnabled(false);
			inputEnd.setEnabled(false);

			firstRangeTimes.set(false);
		} else {
			labelStart.setEnabled(true);
			labelEnd.setEnabled(true);
			inputStart.setEnabled(true);
			inputEnd.setEnabled(true);

			firstRangeTimes.set(true);
		}
	}

	/**
	 * Uses the first switch from the layout, while the second switch is created at runtime by
	 * addTimesSwitch.
	 */
	private void initFirstRangeSwitch() {
		CompoundButton.OnCheckedChangeListener listener = (CompoundButton.OnCheckedChangeListener) (buttonView, isChecked) -> {
			onFirstRangeSwitchChanged(buttonView, isChecked);
		};
		MaterialSwitch switchView = (MaterialSwitch) findViewById(R.id.switch_vacation_times);
		switchView.setOnCheckedChangeListener(listener);
		// checked by default: whole day, no custom time
		switchView.setChecked(true);
	}

	/**
	 * Mirrors onFirstRangeSwitchChanged for the last-day row and secondRangeTimes.
	 */
	private void onSecondRangeSwitchChanged(CompoundButton whichView, boolean isChecked) {

		TextView labelStart = (TextView) findViewById(R.id.text_vacation_start_hour2);
		TextView labelEnd = (TextView) findViewById(R.id.text_vacation_end_hour2);
		EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_hour_align2);
		EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_hour_align2);
		if (isChecked) {
			labelStart.setEnabled(false);
			labelEnd.setEnabled(false);
			inputStart.setEnabled(false);
			inputEnd.setEnabled(false);

			secondRangeTimes.set(false);
		} else {
			labelStart.setEnabled(true);
			labelEnd.setEnabled(true);
			inputStart.setEnabled(true);
			inputEnd.setEnabled(true);

			secondRangeTimes.set(true);
		}
	}

	/**
	 * Each call adds another switch to the container; bindDateFields calls it once, and only in
	 * minutes mode.
	 */
	private void initSecondRangeSwitch() {
		CompoundButton.OnCheckedChangeListener listener = (CompoundButton.OnCheckedChangeListener) (buttonView, isChecked) -> {
			onSecondRangeSwitchChanged(buttonView, isChecked);
		};
		// add a switch at the second part for hours
		ViewGroup parent = (ViewGroup) findViewById(R.id.layout_switch_container_2);
		addTimesSwitch(parent, listener);
	}

	/**
	 * Minutes mode fills all four hour fields with the time of the given date, wires each to a
	 * time picker, and shows the first row and its switch. Days mode hides every hour control,
	 * including the second row.
	 */
	private void bindDateFields(final Date date) {

		TextView labelStart = (TextView) findViewById(R.id.text_vacation_start_hour);
		TextView labelEnd = (TextView) findViewById(R.id.text_vacation_end_hour);
		TextView labelRange = (TextView) findViewById(R.id.text_vacation_hour);
		View switchView = findViewById(R.id.switch_vacation_times);
		EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_hour_align);
		EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_hour_align);

		if (inMinutes) {

			inputStart.setText(timeFormat.format(date));
			inputEnd.setText(timeFormat.format(date));

			inputStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RequestVacationActivity.this.onFirstStartClick(inputStart, v);
				}
			});

			inputEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RequestVacationActivity.this.onFirstEndClick(inputEnd, v);
				}
			});

			labelStart.setVisibility(View.VISIBLE);
			labelEnd.setVisibility(View.VISIBLE);
			labelRange.setVisibility(View.VISIBLE);
			inputStart.setVisibility(View.VISIBLE);
			inputEnd.setVisibility(View.VISIBLE);
			// switch
			switchView.setVisibility(View.VISIBLE);
			// Starts checked, so the first day counts as a whole day until the user switches it
			// off.
			initFirstRangeSwitch();

			EditText inputStart2 = (EditText) findViewById(R.id.input_vacation_start_hour_align2);
			EditText inputEnd2 = (EditText) findViewById(R.id.input_vacation_end_hour_align2);
			inputStart2.setText(timeFormat.format(date));
			inputEnd2.setText(timeFormat.format(date));
			inputStart2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RequestVacationActivity.this.onSecondStartClick(inputStart2, v);
				}
			});

			inputEnd2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RequestVacationActivity.this.onSecondEndClick(inputEnd2, v);
				}
			});

			// Both date fields still hold the same default day, so this hides the second row
			// before its switch is added.
			refreshSecondRangeVisibility();
			initSecondRangeSwitch();

		} else {
			labelStart.setVisibility(View.GONE);
			labelEnd.setVisibility(View.GONE);
			labelRange.setVisibility(View.GONE);
			inputStart.setVisibility(View.GONE);
			inputEnd.setVisibility(View.GONE);
			// switch
			switchView.setVisibility(View.GONE);

			// In days mode the second row is hidden whatever the dates are.
			setSecondRangeVisible(false);
		}

	}

	/**
	 * In single-choice mode, a click stores the code of the checked employee, and clearing the
	 * check stores null. Rows that are not CheckedTextView are ignored, and an exception leaves
	 * the previous value in place.
	 */
	private void onApproverSelected(final List<Employee> approvers, AdapterView<?> parent, View view, int position, long id) {
		if (view instanceof CheckedTextView) {
			CheckedTextView item = (CheckedTextView) view;
			try {
				if (item.isChecked()) {
					selectedApproverCode.set(approvers.get(position).getCodeEmploye());
				} else {
					selectedApproverCode.set(null);
				}
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Passes the current choice; submitVacationRequests itself rejects an empty code with a toast.
	 */
	private void onApproverConfirmed(List<ApprovableVacationRequest> requests, View v) {
		submitVacationRequests(requests, selectedApproverCode.get());
	}

	/**
	 * Cancel needs no work of its own, because AlertDialog dismisses the dialog after any button
	 * listener runs.
	 */
	private static void ignoreDialogClick(DialogInterface dialog, int which) {
		// do nothing;
	}

	private void onStartDateClick(EditText input, View view) {
		showDayPicker(input, new DayPrecedenceVerifier());
	}

	private void onEndDateClick(EditText input, View view) {
		showDayPicker(input, new DayPrecedenceVerifier());
	}

	/**
	 * Shows the approvers with single choice. The Accept button is created without a listener and
	 * rebound after show(), because getButton returns it only once the dialog is shown. The
	 * replacement listener dismisses the dialog only once an approver is chosen, so pressing Accept
	 * with no approver chosen leaves it open.
	 */
	private void showApproverDialog(final List<ApprovableVacationRequest> requests, final List<Employee> approvers) {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setTitle(R.string.approver_required);
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.activity_request_vacation_approver, null);
		ListView approverList = (ListView) dialogView.findViewById(R.id.list_approvers);
		approverList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Raw map from the row's text view id to a binder that writes the employee name and tints
		// the check mark.
		Map binding = new HashMap<>();
		binding.put(android.R.id.text1, new CompositeBinder(new EmployeeNameBinder(), createCheckMarkTinter()));
		approverList.setAdapter(new FilterableSpinnerAdapter(this, approvers, android.R.layout.simple_list_item_checked, binding));
		// Cleared so that a choice from an earlier dialog cannot be submitted.
		this.selectedApproverCode.set(null);
		approverList.setOnItemClickListener((parent, view,
				position, id) -> {
			this.onApproverSelected(approvers, parent, view, position, id);

		});
		builder.setView(dialogView);
		final AlertDialog alert = builder.setNegativeButton(this.getResources().getString(R.string.action_cancel).toUpperCase(), (dialog, which) -> {
			RequestVacationActivity.ignoreDialogClick(dialog, which);

		}).setPositiveButton(this.getResources().getString(R.string.action_accept).toUpperCase(), null).create();
		alert.show();
		Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener((v) -> {
			// With no approver chosen, the dialog stays open and onApproverConfirmed still runs,
			// which shows the not-selected warning.
			if (!StringUtil.isEmpty(selectedApproverCode.get())) {
				alert.dismiss();
			}
			onApproverConfirmed(requests, v);
		});

		alert.show();
	}

	/**
	 * Runs on the UI thread. The progress dialog is dismissed first so it closes on every path,
	 * and nothing else is done once the activity is finishing.
	 */
	private void onManagersLoaded(AlertDialog progressDialog, ServerResponseJson<List<Employee>> stype,
			List<ApprovableVacationRequest> requests) {
		dismissDialog(progressDialog);
		if (isFinishing()) {
			return;
		}
		if (stype != null && stype.getHttpCode() == HttpURLConnection.HTTP_OK) {
			if (stype.isSuccess()) {

				Log.d(logTag, "success: " + stype.getPayLoad().getData());

				// A null or empty approver list cannot be submitted, so only a warning is shown.
				if (stype.getPayLoad().getData() == null || (stype.getPayLoad().getData().size() == 0)) {
					Toast toast = Toast.makeText(getBaseContext(), R.string.warn_no_manager_for_vacation, Toast.LENGTH_SHORT);
					toast.show();
				} else {

					// Sorted in place by name; the dialog receives this same sorted list, and
					// onApproverSelected indexes it by row position.
					Collections.sort(stype.getPayLoad().getData(), getEmployeeNameComparator());

					showApproverDialog(requests, stype.getPayLoad().getData());
				}
			} else {
				Log.e(logTag, "failure :" + stype.getHtml());

				String errorMessage = getResources().getString(R.string.error_getting_approvers);
				try {
					// String.concat throws on a null message; the catch then keeps the generic
					// text alone.
					errorMessage = errorMessage.concat(" ").concat(stype.getMessage());
				} catch (Exception e) {
				}
				Toast toast = Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			// A null response is reported with code 0 and empty text.
			logAndShowError("get managers for vacation ", stype != null ? stype.getHttpCode() : 0, stype == null ? "" : stype.getHtml());
		}

	}

	/**
	 * Runs on the executor thread. It posts to listManagers/ with a JSON body naming the memo type
	 * and parses the reply with ManagerListType. The result goes to onManagersLoaded through
	 * runOnUiThread, because that method touches views.
	 */
	private void loadManagers(final AlertDialog progressDialog, final List<ApprovableVacationRequest> requests) {

		ManagerListType listType = new ManagerListType(this);
		String scope = "listManagers" + "/";
		String body = "{\"memoType\":\"" + MemoInformationType.REQUEST_VACATION + "\"}";
		ServerResponseJson<List<Employee>> stype = exchangeWithServerRaw(ConnectionParam.TimeoutType.READ, scope, listType, body, true);

		runOnUiThread(() -> {
			RequestVacationActivity.this.onManagersLoaded(progressDialog, stype, requests);
		});
	}

	/**
	 * Synchronized on the activity. The progress dialog is created here on the UI thread, and a
	 * new single-thread executor runs loadManagers; calling shutdown right after execute still
	 * lets that queued task finish.
	 */
	private synchronized void fetchManagers(final List<ApprovableVacationRequest> requests) {
		// get managers
		Log.d(logTag, "getting Managers");

		final AlertDialog progressDialog = createProgressDialogWithCancel(R.string.loading_managers, false);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			loadManagers(progressDialog, requests);
		});
		executor.shutdown();

	}

	/**
	 * Example: when the display language starts with "fr", an English month name fails the first
	 * parse and succeeds on the English retry; otherwise the retry uses French. If both parses
	 * fail, the exception propagates.
	 */
	private Date parseDate(String inputDate) throws ParseException {

		try {
			return dateFormat.parse(inputDate);

		} catch (ParseException e) {
			// retry with the other supported locale
			return new SimpleDateFormat("dd MMMM yyyy", (getResources().getConfiguration().locale.getDisplayLanguage().startsWith("fr") ? Locale.ENGLISH : Locale.FRENCH)).parse(inputDate);
		}

	}

	/**
	 * Used by showTimePicker to preset the dialog; only hour and minute are read from the result.
	 */
	private Calendar parseCalendar(String inputDate) throws ParseException {
		Date d = timeFormat.parse(inputDate);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	/**
	 * Keeps the year, month and day of date and takes hour, minute and second from the parsed
	 * text; milliseconds stay those of date. Example: a date at midnight with text for 14:30 gives
	 * that day at 14:30:00.
	 */
	private Date combineDateTime(Date date, String inputHour) throws ParseException {
		// both calendars use the date format's time zone
		Date originalParsedTime = timeFormat.parse(inputHour);

		Calendar calendarDateDayMonthYear = Calendar.getInstance(dateFormat.getTimeZone());
		calendarDateDayMonthYear.setTime(date);
		Calendar calendarOriginalParsedTime = Calendar.getInstance(dateFormat.getTimeZone());
		calendarOriginalParsedTime.setTime(originalParsedTime);
		calendarDateDayMonthYear.set(Calendar.HOUR_OF_DAY, calendarOriginalParsedTime.get(Calendar.HOUR_OF_DAY));
		calendarDateDayMonthYear.set(Calendar.MINUTE, calendarOriginalParsedTime.get(Calendar.MINUTE));
		calendarDateDayMonthYear.set(Calendar.SECOND, calendarOriginalParsedTime.get(Calendar.SECOND));
		Date combine = calendarDateDayMonthYear.getTime();
		return combine;
	}

	/**
	 * Runs on the UI thread. It closes the progress dialog and drops the keep-screen-on flag that
	 * submitVacationRequests added, both before the finishing check.
	 */
	private void onVacationPosted(final AlertDialog progressDialog, WeakReference<Activity> activity,
			ServerResponseJson<JSonResult<Object>> stype) {
		dismissDialog(progressDialog);
		activity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (isFinishing()) {
			return;
		}
		if (stype != null && stype.getHttpCode() == HttpURLConnection.HTTP_OK) {
			if (stype.isSuccess()) {
				stype.getPayLoad().getData();

				Toast toast = Toast.makeText(getBaseContext(), R.string.result_success_request_vacation, Toast.LENGTH_SHORT);
				toast.show();
				// After a success, this screen is finished and the main menu is started in its
				// place.
				Intent myIntent = new Intent(getApplicationContext(), D23MainMenuActivity.class);
				RequestVacationActivity.this.startActivity(myIntent);// back to Menu
				activity.get().finish();// remove myself

				Log.d(logTag, "success: " + stype.getPayLoad().getData());
			} else {
				String errorMessage = getResources().getString(R.string.err_server_request_vacation);
				try {
					// Handles a null message the same way onManagersLoaded does.
					errorMessage = errorMessage.concat(" ").concat(stype.getMessage());
				} catch (Exception e) {
				}
				Toast toast = Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			logAndShowError("post vacation request ", stype != null ? stype.getHttpCode() : 0, stype == null ? "" : stype.getHtml());
		}

	}

	/**
	 * Runs on the executor thread. Minutes mode posts the whole list to the timed endpoint; days
	 * mode posts only the first request, which is the only one the submit handler builds in that
	 * mode.
	 */
	private void postVacationRequests(List<ApprovableVacationRequest> requests, final AlertDialog progressDialog,
			final WeakReference<Activity> reference) {

		Log.d(logTag, "processing new vacation request" + requests);

		ServerResponseJson<JSonResult<Object>> stype = null;
		VacationResponseType marshaller = new VacationResponseType(this);
		StringBuilder scopeBuilder = new StringBuilder();
		if (inMinutes) {

			scopeBuilder.append("sendTimedVacationRequest").append("/").append(MemoInformationType.REQUEST_VACATION).append("/");
			String scope = scopeBuilder.toString();

			stype = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, scope, marshaller, requests);
		} else {// days
			scopeBuilder.append("sendVacationRequest").append("/").append(MemoInformationType.REQUEST_VACATION).append("/");
			String scope = scopeBuilder.toString();

			stype = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, scope, marshaller, requests.get(0));
		}

		// stype is assigned twice, so the lambda needs this final copy.
		final ServerResponseJson<JSonResult<Object>> fstype = stype;

		runOnUiThread(() -> {
			RequestVacationActivity.this.onVacationPosted(progressDialog, reference, fstype);
		});
	}


	/**
	 * Both guards show a toast and return before any other work. The approver code is written into
	 * each request, and the screen is kept on until onVacationPosted clears it. The post runs on a
	 * new single-thread executor that holds only a weak reference to this activity.
	 */
	public void submitVacationRequests(final List<ApprovableVacationRequest> requests, String approverCode) {

		if (StringUtil.isEmpty(approverCode)) {

			Toast toast = Toast.makeText(getBaseContext(), R.string.warn_approver_not_selected, Toast.LENGTH_SHORT);
			toast.show();
			return;

		}

		if (requests.size() < 1) {

			Toast toast = Toast.makeText(getBaseContext(), R.string.err_server_request_vacation, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		for (ApprovableVacationRequest req : requests) {
			req.setApproverCode(approverCode);
		}

		final WeakReference<Activity> reference = new WeakReference<Activity>((Activity) this);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.d(logTag, "saving vacation request");
		final AlertDialog progressDialog = createProgressDialog(R.string.save_in_progress);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			postVacationRequests(requests, progressDialog, reference);
		});
		executor.shutdown();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** Called when a menu item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
		Intent myIntent = new Intent();
		myIntent.putExtra("refresh-needed", false);
		setResult(Activity.RESULT_FIRST_USER, myIntent);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * All four hour fields open the same picker with endOfDay false, so a picked 00:00 is kept as
	 * 00:00.
	 */
	private void onFirstStartClick(EditText v, View point) {
		showTimePicker(v, false);

	}

	private void onFirstEndClick(EditText v, View point) {
		showTimePicker(v, false);
	}

	private void onSecondStartClick(EditText v, View point) {
		showTimePicker(v, false);

	}

	private void onSecondEndClick(EditText v, View point) {
		showTimePicker(v, false);
	}

	/**
	 * Parses both date fields with dateFormat alone, without parseDate's fallback, and a failure
	 * leaves visibility unchanged. Example in minutes mode: start and end on the same day hide the
	 * row, while an end one day later shows it.
	 */
	private void refreshSecondRangeVisibility() {
		try {
			EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_date_align);
			String sstart = inputStart.getText().toString();
			Date start = dateFormat.parse(sstart);
			EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_date_align);
			Date end = dateFormat.parse(inputEnd.getText().toString());
			if (Utils.sameDates(start, end) || !inMinutes) {
				setSecondRangeVisible(false);
			} else {
				setSecondRangeVisible(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles the whole last-day row, including the switch container.
	 */
	private void setSecondRangeVisible(boolean visible) {
		TextView labelRange = (TextView) findViewById(R.id.text_vacation_hour2);
		View switchView = findViewById(R.id.layout_switch_container_2);
		TextView labelStart = (TextView) findViewById(R.id.text_vacation_start_hour2);
		TextView labelEnd = (TextView) findViewById(R.id.text_vacation_end_hour2);
		EditText inputStart = (EditText) findViewById(R.id.input_vacation_start_hour_align2);
		EditText inputEnd = (EditText) findViewById(R.id.input_vacation_end_hour_align2);

		if (visible) {
			labelStart.setVisibility(View.VISIBLE);
			labelEnd.setVisibility(View.VISIBLE);
			labelRange.setVisibility(View.VISIBLE);
			inputStart.setVisibility(View.VISIBLE);
			inputEnd.setVisibility(View.VISIBLE);
			switchView.setVisibility(View.VISIBLE);
		} else {
			labelStart.setVisibility(View.GONE);
			labelEnd.setVisibility(View.GONE);
			labelRange.setVisibility(View.GONE);
			inputStart.setVisibility(View.GONE);
			inputEnd.setVisibility(View.GONE);
			switchView.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog opens at the time already in the field, or at 00:00 when that text does not
	 * parse, and follows the device 24-hour setting.
	 */
	public void showTimePicker(final EditText input, final boolean endOfDay) {
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The calendar holds the moment of picking; only hour and minute are set, so every
				// other field keeps its current value.
				Calendar cal = Calendar.getInstance();
				// With endOfDay true, a picked 00:00 is written as 23:59.
				if (endOfDay && hourOfDay == 0 && minute == 0) {
					// 00:00 stands for the end of the day
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 59);
				} else {
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
				}
				String hourMinutesString = timeFormat.format(cal.getTime());
				input.setText(hourMinutesString);

			}

		};
		int hour = 0;
		int minutes = 0;
		Context ctx = input.getContext();
		try {
			Calendar cal = parseCalendar(input.getText().toString());
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minutes = cal.get(Calendar.MINUTE);
		} catch (Exception e1) {
			// use default 0,0
		}

		boolean ui24Hours = (DateFormat.is24HourFormat(this));
		TimePickerDialog dialog = new TimePickerDialog(ctx, listener, hour, minutes, ui24Hours);
		dialog.show();
	}
}
