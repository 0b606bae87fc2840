/*
 * Displays a memo conversation, meaning an initial memo passed in the launching intent plus a map
 * of replies, and lets the current employee reply to the latest incoming memo of a sender or
 * delete the whole conversation. onCreate reads the intent extras, runs the three checks that set
 * canReply, and then builds the message list. onStart marks unseen plain memos as read. Server
 * calls for status saves, deletion and sending a reply each run on a single-thread executor and
 * pass their response back through runOnUiThread to a handler that dismisses the progress dialog
 * and updates the screen. The refreshNeeded flag and result code 1 tell the calling activity
 * whether to reload its memo list.
 */
package net.lanmenex;

import app.ui2.ConsentBase;
import com.google.gson.reflect.TypeToken;
import dialog.DialogBuilder;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoEmployee;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;
import net.lanmenex.common.bean.memo.MemoEmployeeStatusType;
import net.lanmenex.common.bean.memo.MemoInformation;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

/**
 * shows a memo conversation: the initial memo and its replies.
 */
public class MemoReplyMessageActivity extends ConsentBase {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getName();

    private MemoAggregation memo = null; // initial memo, shown as header

    /* replies of the conversation, keyed by id
     */
    private Map  pendingMemos = new HashMap();

    /**
     * Reply dialog last built by showDeleteDialog. onReplySubmit reads the typed text from it, and
     * it is dismissed after a reply is saved and before a new one opens. It stays null until the
     * first reply icon click, so its dismiss calls sit in try blocks.
     */
    private AlertDialog dialog;

    /*
     * set when the calling activity has to refresh its memo list
     */
    private AtomicBoolean refreshNeeded = new AtomicBoolean(false);

    /*
     * false if the conversation expired, a recipient was deleted or the memo is not the thread root
     */
    private boolean canReply = true;


    /************************************
     * non ui methods
     *************************************
     */

    // null ids are sorted first
    private static int compareIds(Long lhs, Long rhs){
        // Null ids sort before every non-null id, and two nulls compare equal. Example: keys [7,
        // null, 3] sort to [null, 3, 7].
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        if (rhs == null) {
            return 1;
        }
        // When both ids are non-null, the natural Long order applies.
        return lhs.compareTo(rhs);

    }

    /*
     * latest memo id per sender, the current employee excluded.
     */
    private Map latestIdsByEmployee(String currentEmployeeCode, MemoAggregation first, Collection allItems) {
        // Maps each sender code to the highest memo id seen for it. Memos sent by the current
        // employee are never recorded, because only incoming memos can get a reply icon.
        Map   lastIdsByEmployees = new HashMap();

        // The header memo seeds the map, so its sender has an entry even with no replies, and the
        // header's id competes with that sender's replies.
        String fromList = first.getMemoInformation().getFromEmployeCode();
        if (!currentEmployeeCode.equals(fromList)) {
            lastIdsByEmployees.put(fromList, first.getMemoInformation().getId());
        }

        for (MemoAggregation current : (Collection<MemoAggregation>) allItems) {
            String from = current.getMemoInformation().getFromEmployeCode();
            if (currentEmployeeCode.equals(from)) {
                continue;
            }
            // An existing larger id is kept, while an equal or smaller one is replaced. Example:
            // sender B with ids 4, 9, 6 stores 4, replaces it with 9, then skips 6 because 9 is
            // larger, ending at 9.
            if (lastIdsByEmployees.containsKey(from)) {
                Long lastForEmployee = (Long) lastIdsByEmployees.get(from);
                if (lastForEmployee.compareTo(current.getMemoInformation().getId()) > 0) {
                    continue;
                }
            }
            lastIdsByEmployees.put(from, current.getMemoInformation().getId());
        }
        return lastIdsByEmployees;
    }

