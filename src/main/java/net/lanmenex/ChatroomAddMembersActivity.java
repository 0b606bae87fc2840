/*
 * Lets the user pick colleagues to add to the current chat conversation. onCreate checks that the
 * conversation held by ChatManager matches the channelSid extra. loadTeam then fetches the
 * employee list on a background thread and handles the response on the UI thread. filterCandidates
 * drops anyone whose employee code already matches a participant identity, sorts the rest by full
 * name and hands them to populateList. MemberSelectionListener keeps selectedEmployees in step
 * with the checked rows, and addSelectedMembers sends one add request per selected employee, each
 * reporting to a shared AddMembersStatusListener.
 */
package net.lanmenex;

import app.chat.ChatManager;

import app.memo.view.CompositeBinder;
import app.memo.view.EmployeeNameBinder;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.twilio.conversations.Attributes;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

import org.json.JSONObject;

public class ChatroomAddMembersActivity extends BaseActivity {

    /**
     * Hidden until at least one row is checked; MemberSelectionListener shows or hides it after
     * each click.
     */
    View                            addButton;

    private ListView membersList;

    /**
     * Employees checked in the list, in click order; loadTeam resets it and addSelectedMembers
     * reads it.
     */
    List/*<Employee>*/      selectedEmployees;

    /**
     * Taken from ChatManager in onCreate, and only set when the channelSid extra is present.
     */
    private Conversation conversation;

    /**
     * AddMembersStatusListener logs under this same tag.
     */
    final String logTag = this.getClass().getName();

    /**
     * Runs on the UI thread after a successful, non-empty fetch, treating the payload data as a
     * list of Employee. It appends to candidateEmployees, which loadTeam resets, so each fetch
     * starts from an empty list.
     */
    private void filterCandidates (ServerResponseJson result)
    {

        List/*<Employee>*/        employees   = (List) ((JSonResult) result.getPayLoad()).getData ();
        List<Participant> participants = conversation.getParticipantsList();

        for(Participant participant : participants)
        {
            Log.e(logTag, "participant " + participant.getIdentity ());
        }


        if (employees != null)
        {
            // skip employees who already take part in the conversation
            add_employee_participant_loop:
            for(Object object :employees)
            {
                Employee employee = (Employee) object;
                Log.d(logTag, "current empl: " + employee.getCodeEmploye() + " " + employee.getFirstName());

                for(Participant participant : participants)
                {
                    if (participant.getIdentity ().equals(employee.getCodeEmploye()))
                        continue add_employee_participant_loop;
                }

                Log.d(logTag, "add : " + employee.getFirstName());
                candidateEmployees.add(employee);
            }
        }

        // Orders by the "first last" string, so the display order does not depend on the order the
        // server returned.
        Collections.sort(candidateEmployees, ChatroomAddMembersActivity::compareEmployeesByName);

        dispatchMembers(candidateEmployees);

    }

