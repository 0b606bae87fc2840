/*
 * Lets the user pick one cost distribution config from a list passed as the parcelable list
 * "element", with an optional title taken from "extraSegmentTitle". Tapping a row only records the
 * choice. The accept menu item (id 1) returns RESULT_OK with the chosen id in
 * "SELECTED_COST_DIST_CONFIG_ID", or RESULT_CANCELED when nothing was picked. Back and every other
 * menu item cancel.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanmenex.common.bean.timesheet.EnterpriseCostDistributionConfig;

public class SegmentOptionsListActivity extends BaseActivity  {

	private final String logTag= this.getClass().getName();
	/**
	 * Empty by default; replaced by the extra when present, and that value may be null.
	 */
	private String segmentTitle = "";
	
	// actual extras
	private List options;
	/**
	 * Last tapped config, null until the first tap; finishWithSelection uses it to choose between
	 * OK and cancelled.
	 */
	private EnterpriseCostDistributionConfig selectedConfig;
	
	@Override
	protected int getTitleResId() {
		return 0;
	}
	
	/**
	 * Row text is the value, or "value - description" when a description exists, for example "A12
	 * - Maintenance". The check mark is tinted only from API 23, the level where getColorStateList
	 * with a theme argument exists.
	 */
	private void bindConfigView( View view , EnterpriseCostDistributionConfig object)  {
		 
		CheckedTextView tv = (CheckedTextView) view;
		
		String displayText = object.getValue();
		if (object.getDescription() != null) {
			displayText = displayText.concat(" - ").concat(object.getDescription());
		}
		tv.setText(displayText);
		
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			tv.setCheckMarkTintList( getResources().getColorStateList( R.color.green_dark, null ));
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.d(logTag, "onBackPressed");
		Intent resultIntent = new Intent( );
		
		setResult(Activity.RESULT_CANCELED, resultIntent);
		super.onBackPressed();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entreprise_cost_dist_config_selection);
		setupToolbar(true,false);
		// Extract data from the calling activity
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			if (extras.containsKey("element")) {
				options = extras.getParcelableArrayList("element");

			}

			if (extras.containsKey("extraSegmentTitle")) {
				// title can be null
				segmentTitle = extras.getString("extraSegmentTitle");
				setTitle(segmentTitle);
			}
		}

		ListView filterListView = (ListView) findViewById(R.id.filteredListView);
		View emptyOptionsListView = findViewById(R.id.empty_view_options_list);
		
		// An empty list shows the empty view instead of the list.
		if ( options.isEmpty()) {
			filterListView.setVisibility(View.GONE);
			emptyOptionsListView.setVisibility(View.VISIBLE);
			
		} else {
			filterListView.setVisibility(View.VISIBLE);
			emptyOptionsListView.setVisibility(View.GONE);
	
			// Single choice mode keeps the tapped row checked.
			filterListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE );
	
			
			Map<Integer, ViewBinder> binderMap = new HashMap<Integer, ViewBinder>();
	
			ViewBinder textviewBinder = (  view,  obj) -> {
				bindConfigView(view, (EnterpriseCostDistributionConfig) obj);
			};
			// Keyed to text1, the CheckedTextView inside simple_list_item_checked, which
			// bindConfigView casts to.
			binderMap.put(android.R.id.text1, textviewBinder);
	
			FilterableSpinnerAdapter filtrableAdapter = 
					new FilterableSpinnerAdapter( this, 
							options, android.R.layout.simple_list_item_checked, 
							binderMap );
	
	
			filterListView.setAdapter(filtrableAdapter);
	
			filterListView
					.setOnItemClickListener((parent,  view,  position,  id) ->
			{
					onItemClick( parent, view, position, id);
					
			});
		}
	}
	
	private void onItemClick(AdapterView<?> parent,  View view, int position, long id) {
		EnterpriseCostDistributionConfig selected = (EnterpriseCostDistributionConfig) options.get(position);
		selectedConfig = selected;
		Log.d(logTag,  " clicked on " + selectedConfig.getValue());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1 is the value onOptionsItemSelected tests to accept the selection.
		MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "");
		item.setIcon(R.drawable.ic_action_accept);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
			Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
			 // Any other item, including home/up, cancels through onBackPressed.
			 if (1 == item.getItemId()) {
					Log.d(logTag, "onOptionsItemSelected : MENU_ITEM_DONE ");
					finishWithSelection();
			 } else {
					Log.d(logTag, "onOptionsItemSelected : SOMETHING ELSE ");
					this.onBackPressed();
				}
		return true;
	}

	/**
	 * The result is set before super.onBackPressed finishes the activity.
	 */
	public void finishWithSelection() {
		Log.d(logTag, "onItemSelected : intent data ");
		Intent data = new Intent();

		if ( selectedConfig != null ) {
			setResult(Activity.RESULT_OK, data);
			data.putExtra("SELECTED_COST_DIST_CONFIG_ID", selectedConfig.getId());
		} else {
			setResult(Activity.RESULT_CANCELED, data);
		}
		super.onBackPressed();
		
	}

}