    /*
     * disables reply if the earliest expiry date is in the past.
     */
    private void disableIfExpired(Map memos) {
        // Once an earlier check has denied replies, this check cannot re-enable them.
        if (!canReply) {
            return;
        }

        try {
            // Despite its name, `now` holds the earliest non-null expiry date found so far. Memos
            // without an expiry date are ignored.
            Date now = null;
            for (Object memo : memos.values()) {
                MemoAggregation aggregation = (MemoAggregation) memo;
                Date expiry = aggregation.getMemoInformation().getExpiryDate();
                if (expiry == null) {
                    continue;
                }
                // The first non-null expiry date seeds the minimum.
                if (now == null) {
                    now = expiry;
                    continue;
                }
                // Keeps the earlier of the stored date and this memo's date.
                if (now.after(aggregation.getMemoInformation().getExpiryDate())) {
                    now = aggregation.getMemoInformation().getExpiryDate();
                }
            }
            // If no reply has an expiry date, replies stay allowed. Only the map passed in is
            // examined, and onCreate passes the replies, not the header memo.
            if (now == null) {
                return;
            }

            // Replies stay allowed only while the earliest expiry is not in the past. Example:
            // expiries of tomorrow and yesterday give a minimum of yesterday, so canReply becomes
            // false. A NullPointerException, such as one from a memo without memo information,
            // leaves canReply unchanged.
            canReply = !Utils.isDateInThePast(now);
        } catch (NullPointerException e) {
            // avoid useless null test code
        }
    }

    /*
     * reply denied if a recipient is deleted or has a deleted status.
     */
    private void disableIfDeleted(MemoAggregation aggregation) {
        if (!canReply) {
            return;
        }
        // With no recipient list, the status list is not checked either.
        if (aggregation.getRecipients() == null) {
            return;
        }
        // Any recipient flagged as deleted denies replies.
        for (MemoEmployee emp : aggregation.getRecipients()) {
            if (emp.isDeleted()) {
                canReply = false;
                return;
            }
        }

        if (aggregation.getRecipientStatusList() == null) {
            return;
        }
        // A recipient status of type DELETED also denies replies.
        for (MemoEmployeeStatus status : aggregation.getRecipientStatusList()) {
            if (MemoEmployeeStatusType.DELETED == status.getMemoEmployeeStatusType()) {
                canReply = false;
                break;
            }
        }
    }

    /*
     * reply denied if the memo belongs to a thread but is not its root.
     */
    private void disableIfNotThreadRoot(MemoAggregation aggregation) {
        if (!canReply) {
            return;
        }
        try {
            // A thread id above 0 marks a memo inside a thread, and replies stay allowed only when
            // that thread id equals the memo's own id. Example: id 12 with thread 12 is allowed,
            // and id 15 with thread 12 is denied. A thread id of 0 or below leaves canReply as it
            // was, and any exception also keeps the current state.
            if (aggregation.getMemoInformation().getThreadId() > 0) {
                if (aggregation.getMemoInformation().getThreadId() == aggregation.getMemoInformation().getId()) {
                    return;
                }
                canReply = false;
                return;
            }
        } catch (Exception e) {
            // incomplete memo data: keep current state
        }

    }

    /*
     * builds the reply, by using usual email reply conventions:
     * sender of the parent is the recipient, title is the parent title prepended by Re:,
     * thread id is the parent thread, or the parent itself if it has none.
     */
    private MemoAggregation buildReply(MemoAggregation parent, String content) {
        // The reply gets no memo id here and carries no attachment.
        MemoAggregation aggregation = new MemoAggregation();

        // The parent's sender becomes the only recipient.
        MemoEmployee receiver = new MemoEmployee();
        receiver.setEmployeeCode(parent.getMemoInformation().getFromEmployeCode());
        receiver.setEmployeeFullName(parent.getMemoInformation().getFromEmployeFullName());
        List<MemoEmployee> recipients = new ArrayList<>();
        recipients.add(receiver);
        aggregation.setRecipients(recipients);

        aggregation.setHasAttachment(false);

        MemoInformation information = new MemoInformation();
        information.setTitle("Re: " + parent.getMemoInformation().getTitle());
        information.setContent(content);
        // Only the current user's employee code is set as the sender; no sender full name is set.
        information.setFromEmployeCode(getUserAggregation().getUser().getEmployeeCode());
        information.setMemoInformationType(MemoInformationType.PLAIN);
        information.setReplyId(parent.getMemoInformation().getId());
        // Example: a parent with id 40 and thread 0 gives thread 40, and a parent with id 40 and
        // thread 12 gives thread 12.
        information.setThreadId(parent.getMemoInformation().getThreadId() < 1
                ? parent.getMemoInformation().getId()
                : parent.getMemoInformation().getThreadId());

        // The expiry date is copied only when the parent has one, so the reply expires together
        // with its parent.
        if (parent.getMemoInformation().getExpiryDate() != null) {
            information.setExpiryDate(parent.getMemoInformation().getExpiryDate());
        }
        aggregation.setMemoInformation(information);
        return aggregation;
    }

