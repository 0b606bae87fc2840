package net.lanmenex;

import app.ui2.ConsentBase;
import com.google.gson.reflect.TypeToken;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.Action;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoEmployee;
import net.lanmenex.common.bean.memo.MemoInformation;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringUtil;

/**
 * writes a new plain memo: recipients picked from the server's list, a title and a body.
 * The memo is sent once message consent is on record; the caller is then asked to refresh.
 */
public class MemoNewMessageActivity extends ConsentBase {

    /**
     * Uses the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = this.getClass().getName();

    /* the employees a plain memo can be sent to, as returned by the server */
    private List<MemoEmployee> availableRecipients = new ArrayList<>();

    /* the chosen ones, one flag per entry of availableRecipients */
    private boolean[] chosen = new boolean[0];

    /*
     * set once a memo has been saved, so the calling activity refreshes its list
     */
    private AtomicBoolean refreshNeeded = new AtomicBoolean(false);

    /************************************
     * non ui methods
     *************************************
     */

    /*
     * the chosen recipients, in the order of the server's list
     */
    private List<MemoEmployee> chosenRecipients() {
        List<MemoEmployee> recipients = new ArrayList<>();
        for (int i = 0; i < chosen.length; i++) {
            if (chosen[i]) {
                recipients.add(availableRecipients.get(i));
            }
        }
        return recipients;
    }

    /*
     * builds the memo: a plain memo from the current employee, starting its own thread.
     */
    private MemoAggregation buildMemo(List<MemoEmployee> recipients, String title, String content) {
        MemoAggregation aggregation = new MemoAggregation();
        aggregation.setRecipients(recipients);
        aggregation.setHasAttachment(false);

        MemoInformation information = new MemoInformation();
        information.setTitle(title);
        information.setContent(content);
        information.setFromEmployeCode(getUserAggregation().getUser().getEmployeeCode());
        information.setMemoInformationType(MemoInformationType.PLAIN);
        // a new memo is a thread root: no parent and no thread
        information.setReplyId(0);
        information.setThreadId(0);
        aggregation.setMemoInformation(information);
        return aggregation;
    }

    /************************************
     handling recipients
     *************************************
     */

