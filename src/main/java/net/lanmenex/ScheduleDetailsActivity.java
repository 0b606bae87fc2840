/*
 * Shows the details of one schedule entry, passed in the launching intent as a serialized
 * MobileSchedule under "element", and offers a shift exchange for it. onCreate reads the entry and
 * the logged-in employee code and sets up the date and time formatters. It then calls showDetails
 * to fill the header fields and rebuild the inner field list, and setupExchangeButton to decide
 * whether the exchange section is visible. Clicking exchange launches ExchangeShiftActivity
 * through a result launcher, and any result coming back closes this screen. Back and up navigation
 * both set a RESULT_FIRST_USER result with "refresh-needed" false.
 */
package net.lanmenex;

import app.memo.view.ScheduleBinder;
import app.memo.view.ScheduleTextBinder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.timedtask.EmployeeTimedTaskParams;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class ScheduleDetailsActivity extends DetailsBaseActivity {

	/**
	 * Full class name, used as the Log tag.
	 */
	private final String logTag = this.getClass().getName();
	/**
	 * Entry being shown, set once in onCreate and handed to showDetails and setupExchangeButton.
	 */
	private MobileSchedule schedule;
	/**
	 * Employee code of the logged-in user, compared with the entry's employee id to decide whether
	 * the entry belongs to this user.
	 */
	private String employeeId;
	/**
	 * Long date pattern in the configuration locale; only the schedule date header uses it.
	 */
	private SimpleDateFormat dateFormat;
	
	@Override
	protected int getTitleResId() {
		return 0;
	}
	
	/**
	 * The exchange section is shown only when all of these hold: shift exchange is enabled in the
	 * user aggregation, the entry and employeeId are non-null, the entry belongs to the logged-in
	 * employee, its type is TRAVAIL, and its start date is not before now. For example, a TRAVAIL
	 * entry of the same employee that starts tomorrow shows the button, while one that started an
	 * hour ago does not.
	 */
	private void setupExchangeButton(MobileSchedule element) {

		boolean isExchangeAvailable = getUserAggregation().isUseShiftExchange();
		Date currentDateTime = Calendar.getInstance().getTime();
		
		View exchangeSection = findViewById(R.id.exchange_layout);
		// Hidden first so that every early return below leaves the section hidden.
		exchangeSection.setVisibility(View.GONE);

		if ( isExchangeAvailable && element != null && employeeId != null )
		{
			if (employeeId.equals(element.getEmployeeId()))
			{
				// si personne connectée a la même id que l'employée de l'affectation alors je considere que
				//  l'affectation est à lui.
				try{
					
					if(element.getScheduleType() != HoraireType.TRAVAIL){
						return;
					}
					// Exchange only happens according to schedule start date
					Date startDate = element.getStartDate();
					// A start equal to the current instant is not "before", so it still qualifies.
					// A null start date throws here, the catch returns, and the section stays
					// hidden.
					if ( startDate.before(currentDateTime )) {
						return;
					}
				
				} catch ( Exception e) {
					//startDate n'est pas définie
					return;
				}
		
				// activer le bouton
				exchangeSection.setVisibility(View.VISIBLE);
		
				View exchangeButton = findViewById(R.id.exchange_button);
				// The listener captures element, so the button always exchanges the entry passed
				// to this method.
				exchangeButton.setOnClickListener(new View.OnClickListener( ) {
					public void onClick(View v){
						onExchangeClick(element, v);
					}
				
		
				});
			}
		}
	}

	/**
	 * Fills the date and start/end header, then clears and rebuilds details_inner_parent in a
	 * fixed order: unit, job, type row with its colour icon, and time bank value. For types with
	 * working hours it continues with function, tasks, timed-task groups, meals and breaks. Null
	 * or empty values skip their row. Failures in the type row, the bank lines and the timed tasks
	 * are swallowed, and timed-task failures are also reported to Crashlytics, so the rest of the
	 * screen still renders.
	 */
	private void showDetails(MobileSchedule element) {
		if (element.getDate() != null) {
			TextView dateView = (TextView) findViewById(R.id.schedule_date_value);
			dateView.setText(dateFormat.format(element.getDate()));
		}

		// Start time and end time always under the same parent
		View startEndParentView = findViewById(R.id.layout_start_end);
		// These five whole-day types hide the start/end row; the same five are excluded again
		// before the hour-related rows below, so both lists must change together.
		if ( element.getScheduleType() == HoraireType.VACANCE ||
				element.getScheduleType() == HoraireType.FERIE || 
				element.getScheduleType() == HoraireType.BANK_TYPE ||
				element.getScheduleType() == HoraireType.CONGE_AVEC_SOLDE ||
				element.getScheduleType() == HoraireType.CONGE_SANS_SOLDE
				) {
			startEndParentView.setVisibility(View.GONE);
		} else {
			startEndParentView.setVisibility(View.VISIBLE);

			// Both bounds are needed; if either is missing the row stays visible with its layout's
			// own text.
			if (element.getStartDate() != null && element.getEndDate() != null) {
				TextView startTimeValue = (TextView) findViewById(R.id.schedule_start_value);
				TextView endTimeValue = (TextView) findViewById(R.id.schedule_end_value);
				showTimeRange(element, startTimeValue, endTimeValue);
			}
		}
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.details_inner_parent);
		// Clean the parent layout
		linearLayout.removeAllViews();

		ScheduleTextBinder textBinder = new ScheduleTextBinder();

		if (!StringUtil.isEmpty(element.getUnitDescription())) {
			linearLayout.addView(createFieldView(R.string.schedule_unit_label,
					element.getUnitDescription()));
		}

		if (!StringUtil.isEmpty(element.getJobDescription())) {
			linearLayout.addView(createFieldView(R.string.details_job_label,
					element.getJobDescription()));
		}

		if (element.getScheduleType() != null) {

			try {
				LayoutInflater myLayout = getLayoutInflater();
				View done = myLayout.inflate(R.layout.schedule_type_info_layout, null);
				TextView typeLabel = (TextView) done.findViewById(R.id.schedule_type_label);
				typeLabel.setText(R.string.details_schedule_type_label);

				// The label comes from ScheduleBinder's resource for the type. For BANK_TYPE the
				// bank type name is appended in guillemets, giving "Label «Name»". If the bank
				// type is null, the exception is swallowed and the plain label is kept.
				String typeValue = getResources().getText(ScheduleBinder.getTypeNameRes(element.getScheduleType())).toString();
				if (HoraireType.BANK_TYPE == element.getScheduleType()) {

					try {
						typeValue = typeValue.concat(" «").concat(element.getBankType().getName()).concat("»");
					} catch ( Exception ex ) {

					}
				}
				TextView typeValueView = (TextView) done.findViewById(R.id.schedule_type_value);
				typeValueView.setText(typeValue);

				View iconView = done.findViewById(R.id.schedule_type_icon);

				ScheduleBinder scheduleBinder = new ScheduleBinder();

				// A default colour gives a white icon. Otherwise the string is parsed by
				// Color.parseColor (for example "#FF8800"), and an unparsable value falls back to
				// white through the catch.
				if (ScheduleBinder.isDefaultColor(element.getBackgroundColor())) {
					iconView.setBackgroundColor(Color.WHITE);
				} else {
					try {
						String scheduleTypeBackGroundColor = element.getBackgroundColor();
						Log.d(logTag, "schedule type personalized color:" + scheduleTypeBackGroundColor);
						int backgroundColor = Color.parseColor(scheduleTypeBackGroundColor);
						scheduleBinder.applyBackground(iconView, backgroundColor, 1);
					} catch (Exception e) {
						iconView.setBackgroundColor(Color.WHITE);
					}
				}

				linearLayout.addView(done);
			} catch (Exception iEx) {

			}
		}
		
		if (HoraireType.BANK_TYPE == element.getScheduleType()) {

			try {
				// A bank entry without an employee bank record throws here and simply gets no time
				// bank row.
				linearLayout.addView(createFieldView(R.string.details_timebank_label,
						Utils.getHHmmStringFromMinutes(element.getBankTypeEmployeHoraire().getValueInMinutes())));
			} catch ( Exception ex ) {

			}
		}
		
			// Everything below applies only to types that have working hours; it is the complement
			// of the whole-day check above.
			if (element.getScheduleType() != HoraireType.VACANCE &&
					element.getScheduleType() != HoraireType.FERIE && 
					element.getScheduleType() != HoraireType.BANK_TYPE &&
					element.getScheduleType() != HoraireType.CONGE_AVEC_SOLDE &&
					element.getScheduleType() != HoraireType.CONGE_SANS_SOLDE
					) {

				if (!StringUtil.isEmpty(element.getFunction())) {
					linearLayout.addView(createFieldView(R.string.details_function_label,
							element.getFunction()));
				}

				// Non-empty tasks 1 to 10 are joined in order, each followed by the line
				// separator, so the text ends with a newline. For example, task1 "A" and task3 "B"
				// give "A\nB\n".
				if (!StringUtil.isEmpty(element.getTask1())
						|| !StringUtil.isEmpty(element.getTask2())
						|| !StringUtil.isEmpty(element.getTask3())
						|| !StringUtil.isEmpty(element.getTask4())
						|| !StringUtil.isEmpty(element.getTask5())
						|| !StringUtil.isEmpty(element.getTask6())
						|| !StringUtil.isEmpty(element.getTask7())
						|| !StringUtil.isEmpty(element.getTask8())
						|| !StringUtil.isEmpty(element.getTask9())
						|| !StringUtil.isEmpty(element.getTask10())) {
					StringBuilder taskBuilder = new StringBuilder();

					if (!StringUtil.isEmpty(element.getTask1())) {
						taskBuilder.append(element.getTask1());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask2())) {
						taskBuilder.append(element.getTask2());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask3())) {
						taskBuilder.append(element.getTask3());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask4())) {
						taskBuilder.append(element.getTask4());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask5())) {
						taskBuilder.append(element.getTask5());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask6())) {
						taskBuilder.append(element.getTask6());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask7())) {
						taskBuilder.append(element.getTask7());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask8())) {
						taskBuilder.append(element.getTask8());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask9())) {
						taskBuilder.append(element.getTask9());
						taskBuilder.append(System.getProperty("line.separator"));
					}
					if (!StringUtil.isEmpty(element.getTask10())) {
						taskBuilder.append(element.getTask10());
						taskBuilder.append(System.getProperty("line.separator"));
					}

					linearLayout.addView(createFieldView(R.string.details_task_label,
							taskBuilder.toString()));
				}
				
				try {
					// Each map entry becomes one grouped list view. Hashtable iteration order is
					// unspecified, so the groups are not shown sorted by id.
					Map<Long, List<EmployeeTimedTaskParams>> groups = groupTimedTasks(element);
					if (  groups != null ) {
						Iterator<Long> groupIt = groups.keySet().iterator();
						while ( groupIt.hasNext()) {
							Long s = groupIt.next();
							List<EmployeeTimedTaskParams> taskGroup = groups.get(s);
				
							List<String> sectionDetails = new ArrayList<String>();
							// The label is rebuilt for every task, so after the loop it holds the
							// label of the last task in the group. Group 0 mixes tasks with no
							// timed task and tasks with no group, and both of those branches
							// produce the default label.
							StringBuilder sectionLabel = null;
							for ( EmployeeTimedTaskParams task : taskGroup) {
								sectionLabel = new StringBuilder();
								StringBuilder taskBuilder = new StringBuilder();

								if ( task.getTimedTask() == null ) {
									sectionLabel.append(getResources().getString(R.string.details_timed_task_label));
									// Row text is the description and the note joined by " / "
									// when both are present; otherwise it is whichever one exists.
									// For example, "Clean" and "Room 4" give "Clean / Room 4", and
									// a note only gives "Room 4".
									taskBuilder.append( task.getNote() == null ? "" : task.getNote() );
				
								} else if ( task.getTimedTask().getTimedTaskGroup() == null ) {
									sectionLabel.append(getResources().getString(R.string.details_timed_task_label));
									if (  !StringUtil.isEmpty(task.getTimedTask().getDescription())) {
										taskBuilder.append(task.getTimedTask().getDescription());
										if (!StringUtil.isEmpty(task.getNote()))
											taskBuilder.append(" / ");
									}
									taskBuilder.append( task.getNote() == null ? "" : task.getNote() );
				
								} else {
									if ( StringUtil.isEmpty(task.getTimedTask().getTimedTaskGroup().getDescription() )) {
										sectionLabel.append(getResources().getString(R.string.details_timed_task_label));
									} else {
										sectionLabel.append(task.getTimedTask().getTimedTaskGroup().getDescription());
									}
									if (  !StringUtil.isEmpty(task.getTimedTask().getDescription())) {
										taskBuilder.append(task.getTimedTask().getDescription());
										if (!StringUtil.isEmpty(task.getNote()))
											taskBuilder.append(" / ");
									}
									taskBuilder.append( task.getNote() == null ? "" : task.getNote() );
								}
								sectionDetails.add( taskBuilder.toString() );
				
							}
							linearLayout.addView(createGroupedListView(
									sectionLabel,sectionDetails
									));
						}		
					}

				} catch ( Exception e) {
					FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
					fc.log("timed task for schedule" + element.getScheduleId());
					fc.recordException(e);
				}	
				
				// The meal row appears when either bound is set. Its label is the meal label, a
				// space, then the localized "and"; the start time is also passed as the last
				// argument.
				if (element.getMeal1Start() != null || element.getMeal1End() != null) {

					String and = getResources().getString(R.string.details_and);

					StringBuilder mealBuilder = new StringBuilder(getResources()
							.getString(R.string.details_meal1_label)).append(
							" ").append(and);

					linearLayout.addView(createTimeRangeView(
							mealBuilder.toString(),
							element.getMeal1Start(), null,
							element.getMeal1End(), element.getMeal1Start()));
				}

				if (element.getMeal2Start() != null || element.getMeal2End() != null) {

					String and = getResources().getString(R.string.details_and);

					StringBuilder mealBuilder = new StringBuilder(getResources()
							.getString(R.string.details_meal2_label)).append(
									" ").append(and);

					linearLayout.addView(createTimeRangeView(
							mealBuilder.toString(),
							element.getMeal2Start(), null,
							element.getMeal2End(), element.getMeal2Start()));
				}

				// Break times are formatted by ScheduleTextBinder.
				if (element.getBreak1() != null) {
					linearLayout.addView(createFieldView(R.string.details_break1_label,
							textBinder.formatDate(this, element.getBreak1())));
				}

				if (element.getBreak2() != null) {
					linearLayout.addView(createFieldView(R.string.details_break2_label,
							textBinder.formatDate(this, element.getBreak2())));
				}
		}
	}

	/**
	 * Buckets timed task params by group id, using 0 for params without a timed task or without a
	 * group. Returns null when the list is null, and an empty map when the list is empty. Order
	 * within a bucket follows the input, so T1(g5), T2(none), T3(g5) gives {5:[T1,T3], 0:[T2]}.
	 */
	private Map<Long, List<EmployeeTimedTaskParams>> groupTimedTasks(MobileSchedule element) {

		if ( element.getTimedTaskParams() == null ) {
			return null;
		}


		Map<Long, List<EmployeeTimedTaskParams>> groups = new Hashtable<>();

		for (EmployeeTimedTaskParams etp : element.getTimedTaskParams() ) {
			Long groupId;

			if (  etp.getTimedTask() != null &&  etp.getTimedTask().getTimedTaskGroup() != null ) {
				groupId = etp.getTimedTask().getTimedTaskGroup().getId();		
			} else {
				groupId = new Long(0);
			}

			List<EmployeeTimedTaskParams> tasks;
			if ( ! groups.containsKey(groupId) ) {
				tasks = new ArrayList<EmployeeTimedTaskParams>();
				groups.put(groupId, tasks);

			} else {
				tasks = groups.get(groupId);				
			}
			tasks.add(etp);
		}

		return groups;	
	}

	private void onExchangeClick(MobileSchedule element, View view) {
		Log.d(logTag, "onClick starting exchange ");
		startExchange( element);
	}
	


	/**
	 * Any result, accepted or cancelled, finishes this screen; the isFinishing check keeps finish
	 * from being requested twice.
	 */
	private void onExchangeResult( ActivityResult result ) {

		try {
			if (isFinishing() == false) {
				finish();
			}
		} catch ( Exception ex ) {

		}			
	}

	
	/**
	 * The result is set before super.onBackPressed finishes the activity, so the caller receives
	 * it.
	 */
	@Override
	public void onBackPressed() {
		Log.d(logTag, "onBackPressed");
		Intent resultIntent = new Intent( );
		resultIntent.putExtra("refresh-needed", false);
		setResult(Activity.RESULT_FIRST_USER, resultIntent);
		super.onBackPressed();
	}

	
	/**
	 * Without the "element" extra, the activity shows an error toast and finishes before any view
	 * is set. The return keeps the rest of the method from using a null schedule.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("element")) {
			schedule = (MobileSchedule) extras.getSerializable("element");
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.error_loading_data, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		employeeId = getUserAggregation().getUser().getEmployeeCode();
		
		// Set formatter from preference
		String defaultFormat = Utils.getDefaultTimeFormat(getBaseContext());
		// The date header uses the configuration locale, while the time formats use the preference
		// pattern with the default locale.
		dateFormat = new SimpleDateFormat("d MMMM yyyy", getResources().getConfiguration().locale );
		
		setTimeFormat(new SimpleDateFormat(defaultFormat));
		setDayTimeFormat(new SimpleDateFormat("d MMMM " + defaultFormat));
		// The layout must be set before the findViewById calls below and in showDetails and
		// setupExchangeButton.
		setContentView(R.layout.details);

		TextView employeeName = (TextView) findViewById(R.id.schedule_employee_name);
		employeeName.setText(Utils.nameDisplay(schedule.getEmployeeFirstName(),
				schedule.getEmployeeLastName(), ""));

		showDetails(schedule);
		setupExchangeButton(schedule);
	}

	/**
	 * Any menu item, including up, sets the same result as back before the base class handles it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
				Intent resultIntent = new Intent( );
				resultIntent.putExtra("refresh-needed", false);
				setResult(Activity.RESULT_FIRST_USER, resultIntent);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers a launcher under a fixed key whose callback goes to onExchangeResult, then starts
	 * ExchangeShiftActivity with the entry as the "element" extra.
	 */
	private void startExchange( MobileSchedule element) {

		ActivityResultLauncher<Intent> launcher = getActivityResultRegistry().register(
				"ACTIVITY_EXCHANGE_REQ_SENT", new ActivityResultContracts.StartActivityForResult() ,
				new ActivityResultCallback<ActivityResult> () {
					@Override
					public void onActivityResult(ActivityResult result) {
						onExchangeResult( result);
					}
		});

		Intent intent = new Intent(getApplicationContext(),
				ExchangeShiftActivity.class);
		intent.putExtra("element", element);
		launcher.launch( intent );

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Passes the entry's start, end and schedule date to the base class's showTimeRange.
	 */
	private void showTimeRange(MobileSchedule element, TextView txtStart,
			TextView txtEnd) {
		showTimeRange(txtStart, element.getStartDate(), txtEnd, element.getEndDate(), element.getDate());
	}

}
