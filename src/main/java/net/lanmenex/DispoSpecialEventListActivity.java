/*
 * Lists the user's special availability events and lets them open one or create a new one. Each
 * onStart reloads the list on a worker thread; the response handler stores it, sorts it newest
 * first and binds it to the ListView, or shows an empty-state text. A click opens the editable
 * detail screen or the read-only one, depending on the event's id and approval state. Opening and
 * creating are both blocked unless canUseAvailability allows them.
 */
package net.lanmenex;

import listener.ClickListener;
import app.memo.view.SpecialEventBinder;
import app.ui2.FilterableSpinnerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.availability.AvailabilityAggregation;
import net.lanmenex.common.bean.availability.SpecialEvent;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class DispoSpecialEventListActivity extends BaseActivity {

  private AvailabilityAggregation aggregation = null;

  private final String tag = getClass().getName();

  /**
   * Unsaved events (null, or id below 1) are always editable. A saved event is editable unless it
   * is APPROVED or REJECTED; for example, id 5 in state APPROVED gives false and opens read-only.
   */
  private boolean isEditable(SpecialEvent event) {
    if (event != null && event.getId() >= 1) {
      if (ApprovalState.APPROVED == event.getState()) {
        return false;
      } else if (ApprovalState.REJECTED == event.getState()) {
        return false;
      }
    }
    return true;
  }

  ListView listView;

  /**
   * A null aggregation, a null event list or an empty one shows only the empty-state text.
   * Otherwise the list is sorted in place and bound to the list, with the SpecialEventBinder on
   * R.id.specialEventType carrying the click listener.
   */
  private void displayAggregation(AvailabilityAggregation aggregation) {
    TextView emptyState = (TextView) this.findViewById(R.id.emptyList);
    if (aggregation == null || aggregation.getSpecialEvents() == null
        || aggregation.getSpecialEvents().size() == 0) {
      this.listView.setVisibility(View.GONE);
      emptyState.setVisibility(View.VISIBLE);
    } else {
      this.listView.setVisibility(View.VISIBLE);
      emptyState.setVisibility(View.GONE);
      ClickListener clickListener = (e) -> onEventClicked(e);
      Collections.sort(aggregation.getSpecialEvents(),
          (SpecialEvent a, SpecialEvent b) -> compareEventDates(a, b));
      Log.d(tag, "displaySpecialEventsInList " + aggregation.getSpecialEvents());
      Map resourceBinderMap = new HashMap<>();
      resourceBinderMap.put(R.id.specialEventType, new SpecialEventBinder(getResources(), clickListener));
      ListAdapter clnList = new FilterableSpinnerAdapter(
          this,
          aggregation.getSpecialEvents(),
          R.layout.dispo_specialevent_list_item, resourceBinderMap);
      this.listView.setAdapter(clnList);
    }
  }

  /**
   * Anything other than a SpecialEvent is ignored. Both detail screens read the event from the
   * "element" extra.
   */
  private void onEventClicked(Serializable e) {
    if (e instanceof SpecialEvent) {
      if (!canUseAvailability())
        return;
      Intent intent;
      SpecialEvent event = (SpecialEvent) e;
      if (isEditable(event)) {
        Log.d(tag, "onClick SP switching to modification view ");
        intent = new Intent(getApplicationContext(), DispoSpecialEventDetailActivity.class);
      } else {
        Log.d(tag, "onClick SP switching to details view ");
        intent =
            new Intent(getApplicationContext(), DispoSpecialEventUnmodifiableDetailActivity.class);
      }
      intent.putExtra("element", e);
      startActivity(intent);
    }
  }

  /**
   * Sorts by date descending, and events without a date come first. For example, a null date
   * against a set date gives -1, so the undated event is placed before it.
   */
  private static int compareEventDates(SpecialEvent a, SpecialEvent b) {
    if (a.getEventDate() == null) {
      return b.getEventDate() == null ? 0 : -1;
    }
    if (b.getEventDate() == null) {
      return 1;
    }
    return b.getEventDate().compareTo(a.getEventDate());
  }

  private void handleAvailabilitiesResponse(AlertDialog progressDialog, ServerResponseJson result) {
    // The keep-screen-on flag is cleared before any check, so every outcome releases it.
    this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    dismissDialog(progressDialog);
    if (isFinishing())
      return;
    if (result != null && result.getHttpCode() == 200) {
      if (result.isSuccess()) {
        aggregation = (AvailabilityAggregation) ((JSonResult) result.getPayLoad()).getData();
        displayAggregation(aggregation);
      } else {
        Log.e(tag, "message retrieval :" + result.getHtml());
        String error = getResources().getString(R.string.erreurReponseServeur);
        try {
          error = error.concat(" ").concat(result.getMessage());
        } catch (Exception e) {

        }
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
      }
    } else {
      // A null result has no code or HTML to log, so it only shows the generic server error.
      if (result != null)
        logAndShowError("get availabilities  ", result.getHttpCode(), result.getHtml());
      else
        Toast.makeText(getBaseContext(), R.string.erreurReponseServeur, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Runs on the executor thread. It requests "listAvailabilities/" with the read timeout and no
   * body, and AvailabilitiesCallback types the payload as an AvailabilityAggregation.
   */
  private void fetchAvailabilities(AlertDialog progressDialog) {
    AvailabilitiesCallback callback = new AvailabilitiesCallback(DispoSpecialEventListActivity.this);
    final ServerResponseJson result = exchangeWithServer(ConnectionParam.TimeoutType.READ,
        "listAvailabilities/", callback, null);
    runOnUiThread(() -> handleAvailabilitiesResponse(progressDialog, result));
  }

  private void loadAvailabilities() {
    Log.d(tag, "getting message");
    // Keeps the screen on while loading; handleAvailabilitiesResponse clears the flag.
    this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    final AlertDialog progressDialog = createProgressDialog(R.string.loadSpecialEvents);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> fetchAvailabilities(progressDialog));
    executor.shutdown();
  }

  @Override
  protected int getTitleResId() {
    return R.string.Mondisponibilites;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dispo_specialevent_list);
    this.listView = (ListView) findViewById(R.id.expandableList);
    this.findViewById(R.id.newSpecialEventButton)
        .setOnClickListener(this::createNewSpecialEvent);
  }

  @Override
  protected void onStart() {
    super.onStart();
    View createEventButton = this.findViewById(R.id.newSpecialEventButton);
    if (canUseAvailability())
      createEventButton.setVisibility(View.VISIBLE);
    else
      createEventButton.setVisibility(View.INVISIBLE);
    loadAvailabilities();
  }

  /**
   * Checks permission again because the click can arrive regardless of visibility.
   */
  public void createNewSpecialEvent(View view) {
    if (!canUseAvailability())
      return;
    Intent intent = new Intent(getApplicationContext(), DispoSpecialEventDetailActivity.class);
    startActivity(intent);
  }

}
