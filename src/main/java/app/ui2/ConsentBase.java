/*
 * Gates an action on a memo behind the user's message-consent agreement, for activities that
 * extend this base. checkConsent dispatches on the cached consent state. A known YES goes straight
 * to the subclass's onConsentGranted, NO shows the agreement dialog, and UNKNOWN first asks the
 * server on a worker thread. Each server call runs on a single-thread executor and hands its
 * response back through runOnUiThread, where the state is recorded and the dialog or callback
 * follows.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.BaseActivity;
import net.lanmenex.R;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.EmployeeAgreementType;
import net.lanmenex.common.bean.GenericState;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.util.ConnectionParam;

public abstract class ConsentBase extends BaseActivity {

    private final String logTag = getClass().getName();

    /**
     * A null memo does nothing, and with no default branch any state other than the three listed
     * also does nothing.
     */
    protected void checkConsent(MemoAggregation memo) {
        if (memo == null) {
            return;
        }
        switch (getState2()) {
            case NO:
                showAgreementDialog(memo);
                break;
            case UNKNOWN:
                fetchConsentInBackground(memo);
                break;
            case YES:
                onConsentGranted(memo);
                break;

        }
    }

    /**
     * Tapping outside does not close the dialog, so the user must pick a button: OK saves and
     * continues, while Cancel only shows a toast and leaves the memo unhandled and the state
     * unchanged.
     */
    private void showAgreementDialog(MemoAggregation memo) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.message_consent);
        View view = getLayoutInflater().inflate(R.layout.dialog_view, null);
        TextView mess = view.findViewById(R.id.dialog_message);
        mess.setText(R.string.message_consent_declared);
        builder.setView(view);
        Dialog dialog = builder.setPositiveButton(getResources().getString(R.string.button_ok).toUpperCase(),
                (DialogInterface dialog1, int which) -> onAgreeClicked(memo, dialog1, which)).setNegativeButton(getResources().getString(R.string.button_cancel).toUpperCase(), (DialogInterface dialog1, int which) -> ConsentBase.this.onDeclineClicked(dialog1, which)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onDeclineClicked(DialogInterface dialog1, int which) {
        Toast.makeText(ConsentBase.this, R.string.text_consent_not_accepted, Toast.LENGTH_SHORT).show();
    }

    /**
     * onConsentGranted runs at once, without waiting for the save to finish or succeed.
     */
    private void onAgreeClicked(MemoAggregation memo, DialogInterface dialog1, int which) {
        saveAgreementInBackground();
        onConsentGranted(memo);
    }

    abstract protected void onConsentGranted(MemoAggregation memo);

    private void saveAgreementInBackground() {
        Log.d(logTag, "prepare to save agreement");
        // A new executor is made on each call; shutdown right after execute still lets the queued
        // save run, and the thread then ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> performSaveConsent());
        executor.shutdown();
    }

    private void performSaveConsent() {
        SaveConsentCallback callback = new SaveConsentCallback(this);
        Log.d(logTag, "saving agreement");
        final ServerResponseJson serverResponse =
                exchangeWithServer(ConnectionParam.TimeoutType.WRITE,
                        "saveConsent".concat("/"), callback, EmployeeAgreementType.MESSAGE_CONSENT);
        // Dialogs and state updates must happen on the UI thread, so the response is passed there
        // instead of being handled on the worker.
        runOnUiThread(() -> onSaveResponse(serverResponse));
    }

    /**
     * A null response or any HTTP code other than 200 is ignored and the state is left as it was;
     * only a successful body records YES.
     */
    private void onSaveResponse(ServerResponseJson serverResponse) {
        if (serverResponse == null || serverResponse.getHttpCode() != HttpURLConnection.HTTP_OK) {
            return;
        }
        Log.d(logTag, "response on agreement " + serverResponse.getHtml());
        if (serverResponse.isSuccess()) {
            setState(GenericState.YES);
        }
    }

    private void fetchConsentInBackground(MemoAggregation memo) {
        Log.d(logTag, "prepare to get agreement");
        // The progress dialog is created before the request starts and is dismissed in
        // onConsentResponse once the answer arrives.
        AlertDialog dialog = createProgressDialogWithCancel(R.string.loader_please_wait, false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchConsent(dialog, memo));
        executor.shutdown();
    }

    private void fetchConsent(AlertDialog dialog, MemoAggregation memo) {
        LoadConsentCallback callback = new LoadConsentCallback(this);
        Log.d(logTag, "retrieving an existing agreement");
        final ServerResponseJson serverResponse =
                exchangeWithServer(ConnectionParam.TimeoutType.READ,
                        "getConsent".concat("/"), callback, EmployeeAgreementType.MESSAGE_CONSENT);
        runOnUiThread(() -> onConsentResponse(dialog, serverResponse, memo));
    }

    private void onConsentResponse(AlertDialog dialog, ServerResponseJson serverResponse, MemoAggregation memo) {
        // The dialog is dismissed before the isFinishing check so it closes even when the activity
        // is going away, and nothing new is shown on a closing activity.
        dismissDialog(dialog);
        if (isFinishing()) {
            return;
        }
        // On a failed or missing response the state is left as it was and nothing else is shown.
        if (serverResponse == null || serverResponse.getHttpCode() != HttpURLConnection.HTTP_OK) {
            return;
        }
        Log.d(logTag, "response on agreement " + serverResponse.getHtml());
        // A successful answer records YES and continues with the memo, and any other answer
        // records NO and asks the user instead.
        if (serverResponse.isSuccess()) {
            setState(GenericState.YES);
            onConsentGranted(memo);
        } else {
            setState(GenericState.NO);
            showAgreementDialog(memo);
        }
    }
}
