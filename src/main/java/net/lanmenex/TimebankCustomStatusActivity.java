/*
 * Lists the user's custom time bank requests and opens the detail and new-request screens. onStart
 * calls loadRequests when refreshNeeded is set or no list is held. loadRequests shows a progress
 * dialog and runs fetchCustomTimebankStatus on a background thread, which calls the server and
 * passes the response to onCustomTimebankLoaded on the UI thread. On success the list is stored in
 * requests, and populateList sorts it by reference date and binds it through RequestItemBinder.
 * The launched screens' results set refreshNeeded, which the next onStart reads.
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
import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class TimebankCustomStatusActivity extends BaseActivity {

    private final String tag = this.getClass().getName();
    /**
     * Serializes the setup in loadRequests; the fetch itself runs on the executor thread, outside
     * the lock.
     */
    private Object lock = new Object();
    /**
     * Starts true so the first onStart loads; only the result callbacks change it, and onStart
     * reads it without clearing it.
     */
    private AtomicBoolean refreshNeeded = new AtomicBoolean(true);

    private List requests = null;
    /**
     * Package-visible so RequestItemBinder can format each row's date; assigned in onStart.
     */
    SimpleDateFormat dateFormat;

    private void onNewRequestClicked(View view) {
        startNewRequest();
    }

    /**
     * A result with no data Intent counts as needing a refresh; with data, only a true
     * refresh-needed extra asks for one.
     */
    private void onNewRequestResult(ActivityResult result) {
        boolean staffNeedsRefresh;
        if (result.getData() != null) {
            Intent data = result.getData();
            staffNeedsRefresh = false;
            if (data.getBooleanExtra("refresh-needed", false)) {
                staffNeedsRefresh = true;
            }
        } else
            staffNeedsRefresh = true;
        Log.d(tag, "onActivityResult refresh:" + staffNeedsRefresh);
        refreshNeeded.set(staffNeedsRefresh);
    }

    /**
     * Dismisses the dialog before the finishing check, so the dialog closes on every path; a
     * finishing activity then returns early and no views are touched.
     */
    private void onCustomTimebankLoaded(final AlertDialog progress, final ServerResponseJson json) {
        dismissDialog(progress);
        if (this.isFinishing()) {
            return;
        }
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A null response and a 200 response whose result is not a success show the same
        // communication toast; other HTTP codes are logged and shown with the server's text.
        if (json == null || json.getHttpCode() != 200) {
            if (json != null) {
                logAndShowError("timebank req retrieval", json.getHttpCode(), json.getHtml());
            } else {
                Toast.makeText(getApplicationContext(), R.string.err_communication_err, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (json.isSuccess()) {
                JSonResult res = (JSonResult)json.getPayLoad();
                this.requests = (List)res.getData();
                Log.d(tag, json.getHtml());
                this.showRequests(this.requests);
            } else {
                Toast.makeText(getApplicationContext(), R.string.err_communication_err, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void fetchCustomTimebankStatus(AlertDialog progress) {
        TimebankRequestCallback callback =
                new TimebankRequestCallback(TimebankCustomStatusActivity.this);
        String getParams = "";
        // Blocks this background thread; the Gson type token tells the exchange to parse a
        // JSonResult holding a list of requests.
        final ServerResponseJson json = exchangeWithServer(ConnectionParam.TimeoutType.READ, "getCustomTimebankReqStatus" + "/" + getParams, callback, null);
        runOnUiThread(() -> onCustomTimebankLoaded(progress, json));
    }


    private void startNewRequest() {
        Log.d(tag, " clicked on new vacation req");
        Intent intent = new Intent(getApplicationContext(), RequestTimeCustomTimebankActivity.class);

        getActivityResultRegistry()
                .register(
                        "ACTIVITY_TIMEBANK_REQUEST_CODE",
                        new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                        result -> onNewRequestResult(result))
                .launch(intent);
    }

    private void loadRequests() {
        Log.d(tag, "custom timebank status retrieval");
        synchronized(lock) {
            Log.d(tag, "getting timebank requests");
            // Keeps the screen on while loading; onCustomTimebankLoaded clears the flag unless the
            // activity is finishing.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AlertDialog progress = createProgressDialog(R.string.progress_title_timebank_retrieval);
            ExecutorService exe = Executors.newSingleThreadExecutor();
            exe.execute(() -> fetchCustomTimebankStatus(progress));
            // shutdown lets the queued fetch finish and then ends the thread, so each load gets
            // its own executor.
            exe.shutdown();
        }
    }

    private void showRequests(List requests) {
        // The Handler binds to the calling thread's looper, which is the UI thread here because
        // onCustomTimebankLoaded runs there.
        Handler handler = new Handler();
        handler.post(() -> populateList(requests));
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_timebank_status_custom;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_timebank_status);
        findViewById(R.id.newReq).setOnClickListener((v) -> onNewRequestClicked(v));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recreated on every start, so it exists before any rows are bound.
        dateFormat = createDateFormat("EEE d MMM yyyy");
        if (this.refreshNeeded.get()
                || this.requests == null) {
            this.loadRequests();
        }
    }

    /**
     * Orders by ascending reference date; a null request or a null date compares equal to
     * anything.
     */
    private static int compareByRefDate(ApprovableBankTypeRequest o1, ApprovableBankTypeRequest o2) {

        if (o1 != null && o2 != null) {
            if (o1.getRefDate() != null && o2.getRefDate() != null) {
                return o1.getRefDate().compareTo(o2.getRefDate());
            }
        }
        return 0;
    }


    private void onDetailResult(ActivityResult result) {
        Intent data = result.getData();
        // Unlike onNewRequestResult, missing data means no refresh here.
        boolean refresh = data != null && data.getBooleanExtra("refresh-needed", false);
        Log.d(tag, "onActivityResult refresh:" + refresh);
        refreshNeeded.set(refresh);
    }

    private void onRequestItemClick(AdapterView<?> parent, View view, int position, long id) {
        ApprovableBankTypeRequest m = (ApprovableBankTypeRequest) parent.getItemAtPosition(position);
        Log.d(tag, " clicked on " + m.toString());

        Intent intent = new Intent(getApplicationContext(), TimebankReqDetailActivity.class);
        // set some extra in the intent so the activity will take the parameters
        intent.putExtra("element", m);
        getActivityResultRegistry()
                .register(
                        "ACTIVITY_TIMEBANK_REQUEST_CODE",
                        new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                        result -> onDetailResult(result))
                .launch(intent);
    }

    private void populateList(List requests) {
        TextView tabEmpty = (TextView) findViewById(R.id.empty_list);
        ListView tab =(ListView) findViewById(R.id.list);

        if (requests != null && !requests.isEmpty()) {
            tab.setVisibility(View.VISIBLE);
            tabEmpty.setVisibility(View.GONE);

            // Sorts in place, so the stored requests field is reordered as well.
            Collections.sort(requests, (o1, o2) -> compareByRefDate((ApprovableBankTypeRequest)o1, (ApprovableBankTypeRequest)o2));


            Map<Integer, ViewBinder> mapping = new HashMap<Integer, ViewBinder>();
            RequestItemBinder pb = new RequestItemBinder(this);
            mapping.put(R.id.item_container, pb);
            FilterableSpinnerAdapter spa = new FilterableSpinnerAdapter(this, requests, R.layout.timebank_item, mapping);

            ListView tab2 = (ListView) findViewById(R.id.list);
            tab2.setAdapter(spa);

            tab2.setOnItemClickListener((parent, view, position, id) -> onRequestItemClick(parent, view, position, id));
            return;
        }
        // A null or empty list hides the ListView and shows the empty-state text instead.
        tab.setVisibility(View.GONE);
        tabEmpty.setVisibility(View.VISIBLE);
    }

}
