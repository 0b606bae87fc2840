/*
 * Lets the user pick one of two FTempsType values from a single-choice list and returns its code.
 * onCreate builds the list and its adapter, and a tap stores the choice in selectedType. The done
 * icon calls finishWithSelection, which returns the chosen code. Back or any other menu item
 * returns code 0 with no extra.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanmenex.common.bean.timesheet.FTempsType;

public class TimesheetFTempsTypesActivity extends BaseActivity {

    private final String tag = this.getClass().getName();
    private List types;
    private FTempsType selectedType;


    private void bindTypeView(View view, FTempsType type) {
        CheckedTextView ctv = (CheckedTextView) view;

        ctv.setText(this.getResources().getText(FTempsType.textResourceId(type)).toString());

        // setCheckMarkTintList and the two-argument getColorStateList need API 23, so older
        // devices keep the default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ctv.setCheckMarkTintList(this.getResources().getColorStateList(R.color.blue_marine, null));
        }
    }

    private void onTypeItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the type up by position in types, the list the adapter was built from.
        this.selectedType = ((FTempsType) this.types.get(position));
        Log.d(tag, " clicked on " + this.selectedType.getCode());
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_timesheet_ftemps_type;
    }

    @Override
    public void onBackPressed() {
        Log.d(tag, "onBackPressed");
        final Intent intent = new Intent();
        setResult(0, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_list_with_no_results);
        this.setupToolbar(true, false);

        getIntent().getExtras();

        // Only these two types are offered, shown in this order.
        types = new ArrayList();
        types.add(FTempsType.TRAVAIL);
        types.add(FTempsType.ENTRAINEMENT);

        ListView tab = (ListView) findViewById(R.id.list_with_no_results_list);
        View tabEmpty = findViewById(R.id.empty_list);
        tab.setVisibility(View.VISIBLE);
        tabEmpty.setVisibility(View.GONE);

        // Single choice mode keeps at most one check mark visible.
        tab.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Map<Integer, ViewBinder> mapping = new HashMap();
        ViewBinder p = (view, o) -> bindTypeView(view, (FTempsType)o);

        // The platform's simple_list_item_checked row is a CheckedTextView with id text1, which is
        // why bindTypeView casts the view it receives.
        mapping.put(android.R.id.text1, p);
        FilterableSpinnerAdapter spa = new FilterableSpinnerAdapter(this, this.types, android.R.layout.simple_list_item_checked, mapping);

        tab.setAdapter(spa);

        tab.setOnItemClickListener((parent, view, position, id) -> onTypeItemClick(parent, view, position, id));

        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the done action that onOptionsItemSelected checks for.
        MenuItem mi1 = menu.add(Menu.NONE, 1, Menu.NONE, "");
        mi1.setIcon(R.drawable.ic_baseline_done_24);
        mi1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected : up to parent activity ");
        // Any other item, including the toolbar home button, is treated as back and returns code
        // 0.
        if (item.getItemId() == 1) {
            Log.d(tag, "onOptionsItemSelected : MENU_ITEM_DONE ");
            this.finishWithSelection();
        } else {
            Log.d(tag, "onOptionsItemSelected : SOMETHING ELSE ");
            onBackPressed();
        }

        return true;
    }

    public void finishWithSelection() {
        Log.d(tag, "onItemSelected : intent data ");
        Intent i = new Intent();

        // With a selection, the result is -1 (RESULT_OK) with the type code under
        // SELECTED_TIMESHEET_FTEMPS_TYPE_CODE_ID; without one it is 0 (RESULT_CANCELED). Calling
        // super.onBackPressed skips this class's onBackPressed, which would reset the code to 0.
        if (this.selectedType != null) {
            this.setResult(-1, i);
            i.putExtra("SELECTED_TIMESHEET_FTEMPS_TYPE_CODE_ID", this.selectedType.getCode());
        } else {
            this.setResult(0, i);
        }

        super.onBackPressed();
    }
}
