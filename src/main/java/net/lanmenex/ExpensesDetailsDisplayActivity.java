/*
 * Shows one expense, passed in the "element" extra, as read-only rows; without that extra the
 * screen shows a toast and closes. onCreate sets the layout and asks the base class to load the
 * expense's files through ExpenseListCallback. When the callback reports, onFilesLoaded moves to
 * the UI thread, where showExpenseDetails builds the rows. The attachments row appears only when a
 * URI list arrived, and tapping it opens the files screen with modifications turned off. Both back
 * and up navigation return RESULT_CANCELED.
 */
package net.lanmenex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;

import java.text.SimpleDateFormat;
import java.util.List;

import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.expenses.Expense;
import net.lanmenex.common.bean.expenses.ExpenseType;

/**
 * Displays the details of an expense
 * Optionally, the list of attached files if any are available
 *
 */
public class ExpensesDetailsDisplayActivity extends ExpenseBaseActivity {
    private final String TAG = getClass().getName();

    private Expense expense;
    private List expenseTypes;
    private SimpleDateFormat dateFormat;
    private OnExpenseFilesReceived callback;

    /**
     * With no URIs, the files screen is started without the "element" list. It is always
     * read-only.
     */
    private void openFilesActivity() {
        Intent intent = new Intent(getApplicationContext(), ExpensesFilesActivity.class);
        if (callback.getUriList() != null && ! callback.getUriList().isEmpty()) {
            intent.putParcelableArrayListExtra("element", callback.getUriList());
        }
        intent.putExtra("modificationsAllowed", false);
        getActivityResultRegistry().register("ACTIVITY_DISPLAY_EXPENSE_FILES_CODE", new ActivityResultContracts.StartActivityForResult() , given0 -> onFilesResult(given0)).launch(intent);

    }

    /**
     * result of the files activity, nothing to do with it
     * @param given0 the returned result
     */
    private static void onFilesResult(androidx.activity.result.ActivityResult given0) {


    }
    @Override
    protected int getTitleResId() {
        return R.string.title_expense_details; // title string resource
    }
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    @SuppressLint({"WrongViewCast"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without an expense there is nothing to show, so onCreate returns before even setting the
        // layout.
        if (extras != null && extras.containsKey("element")) {
            expense = (Expense) extras.getSerializable("element");
        } else {
            Toast.makeText(getApplicationContext(),R.string.save_expenses_failed,Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Expense types are optional. Without them, or with no matching id, showExpenseDetails
        // falls back to a blank type row.
        if (extras != null && extras.containsKey("expenseTypes")) {
            expenseTypes = extras.getParcelableArrayList("expenseTypes");

        }

        dateFormat = new SimpleDateFormat("d MMMM yyyy", getResources().getConfiguration().locale);

        setContentView(R.layout.activity_expenses_details_display);

        // Kept in a field because openFilesActivity later reads the URI list from it.
        callback = new ExpenseListCallback(this);
        // The details are drawn only after the files load or fail, because showExpenseDetails is
        // reached only through onFilesLoaded.
        loadExpenseFiles(expense, callback);
    }

    protected void onFilesLoaded(List uris) {
        // Posted to the UI thread so the callback can report from any thread.
        runOnUiThread(()-> showExpenseDetails(uris));
    }

    private void showExpenseDetails(List uris) {

        LinearLayout layout = findViewById(R.id.expenses_details_layout);
        // Clearing first means a second report rebuilds the rows instead of appending duplicates.
        layout.removeAllViews();

        // Only an expense that is neither locked nor approved shows WAITING_APPROVAL. A locked but
        // unapproved one, for example, is shown as APPROVED.
        ApprovalState state = (!expense.isLocked() && ! expense.isApproved())? ApprovalState.WAITING_APPROVAL : ApprovalState.APPROVED;
        View header = createStateView(getResources().getText(R.string.label_my_expense), state);
        layout.addView(header);

        String string = dateFormat.format(expense.getEventDt());
        View eventDateLL = createFieldView(R.string.label_expense_date, string);
        layout.addView(eventDateLL);

        string = expense.getDescription();
        String description = (string != null)? expense.getDescription() : "";

        layout.addView(createFieldView(R.string.label_expense_desc, description));

        ExpenseType chosenExpenseType = null;

        // A linear search matches on type id and stops at the first match.
        if (expenseTypes != null) {
            for (Object givenType : expenseTypes) {
                ExpenseType type = (ExpenseType) givenType;
                if (type.getId() == expense.getExpenseTypeId()) {
                    chosenExpenseType = type;
                    break;
                }
            }
        }
        // Without a matching type, the type row is blank and the unit count stands alone, with no
        // unit name or amount.
        if (chosenExpenseType == null)  {
            layout.addView(createFieldView(R.string.label_expense_type, ""));
            layout.addView(createFieldView(R.string.label_nb_unit, "" + expense.getNbUnit()));
        } else {
            layout.addView(createFieldView(R.string.label_expense_type, chosenExpenseType.getName()));

            layout.addView(createDoubleFieldView(
                getString(R.string.label_expense_unit_nb, chosenExpenseType.getUnitName()),
                "" + expense.getNbUnit(),
                getResources().getString(R.string.label_expense_unit_amount),
                "" + expense.getAmount()
            ));
        }

        layout.addView(createFieldView(R.string.label_expense_note, expense.getNote() != null ? expense.getNote():""));

        View attachmentsRL = findViewById(R.id.expense_attachments_layout);

        // A null uris means loading failed, so the row is hidden. An empty list still shows the
        // row, with a count of 0.
        if (uris != null) {
            ((TextView)findViewById(R.id.attachments)).setText(getString(R.string.audio_conv_cmp_board) + " " + getString(R.string.piece_joined_plural, uris.size()));
            attachmentsRL.setVisibility(View.VISIBLE);
            // Opens the list of attached files
            attachmentsRL.setOnClickListener(view -> onFilesClicked(view));
        } else {
            attachmentsRL.setVisibility(View.GONE);
        }

    }
    private void onFilesClicked(View view) {
        openFilesActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected : up to parent activity ");

        // Up navigation also reports RESULT_CANCELED before the base class handles the item.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
