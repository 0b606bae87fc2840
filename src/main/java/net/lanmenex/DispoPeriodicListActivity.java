/*
 * Lists the user's periodic availabilities. Each start shows or hides the add button according to
 * canUseAvailability, then reloads the list on a background executor. The reply returns on the UI
 * thread, where it is sorted by activation date and bound to the list view. Tapping a row opens
 * DispoPeriodicDetailActivity with that element, and the add button opens it with none. Because
 * reloading happens in onStart, returning from the detail screen shows fresh data.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import listener.ClickListener;

import app.memo.view.PeriodicAvailabilityBinder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.availability.AvailabilityAggregation;
import net.lanmenex.common.bean.availability.PeriodicAvailabilitiesDetails;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class DispoPeriodicListActivity extends BaseActivity {
	private final String logTag = this.getClass().getName();
	/**
	 * Last aggregation received; reassigned on every successful reply.
	 */
	private AvailabilityAggregation availabilities = null;
	/**
	 * Assigned in onCreate, before onStart starts the load whose handler binds the adapter.
	 */
	ListView listView;

	private void showAvailabilities(AvailabilityAggregation availabilities) {
		Log.d(logTag, "displaying periodic availabilities size:" + (availabilities==null||availabilities.getPeriodicAvailabilities()==null?"null":availabilities.getPeriodicAvailabilities().size()));
		// A null aggregation or list only logs, leaving whatever adapter was already bound.
		if(availabilities==null||availabilities.getPeriodicAvailabilities()==null)
		{
			return;
		}

		// Sorts in place with undated entries first, then dated ones newest first. For example, [1
		// March, none, 5 March] becomes [none, 5 March, 1 March]. Two undated entries compare
		// equal.
		Collections.sort(availabilities.getPeriodicAvailabilities(), new Comparator<PeriodicAvailabilitiesDetails>() {
			@Override
			public int compare(PeriodicAvailabilitiesDetails periodicAvailabilitiesDetails, PeriodicAvailabilitiesDetails t1) {
				if (periodicAvailabilitiesDetails.getAvailability() != null && periodicAvailabilitiesDetails.getAvailability().getActiveThatDate() != null) {
					if(t1.getAvailability()!=null &&t1.getAvailability().getActiveThatDate()!=null) {
						return t1.getAvailability().getActiveThatDate().compareTo(periodicAvailabilitiesDetails.getAvailability().getActiveThatDate());
					}else
					{
						return 1;
					}
				} else {
					return (t1.getAvailability() != null && t1.getAvailability().getActiveThatDate() != null) ? -1 : 0;
				}
			}
		});
		Log.d(logTag, "displayPeriodicAvailabilitiesInList " + availabilities.getPeriodicAvailabilities());
		ClickListener detailListener=new ClickListener()
		{
			@Override
			public void onItemClick(Serializable elt)
			{
				// Only PeriodicAvailabilitiesDetails elements open the editor, passed as a
				// Serializable extra under "element".
				if(elt instanceof PeriodicAvailabilitiesDetails) {
					Log.d(logTag, "onClick Periodic switching to modification view ");
					Intent switchActivityIntent = new Intent(getApplicationContext(), DispoPeriodicDetailActivity.class);
					switchActivityIntent.putExtra("element", elt);
					startActivity(switchActivityIntent);
				}
			}
		};
		Map<Integer, ViewBinder> colToBinders = new HashMap<Integer, ViewBinder>();
		// The binder receives the listener, so row taps reach the listener defined above.
		colToBinders.put(R.id.availabilityRow, new PeriodicAvailabilityBinder(getResources(), detailListener));
		FilterableSpinnerAdapter adapter  = new FilterableSpinnerAdapter (this,availabilities.getPeriodicAvailabilities(),R.layout.layout_availability_row, colToBinders);
		listView.setAdapter(adapter);

	}


	/**
	 * return to user side. Handle response of list availabilities  request.
	 */
	private void handleAvailabilitiesResponse(AlertDialog progressDialog, ServerResponseJson result)
	{
		// The dialog and the screen-on flag are released before the finishing check, so neither
		// outlives a closing activity.
		dismissDialog(progressDialog);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(isFinishing())
			return;
		// HTTP 200 with success shows the list, and HTTP 200 without success shows the generic
		// error plus the server message. Other codes go to logAndShowError, and a null result gets
		// the generic toast.
		if (result != null && result.getHttpCode() == HttpURLConnection.HTTP_OK ) {
			if (result.isSuccess()) {
				// The cast relies on the request having been made with AvailabilityListType.
				availabilities =(AvailabilityAggregation)((JSonResult)result.getPayLoad()).getData();
				showAvailabilities(availabilities);

			} else {
				Log.e(logTag, "retrieval availabilities:" + result.getHtml());

				// display recoverable server error message
				String message=getResources().getString(R.string.server_error);
				try
				{
					// Appends the server's message when there is one. If it is null, concat
					// throws, the exception is ignored, and the generic text is shown alone.
					message=message.concat(" ").concat(result.getMessage());
				}catch(Exception ex){}
				Toast.makeText(getApplicationContext(),	message, Toast.LENGTH_LONG).show();
			}
		} else {
			if (result != null) {
				logAndShowError("getting availabilities", result.getHttpCode(), result.getHtml());
			} else {
				Toast.makeText(getBaseContext(), R.string.server_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Download availability list.
	 */
	private void fetchAvailabilities(final AlertDialog progressDialog)
	{
		AvailabilityListType ty = new AvailabilityListType(this);
		// Runs on the executor thread with no request object; the result, which may be null, is
		// handed to the UI thread.
		ServerResponseJson result=exchangeWithServer(ConnectionParam.TimeoutType.READ, "listAvailabilities"+"/", ty, null);
		runOnUiThread(() ->handleAvailabilitiesResponse(progressDialog, result));

	}
	/**
	 * load availabilities.
	 */
	private void loadAvailabilities() 
	{	
		Log.d(logTag, "getting availabilities");
		// Kept on until handleAvailabilitiesResponse clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		final AlertDialog dialog2 = createProgressDialog(R.string.progress_message_receive);
		// A new executor for each load; shutdown frees its thread once the fetch ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() ->fetchAvailabilities(dialog2));
		executor.shutdown();

	}

	public void createNewAvailability(View v)
	{
		// No "element" extra is added, which is what sets this apart from the row-click path.
		Intent switchActivityIntent = new Intent(getApplicationContext(), DispoPeriodicDetailActivity.class);
		startActivity(switchActivityIntent);
	}

	@Override
	protected int getTitleResId() 
	{
		return R.string.title_activity_availabilities;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispo_periodic_list);
        listView = (ListView)findViewById(R.id.periodicAvailabilityList);
        View newBut=findViewById(R.id.availabilityAddPeriodic);
        newBut.setOnClickListener((v) -> createNewAvailability(v));
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		View newBut=findViewById(R.id.availabilityAddPeriodic);
		// INVISIBLE hides the button but keeps its layout space.
		if(canUseAvailability())
			newBut.setVisibility(View.VISIBLE);
		else
			newBut.setVisibility(View.INVISIBLE);
		// Runs on every start, so each return to this screen issues a new request.
		loadAvailabilities();
	}
}
