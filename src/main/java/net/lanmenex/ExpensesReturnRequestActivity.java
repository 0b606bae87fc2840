/*
 * Screen for creating or editing one expense request. onCreate reads an optional Expense
 * ("element") and an expense-type list from the intent extras, fills the form, and starts a
 * background fetch of timesheet info whose allowed dates set the default date and bound the date
 * picker. Editing the quantity recomputes the total as quantity times the selected type's value
 * per unit. Type and file choices come back from ExpensesTypesActivity and ExpensesFilesActivity
 * through activity-result launchers. Save and delete each run their server exchange on a
 * single-thread executor and post the outcome to the UI thread; dataChanged and filesChanged
 * decide the result and warning given on leaving.
 */
package net.lanmenex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.expenses.Expense;
import net.lanmenex.common.bean.expenses.ExpenseFile;
import net.lanmenex.common.bean.expenses.ExpenseType;
import net.lanmenex.common.bean.expenses.ExpenseWrapper;
import net.lanmenex.common.bean.timesheet.InfoForAutoTimesheet;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class ExpensesReturnRequestActivity extends ExpenseBaseActivity {

    private final String tag = this.getClass().getName();
    /**
     * Created in onCreate from the device locale with the pattern "dd MMMM yyyy"; it formats every
     * date shown in the form and is the first format parseDate tries when saving.
     */
    private DateFormat dateFormat;
    /**
     * Set once a save or delete starts; when true, leaving returns RESULT_OK with
     * "refresh-needed", otherwise RESULT_CANCELED. Atomic because deleteExpense sets it from a
     * worker thread.
     */
    private final AtomicBoolean dataChanged = new AtomicBoolean(false);
    /**
     * Set when the files screen returns OK; if no save or delete has started, leaving shows the
     * unsaved-files warning.
     */
    private final AtomicBoolean filesChanged = new AtomicBoolean(false);
    /**
     * Holds the attachment URI list: created in onCreate, passed to loadExpenseFiles for an
     * existing expense, refilled in place by onFilesResult, and read by saveWithFiles.
     */
    private ExpenseBaseActivity.OnExpenseFilesReceived fileHolder;
    /**
     * Null when creating a new expense; otherwise the expense being edited, which saveExpense
     * updates in place before sending.
     */
    private Expense currentExpense;
    /**
     * Raw list of ExpenseType taken from the extras; it may be null or empty, and then no type can
     * be chosen.
     */
    private List expenseTypes;
    private ExpenseType selectedExpenseType;
    /**
     * Null until the timesheet fetch succeeds; the first and last entries of its allowed dates are
     * used as the lower and upper date bounds.
     */
    private InfoForAutoTimesheet timesheetInfo;

    /**
     * Reads the date field back with the display format; if that fails it retries the same pattern
     * in a second language, and a failure there propagates as ParseException, which saveExpense
     * reports as an invalid date.
     */
    private Date parseDate(String dateString) throws ParseException {
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            // Fallback
            Locale locale = Locale.FRENCH;
            // When the device language's display name starts with "fr" the retry uses English,
            // otherwise French.
            if (getResources().getConfiguration().locale.getDisplayLanguage().startsWith("fr")) {
                locale = Locale.ENGLISH;
            }
            return new SimpleDateFormat("dd MMMM yyyy", locale).parse(dateString);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_expense_request;
    }

    @Override
    public void onBackPressed() {
        warnUnsavedFiles();
        Log.d(tag, "onBackPressed");
        Intent result = new Intent();
        if (dataChanged.get()) {
            setResult(RESULT_OK, result);
            result.putExtra("refresh-needed", dataChanged.get());
        } else {
            setResult(RESULT_CANCELED, result);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_expense);
        setupToolbar(true, false);

        // Both extras are optional: without "element" the screen creates a new expense, and
        // without "expenseTypes" no type can be selected.
        final Bundle receivedExtras = getIntent().getExtras();
        if (receivedExtras != null && receivedExtras.containsKey("element")) {
            currentExpense = (Expense) receivedExtras.getSerializable("element");
        }
        if (receivedExtras != null && receivedExtras.containsKey("expenseTypes")) {
            expenseTypes = receivedExtras.getParcelableArrayList("expenseTypes");
        }

        // Must exist before loadTimesheet, because setEventDate formats the date field with it
        // right away.
        dateFormat = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);

        // Fills the date field immediately and starts the timesheet fetch in the background.
        loadTimesheet(currentExpense);

        EditText amountField = findViewById(R.id.new_events_fields_quantity);
        if (currentExpense != null) {
            ((EditText) findViewById(R.id.new_events_fields_description)).setText(currentExpense.getDescription());
            // Selects the type whose id matches the expense's type id; if none matches,
            // selectedExpenseType stays null and the type field stays empty.
            if (expenseTypes != null && !expenseTypes.isEmpty()) {

                for (Iterator iterator = expenseTypes.iterator(); iterator.hasNext(); ) {
                    ExpenseType expType = (ExpenseType) iterator.next();
                    if (expType.getId() == currentExpense.getExpenseTypeId()) {
                        selectedExpenseType = expType;
                        break;
                    }
                }
            }

            // The quantity is written before the TextWatcher below is attached, so it does not
            // trigger updateAmount here; a stored 2 units shows as "2.0".
            amountField.setText(String.valueOf(currentExpense.getNbUnit()));
            EditText amountTotalField = findViewById(R.id.new_events_fields_amount);
            // A positive stored total is shown as it is; a total of zero or less is recomputed
            // from the quantity and the matched type.
            if (currentExpense.getAmount() > 0) {
                amountTotalField.setText(String.valueOf(currentExpense.getAmount()));
            } else {
                updateAmount(selectedExpenseType);
            }
            ((EditText) findViewById(R.id.new_events_fields_description_comment)).setText(currentExpense.getNote());

        } else {
            // A new expense starts with the first type in the list.
            if (expenseTypes != null && !expenseTypes.isEmpty()) {
                selectedExpenseType = (ExpenseType) expenseTypes.get(0);
            }
        }

        EditText typeField = findViewById(R.id.new_events_fields_type);
        // showExpenseType also calls updateAmount, which overwrites the total with quantity times
        // rate; the next step restores the stored positive total of an existing expense.
        showExpenseType(selectedExpenseType);
        if (currentExpense != null && currentExpense.getAmount() > 0) {
            ((EditText) findViewById(R.id.new_events_fields_amount)).setText(String.valueOf(currentExpense.getAmount()));
        }
        // The field, its layout and the layout's end icon all open the same type chooser.
        typeField.setOnClickListener(this::onTypeFieldClick);

        TextInputLayout textInputLayoutType = findViewById(R.id.new_events_fields_type_layout);
        textInputLayoutType.setOnClickListener(this::onTypeLayoutClick);
        textInputLayoutType.setEndIconOnClickListener(this::onTypeEndIconClick);

        // Each edit of the quantity recomputes the total; text that is empty or not a number
        // leaves it unchanged.
        amountField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(tag, "text=" + s);
                updateAmount(selectedExpenseType);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Button btnSubmit = findViewById(R.id.new_events_submit);
        // The button is handed on so saveExpense can disable it while a save is running.
        btnSubmit.setOnClickListener((view) -> onSubmitClick(btnSubmit, view));
        ((TextView) findViewById(R.id.new_expenses_filesTextView)).setText(getString(R.string.events_submit_files, 0));
        findViewById(R.id.new_events_files).setOnClickListener(this::onFilesClick);

        // Files are only loaded for an existing expense; a new one starts with whatever list the
        // holder gives.
        fileHolder = new ExpenseFilesCallback(this);
        if (currentExpense != null) {
            loadExpenseFiles(currentExpense, fileHolder);
        }
    }

    /**
     * The total is the quantity times the type's value per unit, computed with BigDecimal from the
     * raw text and cut at two decimals with FLOOR. Example: quantity "3" at 0.333 per unit gives
     * 0.999, shown as "0.99". The double product before it only feeds the log.
     */
    private void updateAmount(ExpenseType type) {
        // With no selected type the total is left untouched.
        if (type == null)
            return;
        EditText amountField = findViewById(R.id.new_events_fields_quantity);
        String amount = "";
        if (amountField.getText() == null) {
            amount = "";
        } else {
            amount = amountField.getText().toString().trim();
        }
        if (amount.isEmpty()) {
            return;
        }
        double valueFor;
        try {
            valueFor = Double.valueOf(amount) * type.getValuePerUnit();
            Log.d(tag, "amount before rounding" + valueFor);
            valueFor = new BigDecimal(amount).multiply(BigDecimal.valueOf(type.getValuePerUnit())).setScale(2, RoundingMode.FLOOR).doubleValue();
        } catch (NumberFormatException e) {
            return;
        }
        Log.d(tag, "amount after rounding" + valueFor);
        ((EditText) findViewById(R.id.new_events_fields_amount)).setText(String.valueOf(valueFor));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (currentExpense != null && currentExpense.getId() > 0) {
            MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "");
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            SpannableString s = new SpannableString(getString(R.string.events_delete));
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
            item.setTitle(s);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected : up to parent activity ");
        int id = item.getItemId();
        // Id 1 is the delete entry added in onCreateOptionsMenu; any other item sets the result
        // the same way onBackPressed does and is handled by the superclass.
        if (id == 1) {
            Log.d(tag, "onOptionsItemSelected : MENU_ITEM_DONE ");
            startDeleteExpense();
            return true;
        }
        warnUnsavedFiles();
        Log.d(tag, "onOptionsItemSelected : up to parent activity ");

        Intent result = new Intent();
        if (dataChanged.get()) {
            setResult(RESULT_OK, result);
            result.putExtra("refresh-needed", dataChanged.get());
        } else {
            setResult(RESULT_CANCELED, result);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a date at once from what is known, keeps the screen on and shows a progress dialog
     * while fetchTimesheet runs on a one-thread executor.
     */
    private void loadTimesheet(Expense element) {
        setEventDate(element);

        Log.d(tag, "timesheets dates for expenses retrieval");
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        androidx.appcompat.app.AlertDialog progress = createProgressDialog(R.string.progress_load_data_msg);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
                    fetchTimesheet(progress, element);
                }
        );
        // shutdown lets the queued fetch run to the end and then releases the thread; no further
        // task is accepted.
        ex.shutdown();
    }

    /**
     * Runs on the UI thread. The dialog is dismissed before the finishing check so it is closed
     * even if the activity is going away.
     */
    private void onTimesheetLoaded(androidx.appcompat.app.AlertDialog progress, ServerResponseJson jsonResult, Expense element) {
        dismissDialog(progress);
        if (isFinishing()) // activity has been destroyed.
            return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only a 200 reply marked successful is used; any other outcome leaves timesheetInfo null,
        // so the date defaults and picker bounds fall back to the current date.
        if (jsonResult != null && jsonResult.getHttpCode() == 200 && jsonResult.isSuccess()) {
            Log.d(tag, jsonResult.getHtml());
            // The payload is cast to the type TimesheetCallback declares; setEventDate then runs
            // again so a new expense's default date respects the allowed range.
            timesheetInfo = ((JSonResult<InfoForAutoTimesheet>) jsonResult.getPayLoad()).getData();
            setEventDate(element);
        }
    }

    /**
     * Runs on the worker thread: the exchange blocks there, and the reply is posted back because
     * onTimesheetLoaded touches views.
     */
    private void fetchTimesheet(androidx.appcompat.app.AlertDialog progress, Expense element) {
        TimesheetCallback callback = new TimesheetCallback(this);
        ServerResponseJson jsonResult = exchangeWithServer(ConnectionParam.TimeoutType.READ,
                "getInfoForAutoTimesheet" + "/",
                callback, null);
        runOnUiThread(() ->
                onTimesheetLoaded(progress, jsonResult, element));
    }

    /**
     * Picker bounds: the first and last allowed timesheet dates when known; otherwise, for an
     * existing expense, only that expense's own date (min equals max); otherwise from today with
     * no upper bound.
     */
    private void onDateFieldClick(EditText dateField, Expense element, View view) {
        if (timesheetInfo != null && !timesheetInfo.getAllowedDates().isEmpty()) {
            showDatePicker(dateField, timesheetInfo.getAllowedDates().get(0), timesheetInfo.getAllowedDates().get(timesheetInfo.getAllowedDates().size() - 1));
        } else if (element != null) {
            showDatePicker(dateField, currentExpense.getEventDt(), currentExpense.getEventDt());
        } else {
            showDatePicker(dateField, Calendar.getInstance().getTime(), null);
        }
    }

    /**
     * An existing expense always shows its own date. A new one shows today when today lies
     * strictly after the first and before the last allowed date, and the first allowed date
     * otherwise, for example when today is past the last one.
     */
    private void setEventDate(Expense element) {
        Date currentDate = Calendar.getInstance().getTime();
        EditText dateField = findViewById(R.id.new_events_fields_date);

        if (element != null) {
            dateField.setText(dateFormat.format(element.getEventDt()));
        } else {
            if (timesheetInfo != null && !timesheetInfo.getAllowedDates().isEmpty()) {
                Date minDate = timesheetInfo.getAllowedDates().get(0);
                if (currentDate.before(timesheetInfo.getAllowedDates().get(timesheetInfo.getAllowedDates().size() - 1))
                        && currentDate.after(minDate)) {
                    dateField.setText(dateFormat.format(currentDate));
                } else {
                    dateField.setText(dateFormat.format(minDate));
                }
            } else {
                dateField.setText(dateFormat.format(currentDate));
            }
        }
        // Registering the listener again replaces the previous one, so the picker bounds follow
        // the latest element and timesheetInfo.
        dateField.setOnClickListener(view -> onDateFieldClick(dateField, element, view));
    }

    /**
     * The picker opens on today's date with the given bounds in milliseconds; the chosen day is
     * formatted into the field with dateFormat, so the time of day in the Calendar does not show.
     */
    private void showDatePicker(EditText view, Date minDate, Date maxDate) {
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);
                view.setText(dateFormat.format(myCalendar.getTime()));
            }
        };
        // Get Current Date
        final Calendar c = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), dateListener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        // A null bound leaves that side of the picker open.
        if (maxDate != null) {
            datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        if (minDate != null) {
            datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        }
        datePickerDialog.show();
    }

    private void onTypeFieldClick(View view) {
        openExpenseTypes();
    }

    private void onTypeLayoutClick(View view) {
        openExpenseTypes();
    }

    private void onTypeEndIconClick(View view) {
        openExpenseTypes();
    }

    /**
     * With no types only a toast is shown. Otherwise a launcher is registered under a fixed key
     * and the list is passed as a new ArrayList, the type the extra requires.
     */
    private void openExpenseTypes() {
        if (expenseTypes == null || expenseTypes.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.no_expense_type, Toast.LENGTH_SHORT).show();
        } else {
            Intent fragment = new Intent(getApplicationContext(), ExpensesTypesActivity.class);
            androidx.activity.result.ActivityResultLauncher<Intent> carLauncher = getActivityResultRegistry()
                    .register("ACTIVITY_DISPLAY_EXPENSE_TYPES_CODE", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                        onExpenseTypeResult(result);
                    });
            if (expenseTypes != null) {
                fragment.putParcelableArrayListExtra("expenseTypes",
                        new ArrayList<>(expenseTypes));
            }
            carLauncher.launch(fragment);
        }
    }

    /**
     * Shows the type's name, puts its unit name in the quantity label and recomputes the total;
     * null is ignored.
     */
    private void showExpenseType(ExpenseType expenseType) {
        if (expenseType == null) return;
        ((EditText) findViewById(R.id.new_events_fields_type)).setText(expenseType.getName());
        ((TextView) findViewById(R.id.new_events_fields_quantity_label)).setText(getString(R.string.events_quantity, expenseType.getUnitName()));
        updateAmount(expenseType);
    }

    /**
     * Reads SELECTED_EXPENSE_TYPE_ID, where 0 means nothing was chosen; an id not in expenseTypes
     * is ignored, and a missing result intent ends in the caught NullPointerException.
     */
    private void onExpenseTypeResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {

                final Intent returnedExtras = result.getData();

                long typeSelectedId = returnedExtras.getLongExtra("SELECTED_EXPENSE_TYPE_ID", 0);
                Log.d(tag, "onActivityResult type selected:" + typeSelectedId);
                if (typeSelectedId > 0) {
                    for (Iterator iterator = expenseTypes.iterator(); iterator.hasNext(); ) {
                        ExpenseType expType = (ExpenseType) iterator.next();
                        if (expType.getId() == typeSelectedId) {
                            selectedExpenseType = expType;
                            showExpenseType(selectedExpenseType);
                            break;
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.e(tag, "error on getting expense type");
            }
        }
    }

    private void onFilesClick(View view) {
        openFilesActivity();
    }

    /**
     * The current URIs and the modificationsAllowed flag are passed only when at least one file
     * exists; with none the files screen starts without extras.
     */
    private void openFilesActivity() {
        Intent fragment = new Intent(getApplicationContext(), ExpensesFilesActivity.class);
        if (fileHolder.getUriList() != null && !fileHolder.getUriList().isEmpty()) {
            fragment.putParcelableArrayListExtra("element", fileHolder.getUriList());
            fragment.putExtra("modificationsAllowed", true);
        }
        androidx.activity.result.ActivityResultLauncher<Intent> carLauncher = getActivityResultRegistry()
                .register("ACTIVITY_DISPLAY_EXPENSE_FILES_CODE", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                    onFilesResult(result);
                });
        carLauncher.launch(fragment);
    }

    /**
     * Only RESULT_OK changes anything: the list is cleared and refilled in place, so the list
     * object saveWithFiles reads stays the same, and a missing "element" leaves it empty.
     */
    private void onFilesResult(ActivityResult result) {
        Log.d(tag, "displayFiles : onActivityResult refresh:");
        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.d(tag, "displayFiles : onActivityResult refresh: OK");

            // Marks files as changed so that leaving without saving shows the warning.
            filesChanged.set(true);
            final Bundle returnedExtras = result.getData().getExtras();
            ArrayList<Uri> filesUri = returnedExtras.getParcelableArrayList("element");
            fileHolder.getUriList().clear();
            if (filesUri != null) {
                fileHolder.getUriList().addAll(filesUri);
            }

            updateFileCount(fileHolder.getUriList());
            Log.d(tag, "displayFiles : onActivityResult refresh:" + filesUri);

        }
    }

    /**
     * A null list counts as 0 files.
     */
    private void showFileCount(List items) {
        int filesCount;
        if (items == null) {
            filesCount = 0;
        } else {
            filesCount = items.size();
        }
        ((TextView) findViewById(R.id.new_expenses_filesTextView)).setText(getString(R.string.events_submit_files, filesCount));
    }

    /**
     * Called by ExpenseFilesCallback as well, so the view update is posted to the UI thread.
     */
    final void updateFileCount(final List fileUri) {
        runOnUiThread(() -> showFileCount(fileUri));
    }

    private void onSubmitClick(Button btnSubmit, View view) {
        saveExpense(btnSubmit);
    }

    /**
     * The button is disabled first so a second tap cannot start another save; every failed check
     * re-enables it and shows a toast. Checks run in order: date, description, type, quantity. For
     * an existing expense, fields set before a failing check stay set on currentExpense.
     */
    private void saveExpense(View v) {
        v.setEnabled(false);
        Expense expenseToSave;
        if (currentExpense != null) {
            expenseToSave = currentExpense;
        } else {
            expenseToSave = new Expense();
            // A new expense gets the employee code of the logged-in user.
            expenseToSave.setEmployeeId(getUserAggregation().getUser().getEmployeeCode());
        }

        try {
            expenseToSave.setEventDt(parseDate(((EditText) findViewById(R.id.new_events_fields_date)).getText().toString()));
        } catch (ParseException e) {
            v.setEnabled(true);
            Toast.makeText(getApplicationContext(), R.string.invalid_date, Toast.LENGTH_SHORT).show();
            return;
        }


        EditText descriptionField = findViewById(R.id.new_events_fields_description);
        if (descriptionField.getText().toString().trim().isEmpty()) {
            v.setEnabled(true);
            Toast.makeText(this, R.string.new_event_description_request, Toast.LENGTH_SHORT).show();
            return;
        }
        expenseToSave.setDescription(descriptionField.getText().toString().trim());

        if (selectedExpenseType == null) {
            v.setEnabled(true);
            Toast.makeText(this, R.string.new_event_type_request, Toast.LENGTH_SHORT).show();
            return;
        }
        expenseToSave.setExpenseTypeId(selectedExpenseType.getId());

        EditText amountField = findViewById(R.id.new_events_fields_quantity);
        if (amountField.getText().toString().trim().isEmpty()) {
            v.setEnabled(true);
            Toast.makeText(this, R.string.new_expnse_quantity_request, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The quantity must parse as a double; "1,5" fails and gets the same message as an
            // empty field.
            expenseToSave.setNbUnit(Double.parseDouble(amountField.getText().toString().trim()));
        } catch (NumberFormatException e) {
            v.setEnabled(true);
            Toast.makeText(this, R.string.new_expnse_quantity_request, Toast.LENGTH_SHORT).show();
            return;
        }

        EditText commentField = findViewById(R.id.new_events_fields_description_comment);
        expenseToSave.setNote(commentField.getText().toString().trim());
        // Set before the request is sent, so leaving afterwards returns RESULT_OK even if the save
        // fails.
        dataChanged.set(true);

        // The wrapper carries the expense and, once saveWithFiles fills it, its files.
        ExpenseWrapper timesheetObj = new ExpenseWrapper();
        timesheetObj.setExpense(expenseToSave);

        Log.d(tag, "saving expense");
        androidx.appcompat.app.AlertDialog progress = createProgressDialog(R.string.progress_save_data_msg);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
                    saveWithFiles(timesheetObj, v, progress);
                }
        );
        ex.shutdown();
    }

    /**
     * Warns only when files changed and no save or delete has started.
     */
    private void warnUnsavedFiles() {
        if (filesChanged.get() && !dataChanged.get()) {
            Toast.makeText(getApplicationContext(), R.string.warning_unsaved_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker thread. Each URI is read back as a stored ExpenseFile; one that fails to
     * load is logged and skipped, so the request carries the others. The blocking exchange follows
     * and its reply is posted to the UI thread.
     */
    private void saveWithFiles(final ExpenseWrapper enveloppe, final View saveButton, final androidx.appcompat.app.AlertDialog progress) {

        final List uriList = fileHolder.getUriList();

        if (uriList != null && !uriList.isEmpty()) {
            // The list is sized to the number of URIs.
            enveloppe.setExpenseFiles(new ArrayList(uriList.size()));
            FlagFileManager manager = new FlagFileManager();
            for (Object currentUri : uriList) {
                try {
                    ExpenseFile expensesFile = manager.loadObjectStored(ExpenseFile.class,
                            ExpenseFile.class.getName(), (Uri) currentUri, getApplicationContext());
                    // Negative expense ids are sent as 0.
                    if (expensesFile.getExpenseId() < 0) {
                        expensesFile.setExpenseId(0);
                    }
                    Log.d(tag, "expensesFile from json" + "" + expensesFile.getOrigFileName());
                    enveloppe.getExpenseFiles().add(expensesFile);
                } catch (Exception e) {
                    Log.e(tag, "error on reading uri with expense file");
                }
            }
        }

        SaveExpenseCallback callback = new SaveExpenseCallback(this);
        ServerResponseJson jsonResult = exchangeWithServer(ConnectionParam.TimeoutType.WRITE,
                "saveExpenses" + "/", callback, enveloppe);

        runOnUiThread(() ->
                onSaveResult(saveButton, progress, jsonResult));

    }

    /**
     * Runs on the UI thread. The button is re-enabled and the dialog dismissed before the
     * finishing check.
     */
    private void onSaveResult(View saveButton, androidx.appcompat.app.AlertDialog progress, ServerResponseJson jsonResult) {
        saveButton.setEnabled(true);
        dismissDialog(progress);
        if (isFinishing()) // activity has been destroyed.
            return;

        // A 200 reply marked successful shows a toast and closes through onBackPressed, which
        // returns RESULT_OK because dataChanged is already set.
        if (jsonResult != null && jsonResult.getHttpCode() == 200) {
            if (jsonResult.isSuccess()) {
                Toast.makeText(getBaseContext(), R.string.msg_dialog_save_success, Toast.LENGTH_SHORT).show();
                Log.d(tag, "success: " + ((JSonResult) jsonResult.getPayLoad()).getData());
                onBackPressed();
            } else {
                String msg = getResources().getString(R.string.msg_dialog_save_problem);
                try {
                    // concat throws on a null server message; the catch then keeps the plain
                    // problem text.
                    msg = msg.concat(" ").concat(jsonResult.getMessage());
                } catch (Exception e) {
                }
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        } else {
            // With no reply the error is logged with code 0 and an empty body.
            logAndShowError("post expense return request ", jsonResult != null ? jsonResult.getHttpCode() : 0,
                    jsonResult == null ? "" : jsonResult.getHtml());
        }

    }

    /**
     * Same background pattern as saving: a progress dialog, then deleteExpense on a one-thread
     * executor that is shut down after the task is queued.
     */
    private void startDeleteExpense() {
        Log.d(tag, "saving expense");
        androidx.appcompat.app.AlertDialog progress = createProgressDialog(R.string.progress_load_data_msg);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
                    deleteExpense(progress);
                }
        );
        ex.shutdown();
    }


    /**
     * Runs on the worker thread. The delete entry exists only for an expense with a positive id,
     * so currentExpense is set here.
     */
    private void deleteExpense(final androidx.appcompat.app.AlertDialog progress) {
        dataChanged.set(true);
        DeleteExpenseCallback callback = new DeleteExpenseCallback(this);
        ServerResponseJson jsonResult = exchangeWithServer(ConnectionParam.TimeoutType.WRITE,
                "deleteExpense" + "/", callback, currentExpense);

        runOnUiThread(() ->
                onDeleteResult(progress, jsonResult));
    }

    /**
     * Same handling as onSaveResult except there is no button to re-enable; success closes the
     * screen with RESULT_OK.
     */
    private void onDeleteResult(androidx.appcompat.app.AlertDialog progress, ServerResponseJson jsonResult) {
        dismissDialog(progress);
        if (isFinishing()) // activity has been destroyed.
            return;

        if (jsonResult != null && jsonResult.getHttpCode() == 200) {
            if (jsonResult.isSuccess()) {
                Toast.makeText(getBaseContext(), R.string.msg_dialog_save_success, Toast.LENGTH_SHORT).show();
                Log.d(tag, "success: " + ((JSonResult) jsonResult.getPayLoad()).getData());
                onBackPressed();
            } else {
                String msg = getResources().getString(R.string.msg_dialog_save_problem);
                try {
                    msg = msg.concat(" ").concat(jsonResult.getMessage());
                } catch (Exception e) {
                }
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        } else {
            logAndShowError("post expense return request ", jsonResult != null ? jsonResult.getHttpCode() : 0,
                    jsonResult == null ? "" : jsonResult.getHtml());
        }

    }

}
