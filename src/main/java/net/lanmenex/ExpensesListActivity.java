/*
 * Shows the list of expenses. On creation it fetches an expense aggregation on a background
 * executor, then hands the response to the UI thread. The UI thread stores the aggregation, sorts
 * its expenses newest first and binds them to a list. Tapping an expense opens a details display
 * when it is approved or locked, and the request screen otherwise. The add button also opens the
 * request screen, and both screens get the expense types of the last loaded aggregation. When
 * either screen returns OK with the refresh-needed extra set, the whole fetch runs again.
 */
package net.lanmenex;

import app.ui2.ApprovalStateStyler;
import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.expenses.Expense;
import net.lanmenex.common.bean.expenses.ExpenseAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class ExpensesListActivity extends BaseActivity {

    private final String tag = getClass().getName();

    /**
     * Makes concurrent loadExpenses calls run one at a time while they set the screen flag, create
     * the dialog and submit the fetch; the fetch itself runs after the block is left.
     */
    private final Object lock = new Object();

    /**
     * Holds the last successful load and stays null until then, so openAddExpense checks it before
     * reading expense types.
     */
    private ExpenseAggregation expenseAggregation = null;

    /**
     * Built in onStart; every row binding formats the event date through it.
     */
    private SimpleDateFormat dateFormat;

    /**
     * A null aggregation hides the list at once, and a null or empty expense list does the same
     * through runOnUiThread. Only a non-empty list reaches sorting and adapter setup.
     */
    private void showExpenses(final ExpenseAggregation expenseAggregation) {

        TextView empty = (TextView) findViewById(R.id.expense_empty);
        final ListView fromList = (ListView) findViewById(R.id.expense_list);

        if ( expenseAggregation == null) {
            fromList.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            return;
        }

        if (expenseAggregation.getExpenses() == null || expenseAggregation.getExpenses().size() == 0) {
            runOnUiThread(() -> showEmptyState(fromList, empty));
            return;
        }
        fromList.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);


        // Sorts the aggregation's own list in place, so the adapter and later position lookups on
        // click both see the newest-first order.
        Collections.sort(expenseAggregation.getExpenses(), (entry1, entry2)
                -> compareByEventDate(entry1, entry2)
        );

        // prepare the adapter
        final List<Expense> data = expenseAggregation.getExpenses();
        // The map is keyed by the view id inside the row layout that the binder fills.
        final Map<Integer, ViewBinder> binders = new HashMap<>();
        final ViewBinder dateBinder = (ViewBinder) (view, o)
                -> bindExpenseView(view, (Expense) o);

        binders.put(R.id.expense_item, dateBinder);

        //set the adapter
        fromList.setAdapter(new FilterableSpinnerAdapter(
                this,
                data,
                R.layout.view_structure_expenses_summary,
                binders));

        // choose the item
        fromList.setOnItemClickListener((adapter, view, i, l)
                -> onExpenseClicked(expenseAggregation, adapter, view, i, l)
        );

    }

    /**
     * Fills one row from an expense. A locked expense gets the APPROVED style as well as an
     * approved one; every other expense shows WAITING_APPROVAL.
     */
    private void bindExpenseView(final View view, final Expense expense) {
        TextView dateTv = (TextView) view.findViewById(R.id.expense_date);
        dateTv.setText(dateFormat.format(expense.getEventDt()));

        TextView descriptionTv = (TextView) view.findViewById(R.id.expense_description);
        descriptionTv.setText(expense.getDescription());

        final TextView expenseStatus = (TextView) view.findViewById(R.id.expense_status);

        if(expense.isLocked() || expense.isApproved()) {
            ApprovalStateStyler.applyApprovalState(expenseStatus.getResources(), expenseStatus, ApprovalState.APPROVED);
        } else {
            ApprovalStateStyler.applyApprovalState(expenseStatus.getResources(), expenseStatus, ApprovalState.WAITING_APPROVAL);
        }
    }

    private void onAddExpenseClicked(View view) {
        openAddExpense();
    }

    /**
     * Runs on the UI thread. The progress dialog is dismissed before the finishing check, so it is
     * closed even when the activity is going away.
     */
    private void onExpensesLoaded(AlertDialog progress, ServerResponseJson response) {
        dismissDialog(progress);

        if (isFinishing()) {
            // nothing to do (and do not want to generate NPE as well)
            return;
        }

        // Undoes the keep-screen-on flag that loadExpenses sets; the early return for a finishing
        // activity skips this.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only HTTP 200 with a success flag stores data. A 200 without success, or a null
        // response, shows a generic toast, and any other code goes to logAndShowError.
        if (response != null && response.getHttpCode() == HttpURLConnection.HTTP_OK) {
            if (response.isSuccess()) {
                // The unchecked cast relies on the payload having been parsed with the type
                // carried by ExpensesFetchCallback.
                expenseAggregation = ((JSonResult<ExpenseAggregation>) response.getPayLoad()).getData();
                Log.d(tag, response.getHtml());
                postShowExpenses(expenseAggregation);
            } else {
                Toast.makeText(getApplicationContext(), R.string.unknow_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (response != null) {
                logAndShowError("vacations retrieval", response.getHttpCode(), response.getHtml());
            } else {
                Toast.makeText(getApplicationContext(), R.string.unknow_error, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Runs on the executor thread. The exchange returns its response directly, and that response,
     * even null, is passed to the UI thread together with the dialog to dismiss.
     */
    private void fetchExpenses(AlertDialog progressDialog) {
        ExpensesFetchCallback callback = new ExpensesFetchCallback(this);

        String url = "getExpenses";
        ConnectionParam.TimeoutType readTimeout = ConnectionParam.TimeoutType.READ;

        StringBuilder httpget = new StringBuilder(url);
        // The request path sent is "getExpenses/".
        httpget.append("/");

        ServerResponseJson response = exchangeWithServer(readTimeout, httpget.toString(), callback, null);

        runOnUiThread(() -> onExpensesLoaded(progressDialog, response));
    }

    /**
     * Each call creates a new single-thread executor and shuts it down right after submitting.
     * Shutdown still lets the queued fetch finish, after which the thread ends.
     */
    private void loadExpenses() {
        Log.d(tag, "expenses retrieval");
        synchronized (lock) {
            Log.d(tag, "getting expenses");
            // keep the phone running while getting expenses
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The dialog is created on the calling thread and dismissed later in onExpensesLoaded.
            final AlertDialog progress = createProgressDialog(R.string.loading);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> fetchExpenses(progress));
            executor.shutdown();
        }
    }

    /**
     * Reloads only for an OK result whose refresh-needed extra is true; a missing extra counts as
     * false.
     */
    private void handleDetailsResult(final ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            boolean refreshNeeded = data.getBooleanExtra("refresh-needed", false);
            Log.d(tag, "onActivityResult refresh:" + refreshNeeded);
            if (refreshNeeded) {
                loadExpenses();
            }
        }
    }

    private void onExpenseClicked(ExpenseAggregation expenseAggregation, AdapterView<?> adapter, View view, int i, long l) {
        // find the expense
        Expense expense = (Expense) adapter.getItemAtPosition(i);
        Log.d(tag, " clicked on " + expense.toString());

        Intent intent;
        if (expense.isApproved() || expense.isLocked()) {
            intent = new Intent(getApplicationContext(), ExpensesDetailsDisplayActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), ExpensesReturnRequestActivity.class);
        }
        intent.putExtra("element", expense);

        if (expenseAggregation.getExpenseTypes() != null) {
            Log.d(tag, "adding types " + expenseAggregation.getExpenseTypes());
            // Copies the types into an ArrayList because the parcelable-list extra takes that
            // type.
            intent.putParcelableArrayListExtra("expenseTypes", new ArrayList<>(expenseAggregation.getExpenseTypes()));
        }

        // then start activity
        getActivityResultRegistry()
                .register("ACTIVITY_DISPLAY_EXPENSE_CODE",
                        new ActivityResultContracts.StartActivityForResult(),
                        this::handleDetailsResult
                )
                .launch(intent);
    }

    @Override
    protected int getTitleResId() {
        return R.string.expenses_menu_item;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init gui
        setContentView(R.layout.activity_expenses_list);

        final View addExpense = findViewById(R.id.add_expense);
        addExpense.setOnClickListener(this::onAddExpenseClicked);

        // The first fetch starts as soon as the layout and the add button are set up.
        loadExpenses();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recreated on every start; rows bound after this use the new instance.
        dateFormat = createDateFormat("d MMM yyyy");
    }

    private static void showEmptyState(final ListView fromList, final TextView empty) {
        fromList.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(tag, "stop expenses");
    }

    /**
     * Opens the request screen with no element extra. Expense types are attached only after an
     * aggregation has loaded with a types list.
     */
    private void openAddExpense() {
        Log.d(tag, " clicked on add expenses");

        Intent intent = new Intent(getApplicationContext(), ExpensesReturnRequestActivity.class);

        if (expenseAggregation != null && expenseAggregation.getExpenseTypes() != null) {
            Log.e(tag, "===== adding types " + expenseAggregation.getExpenseTypes());
            intent.putParcelableArrayListExtra("expenseTypes", new ArrayList<>(expenseAggregation.getExpenseTypes()));
        }

        // then start activity
        getActivityResultRegistry()
                .register(
                        "ACTIVITY_ADD_EXPENSE_CODE",
                        new ActivityResultContracts.StartActivityForResult(),
                        this::handleAddResult
                )
                .launch(intent);
    }

    /**
     * A no-argument Handler posts to the current thread's looper. Called from onExpensesLoaded on
     * the UI thread, so showExpenses runs as a later UI message.
     */
    private void postShowExpenses(final ExpenseAggregation expenseAggregation) {
        new Handler().post(() -> showExpenses(expenseAggregation));
    }

    /**
     * Handles the add screen's result the same way handleDetailsResult handles the details
     * screens.
     */
    private void handleAddResult(final ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            boolean refreshNeeded = data.getBooleanExtra("refresh-needed", false);
            Log.d(tag, "onActivityResult refresh:" + refreshNeeded);
            if (refreshNeeded) {
                loadExpenses();
            }
        }
    }

    /**
     * Orders by event date, descending: it returns date2.compareTo(date1), so if entry1 is earlier
     * than entry2 the result is positive and entry1 sorts after entry2. A null expense or a null
     * date on either side compares as equal.
     */
    private static int compareByEventDate(Expense entry1, Expense entry2) {
        if (entry1 == null || entry2 == null) {
            return 0;
        }

        final Date date1 = entry1.getEventDt();
        final Date date2 = entry2.getEventDt();
        if (date1 == null || date2 == null) {
            return 0;
        }
        return date2.compareTo(date1);
    }
}