    /*
     * called in UI thread with the server answer to the recipient request.
     */
    @SuppressWarnings("unchecked")
    private void onRecipientsLoaded(AlertDialog progress, ServerResponseJson response) {
        dismissDialog(progress);
        if (isFinishing()) {
            return;
        }
        if (response == null || response.getHttpCode() != 200) {
            logAndShowError("getting memo recipients ",
                    response == null ? 0 : response.getHttpCode(),
                    response == null ? "" : response.getHtml());
            return;
        }
        if (!response.isSuccess()) {
            Log.e(TAG, "recipients retrieval :" + response.getHtml());
            Toast.makeText(getApplicationContext(), R.string.memo_new_no_recipients, Toast.LENGTH_LONG).show();
            return;
        }
        List<MemoEmployee> recipients = ((JSonResult<List<MemoEmployee>>) response.getPayLoad()).getData();
        availableRecipients = recipients == null ? new ArrayList<>() : recipients;
        chosen = new boolean[availableRecipients.size()];
        if (availableRecipients.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.memo_new_no_recipients, Toast.LENGTH_LONG).show();
        }
        showChosenRecipients();
    }

    /*
     * asks the server for the possible recipients, runs in worker thread.
     */
    private void loadRecipients(AlertDialog progress) {
        ServerResponseJson response =
                exchangeWithServer(
                        ConnectionParam.TimeoutType.READ,
                        Action.GET_PLAIN_MEMO_ADDRESSEES, new TypeToken<JSonResult<List<MemoEmployee>>>() {
                        }, null);

        runOnUiThread(
                () -> onRecipientsLoaded(progress, response));
    }

    /******************************************************
     * sending
     *******************************************************/
    /*
     * called in UI thread with the server answer to the sent memo.
     */
    private void onMemoSaved(AlertDialog progress, ServerResponseJson response) {
        dismissDialog(progress);
        if (isFinishing()) {
            return;
        }
        if (response == null || response.getHttpCode() != 200) {
            logAndShowError("post new message ",
                    response == null ? 0 : response.getHttpCode(),
                    response == null ? "" : response.getHtml());
            return;
        }

        if (response.isSuccess()) {
            Log.d(TAG, "success: " + ((JSonResult) response.getPayLoad()).getData());
            refreshNeeded.set(true);
            Toast.makeText(getApplicationContext(), R.string.memo_new_sent, Toast.LENGTH_SHORT).show();
            // Result code 1 with refresh-needed, so the memo box reloads its plain list.
            Intent data = new Intent();
            data.putExtra("refresh-needed", true);
            setResult(1, data);
            finish();
        } else {
            // The typed memo stays on screen for another try.
            Log.e(TAG, "failure :" + response.getHtml());
            Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * sends the memo to the server, runs in worker thread.
     */
    private void saveMemo(MemoAggregation aggregation, AlertDialog progress) {
        ServerResponseJson response =
                exchangeWithServer(
                        ConnectionParam.TimeoutType.READ,
                        Action.POST_PLAIN_MESSAGE + "/", new TypeToken<JSonResult<Object>>() {
                        }, aggregation);

        runOnUiThread(
                () -> onMemoSaved(progress, response));
    }

    /*
     * when user grants permission to save a message, operation is run in worker thread.
     */
    @Override
    protected void onConsentGranted(MemoAggregation memoAggregation) {
        Log.d(TAG, "saving message");
        AlertDialog dialog = createProgressDialog(R.string.message_saving);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> saveMemo(memoAggregation, dialog));
        executor.shutdown();
    }

    /*
     * checks recipients, title and body, then asks for consent before sending.
     */
    private void onSendClicked(View v) {
        List<MemoEmployee> recipients = chosenRecipients();
        if (recipients.isEmpty()) {
            Toast.makeText(this, R.string.memo_new_must_have_recipient, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText titleField = findViewById(R.id.memo_new_title);
        String title = titleField.getText().toString();
        if (StringUtil.isEmpty(title)) {
            Toast.makeText(this, R.string.memo_new_must_have_title, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText bodyField = findViewById(R.id.memo_new_body);
        String body = bodyField.getText().toString();
        if (StringUtil.isEmpty(body)) {
            Toast.makeText(this, R.string.memo_reply_must_have_body, Toast.LENGTH_SHORT).show();
            return;
        }
        // The memo is sent only after consent; ConsentBase then calls onConsentGranted.
        checkConsent(buildMemo(recipients, title, body));
    }

    /***************************
     * gui building
     ****************************/

    /*
     * chosen names joined with ", ", or the hint when none is chosen
     */
    private void showChosenRecipients() {
        TextView to = findViewById(R.id.memo_new_recipients);
        StringBuilder names = new StringBuilder();
        for (MemoEmployee recipient : chosenRecipients()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(recipient.getEmployeeFullName());
        }
        to.setText(names.toString());
    }

    private void onRecipientToggled(DialogInterface dialog, int which, boolean isChecked) {
        chosen[which] = isChecked;
    }

    private void onRecipientsChosen(DialogInterface dialog, int which) {
        showChosenRecipients();
    }

    // shows the list of possible recipients, each one can be checked
    private void showRecipientChooser(View v) {
        if (availableRecipients.isEmpty()) {
            Toast.makeText(this, R.string.memo_new_no_recipients, Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence[] names = new CharSequence[availableRecipients.size()];
        for (int i = 0; i < names.length; i++) {
            String name = availableRecipients.get(i).getEmployeeFullName();
            names[i] = name == null ? "" : name;
        }
        // The dialog works on a copy, so Cancel leaves the earlier choice as it was.
        boolean[] previous = chosen.clone();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.memo_new_recipients_title)
                .setMultiChoiceItems(names, chosen, (dialog, which, isChecked) -> onRecipientToggled(dialog, which, isChecked))
                .setPositiveButton(R.string.common_OK, (dialog, which) -> onRecipientsChosen(dialog, which))
                .setNegativeButton(R.string.common_cancel, (dialog, which) -> {
                    chosen = previous;
                    showChosenRecipients();
                })
                // closed by back or a tap outside: the names follow the boxes ticked so far
                .setOnDismissListener(dialog -> showChosenRecipients())
                .show();
    }

    @Override
    protected int getTitleResId() {
        return R.string.memo_new_message_title;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Result code 1 with the refresh flag is set before super, so the caller receives it when
        // the screen closes.
        Intent data = new Intent();
        data.putExtra("refresh-needed", refreshNeeded.get());
        setResult(1, data);
        super.onBackPressed();
    }

    /************************************
     *  life cycle actions
     *************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_new_message);

        setupDefaultToolbar();

        TextView to = findViewById(R.id.memo_new_recipients);
        to.setOnClickListener(v -> showRecipientChooser(v));

        Button send = findViewById(R.id.memo_new_send);
        send.setOnClickListener(v -> onSendClicked(v));

        AlertDialog dialog = createProgressDialog(R.string.please_wait);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> loadRecipients(dialog));
        executor.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // up leaves the screen like the back key, with the same result
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
