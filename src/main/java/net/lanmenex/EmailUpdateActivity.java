/*
 * Lets the user change their e-mail address: each time the activity starts, the current contact
 * information is fetched and its address fills the email field, and saving checks the new address,
 * requires the password, encrypts it and posts both to the server. Each request runs on its own
 * single-thread executor and returns its result with runOnUiThread, where the progress dialog and
 * the keep-screen-on flag are cleared. The save button and the send or done key of the password
 * field both start the save. A successful update shows a confirmation, opens HomeMenuActivity and
 * finishes this activity.
 */
package net.lanmenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ContactInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringEncrypter;
import net.lanmenex.common.util.StringUtil;

/**
 * EmailUpdateActivity */
public class EmailUpdateActivity extends BaseActivity {

    /**
     * Contact information from the last successful fetch; its address is placed in emailET.
     */
    private ContactInfo ci;
    private EditText passwordET;
    private EditText emailET;

    private final String logTag = getClass().getName();
    /*
     * warning: simplified regexp */
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("[a-zA-Z0-9!#$%&'*+-/=?^_`{|}~.-]+@[a-zA-Z0-9.-]+(\\.[a-zA-Z0-9]+){1,3}");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_update);
        setupDefaultToolbar();

        passwordET = (EditText) findViewById(R.id.emailConfirmationPasswordET);
        // The keyboard's send or done action on the password field saves just like the save
        // button.
        passwordET.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(v, actionId, event));

        emailET = (EditText) findViewById(R.id.emailConfirmationEmailET);
        Log.d(logTag, "created message list");
        Button saveBtn = (Button) findViewById(R.id.emailConfirmationSaveBtn);
        saveBtn.setOnClickListener(view -> onSaveClicked(view));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On every start the password is cleared and the contact info fetched again, overwriting
        // any unsaved edit of the address.
        passwordET.setText("");
        loadContactInfo();
    }

    @Override
    protected int getTitleResId() {
        return R.string.settings_edit_change_email;
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for send and done, so every other action keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
            saveEmail(passwordET);
            return true;
        }
        return false;
    }

    private void onSaveClicked(View view) {
        saveEmail(view);
    }

    /**
     * handle the contact information response
     * get the infos parsing the response
     * if the infos are valid then set the email field to
     * the parsed email*/
    private void handleContactInfoResponse(WeakReference weakReference, AlertDialog progressDialog,
                                           ServerResponseJson result) {
        // The activity is taken from the weak reference to clear the keep-screen-on flag set in
        // loadContactInfo.
        Activity activity = (Activity) weakReference.get();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dismissDialog(progressDialog);
        // note: code may run while activity is finishing, and thus has become
        // invalid
        if (isFinishing()) {
            return;
        }
        // Only an HTTP 200 answer with a successful result updates ci; a null response is reported
        // as status 0 with empty HTML.
        if (result!=null && result.getHttpCode()==200) {
            if (result.isSuccess()) {

                ci = (ContactInfo)((JSonResult) result.getPayLoad()).getData();
                // A successful answer without data shows a dedicated error toast and leaves the
                // email field unchanged.
                if (ci == null) {
                    Toast.makeText(getBaseContext(), R.string.error_getting_contact_information, Toast.LENGTH_SHORT).show();
                } else {
                    emailET.setText(ci.getEmail());
                }
            } else {
                Log.e(logTag, "contact information retrieval :" + result.getHtml());
                Toast.makeText(getBaseContext(), R.string.an_error_occured, Toast.LENGTH_LONG).show();
            }
        } else {
            logAndShowError("get contact info", (result == null ? 0 : result.getHttpCode()),
                    (result == null ? "" : result.getHtml()));
        }
    }

    /**
     * fetch the user contact details with a specific call
     * use *ContactInfoCallback* *contactInfoResponse*  */
    private void fetchContactInfo(WeakReference weakReference, AlertDialog progressDialog) {
        // Runs on the background thread; the token carries the type JSonResult<ContactInfo>, and
        // the final null means no request object is sent.
        ContactInfoCallback factory = new ContactInfoCallback(this);
        ServerResponseJson result = exchangeWithServer(
                ConnectionParam.TimeoutType.READ, "getContactInformation" + "/", factory, null);

        runOnUiThread(() -> handleContactInfoResponse(weakReference, progressDialog, result));
    }

    /**
     * handle the response after sending the new email*/
    private void handleEmailUpdateResponse(WeakReference weakReference, AlertDialog progressDialog,ServerResponseJson result) {
        Activity activity = (Activity) weakReference.get();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dismissDialog(progressDialog);
        // note: code may run while activity is finishing, and thus has become
        // invalid
        if (isFinishing()) {
            return;
        }
        if ((result != null && result.getHttpCode() == 200)) {
            if (result.isSuccess()) {
                Toast.makeText(getBaseContext(), R.string.email_update_done, Toast.LENGTH_LONG).show();
                // On success the home menu is opened and this screen is closed.
                startActivity(new Intent(getApplicationContext(), HomeMenuActivity.class));
                finish();
            } else {
                Log.e(logTag, "post email update :" + result.getHtml());
                Toast.makeText(getBaseContext(), R.string.an_error_occured, Toast.LENGTH_LONG).show();
            }
        } else {
            logAndShowError("post email update", (result == null ? 0 : result.getHttpCode()),
                    (result == null ? "" : result.getHtml()));
        }
    }

    /**
     * call the specific method which saves the new email*/
    private void sendEmailUpdate(ContactInfo info, WeakReference weakReference,AlertDialog progressDialog) {
        // Runs on the background thread with a WRITE timeout, sending the ContactInfo built in
        // saveEmail.
        EmailUpdateCallback factory = new EmailUpdateCallback(this);
        ServerResponseJson result = exchangeWithServer(
                ConnectionParam.TimeoutType.WRITE, "saveEmail" + "/", factory, info);

        runOnUiThread(() -> handleEmailUpdateResponse(weakReference, progressDialog, result));
    }

    /**
     * load the contact information and update the contactInfo State (ci) */
    private void loadContactInfo() {
        Log.d(logTag, "getting message");
        WeakReference weakReference = new WeakReference<EmailUpdateActivity>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlertDialog progressDialog = showProgressDialog(R.string.loading);

        // A new executor for each call, shut down once its single task is queued; the task still
        // runs to completion.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> fetchContactInfo(weakReference, progressDialog));
        executor.shutdown();
    }

    /***
     * Send the email update to the server
     * to save the new email we use the private method sendEmailUpdate(ContactInfo, WeakReference, AlertDialog)*/
    private void submitEmailUpdate(final ContactInfo ci) {
        Log.d(logTag, "send email update");
        WeakReference weakReference = new WeakReference<EmailUpdateActivity>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlertDialog progressDialog = showProgressDialog(R.string.sending);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> sendEmailUpdate(ci, weakReference, progressDialog) );
        executor.shutdown();
    }


    public void saveEmail(View view) {
        try {

            String em = emailET.getText().toString();
            // matches requires the whole text to fit: a local part, @, a domain, then one to three
            // dot-separated suffix groups.
            if (!EMAIL_PATTERN.matcher(em).matches()) {
                Toast.makeText(getBaseContext(), R.string.email_is_not_valid, Toast.LENGTH_SHORT).show();
                return;
            }

            String pwd = passwordET.getText().toString();
            // An empty password stops the save with a toast.
            if (StringUtil.isEmpty(pwd)) {
                Toast.makeText(getBaseContext(), R.string.password_field, Toast.LENGTH_SHORT).show();
                return;
            }

            // The DESede key phrase is built from a fixed prefix joined to the entered address.
            StringEncrypter se = new StringEncrypter("DESede", "update-info-with-confirmation" + em);
            // A new ContactInfo carrying only the address and the encrypted password is sent; the
            // fetched ci is not reused.
            ContactInfo c2send = new ContactInfo();
            c2send.setEmail(em);
            c2send.setPwd(se.encrypt(pwd));

            submitEmailUpdate(c2send);

        } catch (StringEncrypter.EncryptionException ex) {
            // An encryption failure is rethrown as an unchecked exception rather than shown as a
            // toast.
            throw new RuntimeException("email update", ex);
        }
    }
}
