/*
 * Shows the user's vacation balance and a list of their requests, newest first, fetched from the
 * server each time the screen starts if a refresh is due. refreshStatus shows a progress dialog
 * and queues the fetch on a worker thread. The result comes back to the UI thread, where
 * onStatusResponse stores it and showStatus fills the balance and list. Opening the request form
 * or a request's details launches another activity. Its result decides, through refreshNeeded,
 * whether the next start fetches again. The loaded status also supplies the balance handed to the
 * new-request form.
 */
package net.lanmenex;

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

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovableVacationRequest;
import net.lanmenex.common.bean.VacationStatus;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.Utils;

public class VacationStatusActivity extends BaseActivity {

	final String logTag = this.getClass().getName();
	/**
	 * Held only while the fetch is being queued, not while it runs.
	 */
	private final Object lock = new Object();
	/**
	 * Set by showStatus from the user's settings; until then it is false, so a new request gets
	 * the day balance.
	 */
	private boolean vacationsInMinutes;
	/**
	 * Starts true so the first onStart fetches; onStop sets it back to true.
	 */
	private AtomicBoolean refreshNeeded=new AtomicBoolean(true);
	/**
	 * Null until the first successful response; a null value alone forces a fetch in onStart.
	 */
	private VacationStatus status = null;
	SimpleDateFormat dateFormat ;