    /**
     * Employees not yet in the conversation; it becomes the adapter's data and the list
     * MemberSelectionListener indexes by position.
     */
    private List candidateEmployees;
    /**
     * Resets both lists and shows a progress dialog. The blocking server exchange runs on a
     * single-thread executor so the UI thread is not held, and the response is handled back on the
     * UI thread.
     */
    private void loadTeam ()
    {
        selectedEmployees = new ArrayList();

        candidateEmployees = new ArrayList();

        Log.d (logTag, "getting team");
        final AlertDialog progress = createProgressDialog(R.string.waiting_for_group_members);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            // Supplies the generic type JSonResult<List<Employee>> used to read the response.
            MembersResponseCallback callback = new MembersResponseCallback (this);

            ServerResponseJson result = exchangeWithServer(ConnectionParam.TimeoutType.READ, "getChatMembers" + "/", callback, null);

            ChatroomAddMembersActivity.this.runOnUiThread(() -> {

                // The dialog is dismissed before any branch, so it closes on success, on failure
                // and when there is no response.
                dismissDialog(progress);

                if (result != null && result.getHttpCode() == 200)
                {
                    if (result.isSuccess())
                    {
                        Log.d (logTag, "success: " + ((JSonResult) result.getPayLoad ()).getData ());

                        // A missing or empty list shows the no-more-colleagues toast and leaves
                        // the list unpopulated.
                        if (((JSonResult) result.getPayLoad()).getData() != null && ((List) ((JSonResult) result.getPayLoad()).getData()).size() > 0)
                        {
                            // filterCandidates is posted to the UI thread's looper and runs after
                            // the current callback returns.
                            new Handler().post(() -> {

                                filterCandidates(result);
                            });
                        }
                        else
                            Toast.makeText (getApplicationContext (), R.string.no_more_colleagues, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Log.e (logTag, "failure :" + result.getHtml());
                        String errorMessage = getResources().getString(R.string.error_while_getting_colleagues);

                        // If the server message is null, concat throws, and the catch keeps the
                        // base message on its own.
                        try
                        {
                            errorMessage = errorMessage.concat(" ").concat(result.getMessage());
                        }
                        catch (Exception ignored) {}

                        Toast.makeText (getApplicationContext (), errorMessage, Toast.LENGTH_LONG).show();
                        // stay here
                    }
                }
                else
                {
                    // With no response, the reported code is 0 and the body is empty.
                    logAndShowError("new message adressees ", result != null ? result.getHttpCode() : 0, result == null ? "" : result.getHtml());
                }

            });
        });
        // shutdown lets the already submitted task finish and then releases the executor's thread.
        executor.shutdown();
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, which is the case when called from
     * filterCandidates.
     */
    private void dispatchMembers (List employees)
    {
        ChatroomAddMembersActivity.this.runOnUiThread(() -> populateList (employees));
    }

    @Override
    protected int getTitleResId ()
    {
        return R.string.add_members_title;
    }

    /**
     * Multiple-choice mode lets each row's checked state drive selection. The text1 binder draws
     * the employee name and tints the check mark. The click listener gets the same list as the
     * adapter, so click positions index into it directly.
     */
    private void populateList (List employees)
    {
        membersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Map<Integer, ViewBinder> binders = new HashMap<>();
        binders.put(android.R.id.text1, new CompositeBinder (new EmployeeNameBinder (false), createCheckMarkTinter ()));

        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, employees, android.R.layout.simple_list_item_checked, binders);
        membersList.setAdapter(adapter);
        membersList.setOnItemClickListener(new MemberSelectionListener(this, employees));
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_add_contacts);
        setupDefaultToolbar();

        Log.d (logTag, "chat add contacts");

        membersList = findViewById(R.id.contact_list_view);
        addButton   = findViewById(R.id.add_contacts_valide);

        addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(view -> addSelectedMembers(view));

        Bundle setup = getIntent().getExtras();

        // Without the channelSid extra nothing loads and the screen stays empty.
        if (setup != null && setup.containsKey("channelSid"))
        {
            String          sid      = setup.getString("channelSid");
            ChatManager     manager  = ChatManager.getInstance(this, false);

            conversation = manager.getCurrentConversation();

            // If the current conversation is not the requested one, the screen closes at once.
            if (conversation.getSid().equals(sid))
            {
                loadTeam();
            }
            else
                onBackPressed();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Each selected employee is added using their employee code as identity, with empty
     * attributes. The requests are independent, and all of them report to one listener.
     */
    private void addSelectedMembers (View view)
    {
        AddMembersStatusListener listener = new AddMembersStatusListener(this);

        for(Object object : selectedEmployees)
        {
            Employee employee = (Employee) object;

            Attributes attributes = new Attributes(new JSONObject(new Hashtable<>()));
            conversation.addParticipantByIdentity(employee.getCodeEmploye(), attributes, listener);
        }
    }

    /**
     * Compares "first last" strings lexicographically and treats a pair with a null as equal; for
     * example, "Ann Lee" sorts before "Bob Ray".
     */
    private static int compareEmployeesByName (Object o1, Object o2)
    {
        Employee employee1 = (Employee) o1;
        Employee employee2 = (Employee) o2;

        if (employee1 != null && employee2 != null)
            return  (employee1.getFirstName() + " " + employee1.getLastName()).compareTo(employee2.getFirstName() + " " + employee2.getLastName());
        else
            return  0;
    }
}