    /*
     * builds status entries of the current employee for plain memos.
     */
    private List buildStatuses(List aggregations, MemoEmployeeStatusType status) {

        // The employee code is read once and used both for the skip test and for each new status.
        String code = getUserAggregation().getUser().getEmployeeCode();
        Log.d(TAG, "processing previously unseen memos");
        List<MemoEmployeeStatus> list = new ArrayList<>();
        for (Object memo : aggregations) {
            MemoAggregation aggregation = (MemoAggregation) memo;
            // Memos with an id below 1 get no status.
            if (aggregation.getMemoInformation().getId() < 1) {
                continue;
            }
            // Only PLAIN memos get statuses; every other type is skipped.
            if (aggregation.getMemoInformation().getMemoInformationType() != MemoInformationType.PLAIN) {
                continue;
            }
            boolean seenByEmployee = false;
            List<MemoEmployeeStatus> statuses = aggregation.getRecipientStatusList();

            /*
             * except for deletion, memos already having a status of the employee are skipped
             */
            if (status != MemoEmployeeStatusType.DELETED) {
                // For READ, any existing status of this employee, of any type, skips the memo.
                // DELETED bypasses this test, so a deletion is recorded even for memos already
                // read. The status list must be non-null here, or the loop throws to the caller.
                for (MemoEmployeeStatus employeeStatus : statuses) {
                    if (code.equals(employeeStatus.getEmployeeCode())) {
                        seenByEmployee = true;
                        break;
                    }
                }
                if (seenByEmployee) {
                    continue;
                }
            }
            MemoEmployeeStatus employeeStatus = new MemoEmployeeStatus();
            employeeStatus.setEmployeeCode(code);
            employeeStatus.setMemoId(aggregation.getMemoInformation().getId());
            employeeStatus.setMemoEmployeeStatusType(status);
            // The status date is the device clock at build time.
            employeeStatus.setStatusDate(Calendar.getInstance().getTime());
            list.add(employeeStatus);
        }
        return list;
    }

    /************************************
            handling memos and deletion
     *************************************
     */

    /*
     * sends the read status of unseen memos to the server
     */
    private void markAsRead(List aggregations) {
        // Runs on the worker thread started by scheduleMarkAsRead. Any exception, including one
        // thrown by buildStatuses or the exchange, ends the attempt silently.
        try {
            List<MemoEmployeeStatus> statuses = buildStatuses(aggregations, MemoEmployeeStatusType.READ);
            // If nothing is unseen, no request is sent and refreshNeeded is left untouched.
            if (statuses.isEmpty()) {
                return;
            }
            Log.d(TAG, "found unseen memos" + statuses);
            // A local TypeToken subclass captures the generic type JSonResult<Object>, which Gson
            // needs to deserialize the response.
            class SaveStatusCallback extends TypeToken<JSonResult<Object>> {

            }
            SaveStatusCallback responseHandler = new SaveStatusCallback();

            // The flag is set before the request, so the caller refreshes even if the request
            // fails.
            refreshNeeded.set(true);

            // The response of this exchange is not examined.
            exchangeWithServer(
                    ConnectionParam.TimeoutType.WRITE,
                    "saveMemoStatus" + "/", responseHandler, statuses);

        } catch (Exception e) {

        }
    }