	@Override
	protected int getTitleResId() {
		return R.string.app_name_vacation_req;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vacations_status);
		View newVacationRequestButton = this.findViewById(R.id.vacations_request_create);
		newVacationRequestButton.setOnClickListener(this::onNewVacationButtonClicked);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		dateFormat = this.createDateFormat("EEE d MMM yyyy");
		// A false set by a result callback before this check lets an already loaded status stay on
		// screen without a new fetch.
		if (refreshNeeded.get() || status ==null) refreshStatus();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		refreshNeeded.set(true);
		Log.d(logTag, "stop schedule");
	}

	private void refreshStatus() {
		Log.d(logTag, "vacation status retrieval");
		synchronized (lock)
		{
			Log.d(logTag, "getting vacations");
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			final AlertDialog progress = createProgressDialog(R.string.retrieving_vacations_status);
			// Each refresh uses a fresh one-thread executor; shutdown still runs the queued task
			// and lets the thread end after it.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(()->fetchStatusInBackground(progress));
			executor.shutdown();
			return ;
		}
	}

	private void fetchStatusInBackground(final AlertDialog progress) {
		//now get the data from server
		final VacationStatusTypeToken tt = new VacationStatusTypeToken(this);
		// Runs on the worker thread; the type token lets the payload be read as
		// JSonResult<VacationStatus>.
		ServerResponseJson serverResp = exchangeWithServer(ConnectionParam.TimeoutType.READ, "getVacationStatus" + "/",
				tt, null);
		// Both the response handling and the view updates must happen on the UI thread.
		runOnUiThread(()->onStatusResponse(progress, serverResp));
	}

	private void onStatusResponse(AlertDialog progress, ServerResponseJson serverResp)
	{
		// The dialog is dismissed before the finishing check, so it closes even when the screen is
		// going away.
		dismissDialog(progress);
		if (isFinishing()) return;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Data is used only on HTTP 200 with a success flag. A 200 without success, or a null
		// response, shows a toast. Any other code goes to logAndShowError.
		if (serverResp != null && serverResp.getHttpCode() == 200)
		{
			if (serverResp.isSuccess())
			{
				// Unchecked cast: relies on the payload having been built from the type token
				// above.
				status = ((JSonResult<VacationStatus>) serverResp.getPayLoad()).getData();
				Log.d(logTag, serverResp.getHtml());
				showStatusOnUiThread(status);
			} else
			{
				Toast.makeText(this.getApplicationContext(), R.string.error_retrieving_status, Toast.LENGTH_SHORT).show();
			}
		} else
		{
			if (serverResp != null) logAndShowError("vacations retrieval", serverResp.getHttpCode(), serverResp.getHtml());
			else Toast.makeText(this.getApplicationContext(), R.string.error_retrieving_status, Toast.LENGTH_SHORT).show();
		}
	}

	private void showStatusOnUiThread(VacationStatus status)
	{
		// A Handler made here uses this thread's looper, so showStatus runs as a later message on
		// the UI thread.
		new Handler().post(()-> showStatus(status));
	}

	private void onNewVacationButtonClicked(View v)
	{
		startNewVacationRequest();
	}

	private void startNewVacationRequest()
	{
		Log.d(logTag, " clicked on new vacation req");
		Intent intent = new Intent(getApplicationContext(), RequestVacationActivity.class);
		// Without a loaded status, the form is started with no balance extra.
		if (status != null) {
			intent.putExtra("element", (vacationsInMinutes) ? status.getVacationsAreInMinutesBalance() :
					status.getNbDaysLeft());
		}
		this.getActivityResultRegistry().register("ACTIVITY_VACATION_REQUEST_CODE", new ActivityResultContracts.StartActivityForResult(),
				(result)->this.onNewVacationResult(result)).launch(intent);
	}

	private void onNewVacationResult(ActivityResult arg)
	{
		Intent dt = arg.getData();
		// A sent request finishes the form without a result: the list is then refreshed.
		boolean refresh = dt == null || dt.getBooleanExtra("refresh-needed", false);
		Log.d(logTag, "onActivityResult refresh:" + refresh);
		this.refreshNeeded.set(refresh);
	}

	private void showStatus(VacationStatus status)
	{
		TextView noReqView = (TextView) findViewById(R.id.vacations_list_empty);
		ListView vacationsListView = findViewById(R.id.vacations_list);
		// Both a missing status and an empty request list show the empty-list message instead of
		// the list.
		if (status == null)
		{
			vacationsListView.setVisibility(View.GONE);
			noReqView.setVisibility(View.VISIBLE);
			return;
		}
		// Read here so startNewVacationRequest later passes the balance in the same unit that is
		// shown.
		this.vacationsInMinutes = this.getUserAggregation().isVacationsAreInMinutes();
		TextView vacationsBalance= (TextView) findViewById(R.id.vacation_balance);
		// The balance is filled before the empty-list check, so it shows even when there are no
		// requests.
		if (this.vacationsInMinutes) vacationsBalance.setText(this.getString(R.string.vacations_balance_min,
				Utils.getHHmmStringFromMinutes(status.getVacationsAreInMinutesBalance())));
		else vacationsBalance.setText(this.getString(R.string.vacations_balance,String.valueOf(status.getNbDaysLeft())));
		if (status.getRequestedVacations() == null || status.getRequestedVacations().size() == 0)
		{
			vacationsListView.setVisibility(View.GONE);
			noReqView.setVisibility(View.VISIBLE);
			return;
		}
		vacationsListView.setVisibility(View.VISIBLE);
		noReqView.setVisibility(View.GONE);
		// Sorts the status object's own list in place; the adapter below is given that same list.
		Collections.sort(status.getRequestedVacations(), new RequestStartDateComparator(this));
		// One binder fills the whole row, keyed on the row's root view.
		Map<Integer, ViewBinder> binders = new HashMap<Integer, ViewBinder>(1);

		// The key is the row layout's root id, so this binder receives the whole row view.
		binders.put(R.id.req_vac_row, new RequestRowBinder(this));
		FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, status.getRequestedVacations(), R.layout.layout_vacation_request, binders);
		ListView req_vacations_list = (ListView) findViewById(R.id.vacations_list);
		req_vacations_list.setAdapter(adapter);
		req_vacations_list.setOnItemClickListener((parent,view,position,id)->this.onRequestItemClicked(parent,view,position,id));
	}

	private void onRequestItemClicked(AdapterView<?> parent, View view, int position, long id)
	{
		// The clicked request itself goes to the details screen as the "element" extra.
		ApprovableVacationRequest item = (ApprovableVacationRequest) parent.getItemAtPosition(position);
		Log.d(logTag, " clicked on " + item.toString());
		Intent intent = new Intent(getApplicationContext(), VacationReqDetailsActivity.class);
		intent.putExtra("element", item);
		this.getActivityResultRegistry().register("ACTIVITY_VACATION_REQUEST_CODE", new ActivityResultContracts.StartActivityForResult(),
				(result)->this.onDetailsResult(result)).launch(intent);
	}

	private void onDetailsResult(ActivityResult arg)
	{
		Intent dt = arg.getData();
		// Only an explicit true extra requests a refresh; a result with no data keeps the current
		// list.
		boolean refresh = dt != null && dt.getBooleanExtra("refresh-needed", false);
		Log.d(logTag, "onActivityResult refresh:" + refresh);
		this.refreshNeeded.set(refresh);
	}

}
