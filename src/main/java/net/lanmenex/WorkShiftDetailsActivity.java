/*
 * Detail screen for a work-shift or shift-exchange memo. It reads the shift and its memo
 * aggregation from the launching intent and renders the shift's fields. While the shift is neither
 * approved nor rejected, it offers approve and reject buttons, and it returns a refresh-needed
 * flag to the memo list. onCreate sets up the date formats and schedule binder, then calls
 * updateActionButtons, populateDetails, loadTodaySchedule (undecided shifts only) and
 * markUnseenMessagesAsSeen in that order. Each server call runs on a fresh single-thread executor
 * and posts its outcome back with runOnUiThread, where the dialog is dismissed and the view is
 * rebuilt or the activity finishes.
 */
package net.lanmenex;

import app.memo.view.ScheduleItemBinder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.EmployeeMinInfo;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoContentWorkShift;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;
import net.lanmenex.common.bean.memo.MemoEmployeeStatusType;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class WorkShiftDetailsActivity extends DetailsBaseActivity {

    private final String logTag = getClass().getName();
    /**
     * Shift read from the "element" extra; onScheduleLoaded later fills in its schedules before
     * the view is rebuilt.
     */
    private MemoContentWorkShift workShift;
    /**
     * "d MMMM yyyy" in the configuration locale; set in onCreate before the first populateDetails
     * call, which needs it.
     */
    private SimpleDateFormat displayDateFormat;
    /**
     * Aggregation read from the "memoData" extra; it supplies the memo id, its type, the sender
     * and the recipient statuses.
     */
    private MemoAggregation memoAggregation;
    /**
     * Held by populateDetails so that two rebuilds of the details layout cannot interleave.
     */
    private Object memoLock = new Object();
    /**
     * Held only while loadTodaySchedule sets up the dialog and starts the task, not during the
     * fetch itself.
     */
    private Object scheduleLock = new Object();

    /**
     * Returns null for a null or empty list, so callers must check before adding the result.
     * Otherwise it builds one titled container holding one row per schedule, formatted as date,
     * start and end; "???" is passed to formatDay as the placeholder.
     */
    private View createSchedulesView(CharSequence label, List<MobileSchedule> schedules){
        if (schedules == null || schedules.isEmpty()) return null;
        View schedulesView = getLayoutInflater().inflate(R.layout.day_schedules, null);
        TextView viewTitle = (TextView) schedulesView.findViewById(R.id.schedule_title);
        viewTitle.setText(label);
        LinearLayout layoutContainer = (LinearLayout) schedulesView.findViewById(R.id.schedule_container);
        for(MobileSchedule schedule : schedules){
            View scheduleView = getLayoutInflater().inflate(R.layout.day_schedule, null);
            TextView viewRow = (TextView) scheduleView.findViewById(R.id.schedule_row);
            String scheduleStarts   = getScheduleBinder().formatDay(schedule.getStartDate(), schedule.getDate(), "???", getTimeFormat(), getDayTimeFormat());
            String scheduleEnds     = getScheduleBinder().formatDay(schedule.getEndDate(), schedule.getDate(), "???", getTimeFormat(), getDayTimeFormat());
            CharSequence formattedText = getString(R.string.schedule, displayDateFormat.format(schedule.getDate()), scheduleStarts, scheduleEnds);
            viewRow.setText(formattedText);
            layoutContainer.addView(viewRow);
        }
        return schedulesView;
    }
    /**
     * Runs on a background thread. It sends a SEEN status only when no status of any type is
     * recorded yet for the current employee code.
     */
    private void markMemoSeen(MemoAggregation aggregation) {
        try{
            List<MemoEmployeeStatus> recipientsStatusList = aggregation.getRecipientStatusList();
            String username = getUserAggregation().getUser().getEmployeeCode();
            for(MemoEmployeeStatus status : recipientsStatusList){
                // Any existing entry for this employee stops the method, so opening the same memo
                // again sends nothing.
                if(username.equals(status.getEmployeeCode())){
                    Log.d(logTag, "message has been seen before no need to send SEEN status for:"+aggregation.getMemoInformation().getId());
                    return; // looks like memo has previously been seen
                }
            }
            MemoEmployeeStatus employeeStatus = new MemoEmployeeStatus();
            employeeStatus.setEmployeeCode(username);
            employeeStatus.setMemoId(aggregation.getMemoInformation().getId());
            // The status carries the current device time.
            employeeStatus.setStatusDate(Calendar.getInstance().getTime());
            employeeStatus.setMemoEmployeeStatusType(MemoEmployeeStatusType.SEEN);
            List<MemoEmployeeStatus> memoStatuses = new ArrayList<>(1);
            memoStatuses.add(employeeStatus);
            Log.d(logTag, "memo is unseen"+ memoStatuses);

            MemoStatusResponseType memoStatusResponseType = new MemoStatusResponseType();
            StringBuilder action = new StringBuilder("saveMemoStatus").append("/");
            // Posts a one-element status list to "saveMemoStatus/"; the answer is not used.
            exchangeWithServer(ConnectionParam.TimeoutType.WRITE, action.toString(), memoStatusResponseType ,memoStatuses );
        }catch(Exception e){

        }
    }

    // type descriptions of the server answers
    private final class MemoStatusResponseType extends TypeToken<JSonResult<Object>> {
    }

    /**
     * Gson needs a concrete TypeToken subclass to keep the nested generic type
     * List<MobileSchedule> inside JSonResult.
     */
    private final class ScheduleListType extends TypeToken<JSonResult<List<MobileSchedule>>> {
    }

    private final class ShiftApprovalResponseType extends TypeToken<JSonResult<Object>> {
    }

    private final class ShiftExchangeResponseType  extends TypeToken<JSonResult<Object>> {
    }

    /**
     * Fire-and-forget: nothing reports back to the UI, and markMemoSeen keeps its own failures to
     * itself.
     */
    protected void markUnseenMessagesAsSeen(MemoAggregation aggregation) {
        Log.d(logTag, "change status of unseen plain messages");
        // calling back-end can be long just update status using another thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> markMemoSeen(aggregation));
        executor.shutdown();
    }

    /**
     * Rebuilds the whole details layout from scratch, which is why onScheduleLoaded can call it
     * again without duplicating rows. The rows appear in this order: status, unit, job, shift time
     * range, requester (exchange memos only), note, weekly hours, day schedules, then a spacer.
     */
    protected void populateDetails(MemoContentWorkShift shift, MemoAggregation aggregation) {
        synchronized (memoLock) {
            LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.memo_card_details);
            // Removing the old children first makes the method repeatable.
            detailsLayout.removeAllViews();

            View headerRow = createStateView(getResources().getText(R.string.title_status), shift.getApprovalState());
            detailsLayout.addView(headerRow);

            if (!StringUtil.isEmpty(shift.getUnitLabel()))
                detailsLayout.addView(createFieldView(R.string.unit_label, shift.getUnitLabel()));
            if (!StringUtil.isEmpty(shift.getJobLabel()))
                detailsLayout.addView(createFieldView(R.string.job_label, shift.getJobLabel()));

            TextView eventDate = (TextView) findViewById(R.id.memo_date);
            // With no event date the date view is hidden rather than left empty.
            if(shift.getEventDate() != null){
                eventDate.setText( displayDateFormat.format(shift.getEventDate()));
            }else{
                eventDate.setVisibility(View.GONE);
            }

            View shiftRow = createShiftRow(shift);
            detailsLayout.addView(shiftRow);

            // Only shift-exchange memos show whose behalf the request is on.
            if(aggregation.getMemoInformation().getMemoInformationType() == MemoInformationType.WORK_SHIFT_EXCHANGE){
                detailsLayout.addView(createFieldView(R.string.for_employie , shift.getRequesterName() ));
            }

            if (!StringUtil.isEmpty(shift.getNote()))
                detailsLayout.addView(createFieldView(R.string.notes, shift.getNote()));

            TextView senderName = (TextView) findViewById(R.id.memo_sender_name);
            senderName.setText(aggregation.getMemoInformation().getFromEmployeFullName());

            // Formats the weekly total as hh:mm. For example, 2535 minutes gives 42 hours and 15
            // minutes, so "42:15 hours", and 7 minutes gives "00:07 hours". Hours of 100 or more
            // are printed in full.
            StringBuilder timeSummary = new StringBuilder();
            long h = wholeHours(shift.getCurrentWeekSchedulesInMin(), 60);
            if(h < 10) timeSummary.append("0");
            timeSummary.append(h).append(":");
            // remainderMinutes returns a double such as 15.0, so it is cast back to long before
            // padding.
            long min = (long) remainderMinutes(shift.getCurrentWeekSchedulesInMin(),60);
            if(min <10) timeSummary.append("0");
            timeSummary.append(min).append(" ").append(getText(R.string.hours));
            detailsLayout.addView( createFieldView(R.string.week_schedules, timeSummary.toString()) );

            // The null/empty check matches createSchedulesView, so a null view is never added
            // here.
            if(shift.getSchedules() != null && ! shift.getSchedules().isEmpty()){
                View dayScheduleView  = createSchedulesView(getText(R.string.day_schedule), shift.getSchedules());
                detailsLayout.addView(dayScheduleView);
            }

            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.bottom_bar);
            // The spacer is as tall as the bottom bar, so it only matters while the bar is shown.
            // During the first call from onCreate the bar has not been laid out, so getHeight() is
            // 0. The rebuild after a schedule load uses the measured height.
            if(rootLayout.getVisibility() == View.VISIBLE){
                ViewGroup.LayoutParams spaceLayout = new ViewGroup.LayoutParams(15,rootLayout.getHeight());
                Space space = new Space(detailsLayout.getContext());
                space.setLayoutParams(spaceLayout);
                detailsLayout.addView(space);
            }

        }
    }
    /**
     * Keeps the screen on and shows a dialog; onScheduleLoaded dismisses the dialog and, unless
     * the activity is finishing, clears the flag.
     */
    protected void loadTodaySchedule(String employeCode, Date date) {
        synchronized (scheduleLock) {
            Log.d(logTag, "getting today schedule");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AlertDialog myLmpInitProgressDialog = createProgressDialog(R.string.schedule_browsing_in_progress);
            // calling back-end can be long just create a new thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute( () -> fetchScheduleByDate(employeCode, date, myLmpInitProgressDialog));
            executor.shutdown();
        }
    }

    /**
     * Posts an EmployeeMinInfo for the employee and date to "getEmployeeActiveScheduleByDate/"
     * with the READ timeout, then hands the result, which may be null, to the UI thread.
     */
    private void fetchScheduleByDate(String employeeCode, Date when, AlertDialog progressDialog) {
        ScheduleListType callback = new ScheduleListType();
        StringBuilder action = new StringBuilder();
        action.append("getEmployeeActiveScheduleByDate").append("/");
        Log.d(logTag, "schedule for " + action.toString());
        ServerResponseJson<List<MobileSchedule>> result = exchangeWithServer(ConnectionParam.TimeoutType.READ, action.toString(), callback, new EmployeeMinInfo(employeeCode, when));
        runOnUiThread( () -> onScheduleLoaded(progressDialog, result));

    }

    private void onScheduleLoaded(AlertDialog progressDialog, ServerResponseJson<List<MobileSchedule>> result) {
        // The dialog is dismissed before the isFinishing check, so it is closed even when the
        // activity is going away.
        dismissDialog(progressDialog);
        if (isFinishing()) return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Success needs all three conditions: a non-null result, HTTP 200 and a successful
        // payload. Anything else shows the failure toast.
        if (result != null && result.getHttpCode() == 200 && result.isSuccess()) {
            JSonResult<List<MobileSchedule>> srvResult = result.getPayLoad();
            // fill details of work shift
            workShift.setSchedules(srvResult.getData());
            // Stores the schedules into workShift and rebuilds the whole view, so the day-schedule
            // section appears.
            populateDetails(workShift, memoAggregation);
        } else {
            Toast.makeText(getApplicationContext(), R.string.schedule_failed, Toast.LENGTH_LONG).show();
        }

    }

    private void dismissApprovalLoading(AlertDialog progressDialog) {
        dismissDialog(progressDialog);
    }

    /**
     * Takes away the remainder before dividing, which gives the same result as integer division.
     * For example, 125 minutes at 60 per hour gives (125 - 5) / 60 = 2.
     */
    protected long wholeHours(long minutes, long minutesPerHour) {
        long remainderMinutes = minutes % minutesPerHour;
        return (minutes - remainderMinutes) / minutesPerHour;
    }
    /**
     * Because the remainder is whole, rounding to two places leaves it unchanged. For example, 125
     * at 60 per hour gives 5.0.
     */
    protected double remainderMinutes(long minutes, long minutesPerHour) {
        long remainderMinutes = minutes % minutesPerHour;
        return roundTo(remainderMinutes, 2);
    }

    /**
     * Shared by both approval and exchange reactions. Success sends the memo list a refresh
     * request and closes this screen. An HTTP 200 answer that reports failure shows a toast. Any
     * other outcome goes to logAndShowError.
     */
    protected void onMemoActionResult(ServerResponseJson<Object> result, long id) {
        if (result != null && result.getHttpCode() == 200) {
            if (result.isSuccess()) {
                Object srvResult = result.getPayLoad().getData();
                Log.d(logTag, "success: " + result.getPayLoad().getData());
                // go back to memo list
                Intent startIntent = new Intent(getApplicationContext(), MemoMessagesActivity.class);
                // Result code 1 is also used by the back and up paths with refresh-needed false,
                // so the parent must read this extra to tell them apart.
                startIntent.putExtra("refresh-needed", true);
                setResult(1, startIntent);
                finish();
            } else {
                Log.e(logTag, "failure :" + result.getHtml());
                String failMessage = getResources().getString(R.string.failed_to_perform_operation);
                try{
                    // If getMessage() returns null, concat throws, and the generic failure text is
                    // shown on its own.
                    failMessage = failMessage.concat(" ").concat(result.getMessage());
                }catch (Exception e) {
                    // ignore
                }
                Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            // A null result is reported as status 0 with empty HTML.
            logAndShowError("memo action for memo " + id, (result == null) ? 0 : result.getHttpCode(), (result == null) ? "" : result.getHtml());
        }

    }

    /**
     * Handles plain work-shift applications; the request runs on its own executor while the
     * progress dialog is shown.
     */
    protected void reactToWorkShift(ApprovalState state, MemoContentHolder<MemoContentWorkShift> holder) {
        Log.d(logTag, "reacting on a particular workshift application" + state);
        AlertDialog myLmpInitProgressDialog = createProgressDialog(R.string.memo_action_in_progress);
        // calling back-end can be long just create a new thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> sendWorkShiftReaction(holder, state, myLmpInitProgressDialog));
        executor.shutdown();
    }

    /**
     * Same flow for shift exchanges, but it uses createProgressDialogWithCancel with false instead
     * of the plain progress dialog.
     */
    protected void reactToShiftExchange(ApprovalState state, MemoContentHolder<MemoContentWorkShift> holder) {
        Log.d(logTag, "reacting on a particular workshift application" + state);
        AlertDialog myLmpInitProgressDialog = createProgressDialogWithCancel(R.string.memo_action_in_progress,false);
        // calling back-end can be long just create a new thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> sendShiftExchangeReaction(holder, state, myLmpInitProgressDialog));
        executor.shutdown();
    }

    /**
     * Maps APPROVED to the accept action and REJECTED to the refuse action. The holder, with memo
     * id, aggregation and shift, is the request payload.
     */
    private void sendWorkShiftReaction(MemoContentHolder<MemoContentWorkShift> holder, ApprovalState state, AlertDialog progressDialog) {
        Log.d(logTag, "processing managers reaction on workshift application" + holder);
        // The id is read up front so that the error message can name the memo even if the result
        // is null.
        final long id = holder.getMemoRefId();
        ShiftApprovalResponseType callback = new ShiftApprovalResponseType();
        StringBuilder action = new StringBuilder();
        if (state == ApprovalState.APPROVED) {
            action.append("acceptAnApplicationToAWorkShiftRequest").append("/");
        } else if (state == ApprovalState.REJECTED) {
            action.append("refuseAnApplicationToAWorkShiftRequest").append("/");
        } else {
            // should not apply
            runOnUiThread( () -> dismissApprovalLoading(progressDialog));
            return;
        }
        ServerResponseJson<Object> result = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, action.toString(), callback, holder );
        runOnUiThread( () -> onApprovalResult(progressDialog, result, id));
    }

    /**
     * Returns silently if the activity is already finishing, because finish() or a result would
     * then be pointless.
     */
    private void onApprovalResult(AlertDialog progressDialog, ServerResponseJson<Object> result, long id) {
        dismissDialog(progressDialog);
        if (isFinishing()) return;
        onMemoActionResult(result, id);
    }

    private void dismissExchangeLoading(AlertDialog progressDialog) {
        dismissDialog(progressDialog);
    }

    /**
     * Mirrors sendWorkShiftReaction, using the approveShiftExchange and refuseShiftExchange
     * actions.
     */
    private void sendShiftExchangeReaction(MemoContentHolder<MemoContentWorkShift> holder, ApprovalState state, AlertDialog progressDialog) {
        Log.d(logTag, "processing managers reaction on workshift application" + holder);
        final long id = holder.getMemoRefId();
        ShiftExchangeResponseType callback = new ShiftExchangeResponseType();
        StringBuilder action = new StringBuilder();
        if (state == ApprovalState.APPROVED) {
            action.append("approveShiftExchange").append("/");
        } else if (state == ApprovalState.REJECTED) {
            action.append("refuseShiftExchange").append("/");
        } else {
            // should not apply
            runOnUiThread( () -> dismissExchangeLoading(progressDialog));
            return;
        }
        ServerResponseJson<Object> result = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, action.toString(), callback, holder );
        runOnUiThread( () -> onExchangeResult(progressDialog, result, id));
    }

    /**
     * Same handling as onApprovalResult, for exchange answers.
     */
    private void onExchangeResult(AlertDialog progressDialog, ServerResponseJson<Object> result, long id) {
        dismissDialog(progressDialog);
        if (isFinishing()) return;
        onMemoActionResult(result, id);
    }

    /**
     * Packs the current memo and shift into a holder and chooses the reaction by memo type. Types
     * other than WORK_SHIFT and WORK_SHIFT_EXCHANGE do nothing and show no dialog.
     */
    private void onApproveClicked(View view) {
        Log.d(logTag, "approving content of memoInfo " + memoAggregation.getMemoInformation().getId());

        MemoContentHolder<MemoContentWorkShift> holder = new MemoContentHolder<>();
        holder.setMemoRefId(memoAggregation.getMemoInformation().getId());
        holder.setMemoAggregation(memoAggregation);
        holder.setContent(workShift);

        MemoInformationType type = memoAggregation.getMemoInformation().getMemoInformationType();
        if(type == MemoInformationType.WORK_SHIFT){
            reactToWorkShift(ApprovalState.APPROVED, holder);
        }else  if(type == MemoInformationType.WORK_SHIFT_EXCHANGE) {
            reactToShiftExchange(ApprovalState.APPROVED, holder);
        }
    }

    /**
     * Mirror of onApproveClicked with REJECTED.
     */
    private void onRejectClicked(View view) {
        Log.d(logTag, "rejecting content of memoInfo " + memoAggregation.getMemoInformation().getId());

        MemoContentHolder<MemoContentWorkShift> holder = new MemoContentHolder<>();
        holder.setMemoRefId(memoAggregation.getMemoInformation().getId());
        holder.setMemoAggregation(memoAggregation);
        holder.setContent(workShift);

        MemoInformationType type = memoAggregation.getMemoInformation().getMemoInformationType();
        if(type == MemoInformationType.WORK_SHIFT) {
            reactToWorkShift(ApprovalState.REJECTED, holder);
        }else  if(type == MemoInformationType.WORK_SHIFT_EXCHANGE){
            reactToShiftExchange(ApprovalState.REJECTED, holder);
        }
    }



    /**
     * Must run after setContentView. It also runs before populateDetails, which reads the bar's
     * visibility to decide on the spacer.
     */
    private void updateActionButtons(){
        ViewGroup buttonsLayout = (ViewGroup) findViewById(R.id.bottom_bar);

        if((workShift.getApprovalState() == ApprovalState.APPROVED) || (workShift.getApprovalState() == ApprovalState.REJECTED)){
            // hide buttons if state is already approved or rejected
            buttonsLayout.setVisibility(View.GONE);
        }else{
            buttonsLayout.setVisibility(View.VISIBLE);
            View approveButton = findViewById(R.id.bt_approve);
            View rejectButton = findViewById(R.id.bt_reject);

            // When the shift start is already past, both buttons are disabled and no click
            // listeners are attached.
            if(Utils.isTimeInThePast(workShift.getStartHour())){
                // disable action buttons if shift starts in the past
                rejectButton.setEnabled(false);
                approveButton.setEnabled(false);
            }else{
                approveButton.setOnClickListener(view -> onApproveClicked(view));
                rejectButton.setOnClickListener(view -> onRejectClicked(view));
                rejectButton.setEnabled(true);
                approveButton.setEnabled(true);
            }
        }
    }

    /**
     * The time range uses no labels and goes from the shift's start hour to its end hour on the
     * event date.
     */
    private View createShiftRow(MemoContentWorkShift shift){
        return createTimeRangeView(null,shift.getStartHour(), null, shift.getEndHour(), shift.getEventDate());
    }



    /**
     * Zero or negative places return the value unchanged. Otherwise it scales by 10^n, rounds, and
     * scales back; for example, 15 with 2 places gives 1500.0, then 1500, then 15.0. A long input
     * never has a fraction, so the result always equals the input.
     */
    protected double roundTo(long valueToRound, int numberOfDecimalPlaces) {
        if(numberOfDecimalPlaces <=0) return valueToRound;
        double multipicationFactor = Math.pow(10, numberOfDecimalPlaces);
        double interestedInZeroDPs = valueToRound * multipicationFactor;
        return Math.round(interestedInZeroDPs) / multipicationFactor;
    }

    @Override
    protected int getTitleResId(){
        // Returns the exchange title only when the aggregation and its information are both
        // present and the type is WORK_SHIFT_EXCHANGE; all other cases fall back to the work-shift
        // title.
        if(memoAggregation != null && memoAggregation.getMemoInformation() != null
                && memoAggregation.getMemoInformation().getMemoInformationType() == MemoInformationType.WORK_SHIFT_EXCHANGE){
            return R.string.exchange_shift_title;
        }else {
            return R.string.work_shift_title;
        }
    }

    @Override
    /**
     * on back button pressed return to parent activity (i.e. memo list) without asking it to refresh
     */
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        // The result is set before super.onBackPressed() so that it is already in place when the
        // activity finishes.
        Intent startIntent = new Intent();
        startIntent.putExtra("refresh-needed", false);
        setResult(1, startIntent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        Log.d(logTag, "onCreate");
        // Both extras are required. If either is missing, a toast is shown and the activity
        // finishes before any layout is set.
        if (extras != null && extras.containsKey("element")) {
            workShift = (MemoContentWorkShift) extras.getSerializable("element");
            Log.d(logTag, "content " + workShift);
        } else {
            Toast.makeText(getApplicationContext(), R.string.failed_to_perform_operation, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (extras != null && extras.containsKey("memoData")) {
            memoAggregation = (MemoAggregation) extras.getSerializable("memoData");
            Log.d(logTag, "aggregation " + memoAggregation);
        } else {
            Toast.makeText(getApplicationContext(), R.string.failed_to_perform_operation, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.d(logTag, "prepare to display ");
        // The time and day-time formats use the default locale, while displayDateFormat uses the
        // configuration locale.
        String dateTimeFormat = Utils.getDefaultTimeFormat(getBaseContext());
        String dayDateTimeFormat = "d MMMM " + dateTimeFormat;
        String dayDateFormat = "d MMMM yyyy";
        displayDateFormat = new SimpleDateFormat(dayDateFormat, getResources().getConfiguration().locale);
        setTimeFormat( new SimpleDateFormat(dateTimeFormat));
        setDayTimeFormat( new SimpleDateFormat(dayDateTimeFormat));
        setScheduleBinder( new ScheduleItemBinder());

        // Must come before updateActionButtons and populateDetails, which both look up views by
        // id.
        setContentView(R.layout.work_shift_memo_details);

        updateActionButtons();
        populateDetails(workShift, memoAggregation);

        // Decided shifts skip the schedule request and keep the view without a day-schedule
        // section.
        if((workShift.getApprovalState() != ApprovalState.APPROVED) && (workShift.getApprovalState() != ApprovalState.REJECTED)) {
            loadTodaySchedule(memoAggregation.getMemoInformation().getFromEmployeCode(), workShift.getEventDate());
        }
        // Called on every opening; markMemoSeen itself skips the request when a status already
        // exists.
        markUnseenMessagesAsSeen(memoAggregation);
    }

    /**
     * return to parent activity (i.e. memo list) without asking it to refresh
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only Up, records refresh-needed false before the superclass handles
        // it.
        Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
        Intent startIntent = new Intent();
        startIntent.putExtra("refresh-needed", false);
        setResult(1, startIntent);
        return super.onOptionsItemSelected(item);
    }

}
