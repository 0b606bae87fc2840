/*
 * Lets a user change their password: it shows the password rules, checks a new password against
 * them locally, encrypts the old and new passwords and posts them on a background thread. onCreate
 * reads the username, an optional rule object and an expiry flag from the intent extras. When no
 * rule is supplied, it loads one through fetchPwdRequirements. savePwd validates and hands off to
 * startSavePassword, whose worker builds the request in sendSavePasswordRequest. The result
 * returns to the UI thread in handleSavePasswordResponse, which stores the updated user and opens
 * the next screen. The help dialog offers a password-reset request instead.
 */
package net.lanmenex;

import app.chat.RecentUserStore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import dialog.DialogBuilder;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.ContactInfo;
import net.lanmenex.common.bean.PwdRule;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAtributesAnswerWithJson;
import net.lanmenex.common.util.StringEncrypter;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.UserApplicationContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * exchangeWithServer, getUserInfo, createProgressDialogWithCancel, dismissDialog, logAndShowError
 * and requestPasswordReset are inherited through LoginBaseActivity.
 */
public class PwdUpdateActivity extends LoginBaseActivity {

    /**
     * Used only when no PwdRule is known: six or more characters, each a letter, a digit or one of
     * - ~ : ( ) _ @ ! # and the dot. So "abc12" fails on length and "abc 1234" fails on the space.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern
            .compile("([-a-zA-Z0-9~:()_@!#.]){6,}");

    private EditText newPasswordField;

    /**
     * Set from the "username" extra. It stays null when that extra is absent, and
     * fetchPwdRequirements then asks for the logged-in user's rules instead.
     */
    private String username;

    private EditText currentPasswordField;

    /**
     * True in the forced temporary-password flow. It adds the encoded username to the save path
     * and sends the user to MainActivity rather than HomeMenuActivity afterwards.
     */
    private boolean tmpPwdRequired = false;
    /**
     * Keeps the options menu empty; it is set from the same extra as tmpPwdRequired in onStart.
     */
    private boolean hideMenu = false;

    /**
     * Rules from the intent or the server. While null, savePwd falls back to PASSWORD_PATTERN and
     * the requirements text stays hidden.
     */
    private PwdRule pwdRule;

    /**
     * Help dialog built in showHelpDialog and dismissed by onUpdateConfirmed.
     */
    private AlertDialog dialog;

    private Button helpButton;

    private final String tag = this.getClass().getName();

    private void onHelpClick(View view) {
        this.showHelpDialog(view);
    }


    @Override
    protected int getTitleResId() {
        return R.string.pageTitlePwdUpdate;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_update);

        this.setupDefaultToolbar();

        newPasswordField = (EditText) this.findViewById(R.id.newPassword);

        currentPasswordField = (EditText) this.findViewById(R.id.currentPassword);
        // Pressing done or send on the keyboard in the current-password field submits the form
        // through onEditorAction.
        currentPasswordField.setOnEditorActionListener((v, i, ev) -> PwdUpdateActivity.this.onEditorAction(v, i, ev));

