/*
 * Lets the user tick employees from a server-provided list, type a channel subject, and then opens
 * ChatRoomChannelActivity for that subject and those employees. onCreate triggers loadEmployees,
 * which shows a progress dialog and runs fetchEmployees on a background thread. fetchEmployees
 * calls the server, then switches back to the UI thread for handleEmployeesResponse, which sorts
 * the list and binds it through populateEmployeeList. The row click listener keeps
 * selectedEmployees in step with the checked rows, and the done button calls createChannel to read
 * the subject and the selection.
 */
package net.lanmenex;

import app.memo.view.CompositeBinder;
import app.memo.view.EmployeeNameBinder;
import app.ui2.FilterableSpinnerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

public class ChatRoomNewChatSelectionActivity
extends BaseActivity
{
   private final String logTag;
   private ListView employeeList;
   /**
    * Sent back as the "refresh-needed" extra when the user leaves through back or the toolbar.
    */
   private AtomicBoolean refreshNeeded;
   /**
    * Starts empty so that onCreate always loads the list for a new instance. A successful response
    * replaces this list as a whole.
    */
   private List<Employee> employees;
   /**
    * Holds the same Employee objects as the employees list. It is reset whenever a new list is
    * bound, so old picks cannot refer to rows that no longer exist.
    */
   private List<Employee> selectedEmployees;

   {
      this.logTag = this.getClass().getName();
      this.refreshNeeded = new AtomicBoolean(false);
      this.employees = new ArrayList<Employee>(0);
      this.selectedEmployees = new ArrayList<Employee>();
   }

   private void populateEmployeeList(List<Employee> employees) {
      // 2 is ListView's multiple-choice mode, so each row keeps its own checked state.
      this.employeeList.setChoiceMode(2);
      Map dataBinders = new HashMap<>();
      EmployeeNameBinder employeeNameBinder = new EmployeeNameBinder();
      // Bound to text1 of the simple_list_item_checked row layout, so the employee name and the
      // check mark tint are applied to one CheckedTextView.
      CompositeBinder compositeBinder = new CompositeBinder(employeeNameBinder, this.createCheckMarkTinter());
      dataBinders.put(android.R.id.text1, compositeBinder);
      FilterableSpinnerAdapter employeeFilterableSpinnerAdapter = new FilterableSpinnerAdapter(
         this, employees, android.R.layout.simple_list_item_checked, dataBinders);
      this.employeeList.setAdapter(employeeFilterableSpinnerAdapter);
      this.employeeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

         public void onItemClick(AdapterView<?> adapterView, View view, int n, long l) {
            if (view instanceof CheckedTextView) {
               try {
                  Employee employee;
                  CheckedTextView checkedTextView = (CheckedTextView)view;
                  // The ListView has already toggled the row when this runs, so isChecked gives
                  // the new state. Checked adds the employee at position n; unchecked removes it.
                  // Any exception, such as an out-of-range index, leaves the selection unchanged.
                  if (checkedTextView.isChecked()) ChatRoomNewChatSelectionActivity.this.selectedEmployees.add(employees.get(n));
                  else selectedEmployees.remove(employee = employees.get(n));
               } catch (Exception e) {
                  return;
               }
            }
         }
      });
   }

   private void showEmptyNameError() {
      Toast.makeText(this, R.string.channel_name_error, Toast.LENGTH_SHORT).show();
   }

   private static void ignoreChannelResult(ActivityResult result) {
   }

   private void createChannel(View view) {
      String string;
      try {
         string = ((EditText)this.findViewById(R.id.channelSubject)).getText().toString().trim();
         // A blank or whitespace-only subject is routed into the same catch as a missing view, so
         // both cases show the empty-name toast and stop.
         if (string.length() < 1) throw new NullPointerException();
      } catch (NullPointerException e) {
         ChatRoomNewChatSelectionActivity chatRoomNewChatSelectionActivity = this;
         chatRoomNewChatSelectionActivity.runOnUiThread(() -> {
            this.showEmptyNameError();
         });
         return;
      }
      if (this.selectedEmployees != null && !this.selectedEmployees.isEmpty()) {
         String[] stringArray = new String[this.selectedEmployees.size()];
         for (int i = 0; i < this.selectedEmployees.size(); ++i) {
            try {
               // If an entry is null, its slot in the array stays null and the loop moves on, so
               // the array length always equals the selection size.
               stringArray[i] = this.selectedEmployees.get(i).getCodeEmploye();
            } catch (NullPointerException npe) {
               continue;
            }
         }
         Intent intent = new Intent(this.getApplicationContext(), ChatRoomChannelActivity.class);
         intent.putExtra("channelSubject", string);
         intent.putExtra("element", stringArray);
         // Registers a fresh launcher under a fixed key on each call and launches at once. The
         // channel screen's result is discarded.
         this.getActivityResultRegistry().register("ACTIVITY_CHATROOM_NEW_CHANNEL", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
            ChatRoomNewChatSelectionActivity.ignoreChannelResult(result);
         }).launch(intent);
         try {
            // The selection screen closes right after launching, so returning from the channel
            // screen does not come back here.
            this.finish();
         } catch (Exception e) {}
         return;
      }
      Toast.makeText(this, this.getString(R.string.select_some_contacts), Toast.LENGTH_SHORT).show();
   }

   private void handleEmployeesResponse(AlertDialog alertDialog, ServerResponseJson<List<Employee>> serverResponseJson) {
      this.dismissDialog(alertDialog);
      int n = 0;
      // A null response is logged with code 0 and empty HTML, and any non-200 status is logged
      // with its own code and body.
      if (serverResponseJson == null || serverResponseJson.getHttpCode() != 200) {
         n = serverResponseJson != null ? serverResponseJson.getHttpCode() : 0;
         String string = serverResponseJson != null ? serverResponseJson.getHtml() : "";
         this.logAndShowError("new message adressees ", n, string);
      } else if (serverResponseJson.isSuccess()) {
         String string;
         string = "success: " + (Object)serverResponseJson.getPayLoad().getData();
         Log.d(this.logTag, string);
         // An empty or null payload only shows a toast; the list that was shown before stays
         // bound.
         if (serverResponseJson.getPayLoad().getData() == null || serverResponseJson.getPayLoad().getData().size() == 0) {
            Toast.makeText(this.getApplicationContext(), R.string.no_matching_contact, Toast.LENGTH_SHORT).show();
         } else {
            this.employees = serverResponseJson.getPayLoad().getData();
            this.selectedEmployees = new ArrayList<Employee>();
            if (this.employees != null) {
               // Sorting before binding keeps adapter positions equal to indices in employees, and
               // the click listener relies on those indices.
               Collections.sort(this.employees, this.getEmployeeNameComparator());
            }
            this.populateEmployeeList(this.employees);
         }
      } else {
         String string = "failure :" + serverResponseJson.getHtml();
         Log.e(this.logTag, string);
         // The user sees the generic library error, followed by a space and the server message
         // when getMessage succeeds. If it throws, only the generic text is shown.
         string = this.getResources().getString(R.string.library_error);
         try {
            String string2 = serverResponseJson.getMessage();
            string = string.concat(" ").concat(string2);
         } catch (Exception e) {
         }
         Toast.makeText(this.getApplicationContext(), string, Toast.LENGTH_LONG).show();
      }
   }

   private void fetchEmployees(AlertDialog alertDialog) {
      EmployeeListResponseHandler employeeListResponseHandler = new EmployeeListResponseHandler(this);
      StringBuilder stringBuilder = new StringBuilder();
      // Builds the relative request path "getChatMembers/".
      stringBuilder.append("getChatMembers").append("/");
      // This call blocks, so it runs on the executor thread started by loadEmployees, using the
      // read timeout and no request body.
      ServerResponseJson<List<Employee>> serverResponse = this.exchangeWithServer(ConnectionParam.TimeoutType.READ, stringBuilder.toString(), employeeListResponseHandler, null);
      ChatRoomNewChatSelectionActivity chatRoomNewChatSelectionActivity = this;
      // The dialog and the list views may only be touched on the main thread, so the result is
      // handed back there.
      chatRoomNewChatSelectionActivity.runOnUiThread(() -> {
         this.handleEmployeesResponse(alertDialog, serverResponse);
      });
   }

   private void loadEmployees() {
      Log.d(this.logTag, "getting team");
      AlertDialog alertDialog = this.createProgressDialog(R.string.loading_contact_list);
      // A new single-thread executor is made for each load. shutdown lets the queued fetch finish
      // and then lets the thread end.
      ExecutorService executorService = Executors.newSingleThreadExecutor();
      executorService.execute(() -> {
         this.fetchEmployees(alertDialog);
      });
      executorService.shutdown();
   }

   @Override
   protected int getTitleResId() {
      return R.string.submenu_chat_selection;
   }

   public void onBackPressed() {
      Log.d(this.logTag, "onBackPressed");
      Intent intent = new Intent();
      intent.putExtra("refresh-needed", this.refreshNeeded.get());
      // Both exit paths set result code 1 with the same extra, so the caller gets the same data
      // whichever way the user leaves.
      this.setResult(1, intent);
      super.onBackPressed();
   }

   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.activity_chatroom_new_chat_selection);
      this.setupDefaultToolbar();
      Log.d(this.logTag, "chat contact selection");
      this.employeeList = (ListView)this.findViewById(R.id.employeeList);
      this.findViewById(R.id.selectionDone).setOnClickListener(v -> {
         this.createChannel(v);
      });
      if (this.employees == null || this.employees.size() == 0) {
         this.loadEmployees();
      }
   }

   public boolean onOptionsItemSelected(MenuItem menuItem) {
      Log.d(this.logTag, "onOptionsItemSelected : up to parent activity ");
      Intent intent = new Intent();
      intent.putExtra("refresh-needed", this.refreshNeeded.get());
      this.setResult(1, intent);
      return super.onOptionsItemSelected(menuItem);
   }

   public void onStart() {
      super.onStart();
      this.getWindow().setSoftInputMode(19);
   }

   /**
    * An anonymous-style TypeToken subclass keeps the generic type JSonResult<List<Employee>> at
    * runtime, so the response can be parsed into a typed employee list.
    */
   static class EmployeeListResponseHandler
   extends TypeToken<JSonResult<List<Employee>>> {
      final ChatRoomNewChatSelectionActivity activity;

      EmployeeListResponseHandler(ChatRoomNewChatSelectionActivity chatRoomNewChatSelectionActivity) {
         this.activity = chatRoomNewChatSelectionActivity;
      }
   }
}
