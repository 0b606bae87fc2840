/*
 * Lets an employee ask to take time from one of their time banks, either for a single day or for a
 * range of days. On creation it finds the form views, shows the single-day form and loads the
 * employee's banks on a background thread. The reply comes back to the UI thread, which fills the
 * bank chooser, the balance text and both forms. Submitting checks the visible form (recorded in
 * durationMode), builds an ApprovableBankTypeRequest, then fetches possible approvers in the
 * background and shows them in a single-choice dialog. Confirming an approver posts the request in
 * the background, and on success the activity returns to the main menu and finishes. All three
 * server replies are handled on the UI thread after their progress dialog is dismissed.
 */
package net.lanmenex;

import dialog.DialogBuilder;

import app.memo.view.CompositeBinder;
import app.memo.view.EmployeeNameBinder;
import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import net.lanmenex.common.DayPickerTool;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ValidationException;
import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.bean.timebank.BankTypeEmployee;
import net.lanmenex.common.bean.timebank.TimeBanks;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class RequestTimeCustomTimebankActivity
extends BaseActivity {
    /**
     * Fallback length of a full day, 480 minutes (8 hours). It is used when the selected bank
     * reports no day length: 0 for the day limit, or anything below 1 for full-day requests.
     */
    private static int defaultDayInMinutes = 480;
    private UserAggregation user;
    private final String logTag = this.getClass().getName();
    private EditText dateField;
    private EditText fromDateField;
    private EditText toDateField;
    private EditText durationField;
    private EditText fromDurationField;
    private EditText toDurationField;
    /**
     * A complete HH:mm value: two hour digits (00–99, not capped at 23), a colon, then minutes
     * 00–59. "07:45" matches and "07:75" does not.
     */
    private final Pattern timePattern = Pattern.compile("([0-9]){2}:[0-5]{1}[0-9]{1}");
    /**
     * The four-character prefix of a time, checked while typing: two digits, a colon, then a first
     * minute digit of 0–5, so "07:6" fails.
     */
    private final Pattern partialTimePattern = Pattern.compile("([0-9]){2}:[0-5]{1}");
    private TextInputLayout durationLayout;
    private TextInputLayout fromDurationLayout;
    private TextInputLayout toDurationLayout;
    private CheckBox completeDayCheckBox;
    private CheckBox fromCompleteDayCheckBox;
    private CheckBox toCompleteDayCheckBox;
    private SimpleDateFormat dateFormat;
    private BankTypeEmployee selectedBankType;
    private EditText noteField;
    private Button submitButton;
    /**
     * True while the single-day form is shown and false for the range form; submitCurrentForm
     * reads it to decide which form to check.
     */
    AtomicBoolean durationMode = new AtomicBoolean(true);
    /**
     * Monitor held by loadTimeBanks while it starts the background load.
     */
    private Object lock = new Object();
    /**
     * Employee code of the approver checked in the picker, or null when none is checked; it is
     * cleared each time the picker opens.
     */
    private AtomicReference selectedApproverCode = new AtomicReference<Object>(null);

    /**
     * Shows one form and hides the other, keeping durationMode in step with what is visible. Mode
     * 2 selects the date range; any other value, including the 1 used at startup, selects the
     * single day.
     */
    private void switchInputMode(int mode) {
        ViewGroup singleDayForm = (ViewGroup)this.findViewById(R.id.timebank_single_day_form);
        ViewGroup rangeForm = (ViewGroup)this.findViewById(R.id.timebank_range_form);
        switch (mode) {
            default: {
                singleDayForm.setVisibility(View.VISIBLE);
                rangeForm.setVisibility(View.GONE);
                this.durationMode.set(true);
                break;
            }
            case 2: {
                singleDayForm.setVisibility(View.GONE);
                rangeForm.setVisibility(View.VISIBLE);
                this.durationMode.set(false);
            }
        }
    }

    /**
     * Fills the fields shared by both forms: the waiting-approval state, the requester code, a
     * "Last First" name, the selected bank and, only when it is non-empty, the note. Requires user
     * and selectedBankType to be set; callers check the bank first.
     */
    private ApprovableBankTypeRequest buildRequest() {
        ApprovableBankTypeRequest approvableBankTypeRequest = new ApprovableBankTypeRequest();
        approvableBankTypeRequest.setApprovalState(ApprovalState.WAITING_APPROVAL);
        approvableBankTypeRequest.setRequesterEmployeeCode(this.user.getUser().getEmployeeCode());
        approvableBankTypeRequest.setRequesterFullName(this.user.getLastName() + " " + this.user.getFirstName());
        approvableBankTypeRequest.setBankTypeId(this.selectedBankType.getBankTypeId());
        approvableBankTypeRequest.setSelectedBankTypeEmployee(this.selectedBankType);
        if (!StringUtil.isEmpty(this.noteField.getText().toString())) {
            approvableBankTypeRequest.setRequesterNote(this.noteField.getText().toString());
        }
        return approvableBankTypeRequest;
    }

    /**
     * Builds a dialog that lists the candidate approvers as checkable rows and submits the request
     * once one is confirmed.
     */
    private void showManagerPicker(List list, ApprovableBankTypeRequest approvableBankTypeRequest) {
        DialogBuilder dialogBuilder = new DialogBuilder((Context)RequestTimeCustomTimebankActivity.this);
        dialogBuilder.setTitle(R.string.approver_required);
        View view = this.getLayoutInflater().inflate(R.layout.dialog_timebank_approver, null);
        ListView listView = (ListView)view.findViewById(R.id.timebank_approver_list);
        // 1 is ListView.CHOICE_MODE_SINGLE, so checking one row unchecks the others.
        listView.setChoiceMode(1);
        HashMap<Integer, ViewBinder> hashMap = new HashMap<Integer, ViewBinder>();
        hashMap.put(android.R.id.text1, new CompositeBinder((ViewBinder)new EmployeeNameBinder(), this.createCheckMarkTinter()));
        listView.setAdapter((ListAdapter)new FilterableSpinnerAdapter((Context)RequestTimeCustomTimebankActivity.this, list, android.R.layout.simple_list_item_checked, hashMap));
        // Clears any approver picked in an earlier dialog so an old choice is not submitted with
        // this request.
        this.selectedApproverCode.set(null);
        listView.setOnItemClickListener((adapterView, itemView, position, id) -> onManagerSelected(list, adapterView, itemView, position, id));
        dialogBuilder.setView(view);
        
        DialogInterface.OnClickListener cancelListener = (dialogInterface, n) -> ignoreClick(dialogInterface, n);
        // The positive button is created with a no-op listener. Its real listener is set below,
        // after show(), because the dialog's buttons exist only once it has been shown.
        AlertDialog alertDialog = dialogBuilder.setPositiveButton(this.getResources().getString(R.string.approver_dialog_ok).toUpperCase(), cancelListener)
                .setNegativeButton(this.getResources().getString(R.string.approver_dialog_cancel).toUpperCase(), null).create();
        alertDialog.show();
        
        // Closes the dialog only when an approver code is set. onApproverConfirmed runs either
        // way, and submitRequest shows a toast when nothing is picked, so the user can choose and
        // press again.
        View.OnClickListener okListener = v -> {
            if (!StringUtil.isEmpty((String)this.selectedApproverCode.get())) {
                alertDialog.dismiss();
            }
            onApproverConfirmed(approvableBankTypeRequest, v);
        };
        // -1 is DialogInterface.BUTTON_POSITIVE. Setting the listener on the button itself
        // replaces the dialog's default handling, which would close the dialog on any press.
        alertDialog.getButton(-1).setOnClickListener(okListener);
        alertDialog.show();
    }

    private static void ignoreClick(DialogInterface dialogInterface, int n) {
    }

    /**
     * Shows the bank's remaining time as HH:mm and adds its validity period when both the start
     * and end dates are set; a null bank hides the label. Any exception while formatting leaves
     * the previous text in place.
     */
    private void showBalance(BankTypeEmployee bankTypeEmployee) {
        TextView textView = (TextView)this.findViewById(R.id.timebank_balance);
        if (bankTypeEmployee == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            try {
                String string = Utils.getHHmmStringFromMinutes(bankTypeEmployee.getTimeInBankInMinutes());
                if (bankTypeEmployee.getPeriodStartDt() != null && bankTypeEmployee.getPeriodEndDt() != null) {
                    textView.setText((CharSequence)this.getString(R.string.timebank_request_balance_period, new Object[]{string, this.dateFormat.format(bankTypeEmployee.getPeriodStartDt()), this.dateFormat.format(bankTypeEmployee.getPeriodEndDt())}));
                } else {
                    textView.setText((CharSequence)this.getString(R.string.timebank_request_balance, new Object[]{string}));
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Handler() binds to the calling thread's looper. Since onTimeBanksFetched calls this on the
     * UI thread, form setup is deferred to a later turn of the main loop.
     */
    private void deliverTimeBanks(TimeBanks timeBanks) {
        new Handler().post(() -> onTimeBanksReady(timeBanks));
    }

    /**
     * Prepares the single-day form from the loaded banks. With no banks (a null object, or a null
     * or empty list), every input and the submit button are disabled and a message is shown;
     * otherwise the bank chooser is filled and the listeners are wired. The date defaults to today
     * in both cases.
     */
    private void setupDurationForm(TimeBanks timeBanks) {
        TextInputLayout textInputLayout = (TextInputLayout)this.findViewById(R.id.timebank_bank_choice_layout);
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)this.findViewById(R.id.timebank_bank_choice);
        TextView textView = (TextView)this.findViewById(R.id.timebank_no_bank);
        this.dateField = (EditText)this.findViewById(R.id.timebank_date);
        this.dateField.setText((CharSequence)this.dateFormat.format(Calendar.getInstance().getTime()));
        if (timeBanks == null || timeBanks.getBankTypeEmployees() == null || timeBanks.getBankTypeEmployees().isEmpty()) {
            textInputLayout.setEnabled(false);
            autoCompleteTextView.setEnabled(false);
            this.completeDayCheckBox.setEnabled(false);
            this.durationLayout.setEnabled(false);
            this.dateField.setEnabled(false);
            this.noteField.setEnabled(false);
            this.submitButton.setEnabled(false);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.timebank_request_no_bank);
        } else {
            textInputLayout.setEnabled(true);
            autoCompleteTextView.setEnabled(true);
            this.completeDayCheckBox.setEnabled(true);
            this.durationLayout.setEnabled(true);
            this.noteField.setEnabled(true);
            this.submitButton.setEnabled(true);
            this.dateField.setEnabled(true);
            textView.setVisibility(View.GONE);
            HashMap<Integer, ViewBinder> hashMap = new HashMap<Integer, ViewBinder>();
            // Picking a bank in the dropdown updates selectedBankType, the balance and the
            // full-day labels.
            autoCompleteTextView.setOnItemClickListener((adapterView, itemView, position, id) -> onBankTypeSelected(autoCompleteTextView, adapterView, itemView, position, id));
            hashMap.put(R.id.timebank_bank_name, new ViewBinder(){

                @Override
                public void bind(View view, Object object) {
                    this.bindBankTypeText(view, (BankTypeEmployee)object);
                }

                public void bindBankTypeText(View view, BankTypeEmployee bankTypeEmployee) {
                    if (view != null && bankTypeEmployee != null) {
                        TextView textView = (TextView)view;
                        textView.setText((CharSequence)bankTypeEmployee.getBankTypeName());
                    }
                }
            });
            autoCompleteTextView.setAdapter(new FilterableSpinnerAdapter((Context)RequestTimeCustomTimebankActivity.this, timeBanks.getBankTypeEmployees(), R.layout.row_timebank_bank, hashMap));
            // On first load the first bank becomes the selection; a bank already chosen is kept
            // when this runs again.
            if (this.selectedBankType == null) {
                autoCompleteTextView.setListSelection(0);
                this.selectedBankType = (BankTypeEmployee)autoCompleteTextView.getAdapter().getItem(0);
            }
            autoCompleteTextView.setText((CharSequence)this.selectedBankType.getBankTypeName(), false);
            this.showBalance(this.selectedBankType);
            autoCompleteTextView.setFreezesText(false);
            this.completeDayCheckBox.setOnCheckedChangeListener((compoundButton, bl_1) -> onFullDayToggled(compoundButton, bl_1));
            // setChecked fires onFullDayToggled, so the duration input starts disabled, with full
            // day as the default.
            this.completeDayCheckBox.setChecked(true);
            this.completeDayCheckBox.callOnClick();
            this.dateField.setOnClickListener(view -> onSingleDateClicked(view));
            this.durationField.addTextChangedListener(this.createTimeTextWatcher());
        }
        // Runs in both branches; with no bank selected, the labels fall back to the plain full-day
        // text.
        this.updateCheckboxLabels(this.selectedBankType);
    }

    /**
     * Prepares the range form: the from-date is today, the to-date is tomorrow (5 is
     * Calendar.DAY_OF_MONTH), and both halves default to full day. With no banks its inputs are
     * disabled; unlike the single-day form it shows no message and leaves the submit button alone.
     */
    private void setupDatesForm(TimeBanks timeBanks) {
        this.fromCompleteDayCheckBox.setText(this.getText(R.string.full_day));
        this.toCompleteDayCheckBox.setText(this.getText(R.string.full_day));
        Calendar calendar = Calendar.getInstance();
        this.fromDateField = (EditText)this.findViewById(R.id.timebank_from_date);
        this.fromDateField.setText((CharSequence)this.dateFormat.format(calendar.getTime()));
        calendar.add(5, 1);
        this.toDateField = (EditText)this.findViewById(R.id.timebank_to_date);
        this.toDateField.setText((CharSequence)this.dateFormat.format(calendar.getTime()));
        if (timeBanks == null || timeBanks.getBankTypeEmployees() == null || timeBanks.getBankTypeEmployees().isEmpty()) {
            this.fromCompleteDayCheckBox.setEnabled(false);
            this.toCompleteDayCheckBox.setEnabled(false);
            this.fromDurationLayout.setEnabled(false);
            this.toDurationLayout.setEnabled(false);
            this.fromDateField.setEnabled(false);
            this.toDateField.setEnabled(false);
        } else {
            this.fromCompleteDayCheckBox.setEnabled(true);
            this.toCompleteDayCheckBox.setEnabled(true);
            this.fromDurationLayout.setEnabled(true);
            this.toDurationLayout.setEnabled(true);
            this.fromDateField.setEnabled(true);
            this.toDateField.setEnabled(true);
            this.fromCompleteDayCheckBox.setOnCheckedChangeListener((compoundButton, bl_1) -> onFromFullDayToggled(compoundButton, bl_1));
            this.toCompleteDayCheckBox.setOnCheckedChangeListener((compoundButton, bl_1) -> onToFullDayToggled(compoundButton, bl_1));
            this.fromCompleteDayCheckBox.setChecked(true);
            this.fromCompleteDayCheckBox.callOnClick();
            this.toCompleteDayCheckBox.setChecked(true);
            this.toCompleteDayCheckBox.callOnClick();
            // Only the from-date picker gets EndDateAdjuster, so moving the start past the end
            // pushes the end forward; the to-date picker has no such check.
            this.fromDateField.setOnClickListener(view -> onFromDateClicked(view));
            this.toDateField.setOnClickListener(view -> onToDateClicked(view));
            this.fromDurationField.addTextChangedListener(this.createTimeTextWatcher());
            this.toDurationField.addTextChangedListener(this.createTimeTextWatcher());
        }
        this.updateCheckboxLabels(this.selectedBankType);
    }

    /**
     * Opens the shared day picker for the field, formatting with this activity's dateFormat; the
     * callback may be null.
     */
    private void openDayPicker(EditText editText, DayPickerTool.DayPrecedenceCallback dayPrecedenceCallback) {
        net.lanmenex.common.DayPickerTool.displayDayPicker(editText, this.dateFormat, dayPrecedenceCallback);
    }

    /**
     * Sets the text of all three full-day checkboxes. When the bank has a day length it is shown
     * as HH:mm, so 450 minutes gives "07:30"; a null bank or a length of 0 gives the plain label.
     */
    private void updateCheckboxLabels(BankTypeEmployee bankTypeEmployee) {
        if (bankTypeEmployee == null || bankTypeEmployee.getOneDayInMinutes() == 0L) {
            this.completeDayCheckBox.setText(R.string.full_day);
            this.fromCompleteDayCheckBox.setText(R.string.full_day);
            this.toCompleteDayCheckBox.setText(R.string.full_day);
        } else {
            String string = Utils.getHHmmStringFromMinutes(this.selectedBankType.getOneDayInMinutes());
            this.completeDayCheckBox.setText((CharSequence)this.getString(R.string.full_day_length, new Object[]{string}));
            this.fromCompleteDayCheckBox.setText((CharSequence)this.getString(R.string.full_day_length, new Object[]{string}));
            this.toCompleteDayCheckBox.setText((CharSequence)this.getString(R.string.full_day_length, new Object[]{string}));
        }
    }

    /**
     * Creates a watcher that shapes a duration field into HH:mm as the user types. Each field gets
     * its own instance, because the state below belongs to one field.
     */
    private TextWatcher createTimeTextWatcher() {
        return new TextWatcher(){
            // Set while afterTextChanged edits the text. Those edits fire the watcher again and
            // must be ignored, otherwise the watcher would recurse.
            private boolean updating;
            // deletionPending, deletePosition and forwardDelete record, in beforeTextChanged, that
            // a lone colon is being deleted and where it was, so afterTextChanged can remove a
            // neighbouring digit along with it.
            boolean deletionPending;
            int deletePosition;
            boolean forwardDelete;
            {
                this.updating = false;
                this.deletionPending = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(RequestTimeCustomTimebankActivity.this.logTag, "text=" + (Object)editable);
                if (this.updating) {
                    return;
                }
                this.updating = true;
                // Removing a colon also removes one digit. With forwardDelete set, the character
                // before the colon's old index goes; otherwise the one now at that index goes.
                // Example: "08:" with backspace after the colon gives "08", deletePosition 2 and
                // forwardDelete true, so index 1 is removed and "0" remains.
                if (this.deletionPending && this.deletePosition > 0) {
                    if (this.forwardDelete) {
                        if (this.deletePosition - 1 < editable.length()) {
                            editable.delete(this.deletePosition - 1, this.deletePosition);
                        }
                    } else if (this.deletePosition < editable.length()) {
                        editable.delete(this.deletePosition, this.deletePosition + 1);
                    }
                }
                // After two hour digits the colon is added automatically, so typing "0" then "8"
                // yields "08:".
                if (editable.length() == 2) {
                    editable.append(':');
                }
                // At length 4 the first minute digit must be 0–5, and at length 5 the whole value
                // must match; otherwise that digit becomes 0. Typing "7" after "08:" gives "08:7",
                // which fails and becomes "08:0".
                if (editable.length() == 4 ? !RequestTimeCustomTimebankActivity.this.partialTimePattern.matcher((CharSequence)editable).matches() : editable.length() == 5 && !RequestTimeCustomTimebankActivity.this.timePattern.matcher((CharSequence)editable).matches()) {
                    editable.replace(3, 4, (CharSequence)"0");
                }
                this.updating = false;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (this.updating) {
                    return;
                }
                Log.d(RequestTimeCustomTimebankActivity.this.logTag, "char=" + (Object)charSequence + " start=" + start + " count=" + count + " after=" + after);
                int selectionStart = Selection.getSelectionStart(charSequence);
                int selectionEnd = Selection.getSelectionEnd(charSequence);
                // Only a single-character deletion of a colon, with no selected range, counts; any
                // other change clears the pending deletion.
                if (charSequence.length() > 1 && count == 1 && after == 0 && charSequence.charAt(start) == ':' && selectionStart == selectionEnd) {
                    this.deletionPending = true;
                    this.deletePosition = start;
                    // forwardDelete is set when the cursor sits just after the colon, which is
                    // where it is for a backspace over it.
                    if (selectionStart == start + 1) {
                        this.forwardDelete = true;
                    } else {
                        this.forwardDelete = false;
                    }
                } else {
                    this.deletionPending = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        };
    }

    /**
     * Called after the list has toggled the clicked row, so the row's checked state is the new
     * one: a checked row stores that employee's code and an unchecked row clears it. Views other
     * than CheckedTextView are ignored, and an exception leaves the previous value.
     */
    private void onManagerSelected(List list, AdapterView adapterView, View view, int position, long id) {
        if (view instanceof CheckedTextView) {
            CheckedTextView checkedTextView = (CheckedTextView)view;
            try {
                if (checkedTextView.isChecked()) {
                    this.selectedApproverCode.set(((Employee)list.get(position)).getCodeEmploye());
                } else {
                    this.selectedApproverCode.set(null);
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Passes the current picker selection, which may be null, to submitRequest, which does the
     * checks.
     */
    private void onApproverConfirmed(ApprovableBankTypeRequest approvableBankTypeRequest, View view) {
        String selectedCode = (String)this.selectedApproverCode.get();
        this.submitRequest(selectedCode, approvableBankTypeRequest);
    }

    /**
     * The single-day form runs first; it sets selectedBankType, which the range form's labels then
     * read.
     */
    private void onTimeBanksReady(TimeBanks timeBanks) {
        this.setupDurationForm(timeBanks);
        this.setupDatesForm(timeBanks);
    }

    /**
     * Stores the picked bank and refreshes its name, balance and full-day labels. If the picked
     * item is null, selectedBankType becomes null before toString throws, and the catch resets the
     * labels to the plain full-day text.
     */
    private void onBankTypeSelected(AutoCompleteTextView view, AdapterView adapterView, View view2, int position, long id) {
        try {
            BankTypeEmployee bankTypeEmployee = (BankTypeEmployee) adapterView.getItemAtPosition(position);
            this.selectedBankType = bankTypeEmployee;
            Log.d(this.logTag, " clicked on " + bankTypeEmployee.toString());
            view.setText((CharSequence)bankTypeEmployee.getBankTypeName(), false);
            this.showBalance(bankTypeEmployee);
            this.updateCheckboxLabels(this.selectedBankType);
        }
        catch (NullPointerException nullPointerException) {
            this.updateCheckboxLabels(this.selectedBankType);
        }
    }

    /**
     * A full day makes the typed duration irrelevant, so the duration input is disabled while the
     * box is checked.
     */
    private void onFullDayToggled(CompoundButton button, boolean checked) {
        if (checked) {
            this.durationLayout.setEnabled(false);
        } else {
            this.durationLayout.setEnabled(true);
        }
    }

    private void onSingleDateClicked(View v) {
        openDayPicker(this.dateField, null);
    }

    /**
     * Same rule as onFullDayToggled, applied to the start of a range.
     */
    private void onFromFullDayToggled(CompoundButton button, boolean checked) {
        if (checked) {
            this.fromDurationLayout.setEnabled(false);
        } else {
            this.fromDurationLayout.setEnabled(true);
        }
    }

    /**
     * Same rule as onFullDayToggled, applied to the end of a range.
     */
    private void onToFullDayToggled(CompoundButton button, boolean checked) {
        if (checked) {
            this.toDurationLayout.setEnabled(false);
        } else {
            this.toDurationLayout.setEnabled(true);
        }
    }

    private void onFromDateClicked(View v) {
        openDayPicker(this.fromDateField, new EndDateAdjuster());
    }

    private void onToDateClicked(View v) {
        openDayPicker(this.toDateField, null);
    }

    private void onSubmitClicked(View v) {
        this.submitCurrentForm();
    }

    /**
     * Handles the approvers reply on the UI thread, dismissing the progress dialog first even if
     * the activity is finishing. A 200 success reply with a non-empty list is sorted by name in
     * place and shown in the picker; an empty or null list gives a toast. A failure flag appends
     * the server message when it can. Any other status, or no reply at all, goes to
     * logAndShowError, with code 0 and empty text when the reply is null.
     */
    private void onManagersLoaded(AlertDialog alertDialog, ServerResponseJson serverResponseJson, ApprovableBankTypeRequest approvableBankTypeRequest) {
        this.dismissDialog(alertDialog);
        if (this.isFinishing()) {
            return;
        }
        if (serverResponseJson != null && serverResponseJson.getHttpCode() == 200) {
            if (serverResponseJson.isSuccess()) {
                Log.d(this.logTag, "success: " + ((JSonResult)serverResponseJson.getPayLoad()).getData());
                if (((JSonResult)serverResponseJson.getPayLoad()).getData() == null || ((List)((JSonResult)serverResponseJson.getPayLoad()).getData()).size() == 0) {
                    Toast.makeText(this.getBaseContext(), R.string.timebank_request_no_approver, Toast.LENGTH_SHORT).show();
                } else {
                    Collections.sort((List)((JSonResult)serverResponseJson.getPayLoad()).getData(), this.getEmployeeNameComparator());
                    this.showManagerPicker((List)((JSonResult)serverResponseJson.getPayLoad()).getData(), approvableBankTypeRequest);
                }
            } else {
                Log.e(this.logTag, "failure :" + serverResponseJson.getHtml());
                String message = this.getResources().getString(R.string.error_getting_approvers);
                try {
                    message = message.concat(" ").concat(serverResponseJson.getMessage());
                }
                catch (Exception exception) {}
                Toast.makeText(this.getBaseContext(), (CharSequence)message, Toast.LENGTH_LONG).show();
            }
        } else {
            this.logAndShowError("get managers for timebank ", serverResponseJson != null ? serverResponseJson.getHttpCode() : 0, serverResponseJson == null ? "" : serverResponseJson.getHtml());
        }
    }

    /**
     * Runs on a background thread. It blocks on the "listManagers/" call, sending a JSON body that
     * names the REQUEST_BANK_TYPE memo type, then hands the reply, possibly null, to the UI
     * thread.
     */
    private void fetchManagers(AlertDialog alertDialog, ApprovableBankTypeRequest approvableBankTypeRequest) {
        ManagersCallback managersCallback = new ManagersCallback(this);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("listManagers");
        stringBuilder.append("/");
        String string = "{\"memoType\":\"" + String.valueOf(MemoInformationType.REQUEST_BANK_TYPE) + "\"}";
        ServerResponseJson serverResponseJson = this.exchangeWithServerRaw(ConnectionParam.TimeoutType.READ, stringBuilder.toString(), managersCallback, string, true);
        this.runOnUiThread(() -> onManagersLoaded(alertDialog, serverResponseJson, approvableBankTypeRequest));
    }

    /**
     * Background half of the bank load: it blocks on "getTimebank/" with no body and posts the
     * reply to onTimeBanksFetched on the UI thread.
     */
    private void fetchTimeBanks(AlertDialog alertDialog) {
        TimeBanksCallback timeBanksCallback = new TimeBanksCallback(this);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("getTimebank");
        stringBuilder.append("/");
        ServerResponseJson serverResponseJson = this.exchangeWithServer(ConnectionParam.TimeoutType.READ, stringBuilder.toString(), timeBanksCallback, null);
        this.runOnUiThread(() -> onTimeBanksFetched(alertDialog, serverResponseJson));
    }

    /**
     * UI half of the bank load. The TimeBanks payload of a 200 success reply, which may be null,
     * goes to deliverTimeBanks. A failure flag or a null reply gives a generic toast, and any
     * other status code is logged and shown.
     */
    private void onTimeBanksFetched(AlertDialog alertDialog, ServerResponseJson serverResponseJson) {
        this.dismissDialog(alertDialog);
        if (this.isFinishing()) {
            return;
        }
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, which loadTimeBanks set for the
        // length of the load.
        this.getWindow().clearFlags(128);
        if (serverResponseJson != null && serverResponseJson.getHttpCode() == 200) {
            if (serverResponseJson.isSuccess()) {
                Log.d(this.logTag, serverResponseJson.getHtml());
                this.deliverTimeBanks((TimeBanks)((JSonResult)serverResponseJson.getPayLoad()).getData());
            } else {
                Toast.makeText(this.getApplicationContext(), R.string.error_operation_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (serverResponseJson != null) {
            this.logAndShowError("timebank retrieval", serverResponseJson.getHttpCode(), serverResponseJson.getHtml());
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.error_operation_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * UI half of the submission. It first clears the keep-screen-on flag that submitRequest set,
     * through the activity held by the weak reference. On success it shows a toast, opens the main
     * menu and finishes that activity. A failure flag shows the server message appended when
     * available, and any other outcome is logged and shown.
     */
    private void onRequestSent(AlertDialog alertDialog, WeakReference requester, ServerResponseJson serverResponseJson) {
        this.dismissDialog(alertDialog);
        if (this.isFinishing()) {
            return;
        }
        ((Activity)requester.get()).getWindow().clearFlags(128);
        if (serverResponseJson != null && serverResponseJson.getHttpCode() == 200) {
            if (serverResponseJson.isSuccess()) {
                ((JSonResult)serverResponseJson.getPayLoad()).getData();
                Toast.makeText(this.getBaseContext(), R.string.timebank_request_sent, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this.getApplicationContext(), D23MainMenuActivity.class);
                this.startActivity(intent);
                ((Activity)requester.get()).finish();
                Log.d(this.logTag, "success: " + ((JSonResult)serverResponseJson.getPayLoad()).getData());
            } else {
                String message = this.getResources().getString(R.string.error_operation_failed);
                try {
                    message = message.concat(" ").concat(serverResponseJson.getMessage());
                }
                catch (Exception exception) {
                    // empty catch block
                }
                Toast.makeText(this.getBaseContext(), (CharSequence)message, Toast.LENGTH_LONG).show();
            }
        } else {
            this.logAndShowError("post timebank request ", serverResponseJson != null ? serverResponseJson.getHttpCode() : 0, serverResponseJson == null ? "" : serverResponseJson.getHtml());
        }
    }

    /**
     * Background half of the submission: it blocks on "sendBankTypeRequest/" with the write
     * timeout and the request as the body, then posts the reply to onRequestSent.
     */
    private void sendRequest(ApprovableBankTypeRequest approvableBankTypeRequest, AlertDialog alertDialog, WeakReference requester) {
        Log.d(this.logTag, "processing new custom timebank request" + approvableBankTypeRequest);
        SendRequestCallback sendRequestCallback = new SendRequestCallback(this);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("sendBankTypeRequest");
        stringBuilder.append("/");
        ServerResponseJson serverResponseJson = this.exchangeWithServer(ConnectionParam.TimeoutType.WRITE, stringBuilder.toString(), sendRequestCallback, approvableBankTypeRequest);
        this.runOnUiThread(() -> onRequestSent(alertDialog, requester, serverResponseJson));
    }

    /**
     * Maps the bottom navigation items to input modes; returning false for any other item leaves
     * it unhandled.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        menuItem.setChecked(true);
        int id_ = menuItem.getItemId();
        if (id_ == R.id.timebank_nav_single_day) {
            switchInputMode(1);
            return true;
        }
        if (id_ == R.id.timebank_nav_range) {
            switchInputMode(2);
            return true;
        }
        return false;
    }

    /**
     * Parses with the user-locale format first. On failure it retries the same "dd MMMM yyyy"
     * pattern in another language, English when the display language name starts with "fr" and
     * French otherwise, so month names in either language parse. The fallback's ParseException
     * propagates to the caller.
     */
    private Date parseDate(String dateText) throws ParseException {
        try {
            return this.dateFormat.parse(dateText);
        }
        catch (ParseException e) {
            Locale fallback = Locale.FRENCH;
            String lang = this.getResources().getConfiguration().locale.getDisplayLanguage();
            if (lang.startsWith("fr")) {
                fallback = Locale.ENGLISH;
            }
            SimpleDateFormat fallbackFormat = new SimpleDateFormat("dd MMMM yyyy", fallback);
            return fallbackFormat.parse(dateText);
        }
    }

    /**
     * Shows a cancellable progress dialog and runs fetchManagers on a new single-thread executor.
     * shutdown lets the queued task finish, after which the thread ends.
     */
    private synchronized void requestManagers(ApprovableBankTypeRequest approvableBankTypeRequest) {
        Log.d(this.logTag, "getting Managers");
        AlertDialog alertDialog = this.createProgressDialogWithCancel(R.string.timebank_request_loading_approvers, false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchManagers(alertDialog, approvableBankTypeRequest));
        executor.shutdown();
    }

    /**
     * Keeps the screen on, shows a progress dialog and starts fetchTimeBanks on its own thread.
     * The lock serialises callers only while the task is being queued, not while it runs.
     */
    private void loadTimeBanks() {
        Log.d(this.logTag, "timebank retrieval");
        Object object = this.lock;
        synchronized (object) {
            Log.d(this.logTag, "getting timebank");
            this.getWindow().addFlags(128);
            AlertDialog alertDialog = this.createProgressDialog(R.string.timebank_request_loading_banks);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> fetchTimeBanks(alertDialog));
            executor.shutdown();
        }
    }

    /**
     * Last check before sending: an approver code must be set and the request must be present;
     * otherwise a toast is shown and nothing is sent. The activity goes to the background task
     * wrapped in a WeakReference, which onRequestSent uses to clear the flag and finish.
     */
    private void submitRequest(String selectedApproverCode, ApprovableBankTypeRequest approvableBankTypeRequest) {
        if (StringUtil.isEmpty(selectedApproverCode)) {
            Toast.makeText(this.getBaseContext(), R.string.timebank_request_approver_not_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (approvableBankTypeRequest == null) {
            Toast.makeText(this.getBaseContext(), R.string.error_operation_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        approvableBankTypeRequest.setApproverCode(selectedApproverCode);
        WeakReference requester = new WeakReference(this);
        // Keeps the screen on while the request is in flight; onRequestSent clears the flag.
        this.getWindow().addFlags(128);
        Log.d(this.logTag, "saving timebank request");
        AlertDialog alertDialog = this.createProgressDialog(R.string.timebank_request_sending);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> sendRequest(approvableBankTypeRequest, alertDialog, requester));
        executor.shutdown();
    }

    private void setupNavigation() {
        NavigationBarView navigationBarView = (NavigationBarView)this.findViewById(R.id.timebank_navigation);
        navigationBarView.setOnItemSelectedListener(this::onNavigationItemSelected);
    }

    /**
     * Requires a selected bank, then checks whichever form is visible, as recorded in
     * durationMode.
     */
    private void submitCurrentForm() {
        if (this.selectedBankType == null) {
            Toast.makeText((Context)this, R.string.timebank_request_no_bank_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.durationMode.get()) {
            this.submitSingleDay();
        } else {
            this.submitMultiDay();
        }
    }

    /**
     * Checks the single-day form in order, duration then date, stopping at the first error with a
     * toast. ValidationException messages are shown as they are, and other exceptions map to a
     * generic invalid-duration or invalid-date message. A valid form becomes a one-day request,
     * which is sent on to approver selection.
     */
    private void submitSingleDay() {
        long durationMinutes;
        try {
            durationMinutes = parseDurationMinutes(this.completeDayCheckBox.isChecked(), this.durationField.getText().toString());
        }
        catch (ValidationException validationException) {
            Toast.makeText((Context)this, (CharSequence)validationException.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        catch (Exception exception) {
            Toast.makeText((Context)this, R.string.timebank_request_invalid_duration, Toast.LENGTH_SHORT).show();
            return;
        }
        String string = this.dateField.getText().toString();
        Date refDate = null;
        try {
            refDate = this.parseDate(string);
            if (Utils.isDateInThePast(refDate)) {
                Toast.makeText((Context)this, R.string.timebank_request_past_date, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        catch (Exception exception) {
            Toast.makeText((Context)this, R.string.timebank_request_invalid_date, Toast.LENGTH_SHORT).show();
            return;
        }
        ApprovableBankTypeRequest approvableBankTypeRequest = this.buildRequest();
        approvableBankTypeRequest.setMultipleDays(false);
        approvableBankTypeRequest.setValueInMinutes(durationMinutes);
        approvableBankTypeRequest.setRefDate(refDate);
        if (this.completeDayCheckBox.isChecked()) {
            approvableBankTypeRequest.setCompleteDay(true);
        } else {
            approvableBankTypeRequest.setCompleteDay(false);
        }
        this.requestManagers(approvableBankTypeRequest);
    }

    /**
     * Checks the range form: both half-day durations, then that the from-date is not in the past,
     * then that the to-date is not before it and not on the same day. The request stores both
     * dates, both full-day flags and both minute values, then goes on to approver selection.
     */
    private void submitMultiDay() {
        Date toDate;
        long fromMinutes;
        try {
            fromMinutes = this.parseDurationMinutes(this.fromCompleteDayCheckBox.isChecked(), this.fromDurationField.getText().toString());
        }
        catch (ValidationException validationException) {
            Toast.makeText((Context)this, (CharSequence)validationException.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        catch (Exception exception) {
            Toast.makeText((Context)this, R.string.timebank_request_invalid_duration, Toast.LENGTH_SHORT).show();
            return;
        }
        long toMinutes;
        try {
            toMinutes = this.parseDurationMinutes(this.toCompleteDayCheckBox.isChecked(), this.toDurationField.getText().toString());
        }
        catch (ValidationException validationException) {
            Toast.makeText((Context)this, (CharSequence)validationException.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        catch (Exception exception) {
            Toast.makeText((Context)this, R.string.timebank_request_invalid_duration, Toast.LENGTH_SHORT).show();
            return;
        }
        String fromStr = this.fromDateField.getText().toString();
        Date fromDate = null;
        try {
            fromDate = this.parseDate(fromStr);
            if (Utils.isDateInThePast(fromDate)) {
                Toast.makeText((Context)this, R.string.timebank_request_past_date, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        catch (Exception exception) {
            Toast.makeText((Context)this, R.string.timebank_request_invalid_date, Toast.LENGTH_SHORT).show();
            return;
        }
        String toStr = this.toDateField.getText().toString();
        toDate = null;
        try {
            toDate = this.parseDate(toStr);
            if (toDate.getTime() < fromDate.getTime()) {
                Toast.makeText((Context)this, R.string.timebank_request_end_before_start, Toast.LENGTH_SHORT).show();
                return;
            }
            // A range whose two ends fall on the same day is rejected here.
            if (Utils.sameDates(toDate, fromDate)) {
                Toast.makeText((Context)this, R.string.timebank_request_past_date, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        catch (Exception exception) {
            Toast.makeText((Context)this, R.string.timebank_request_invalid_date, Toast.LENGTH_SHORT).show();
            return;
        }
        ApprovableBankTypeRequest approvableBankTypeRequest = this.buildRequest();
        approvableBankTypeRequest.setMultipleDays(true);
        approvableBankTypeRequest.setFromDate(fromDate);
        approvableBankTypeRequest.setToDate(toDate);
        if (this.fromCompleteDayCheckBox.isChecked()) {
            approvableBankTypeRequest.setFromDateCompleteDay(true);
            approvableBankTypeRequest.setFromValueInMinutes(fromMinutes);
        } else {
            approvableBankTypeRequest.setFromDateCompleteDay(false);
            approvableBankTypeRequest.setFromValueInMinutes(fromMinutes);
        }
        if (this.toCompleteDayCheckBox.isChecked()) {
            approvableBankTypeRequest.setToDateCompleteDay(true);
            approvableBankTypeRequest.setToValueInMinutes(toMinutes);
        } else {
            approvableBankTypeRequest.setToDateCompleteDay(false);
            approvableBankTypeRequest.setToValueInMinutes(toMinutes);
        }
        this.requestManagers(approvableBankTypeRequest);
    }

    /**
     * Converts one half of a form into minutes. A full day takes the bank's day length, or 480
     * when that is below 1. Otherwise the text must match HH:mm and is converted, so "01:30" gives
     * 1*60+30 = 90, which must fit within both the balance and the day length (480 when the bank's
     * is 0). A result of 0, such as "00:00", is rejected. So is any result above the balance,
     * which also covers full days. Requires selectedBankType to be non-null.
     */
    private long parseDurationMinutes(boolean completeDay, String text) throws ValidationException {
        long minutes;
        if (completeDay) {
            minutes = this.selectedBankType.getOneDayInMinutes();
            if (minutes < 1L) {
                minutes = defaultDayInMinutes;
            }
        } else if (timePattern.matcher(text).matches()) {
            minutes = Long.parseLong(text.substring(0, 2)) * 60L + Long.parseLong(text.substring(3));
            if (minutes > this.selectedBankType.getTimeInBankInMinutes()) {
                throw new ValidationException(this.getString(R.string.timebank_request_exceeds_balance));
            }
            long dayLimit = this.selectedBankType.getOneDayInMinutes() == 0L ? defaultDayInMinutes : this.selectedBankType.getOneDayInMinutes();
            if (minutes > dayLimit) {
                throw new ValidationException(this.getString(R.string.timebank_request_exceeds_day, new Object[]{text}));
            }
        } else {
            throw new ValidationException(this.getString(R.string.timebank_request_invalid_duration));
        }
        if (minutes == 0L) {
            throw new ValidationException(this.getString(R.string.timebank_request_zero_duration));
        }
        if (minutes > this.selectedBankType.getTimeInBankInMinutes()) {
            throw new ValidationException(this.getString(R.string.timebank_request_exceeds_balance));
        }
        return minutes;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_timebank_request;
    }

    /**
     * Returns result code 1 with "refresh-needed" false to the caller before the default back
     * handling runs.
     */
    @Override
    public void onBackPressed() {
        Log.d(this.logTag, "onBackPressed");
        Intent intent = new Intent();
        intent.putExtra("refresh-needed", false);
        this.setResult(1, intent);
        super.onBackPressed();
    }

    /**
     * Order matters here. dateFormat must exist before loadTimeBanks and the form setup use it,
     * and the views must be looked up before the setup code and listeners touch them. The
     * single-day form is shown first, then the banks are loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_request_custom_timebank);
        this.setupDefaultToolbar();
        // Uses the configuration's locale for month names; if that fails, the same pattern is used
        // with the default locale.
        try {
            Configuration config = this.getResources().getConfiguration();
            Locale userLocale = config.locale;
            this.dateFormat = new SimpleDateFormat("dd MMMM yyyy", userLocale);
        }
        catch (Exception e) {
            this.dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        }
        this.user = this.getUserAggregation();
        this.completeDayCheckBox = (CheckBox)this.findViewById(R.id.timebank_full_day);
        this.durationField = (EditText)this.findViewById(R.id.timebank_duration);
        this.durationLayout = (TextInputLayout)this.findViewById(R.id.timebank_duration_layout);
        this.fromCompleteDayCheckBox = (CheckBox)this.findViewById(R.id.timebank_from_full_day);
        this.toCompleteDayCheckBox = (CheckBox)this.findViewById(R.id.timebank_to_full_day);
        this.fromDurationField = (EditText)this.findViewById(R.id.timebank_from_duration);
        this.toDurationField = (EditText)this.findViewById(R.id.timebank_to_duration);
        this.fromDurationLayout = (TextInputLayout)this.findViewById(R.id.timebank_from_duration_layout);
        this.toDurationLayout = (TextInputLayout)this.findViewById(R.id.timebank_to_duration_layout);
        this.fromDateField = (EditText)this.findViewById(R.id.timebank_from_date);
        this.toDateField = (EditText)this.findViewById(R.id.timebank_to_date);
        this.noteField = (EditText)this.findViewById(R.id.timebank_note);
        this.submitButton = (Button)this.findViewById(R.id.timebank_submit);
        this.submitButton.setOnClickListener(v -> this.onSubmitClicked(v));
        this.setupNavigation();
        this.switchInputMode(1);
        this.loadTimeBanks();
    }

    /**
     * Sets the same result as onBackPressed for the toolbar's up action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(this.logTag, "onOptionsItemSelected : up to parent activity ");
        Intent intent = new Intent();
        intent.putExtra("refresh-needed", false);
        this.setResult(1, intent);
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Day picker callback for the from-date. When the chosen start falls after the current end,
     * the end moves to the day after the start, so a start picked three days after the end gives
     * an end one day after the start. A parse error leaves the end date as it is.
     */
    class EndDateAdjuster
    implements DayPickerTool.DayPrecedenceCallback {
        EndDateAdjuster() {
        }

        @Override
        public void verifyPrecedence(EditText dateField, Date fromDate) {
            try {
                EditText fromDate_field = (EditText)RequestTimeCustomTimebankActivity.this.findViewById(R.id.timebank_from_date);
                // Acts only when the field being set is the from-date field.
                if (dateField.getId() == fromDate_field.getId()) {
                    EditText toDate_field = (EditText)RequestTimeCustomTimebankActivity.this.findViewById(R.id.timebank_to_date);
                    String toDateStr = toDate_field.getText().toString();
                    Date toDate = RequestTimeCustomTimebankActivity.this.parseDate(toDateStr);
                    if (fromDate.after(toDate)) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(fromDate);
                        cal.add(5, 1);
                        toDate_field.setText((CharSequence)RequestTimeCustomTimebankActivity.this.dateFormat.format(cal.getTime()));
                    }
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }
}