    /*
     * called in UI thread
     */
    private void onDeleteResponse(AlertDialog progress, ServerResponseJson response) {
        // The progress dialog is dismissed first, so it closes on every path, including when the
        // activity is finishing.
        dismissDialog(progress);

        if (isFinishing()) {
            return;
        }
        // A null response shows a generic error toast. A non-200 code is logged and shown with its
        // code and body.
        if (response == null || response.getHttpCode() != 200) {
            if (response == null) {
                Toast.makeText(getBaseContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
                return;
            }
            logAndShowError("deleting conversation ", response.getHttpCode(), response.getHtml());
            return;
        }

        Log.d(TAG, "delete response " + response.getHtml());
        // A 200 response can still carry a failed result, which isSuccess reports.
        if (!response.isSuccess()) {
            Log.e(TAG, "deleting conversion " + response.getHtml());
            Toast.makeText(getBaseContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
            return;
        }

        // On success the caller receives result code 1 with refresh-needed set to true, and this
        // screen closes.
        Intent data = new Intent(getApplicationContext(), MemoMessagesActivity.class);
        data.putExtra("refresh-needed", true);
        setResult(1, data);

        finish();

    }

    /**
     * Runs on a worker thread. It builds DELETED statuses for every plain memo with an id, so the
     * whole conversation is removed for this employee.
     */
    private void deleteMemos(List aggregations, AlertDialog progress) {
        Log.d(TAG, "processing  memos to delete");
        List<MemoEmployeeStatus> statuses = buildStatuses(aggregations, MemoEmployeeStatusType.DELETED);
        // With nothing to delete, only the progress dialog is closed, posted to the UI thread
        // because the dialog belongs to it.
        if (statuses.isEmpty()) {
            Log.d(TAG, " ... nothing to delete");
            runOnUiThread(() -> dismissDialog(progress));
            return;
        }
        Log.d(TAG, "deleting memos " + statuses);

        class DeleteMemosCallback extends TypeToken<JSonResult<Object>> {

        }
        DeleteMemosCallback responseHandler = new DeleteMemosCallback();

        // A blocking exchange on the worker thread; its result is then handed to onDeleteResponse
        // on the UI thread.
        ServerResponseJson response =
                exchangeWithServer(
                        ConnectionParam.TimeoutType.WRITE,
                        "deleteMemos" + "/", responseHandler, statuses);
        runOnUiThread(
                () -> onDeleteResponse(progress, response));
    }

    private void deleteConversation(List aggregations) {
        Log.d(TAG, " Deleting conversation...");
        // A null or empty list returns before any progress dialog is shown.
        if (aggregations == null) {
            return;
        }
        if (aggregations.isEmpty()) {
            return;
        }
        // The dialog is created on the calling UI thread and handed to the worker, which closes it
        // through runOnUiThread.
        AlertDialog dialog = createProgressDialog(R.string.please_wait);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> deleteMemos(aggregations, dialog));
        // shutdown lets the submitted task run to completion and then releases the thread; it does
        // not cancel the task.
        executor.shutdown();
    }

    /**
     * Hides the confirmation box, then deletes every reply together with the header memo.
     */
    private void onDeleteConfirmed(View reply, View delete) {
        reply.setVisibility(View.GONE);
        List aggregations = new ArrayList();
        aggregations.addAll(pendingMemos.values());
        aggregations.add(memo);
        deleteConversation(aggregations);
    }

    /******************************************************
     * reply handling
     *******************************************************/
    /*
     * called in UI thread with the server answer to a sent reply.
     * response can result in failure or success, both with 200 as http code.
     */
    private void onReplySaved(AlertDialog progress, ServerResponseJson response, MemoAggregation aggregation) {
        // The same pattern as onDeleteResponse: the progress dialog closes first, then a finishing
        // activity stops here.
        dismissDialog(progress);
        if (isFinishing()) {
            return;
        }
        // A null response is reported with code 0 and an empty body.
        if (response == null || response.getHttpCode() != 200) {
            logAndShowError("post message to conversation ",
                    response == null ? 0 : response.getHttpCode(),
                    response == null ? "" : response.getHtml());
            return;
        }

        if (response.isSuccess()) {
            refreshNeeded.set(true);
            Log.d(TAG, "success: " + ((JSonResult) response.getPayLoad()).getData());
            try {
                // Closes the reply dialog the user typed in; an exception there is ignored.
                dialog.dismiss();
            } catch (Exception e) {
                // avoid useless check
            }
            // The locally built reply is added keyed by the current time in milliseconds, not by a
            // memo id, and the list is rebuilt without reloading. Its sender is the current
            // employee, so it uses the own-message layout.
            pendingMemos.put(System.currentTimeMillis(), aggregation);
            refreshMessageList(memo, pendingMemos);
        } else {
            Log.e(TAG, "failure :" + response.getHtml());
            Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * sends the reply to the server, runs in worker thread.
     */
    private void saveReply(MemoAggregation aggregation, AlertDialog progress) {

        class SaveMemoCallback extends TypeToken<JSonResult<Object>> {

        }
        SaveMemoCallback responseHandler = new SaveMemoCallback();

        // A blocking exchange on the worker thread, with the sent aggregation as the body.
        ServerResponseJson response =
                exchangeWithServer(
                        ConnectionParam.TimeoutType.READ,
                        "saveMemo" + "/", responseHandler, aggregation);

        // The response and the sent aggregation go together to the UI thread, so a success can
        // show the reply locally.
        runOnUiThread(
                () -> onReplySaved(progress, response, aggregation));
    }

    /*
     * when user grants permission to save a message, operation is run in worker thread.
     */
    @Override
    protected void onConsentGranted(MemoAggregation memoAggregation) {
        // Base class hook receiving the memo to save. The progress dialog is created on the
        // calling thread, and the save runs on its own single-thread executor.
        Log.d(TAG, "saving message");
        AlertDialog dialog = createProgressDialog(R.string.message_saving);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> saveReply(memoAggregation, dialog));
        executor.shutdown();
    }

    /*
     * marks unseen plain memos as read in a worker thread.
     */
    protected void scheduleMarkAsRead(List aggregations) {
        // Each call creates its own executor and shuts it down right after submitting, so the task
        // still runs to its end.
        Log.d(TAG, "change status of unseen plain messages");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> markAsRead(aggregations));
        executor.shutdown();
    }

    /***************************
     * gui building
     ****************************/

    private static void hideView(View reply, View delete) {
        // Only the box is hidden.
        reply.setVisibility(View.GONE);
    }

    // shows the box confirming deletion of the conversation
    protected void showReplyBox() {
        // Shows the delete-confirmation box. Its submit button deletes the whole conversation, and
        // its cancel button hides the box. Listeners are set again on each call, replacing the
        // earlier ones.
        View reply = findViewById(R.id.memo_delete_box);
        reply.setVisibility(View.VISIBLE);

        Button button = reply.findViewById(R.id.memo_delete_post);
        button.setText(R.string.memo_delete_submit_message);
        button.setOnClickListener(v -> onDeleteConfirmed(reply, v));

        reply.findViewById(R.id.memo_delete_cancel).setOnClickListener(v -> hideView(reply, v));

        reply.setVisibility(View.VISIBLE);

    }

    /*
     * adds a message entry to the list.
     * incoming entries holding the latest memo of their sender get a reply icon
     * when replies are allowed.
     */
    private void addMessageView(String employee, MemoAggregation aggregation, Map lastMessagesByEmployee) {
        // Entries are appended to memo_reply_list in call order.
        LinearLayout scroll = findViewById(R.id.memo_reply_list);

        View childView;
        // own and incoming messages use different layouts
        if (aggregation.getMemoInformation().getFromEmployeCode().equals(employee)) {
            // The current employee's own memos use this layout, listing recipient names. Example:
            // recipients A, B, C give "A, B, C", because a separator is added only while ++i is
            // below the size.
            childView = getLayoutInflater().inflate(R.layout.memo_simple_message_entry_me, null);
            TextView to = childView.findViewById(R.id.memo_recipients);
            StringBuilder names = new StringBuilder();
            // A null recipient list throws here and leaves the names text empty.
            try {
                int size = aggregation.getRecipients().size();
                int i = 0;
                for (MemoEmployee recipient : aggregation.getRecipients()) {
                    names.append(recipient.getEmployeeFullName());
                    if (++i < size) {
                        names.append(", ");
                    }
                }
            } catch (Exception npe) {
                // missing recipients: show what has been collected
            }
            to.setText(names.toString());
        } else {
            childView = getLayoutInflater().inflate(R.layout.memo_simple_message_entry, null);
            TextView from = childView.findViewById(R.id.memo_sender);
            String fromName = aggregation.getMemoInformation().getFromEmployeFullName();
            if (fromName == null) {
                fromName = "";
            }
            from.setText(fromName);
            // Every sender other than the current employee has an entry from latestIdsByEmployee,
            // as long as the memo came from the same header and values.
            Long lastMessageIdFromEmployee = (Long) lastMessagesByEmployee.get(aggregation.getMemoInformation().getFromEmployeCode());
            /*
             * icon only shown on the latest incoming memo of the sender, if replies are allowed.
             */
            ImageView delete = childView.findViewById(R.id.memo_conversation_delete_message);
            // The icon is tinted with the theme color whether or not it is shown.
            delete.setColorFilter(ContextCompat.getColor(this, R.color.theme_color), PorterDuff.Mode.SRC_IN);
            if (!canReply) {
                delete.setVisibility(View.GONE);
            } else {
                // The icon shows only when this memo's id equals its sender's latest id. Example:
                // sender B with memos 4 and 9 gets the icon on 9 only. A click closes any open
                // reply dialog and opens one for this memo.
                if (lastMessageIdFromEmployee.longValue() == aggregation.getMemoInformation().getId()) {
                    delete.setVisibility(View.VISIBLE);

                    delete.setOnClickListener(new View.OnClickListener() {
                        // The listener holds only a weak reference to the memo.
                        WeakReference reference = new WeakReference(aggregation);

                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                // avoid useless checks
                            }
                            showDeleteDialog(v, reference);
                        }
                    });
                } else {
                    delete.setVisibility(View.GONE);
                }
            }
        }

