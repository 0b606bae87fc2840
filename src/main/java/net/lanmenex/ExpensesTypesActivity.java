/*
 * Lets the user pick one expense type from a list passed in the launching intent, and hands the
 * type's id back to the caller. onCreate reads the list from the "expenseTypes" extra and shows
 * the empty view when nothing arrived; otherwise each type is bound into a single-choice checked
 * row. Tapping a row only records the choice. The done action in the toolbar finishes with
 * RESULT_OK and the id under "SELECTED_EXPENSE_TYPE_ID", or with RESULT_CANCELED if no row was
 * tapped. Back and any other menu item finish with RESULT_CANCELED.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanmenex.common.bean.expenses.ExpenseType;

public class ExpensesTypesActivity extends BaseActivity {

	private final String tag = getClass().getName();

	private List /* <ExpenseType> */ expenseTypes;

	/**
	 * Last tapped type; it stays null until a row is tapped, and in that case the done action
	 * cancels instead of returning an id.
	 */
	private ExpenseType selectedType;

	@Override
	protected int getTitleResId() {
		return R.string.page_title_expenses_types;
	}

	@Override
	public void onBackPressed() {
		// Back always cancels, even after a row was chosen; only the done action returns a
		// selection.
		Log.d(tag, "onBackPressed");
		Intent data = new Intent();
		setResult(RESULT_CANCELED, data);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_generic_elem_list);
		setupToolbar(true, false);

		Bundle extras = this.getIntent().getExtras();
		// Without this extra the list falls back to empty, so the empty view is shown below.
		if (extras != null && extras.containsKey("expenseTypes")) {
			expenseTypes = extras.getParcelableArrayList("expenseTypes");
		}
		// getParcelableArrayList can also return null, so the list is made non-null here, and the
		// isEmpty check and the adapter below never see null.
		if (expenseTypes == null) {
			expenseTypes = new ArrayList<>();
		}

		ListView listView = this.findViewById(R.id.account_list);
		final View tv = this.findViewById(R.id.empty);

		if (expenseTypes.isEmpty()) {
			listView.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			Map viewBinders = new HashMap<>();
			// The binder is keyed by text1, which in the platform simple_list_item_checked layout
			// is a CheckedTextView; that is why setupItemView can cast the row view to
			// CheckedTextView.
			ViewBinder vb = (v, o) -> setupItemView(v, ((ExpenseType) o));
			viewBinders.put(android.R.id.text1, vb);
			ListAdapter adapter = new FilterableSpinnerAdapter(this, expenseTypes, android.R.layout.simple_list_item_checked, viewBinders);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener((parent, view, position, id) -> onExpenseTypeClicked(parent, view, position, id));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuItemID = Menu.FIRST;
		// The done button gets the id Menu.FIRST, which onOptionsItemSelected checks for; the
		// empty title leaves only the icon on show.
		MenuItem menuDone = menu.add(Menu.NONE, menuItemID, Menu.NONE, "");
		menuDone.setIcon(R.drawable.ic_done);
		menuDone.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected : up to parent activity ");
		if (item.getItemId() == Menu.FIRST) {
			Log.d(tag, "onOptionsItemSelected : MENU_ITEM_DONE ");
			returnSelectedType();
		} else {
			// Any item other than the done button goes through onBackPressed and so finishes with
			// RESULT_CANCELED.
			Log.d(tag, "onOptionsItemSelected : SOMETHING ELSE ");
			onBackPressed();
		}
		return true;
	}

	private void setupItemView(final View itemView, ExpenseType expenseType) {
		CheckedTextView view = (CheckedTextView) itemView;
		view.setText(expenseType.getName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			view.setCheckMarkTintList(getResources().getColorStateList(R.color.action_text, null));
		}
	}

	private void onExpenseTypeClicked(AdapterView<?> parent, View view, int position, long id) {
		// position indexes expenseTypes directly, the same list given to the adapter; nothing is
		// returned until the done action.
		this.selectedType = (ExpenseType) this.expenseTypes.get(position);
		Log.d(tag, " clicked on " + selectedType.getName());
	}

	public void returnSelectedType() {
		Log.d(tag, "onItemSelected : intent data ");
		Intent data = new Intent();
		if (selectedType != null) {
			setResult(RESULT_OK, data);
			data.putExtra("SELECTED_EXPENSE_TYPE_ID", selectedType.getId());
		} else {
			setResult(RESULT_CANCELED, data);
		}
		// super.onBackPressed is called directly because this class's onBackPressed would replace
		// the result just set with RESULT_CANCELED.
		super.onBackPressed();
	}
}