        Button button = (Button) findViewById(R.id.saveButton);
        button.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                savePwd(v);

            }

        });

        this.helpButton = this.findViewById(R.id.pwdViewHelpButton);
        this.helpButton.setOnClickListener(v -> onHelpClick(v));

        Log.d(tag, "created pwd view");

        // The expiry notice stays hidden unless the intent carries expiration_event set to true.
        TextView pwdExpiredMessage = (TextView) this.findViewById(R.id.pwdExpiredMessage);
        pwdExpiredMessage.setVisibility(View.GONE);


        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("username")) {
            username = (String) extras.getSerializable("username");
        }

        if (extras != null && extras.containsKey("expiration_event") && extras.getBoolean("expiration_event")) {
            pwdExpiredMessage.setVisibility(View.VISIBLE);
        }

        // A rule passed in the intent is shown at once and no request is made. Otherwise the rules
        // are loaded in the background, for the given username or, when it is null, for the
        // logged-in user.
        if(extras !=null && extras.containsKey("element")){
            PwdRule retrieved = (PwdRule) extras.getSerializable("element");
            this.pwdRule = retrieved ;
            this.showPwdRequirements();
        }else{
            this.fetchPwdRequirements(this.username);
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In the temporary-password flow the logout menu is never inflated, so the user cannot
        // leave through it.
        if (!hideMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.default_menu, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, " menu selection");
        switch (item.getItemId()) {
            case R.id.logoutMenuItem:
                logoutUser();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {

        // Both flags come from the UPDATE-TMP-PWD-REQUIRED extra, so the menu is hidden exactly
        // when a temporary-password change is required. A missing bundle or a missing key makes
        // the null unboxing throw, and the catch then clears both flags.
        try {
            tmpPwdRequired = (Boolean) this.getIntent().getExtras().getSerializable("UPDATE-TMP-PWD-REQUIRED");
            hideMenu = (Boolean) this.getIntent().getExtras().getSerializable("UPDATE-TMP-PWD-REQUIRED");
        } catch (Exception e) {
            tmpPwdRequired = false;
            hideMenu = false;
        }

        super.onStart();
        // Both fields are cleared each time the activity becomes visible, so no password text
        // survives a return to this screen.
        newPasswordField.setText("");
        currentPasswordField.setText("");
    }

    /**
     * Runs on the UI thread after the save request. A 200 response counts as a success when either
     * isSuccess() is true or the raw body contains "success":true. Any exception while reading the
     * body just leaves success false.
     */
    private void handleSavePasswordResponse(final AlertDialog dialog, ServerResponseJson resultFromServer, ContactInfo contactInfo){
        dismissDialog(dialog);
        // Clears the keep-screen-on flag that startSavePassword set.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean success = false;
        if (resultFromServer != null && resultFromServer.getHttpCode() == 200) {
            try{
                String responseString = (resultFromServer.getHtml());
                success = responseString.contains("\"success\":true");
                Log.d(tag, responseString);
            }catch(Exception no){

            }


            // A failure with HTTP 200 shows the generic error text, followed by the server message
            // when one can be read.
            if (!resultFromServer.isSuccess() && !success) {
                Log.e(tag, "contact information retrieval :" + resultFromServer.getHtml());

                String message = this.getResources().getString(R.string.message_error_training_save);
                try {
                    message = message.concat(" ").concat(resultFromServer.getMessage());
                } catch (Exception notFound) {
                    // do nothing;
                }
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            } else {
                Log.d(tag, "success in changing password");
                Toast.makeText(this.getBaseContext(), R.string.message_error_user_pwd_update_success, Toast.LENGTH_LONG).show();


                // now we store the user with the updated password
                UserInfo user = this.getUserInfo();
                // With no stored user, one holding just the intent's username is created, so the
                // new password can still be kept locally.
                if(user == null){
                    user = new UserInfo();
                    user.setUsername(username);
                }
                // getNewValue() holds the encrypted new password built in savePwd, and that
                // encrypted form is what gets stored.
                user.setPassword(contactInfo.getNewValue());


                new FlagFileManager().storeObject(
                        user,
                        getApplicationContext(),
                        NullPointerException.class);

                // Recent-user bookkeeping is best effort: failures while adding or updating are
                // swallowed, so they cannot block navigation after a successful change.
                RecentUserStore recentUserStore = new RecentUserStore();
                try {
                    recentUserStore.addRecentUser(user.getUsername(), new Date(), this);
                } catch (Exception e) {
                }
                try {
                    // if this is a recent user, then we need to set the user as the one with an updated password
                    if (recentUserStore.getRecentUsers(getApplicationContext()).contains(user.getUsername()))
                        recentUserStore.updateRecentUser(user, getApplicationContext());
                } catch (Exception swallow) {
                }

                // The forced temporary-password flow continues to MainActivity and a normal change
                // goes to HomeMenuActivity. finish() drops this screen from the back stack.
                Intent startIntent = null;
                if (tmpPwdRequired)
                    startIntent = new Intent(getApplicationContext(), MainActivity.class);
                else
                    startIntent = new Intent(getApplicationContext(), HomeMenuActivity.class);

                startActivity(startIntent);
                this.finish();

            }
        } else {

            // Non-200 or null response: the HTTP code is passed on. With no response at all,
            // success is necessarily false, so the code is 0 and the body is empty.
            logAndShowError("post pwd update ", (resultFromServer != null ? resultFromServer.getHttpCode() : success ? 200 : 0), resultFromServer == null? "" :resultFromServer.getHtml() );
        }

    }

    /**
     * Runs on the executor thread started by startSavePassword. The result goes back through
     * runOnUiThread, since views may only be touched on the UI thread.
     */
    private void sendSavePasswordRequest(ContactInfo contactInfo, AlertDialog dialog){
        ServerResponseJson resultFromServer = null;
        // we need to update the server
        StringBuilder message = new StringBuilder();
        // The path is "savePassword/" normally, and "savePassword/<encoded username>/" in the
        // temporary-password flow, e.g. "savePassword/user1/".
        message.append("savePassword");
        message.append("/");


        if (this.tmpPwdRequired) {
            message.append(BaseActivity.encodeUrl(this.username));
            message.append("/");

            // In the temporary-password flow there may be no stored user yet, so one with only the
            // username is stored before the request goes out.
            if(this.getUserInfo() == null){
                // then we need to create a user
                UserInfo user = new UserInfo();
                user.setUsername(this.username);

                FlagFileManager fileManager = new FlagFileManager();
                fileManager.storeObject(
                        user,
                        getApplicationContext(),
                        NullPointerException.class);
            }
        }

        // Tells exchangeWithServer to read the reply as a JSonResult with untyped data.
        ObjectResultType callBack = new ObjectResultType(this);

        // Sends contactInfo, which holds the encrypted old and new passwords, with the write
        // timeout.
        resultFromServer = this.exchangeWithServer(ConnectionParam.TimeoutType.WRITE, message.toString(), callBack, contactInfo);

        // resultFromServer is reassigned above, so the lambda needs this effectively final copy.
        ServerResponseJson resultFromServerThroughUIThread = resultFromServer;
        this.runOnUiThread(
                () -> this.handleSavePasswordResponse(dialog,resultFromServerThroughUIThread,contactInfo)
        );
    }

    /**
     * Builds the requirements text from pwdRule: an opening line, then one line for each rule
     * whose minimum is above zero. For minPwdSize 8 and minUpperCase 1, with the others at 0, the
     * text is the opening line, a size line and an upper-case line, separated by newlines. With no
     * rule, the view is hidden.
     */
    private void showPwdRequirements(){
        TextView messageDisplay = (TextView) findViewById(R.id.pwdRequirementMessageInfo);

        if (this.pwdRule != null) {

            messageDisplay.setVisibility(View.VISIBLE);

            String message = getString(R.string.message_pwd_requirement_start);

            if (pwdRule.getMinPwdSize() > 0) {

                String minSizeMessage = getString(R.string.message_pwd_requirement_min_pwd_size, pwdRule.getMinPwdSize());


                message = message.concat("\n").concat(minSizeMessage);
            }

            if (pwdRule.getMinUpperCase() > 0) {

                String minSizeMessage = getString(R.string.message_pwd_requirement_min_upper_case, pwdRule.getMinUpperCase());

                message = message.concat("\n").concat(minSizeMessage);
            }

            if (pwdRule.getMinLowerCase() > 0) {

                String minSizeMessage = getString(R.string.message_pwd_requirement_min_lower_case, pwdRule.getMinLowerCase());

                message = message.concat("\n").concat(minSizeMessage);
            }

            if (pwdRule.getMinNumberDigit() > 0) {

                String minSizeMessage = getString(R.string.message_pwd_requirement_min_digit, pwdRule.getMinNumberDigit());

                message = message.concat("\n").concat(minSizeMessage);
            }

            if (pwdRule.getMinSpecialChar() > 0) {

                String minSizeMessage = getString(R.string.message_pwd_requirement_min_special_case, pwdRule.getMinSpecialChar());

                message = message.concat("\n").concat(minSizeMessage);
            }


            messageDisplay.setText(message);
        } else {
            messageDisplay.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses the help dialog and requests a password reset. The stored user's name from
     * getUsername2 is preferred. When that returns "unknown" or throws, the intent's username is
     * used, which may be null.
     */
    private void onUpdateConfirmed(){
        this.dialog.dismiss();

        String identifier = username;
        try {
            identifier = this.getUsername2();
            // getUsername2 gives "unknown" when no user is stored (temporary password flow)
            if ("unknown".equals(identifier)) {
                identifier = username;
            }
        } catch (Exception notConfigured) {
            identifier = username;
        }
        this.requestPasswordReset(identifier);

    }

    /**
     * Keeps the screen on and shows a progress dialog, then runs sendSavePasswordRequest on a new
     * single-thread executor. shutdown() lets the one queued task finish and then releases the
     * thread, so each save uses its own short-lived executor.
     */
    private void startSavePassword(String newPassword, final ContactInfo contactInfo) {
        Log.d(tag, "getting message");
        final WeakReference<PwdUpdateActivity> activityWK = new WeakReference<PwdUpdateActivity>(this);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AlertDialog progressDialog = this.createProgressDialogWithCancel(R.string.progress_waiting_save_password_update, false);

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> {
                    this.sendSavePasswordRequest(contactInfo, progressDialog);
                }
        );
        executor.shutdown();

    }


    /**
     * Shows the help text from the message layout with its title and intro views hidden, offering
     * a reset or cancel.
     */
    private void showHelpDialog(View view) {
        DialogBuilder builder = new DialogBuilder(this);

        builder.setTitle(R.string.pwd_dialog_title);

        LayoutInflater inflater = this.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.pwd_update_message_view, null, false);
        View helpTitle = dialoglayout.findViewById(R.id.titleLabel);
        helpTitle.setVisibility(View.GONE);
        View titleSpace = dialoglayout.findViewById(R.id.introPwdMessageView);
        titleSpace.setVisibility(View.GONE);

        builder.setView(dialoglayout);

        dialog = builder
                .setPositiveButton(
                        getResources().getString(R.string.confirmation_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        }
                )
                .setNegativeButton(
                        getResources().getString(R.string.cancel_dialog_negative_button),
                        null
                        )
                .create();


        // The positive button exists only once the dialog is shown, so its listener is replaced
        // after show(). Setting it on the button view bypasses the dialog's automatic dismissal,
        // and onUpdateConfirmed dismisses it instead. The negative button, with no listener, just
        // closes the dialog.
        dialog.show();

        // the positive button is handled here so that it can trigger the password reset
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PwdUpdateActivity.this.onUpdateConfirmed();
            }

        });


    }

    /**
     * Done and send submit through savePwd and consume the event by returning true. Any other
     * action returns false, so the default handling applies.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean returnValue = true;

        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)) {
            savePwd(currentPasswordField);
        } else {
            return false;
        }

        return returnValue;
    }


    /**
     * Shows a progress dialog, loads the rules on a single-thread executor and applies them on the
     * UI thread in handleRequirementsResponse. The username parameter shadows the field: a
     * non-null name is posted explicitly, and null asks for the logged-in user. synchronized
     * serializes only the calls that start the work, not the requests.
     */
    public synchronized void fetchPwdRequirements(String username){

        Log.d(tag, "getting pwd requirements");

        AlertDialog progressDialog = this.createProgressDialogWithCancel(R.string.progress_waiting_pwd_requirement, false);

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                new Runnable(){

                    // Captured when the Runnable is created and used only for the elapsed-time
                    // log. The log divides by 1000 in integer arithmetic, so 2500 ms prints as 2
                    // sec.
                    long startTime = System.currentTimeMillis();
                    @Override
                    public void run() {
                        Log.d(tag, "START retrieve pwd requirements");
                        ServerResponseJson resultFromServer = null;

                        if(username != null) {

                            resultFromServer = fetchExpirationForUser();

                        }else{
                            resultFromServer = fetchExpirationForLoggedUser();

                        }


                        ServerResponseJson resultFromUIThread = resultFromServer;

                        PwdUpdateActivity.this.runOnUiThread(
                                () -> handleRequirementsResponse(progressDialog, resultFromUIThread)
                        );

                    }


                    // Posts {"username": ...} to getPwdExpiration with a read timeout. It uses the
                    // application context URL resolved for that username and the language and
                    // domain strings from resources. Server, site and JSON errors are logged and
                    // yield null, which handleRequirementsResponse reports as an error with code
                    // 0.
                    private ServerResponseJson fetchExpirationForUser(){
                        Log.d(tag, "START retrieve pwd expiration for a user forwarded from main screen ");
                        ServerResponseJson resultFromServer = null;

                        try {

                            String appContext = UserApplicationContext.applicationContextUrl(username, getApplicationContext());
                            ConnectionParam connParam = new ConnectionParam.Builder()
                                    .action("getPwdExpiration")
                                    .timeoutType(ConnectionParam.TimeoutType.READ)
                                    .applicationContext(appContext)
                                    .language(PwdUpdateActivity.this.getBaseContext().getResources().getString(R.string.language))
                                    .domain(PwdUpdateActivity.this.getBaseContext().getResources().getString(R.string.domain))
                                    .build();

                            JSONObject json = new JSONObject();
                            json.put("username", username);


                            TypeToken<JSonResult<PwdRule>> callback = new TypeToken<JSonResult<PwdRule>>(){};
                            InAtributesAnswerWithJson<Object> request = new InAtributesAnswerWithJson<Object>(connParam, callback);
                            String jsonString = json.toString();
                            Log.d(tag, "START json " + jsonString);
                            request.setPayloadAttribute(jsonString);
                            ExchangeWithServer exchanger = new ExchangeWithServer();

                            exchanger.executePost(request);

                            resultFromServer = request.getResult();

                            return resultFromServer;

                        } catch (ServerUnavailableException serverUnavailableException) {
                            Log.e(tag, "pwd requirements: server unavailable", serverUnavailableException);
                        } catch (SiteNotFoundException siteNotFoundException) {
                            Log.e(tag, "pwd requirements: site not found", siteNotFoundException);
                        } catch (JSONException e){
                            Log.e(tag, "pwd requirements: invalid request", e);
                        }
                        return null;
                    }

                    // Goes through the inherited exchangeWithServer with the path
                    // "getPwdExpiration/", a read timeout and a reply read as JSonResult of
                    // PwdRule.
                    private ServerResponseJson fetchExpirationForLoggedUser(){
                        Log.d(tag, "START retrieve pwd expiration for the logged user");
                        ServerResponseJson resultFromServer = null;

                        TypeToken<JSonResult<PwdRule>> callback = new TypeToken<JSonResult<PwdRule>>(){};

                        // no need to send a payload
                        StringBuilder message = new StringBuilder();
                        message.append("getPwdExpiration");
                        message.append("/");

                        Log.d(tag, "pwd for " + message.toString());

                        resultFromServer = exchangeWithServer(ConnectionParam.TimeoutType.READ, message.toString(), callback, null);

                        return resultFromServer;

                    }

                    // Runs on the UI thread. Only a 200 response with isSuccess() replaces
                    // pwdRule, and the text is redrawn only while the activity is not finishing. A
                    // null response shows an error with code 0. Any other non-200 response, or a
                    // 200 without success, just closes the progress dialog and keeps the previous
                    // rule.
                    private void handleRequirementsResponse(AlertDialog progress, ServerResponseJson resultFromServer){
                        dismissDialog(progress);

                        try {

                            if (resultFromServer != null && resultFromServer.getHttpCode() == 200) {

                                if (resultFromServer.isSuccess()) {
                                    // the payload is untyped and needs to be cast
                                    JSonResult<PwdRule> json = (JSonResult<PwdRule>) resultFromServer.getPayLoad();

                                    PwdUpdateActivity.this.pwdRule = json.getData();

                                    if (!isFinishing()) showPwdRequirements();
                                }

                            } else if (resultFromServer == null) {
                                logAndShowError("get pwd requirements ", 0, "");
                            }
                        }finally{
                            Log.d(tag, "STOPPING retrieve pwd requirements complete time :"+(System.currentTimeMillis() - startTime)/1000 + "sec");
                        }
                    }
                }
        );
        executor.shutdown();
    }

    /**
     * Checks run in this order. An empty current password gets a toast, and a blank new password
     * returns silently. A trimmed new password equal to the current one as typed is refused. Then
     * the rule checks run, and only a password that passes them all is encrypted and sent.
     */
    public void savePwd(View view) {
        try {

            EditText fieldView = currentPasswordField;
            String oldPassword = fieldView.getText().toString();
            if (StringUtil.isEmpty(oldPassword)) {
                Toast.makeText(getBaseContext(), R.string.message_error_confirm_correct_password, Toast.LENGTH_SHORT).show();
                return;
            }

                fieldView = newPasswordField;
                String newPassword = fieldView.getText().toString();

                if (newPassword == null || newPassword.trim().length() == 0)
                    return;

                newPassword = newPassword.trim();
                if (newPassword.equals(oldPassword)) {
                    Toast.makeText(getBaseContext(), R.string.message_error_new_password_old_password_identical, Toast.LENGTH_SHORT).show();
                    // new password identical to old password, this is not allowed
                    return;
                }

                // Every failed rule adds its own line, so the user sees all problems in one toast.
                if (pwdRule != null) {

                    String complianceMessage = "";
                    if (pwdRule.getMinPwdSize() > 0) {

                        // The length is measured on the trimmed new password.
                        if (newPassword.length() < pwdRule.getMinPwdSize()) {
                            complianceMessage = getString(R.string.message_error_invalid_pwd_length, pwdRule.getMinPwdSize()) + "\n";
                        }
                    }
                    if (pwdRule.getMinSpecialChar() > 0) {
                        // With matches(), the whole password must split into at least n pieces
                        // that each contain a listed special character, so it needs at least n of
                        // them. For n = 2, "ab#c!" matches as "ab#" + "c!", while "abc#" does not.
                        Pattern p = Pattern.compile("(.*[;_\\-#@?!\\.].*){" + pwdRule.getMinSpecialChar() + ",}");
                        Matcher m = p.matcher(newPassword);
                        boolean matches = m.matches();
                        if (!matches) {
                            complianceMessage += getString(R.string.message_error_invalid_special_character, pwdRule.getMinSpecialChar(), ";_#@?!.-") + "\n";
                        }
                    }

                    if (pwdRule.getMinNumberDigit() > 0) {
                        // Same counting scheme for digits: for n = 2, "a1b2" and "ab12" pass,
                        // while "abc1" fails.
                        Pattern p = Pattern.compile("(.*[0-9].*){" + pwdRule.getMinNumberDigit() + ",}");
                        Matcher m = p.matcher(newPassword);
                        boolean matches = m.matches();
                        if (!matches) {
                            complianceMessage += getString(R.string.message_error_invalid_digit, pwdRule.getMinNumberDigit()) + "\n";
                        }
                    }

                    if (pwdRule.getMinLowerCase() > 0) {
                        Pattern p = Pattern.compile("(.*[a-z].*){" + pwdRule.getMinLowerCase() + ",}");
                        Matcher m = p.matcher(newPassword);
                        boolean matches = m.matches();
                        if (!matches) {
                            complianceMessage += getString(R.string.message_error_invalid_lower_case, pwdRule.getMinLowerCase()) + "\n";
                        }
                    }

                    if (pwdRule.getMinUpperCase() > 0) {
                        Pattern p = Pattern.compile("(.*[A-Z].*){" + pwdRule.getMinUpperCase() + ",}");
                        Matcher m = p.matcher(newPassword);
                        boolean matches = m.matches();
                        if (!matches) {
                            complianceMessage += getString(R.string.message_error_invalid_upper_case, pwdRule.getMinUpperCase()) + "\n";
                        }
                    }
                    if (complianceMessage.length() > 0) {
                        Toast.makeText(getBaseContext(), complianceMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                } else {
                    // Without server rules, only the fixed PASSWORD_PATTERN applies.
                    if (!PASSWORD_PATTERN.matcher(newPassword).matches()) {
                        Toast.makeText(getBaseContext(), R.string.message_error_invalid_password, Toast.LENGTH_SHORT).show();
                        return;
                    }

                }

                ContactInfo pwdUpdateToSave = new ContactInfo();

                // Both passwords go through the same DESede encrypter; the old one is trimmed only
                // at this point.
                StringEncrypter encrypter = new StringEncrypter("DESede", UnsupportedClassVersionError.class.getName());

                pwdUpdateToSave.setPwd(encrypter.encrypt(oldPassword.trim()));
                pwdUpdateToSave.setNewValue(encrypter.encrypt(newPassword));

                startSavePassword(encrypter.encrypt(newPassword), pwdUpdateToSave);
        } catch (StringEncrypter.EncryptionException e) {
            // An encryption failure is rethrown unchecked, so nothing is sent and the exception
            // leaves the click handler.
            throw new RuntimeException("email update", e);
        }
    }

}