        // The memo_time view receives the memo content, with null shown as empty text.
        TextView content = childView.findViewById(R.id.memo_time);
        String text = aggregation.getMemoInformation().getContent();
        if (text == null) {
            text = "";
        }
        content.setText(text);
        scroll.addView(childView);
    }

    // shows the dialog to write a reply to the referenced memo
    private void showDeleteDialog(View v, WeakReference ref) {
        // Opens the reply dialog. Its title is the headline followed by the full name of the
        // referenced memo's sender, so ref.get() must still return the memo.
        StringBuilder title = new StringBuilder();
        title.append(getText(R.string.memo_reply_message_headline));
        title.append(((MemoAggregation) ref.get()).getMemoInformation().getFromEmployeFullName());

        DialogBuilder builder = new DialogBuilder(v.getContext());
        builder.setTitleSize(20);
        builder.setTitle(title.toString());
        View viewGroup = getLayoutInflater().inflate(R.layout.memo_reply_message_dialog_box, null);
        builder.setCustomView(viewGroup);

        // The positive button hands the click to onReplySubmit, and the negative button has no
        // listener. The result is kept in the field so onReplySubmit and onReplySaved can reach
        // it.
        dialog = builder.
                setPositiveButton(getResources().getString(R.string.memo_reply_submit_message).toUpperCase(),
                        (dialog1, which) -> onReplySubmit(ref, dialog1, which)).
                setNegativeButton(getResources().getString(R.string.button_negative).toUpperCase(), null)
                .create();
        // Touching outside does not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /*
     * rebuilds the message list: initial memo first, then the replies sorted by key.
     */
    private void refreshMessageList(MemoAggregation first, Map allItems) {
        // Clears earlier entries so that repeated calls, such as after each saved reply, do not
        // duplicate them.
        LinearLayout scroll = findViewById(R.id.memo_reply_list);
        scroll.removeAllViewsInLayout();

        String employee = getUserAggregation().getUser().getEmployeeCode();
        Log.d(TAG, "employee code " + employee);

        // Keys are copied and sorted with compareIds, so a null key would come first.
        List<Long> list = new LinkedList<>();
        list.addAll(allItems.keySet());
        Log.d(TAG, "all ids in list" + list.size());

        Collections.sort(list, (lhs, rhs) -> compareIds(lhs, rhs));

        // latest message id of each sender
        Map lastIds = latestIdsByEmployee(employee, first, allItems.values());

        // The header memo is always added first, outside the sorted keys.
        addMessageView(employee, first, lastIds);
        Log.d(TAG, "header message added ");

        for (Long id : list) {
            // Each entry has its own try, so a failing entry is logged and skipped while the rest
            // still appear. addView is the last step of addMessageView, so a failing entry adds no
            // view.
            try {
                Log.d(TAG, " current id " + id);
                MemoAggregation current = (MemoAggregation) allItems.get(id);
                Log.d(TAG, " current element " + current);
                addMessageView(employee, (MemoAggregation) allItems.get(id), lastIds);
            } catch (Exception e) {
                Log.e(TAG, "id=" + id + " " + e);
            }
        }
        // Requests a redraw after the rebuild.
        scroll.invalidate();
    }

    /*
     * checks the reply text and asks for consent before sending.
     */
    private void onReplySubmit(WeakReference ref, DialogInterface dialog1, int which) {
        // Reads the text from the field dialog, not from dialog1. An empty body, as judged by
        // StringUtil.isEmpty, shows a toast and nothing is sent.
        EditText reply = dialog.findViewById(R.id.memo_reply_message);
        String body = reply.getText().toString();
        if (StringUtil.isEmpty(body)) {
            Toast.makeText(dialog.getContext(), R.string.memo_reply_must_have_body, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply is built from the referenced memo and passed to the base class consent check.
        checkConsent(buildReply((MemoAggregation) ref.get(), body));
    }


    @Override
    protected int getTitleResId() {
        return R.string.memo_text_received_message;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Going back returns result code 1 with the current refresh flag, then the default
        // handling runs.
        Intent data = new Intent();
        data.putExtra("refresh-needed", refreshNeeded.get());
        setResult(1, data);
        super.onBackPressed();
    }


    /************************************
     *  life cycle actions
     *************************************
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_reply_messages);

        setupDefaultToolbar();

        // Reset on each creation.
        refreshNeeded.set(false);

        Bundle data = getIntent().getExtras();
        // Without the "element" extra, a toast shows, the activity finishes, and nothing below
        // runs.
        if (data != null && data.containsKey("element")) {
            memo = (MemoAggregation) data.getSerializable("element");
        } else {
            Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The "memoData" extra is optional; without it the map stays the empty HashMap from the
        // field initializer.
        if (data.containsKey("memoData")) {
            pendingMemos = (Map) data.getSerializable("memoData");
        }
        // canReply is reset and then narrowed by the three checks. This must come before
        // refreshMessageList, because addMessageView reads canReply to decide on reply icons.
        canReply = true;
        disableIfDeleted(memo);
        disableIfExpired(pendingMemos);
        disableIfNotThreadRoot(memo);

        TextView title = findViewById(R.id.memo_reply_intro_title);
        // A null title is shown as empty text.
        String s = memo.getMemoInformation().getTitle();
        if (s == null) {
            s = "";
        }
        title.setText(s);
        refreshMessageList(memo, pendingMemos);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the overflow menu visible.
        getMenuInflater().inflate(R.menu.memo_conversation_overflow_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass.
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, " refresh memos menu option added to overflow menu");
        // The memo_conversation_reply item opens the delete-confirmation box through showReplyBox.
        // Every other item, including up navigation, records the result and delegates.
        if (item.getItemId() == R.id.memo_conversation_reply) {
            showReplyBox();
            return true;
        } else {
            Log.d(TAG, "onOptionsItemSelected : up to parent activity ");
            Intent data = new Intent();
            data.putExtra("refresh-needed", refreshNeeded.get());
            setResult(1, data);
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * marks unseen memos as read each time the screen is started.
     */
    @Override
    public void onStart() {
        // Runs on every start, including a return from the background, over the replies plus the
        // header memo. buildStatuses drops memos that already have this employee's status, so a
        // repeated start sends only statuses for memos added since.
        List aggregations = new ArrayList();
        aggregations.addAll(pendingMemos.values());
        aggregations.add(memo);
        scheduleMarkAsRead(aggregations);
        super.onStart();
    }


    @Override
    protected void onStop() {
        // Only delegates to the superclass.
        super.onStop();
    }
}
