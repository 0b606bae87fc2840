/*
 * Shared base for the app's screens: onCreate applies the user's chosen language, onStop records
 * the locale and onRestart recreates the screen when the language code changed, and onStart sets
 * the title from getTitleResId. Server calls go through exchangeWithServerRaw, which builds a
 * ConnectionParam from the stored user and context URL, posts the payload as JSON and returns the
 * parsed response or null. syncPunchBacklog uses that same path on a background thread to resend
 * locally stored punches in timestamp order, deleting each one the server accepts. logoutUser
 * clears cookies and the stored user, aggregation and site type objects, then opens the login
 * screen in a fresh task.
 */
package net.lanmenex;

import dialog.DialogBuilder;
import app.chat.ChatManager;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.PunchStorage;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.GenericState;
import net.lanmenex.common.bean.Punch;
import net.lanmenex.common.bean.PunchEventCode;
import net.lanmenex.common.bean.PunchResult;
import net.lanmenex.common.bean.SiteType;
import net.lanmenex.common.bean.Unit;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAtributesAnswerWithJson;
import net.lanmenex.common.util.StoredValuesUtils;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.UserApplicationContext;
import net.lanmenex.common.util.Utils;

import app.ui2.ViewBinder;
import com.google.gson.reflect.TypeToken;

/**
 * Base activity holding the generic stuff shared by the activities.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Screen state kept between calls; logoutUser resets it to UNKNOWN, and getState2 turns a null
	 * passed to setState back into UNKNOWN.
	 */
	private GenericState state = GenericState.UNKNOWN;

	/**
	 * Locale string saved in onStop and compared in onRestart; it stays null until the first stop.
	 */
	private String lastLocale;

	/**
	 * Uses the runtime subclass name, so each screen logs under its own class.
	 */
	private final String logTag = this.getClass().getName();

	/**
	 * Gives "fr" when the configuration language starts with "fr" and "en" for any other, e.g. a
	 * "de" device gets "en".
	 */
	private String defaultLanguage(){
		return (!getResources().getConfiguration().locale.getLanguage().startsWith("fr")) ? "en":"fr";
	}

	/**
	 * Form-encodes the whole string as one value, so slashes and spaces are escaped too: "a b/c"
	 * becomes "a+b%2Fc".
	 */
	public static String encodeUrl(String url) {
		return encodeUrlValue(url);
	}

	public static String encodeUrlValue(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this only turns the checked exception into an
			// unchecked one.
			throw new RuntimeException(" for value" + url, e);
		}
	}

	/**
	 * Closes this screen unless it is already finishing, then runs the full logout, which also
	 * opens the login screen; reached from exchangeWithServerRaw through runOnUiThread.
	 */
	protected void finishOnAccessError() {
        if (!isFinishing()){
            finish();
        }
        logoutUser();
	}

	/**
	 * Runs on the UI thread when a server call fails with a RuntimeException caused by
	 * SiteNotFoundException; same steps as finishOnAccessError.
	 */
	private void finishOnSiteNotFound() {

        if (!isFinishing()){
            finish();
        }
        logoutUser();
	}

	protected void setupDefaultToolbar(){
		setupToolbar(true,false);
	}

	protected  void setupToolbar(boolean backVisible, boolean menuVisible){
		setupToolbarWithView(backVisible,menuVisible,null);
	}

	/**
	 * Needs a layout containing R.id.toolbar, so call it after setContentView. The custom view is
	 * applied only when backVisible is true, and with menuVisible the home indicator becomes the
	 * menu icon, so passing both true ends with the menu icon.
	 */
	protected void setupToolbarWithView(boolean backVisible,boolean menuVisible, View view){
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar sab = getSupportActionBar();
		if(backVisible){
			// Failures while styling the home button are ignored so the screen still opens.
			try {
				sab.setDisplayHomeAsUpEnabled(true);
				sab.setDisplayShowHomeEnabled(true);
                sab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
			}catch (Exception e){
			}
            if (view != null){
                sab.setDisplayShowCustomEnabled(true);
                sab.setCustomView(view);
            } else {
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
		}

		if(menuVisible){

			sab.setDisplayHomeAsUpEnabled(true);
            sab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
		}
	}

	/**
	 * Create a param connection from the action name.
	 *
	 * @param action : the action to get the parameters for
	 * @param timeoutType : the timeout type
	 * @return the connection param corresponding to the action
     */
	protected ConnectionParam createConnectionParam(String action, ConnectionParam.TimeoutType timeoutType) {

		String applicationContextUrl = null;
		try {
			// ServerUnavailableException makes this method return null without building
			// parameters; a missing user or site is logged to Crashlytics and rethrown inside a
			// RuntimeException, whose cause exchangeWithServerRaw checks for
			// SiteNotFoundException.
			applicationContextUrl = UserApplicationContext.applicationContextUrl(this.getUsername2(), this.getApplicationContext());
		} catch (ServerUnavailableException e) {
			return null;
		} catch (NullPointerException | SiteNotFoundException e){
            Log.d(logTag,"===========> user null for action "+action);
            FirebaseCrashlytics.getInstance().log(e.getClass().getSimpleName()+" on action - should not really happend!!! " + action);
            throw new RuntimeException(e);
		}

		StoredValuesUtils storedValuesUtils = new StoredValuesUtils();
		// Stored user info is extended with device info before going into the parameters; language
		// and domain come from string resources, so the language follows the active locale's
		// resources.
		UserInfo userInfo = storedValuesUtils.addUserDeviceInfo(this.getUserInfo(), null, null, getApplicationContext());
		ConnectionParam param = new ConnectionParam.Builder()
				.action(action)
				.timeoutType(timeoutType)
				.applicationContext(applicationContextUrl)
				.language(getBaseContext().getResources().getString(R.string.server_language))
				.domain(getApplicationContext().getResources().getString(R.string.lanmenex_server_domain))
				.info(userInfo)
				.build();
		return param;
	}
	/**
	 * These feature checks read the stored aggregation on every call; a null aggregation would
	 * throw NullPointerException.
	 */
	protected boolean canUseAvailability(){
		UserAggregation aggregation = this.getUserAggregation();
		return  aggregation.isUseAvailability();
	}

	protected boolean canShowMessages(){
		UserAggregation aggregation = this.getUserAggregation();
		return  aggregation.isShowMessages();
	}

	protected boolean canUsePunchFeature(){
		UserAggregation aggregation = this.getUserAggregation();
		return  aggregation.canUsePunch();

	}
	/**
	 * Ensure that the application has the permission it needs
	 *
	 * @return false if the application needs to ask for permission.
	 */
	protected boolean ensurePermissions() {
	    // Runtime checks apply only from API 23 (M) up to but not including API 29 (Q); other
	    // versions return true with no request. If either permission is missing, both are
	    // requested with request code 111 and the answer arrives later in
	    // onRequestPermissionsResult.
	    int sdkVersion = Build.VERSION.SDK_INT;

		if (sdkVersion >= Build.VERSION_CODES.M && sdkVersion < Build.VERSION_CODES.Q) {
            int internetPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET);
			int writeExternalStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (internetPermission == PackageManager.PERMISSION_GRANTED && writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED ) {
				return true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE},
						111);
				return false;
			}
		} else {
			// no permission needed
			return true;
		}
	}

	public Comparator getEmployeeNameComparator( ) {

		// A null sorts after every employee and equal to another null. Otherwise names from Utils.nameDisplay
		// are ordered with the case-sensitive String.compareTo.
		Comparator comparator = new Comparator<Employee>() {
			@Override
			public int compare(Employee o1, Employee o2) {
				if (o1== null|| o2==null){
					return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
				}
				return  Utils.nameDisplay(o1).compareTo(Utils.nameDisplay(o2));
			}
		};
		return comparator;
	}

	/**
	 * Deletes the stored SiteType object; any failure, such as nothing being stored, is ignored.
	 */
	public void clearSiteTypeCache() {
		try {
			FlagFileManager storageSiteType = new FlagFileManager();
			storageSiteType.deleteObjectStored(SiteType.class, getApplicationContext());
		} catch (Exception e) {

		}
	}
	/**
	 * Logs code, message and body, then picks the toast: 503 shows the server-unavailable text,
	 * 302 shows the response body itself, and any other code a short generic retry message.
	 */
	public void logAndShowError(String message, int httpCode, String html) {
		Log.e(logTag, "code " + httpCode + " " + (message == null ? "" : message) + ":" + html);
		if (httpCode == 503) {
			Toast.makeText(getApplicationContext(), R.string.server_unavailable, Toast.LENGTH_LONG).show();
		}else if(httpCode == 302){
            Toast.makeText(getApplicationContext(), html, Toast.LENGTH_LONG).show();
        }else {
			Toast.makeText(getApplicationContext(), R.string.error_server_try_again, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Cancelable dialog, not yet shown; it can be null just like createProgressDialogWithCancel.
	 */
	public AlertDialog createProgressDialog(int resId){
		return createProgressDialogWithCancel(resId, true);
	}

	/**
	 * createProgressDialog, shown at once. Null when the dialog could not be built.
	 */
	public AlertDialog showProgressDialog(int resId){
		AlertDialog dialog = createProgressDialog(resId);
		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * createProgressDialogWithCancel, shown at once. Null when the dialog could not be built.
	 */
	public AlertDialog showProgressDialog(int resId, boolean cancelable){
		AlertDialog dialog = createProgressDialogWithCancel(resId, cancelable);
		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Inflates the progress layout and sets its text from resId; any failure returns null, so
	 * callers must null-check or go through dismissDialog, which accepts null.
	 */
	public AlertDialog createProgressDialogWithCancel(int resId, boolean cancelable){
		try{
			DialogBuilder b = new DialogBuilder(this);
			LayoutInflater inflater = getLayoutInflater();
			View progressView = inflater.inflate(R.layout.alert_dialog_progress, null);
			TextView textView = progressView.findViewById(R.id.progressTextVIew);
			textView.setText(resId);
			b.setView(progressView);
			b.setCancelable(cancelable);

			return b.create();
		}catch (Exception e){
		}
		return null;
	}

	/**
	 * Sorts the stored temporary punches in place by ascending timestamp and returns that same
	 * list.
	 */
	protected List getSortedTmpPunches(PunchStorage punchStorage) {
		List tmp = punchStorage.getTmpStored(getApplicationContext());
		Collections.sort(tmp,createPunchComparator());
		return tmp;
	}

	/**
	 * Prefers the first root unit whose type is "DIVISION", else the first root unit; with no root
	 * units or no aggregation, the exception is recorded to Crashlytics and null is returned.
	 */
	protected Unit getRootUnit() {
		Unit rootUnit = null;
		try {
			UserAggregation agg = this.getUserAggregation();
			List<Unit> units = agg.getRootUnits();
			for (Unit u : units) {
				if ("DIVISION".equals(u.getType())) {
					rootUnit = u;
					break;
				}
			}
			if (rootUnit == null) {
				rootUnit = agg.getRootUnits().get(0);
			}
		}catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(new Exception("no root unit for user ",e));
		}
		return rootUnit;
	}

	public GenericState getState2() {
		if (state==null){
			state=GenericState.UNKNOWN;
		}
		return state;
	}

	protected UserAggregation getUserAggregation() {
		return StoredValuesUtils.getUserAggregation(this);

	}

	protected UserInfo getUserInfo() {
		return StoredValuesUtils.getUserInfo(this);
	}

	/**
	 * Falls back to "unknown" when no user info can be read, so createConnectionParam still has a
	 * name to pass on.
	 */
	protected String getUsername2() {
		try {
			UserInfo userInfo = getUserInfo();
			return userInfo.getUsername();
		}catch (Exception e){
			Log.e(logTag,"unknown user "+e);
            FirebaseCrashlytics.getInstance().log("unknown user"+e);
			return "unknown";
		}
	}

	/**
	 * Dismisses a non-null dialog and ignores errors, e.g. when its window is already gone.
	 */
	public void dismissDialog(AlertDialog dialog){
		if(dialog !=null){
			try {
				dialog.dismiss();
			}catch (Exception e){
			}
		}
	}

	/**
	 * Uses the current configuration locale, falling back to the default-locale constructor if
	 * reading it fails.
	 */
	protected SimpleDateFormat createDateFormat(String pattern){
		try {
			Locale locale = getResources().getConfiguration().locale;
			return new SimpleDateFormat(pattern, locale);
		}catch (Exception e){
			return new SimpleDateFormat(pattern);
		}
	}

    /**
     * Timed task start and end punches are posted to a different server action than ordinary
     * punches in syncPunchBacklog.
     */
    protected boolean isTimedTaskEvent(Punch p) {
        if (p==null){
            return false;
        }
        return PunchEventCode.TASK_END == p.getEvent() ||PunchEventCode.TASK_START == p.getEvent();
    }

    /**
     * Log out the user: the cookies and the stored user objects are deleted
     * and the login page is started instead
     */
	protected void logoutUser() {
		state=GenericState.UNKNOWN;
		// remove all cookies
		try {
			// The cast assumes the default handler is a java.net.CookieManager; if none is set or
			// the cast fails, the error is ignored.
			CookieManager cm = (CookieManager) CookieManager.getDefault();
			CookieStore store = cm.getCookieStore();
			store.removeAll();
		}catch (Exception e){
		}
		// delete the stored user objects
		FlagFileManager useraManager = new FlagFileManager();
		try {
			useraManager.deleteObjectStored(UserInfo.class, getApplicationContext());
		}catch (Exception e){
		};
		try {
			useraManager.deleteObjectStored(UserAggregation.class, getApplicationContext());
		}catch (Exception e){
		};

		try {
			useraManager.deleteObjectStored(SiteType.class, getApplicationContext());
		}catch (Exception e){
		};

		UpcomingScheduleWorker.clearCache();
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		// NEW_TASK with CLEAR_TASK makes the login screen the root of a fresh task and removes
		// every activity of the old task from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
        if (!isFinishing()){
            finish();
        }
		// shutdown any ongoing chat
        ChatManager chatManager = ChatManager.getInstance( getApplicationContext(),false);
        // A null manager is skipped.
        if (chatManager!=null){
            chatManager.shutdownClient();
        }
	}

    /**
     * Tints the check mark of CheckedTextView rows with color_secondary_dark; other views and
     * devices below API 23, where setCheckMarkTintList is unavailable, are left unchanged, and
     * errors are ignored.
     */
    protected ViewBinder createCheckMarkTinter() {
		return  new ViewBinder() {
            @Override
            public void bind(View view, Object tint) {
				try {
					if (view instanceof CheckedTextView){
						CheckedTextView checkedView = (CheckedTextView)view;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							checkedView.setCheckMarkTintList(BaseActivity.this.getResources().getColorStateList(R.color.color_secondary_dark,null));
						}
					}
				}catch (Exception e){
				}
            }
        };
    }

	/**
	 * Orders by ascending timestamp, e.g. a punch at 1000 before one at 2000, with equal
	 * timestamps counted as equal.
	 */
	protected Comparator createPunchComparator() {
		return new Comparator<Punch>() {
			@Override
			public int compare(Punch o1, Punch o2) {
				if (o1 == o2) {
					return 0;
				}
				if (o1 == null || o2 == null) {
					return 0;
				}
				return o1.getTimestamp() < o2.getTimestamp() ? -1 : o1.getTimestamp() == o2.getTimestamp() ? 0 : 1;
			}
		};
	}

	/**
	 * The upload runs on a new single-thread executor that is shut down right after submitting, so
	 * its thread ends with the task. The background work locks on BaseActivity.class rather than
	 * this activity, so backlog passes started from different screens run one at a time.
	 */
	protected synchronized void syncPunchBacklog() {
		final UserAggregation userAggregation = getUserAggregation();
		Log.d(logTag, "getting punch");
        ExecutorService executor = Executors.newSingleThreadExecutor();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				PunchStorage punchStorage = new PunchStorage();
				Log.d(logTag, "punch backlog  in background");
				synchronized (BaseActivity.class) {
					Log.d(logTag, "punch backlog  in background in synchronized block ==>");
					try {
						final List tmp = getSortedTmpPunches(punchStorage);
						// Nothing stored means nothing to send.
						if (tmp == null || tmp.size() == 0) {
							return;
						}
						Log.d(logTag, "backlog size" + tmp.size());
                        TypeToken<JSonResult<PunchResult>> callback = new TypeToken<JSonResult<PunchResult>>() {
                        };
						// Punches are sent oldest first; one whose request fails or does not
						// succeed stays stored and is retried on a later sync.
						for (Object o : tmp) {
							Punch backlogPunch = (Punch) o;
							if (backlogPunch==null){
                                FirebaseCrashlytics.getInstance().recordException(new Exception("no-fatal on backlog : backlogPunch is null"));
								continue;
							}
							// Example: a TASK_START punch posts to "saveTimedTaskFromPortal/", any
							// other punch to "savePunch/".
							String url = (isTimedTaskEvent(backlogPunch))?"saveTimedTaskFromPortal":"savePunch";
							url +="/";

							Log.d(logTag,"stored element:"+backlogPunch.toString());
							// A punch stored without a unit gets the root unit before sending;
							// getRootUnit can still give null.
							if (StringUtil.isEmpty(backlogPunch.getUnitId())){
								if(userAggregation!=null){
									backlogPunch.setUnit(BaseActivity.this.getRootUnit());
								}
							}
							// Blocks this background thread until the server answers or the
							// request fails.
							final ServerResponseJson serverResponse = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, url, callback, backlogPunch);
							if (serverResponse != null && serverResponse.isSuccess()) {
								JSonResult<PunchResult> result = (JSonResult<PunchResult>) serverResponse.getPayLoad();
								PunchResult pr = result.getData();

								Log.d(logTag,"punch result: "+((pr==null)?"null":pr.isAuthorized()) +" sequence state"+((pr==null)?"null":pr.getOutOfSequence()));

								// Deleted after any success response, whatever the authorized and
								// out-of-sequence values are.
								punchStorage.deteteTmpPunch(backlogPunch, getApplicationContext());
							}
						}
					} catch (Exception e) {
						// Any exception ends the whole pass; punches not yet deleted stay stored.
						FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
						instance.log("saving punch backlog");
						instance.recordException(e);
					}finally {
						Log.d(logTag, " <== end of processing of punch backlog");
					}
				}
			}};
		try {
			Log.d(logTag, "in punch backlog");
			// A null aggregation throws here and is only logged, so no sync runs.
			if (userAggregation.canUsePunch()) {
				Log.d(logTag, "can check backlog");
				executor.execute(runnable);
				executor.shutdown();
			}
		}catch (Exception e){
            Log.e(logTag, "while starting backlog",e);
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.log("on running punch backlog");
            instance.recordException(e);

        }
	}

	/**
	 * Send a POST request to the server and wait for its json result.
	 *
	 * @param timeoutType : the timeout type
	 * @param action : the action to be performed
	 * @param callback : the type of the expected json result
	 * @param payload : the object to be sent to the server, may be null
	 * @return : the server response, or null if the request could not be made
     */
	protected ServerResponseJson exchangeWithServer(ConnectionParam.TimeoutType timeoutType, String action, TypeToken<?> callback, Object payload)  {
		return exchangeWithServerRaw( timeoutType,  action, callback, payload,false);
	}

	/**
	 * With rawUrl true the payload must be a String and is sent as it is; otherwise it is
	 * serialized with the shared Gson. The call blocks, so it belongs off the UI thread, and the
	 * logout paths are posted back with runOnUiThread.
	 */
	protected ServerResponseJson exchangeWithServerRaw(ConnectionParam.TimeoutType timeoutType, String action, TypeToken<?> callback, Object payload,boolean rawUrl)  {
		ConnectionParam params = null;
		try {
			params = createConnectionParam(action, timeoutType);
			InAtributesAnswerWithJson in = new InAtributesAnswerWithJson(params, callback);
			if (payload != null) {
			    if (rawUrl) {
                    in.setPayloadAttribute((String) payload);
                } else {
                    in.setPayloadAttribute(JsonManager.getGson().toJson(payload));
                }
			}
			ExchangeWithServer exchangeWithServer = new ExchangeWithServer();
			try {
				// After an IllegalAccessError the screen closes and the user is logged out, yet
				// whatever result "in" holds is still returned.
				exchangeWithServer.executePost(in);
			} catch (IllegalAccessError t) {
				runOnUiThread(() -> finishOnAccessError());
			}

			return in.getResult();
		} catch (RuntimeException t) {
			// Only a RuntimeException caused by SiteNotFoundException logs the user out; any other
			// runtime failure just yields null.
			if (t.getCause() != null && t.getCause() instanceof SiteNotFoundException) {
				runOnUiThread(() -> finishOnSiteNotFound());
			}
		}
		return null;
	}
	public void setState(GenericState state) {
		this.state = state;
	}



    /**
     * Changes the locale in the resources configuration; views already inflated keep their text
     * until the activity is recreated.
     */
    public void setLanguage(String lang) {
		Locale locale = new Locale(lang);
		getResources().getConfiguration().locale = locale;
		getResources().updateConfiguration(getResources().getConfiguration(),
				getResources().getDisplayMetrics());
	}

	/**
	 * Stores the aggregation through FlagFileManager, the same store logoutUser deletes it from.
	 */
	protected void storeUserAggregation(UserAggregation userAggregation) {
		FlagFileManager ff = new FlagFileManager();
		ff.storeObject(userAggregation, getApplicationContext(), NullPointerException.class);

	}

	/**
	 * The preference falls back to the device-derived default, so the locale changes only when the
	 * user picked another language; e.g. a French device with "en" chosen switches to English.
	 */
	public void applyUserLanguage(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String preferenceLanguageKey = getResources().getString(R.string.pref_language_key);
		String defaultLanguage = defaultLanguage();
		String userSelectedLanguge = prefs.getString(preferenceLanguageKey, defaultLanguage);
		if (userSelectedLanguge!=null && !userSelectedLanguge.isEmpty() ) {
            if (!defaultLanguage.equals(userSelectedLanguge)){
                Log.d(logTag, "default locale :" + getResources().getConfiguration().locale + " language:" + getResources().getConfiguration().locale + "  userSelectedLanguge :" + userSelectedLanguge);
                setLanguage(userSelectedLanguge);
            }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses that call super.onCreate before setContentView inflate their layout in the
		// chosen language.
		applyUserLanguage();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		try {
			// Compares only the first two characters: "fr_CA" against "fr_FR" counts as equal,
			// while "en_US" against "fr_FR" triggers recreate. A null lastLocale throws and lands
			// in the catch, which only logs.
			if(!getResources().getConfiguration().locale.toString().substring(0, 2).equals(lastLocale.substring(0, 2))) {
				Log.d(logTag, "locale on restart:" + getResources().getConfiguration().locale + " language on stop:" + lastLocale);
				Log.d(logTag, "are they equal:" + getResources().getConfiguration().locale.toString().substring(0, 2).equals(lastLocale.substring(0, 2)));
				// restart (destroy then recreate) the activity to apply the locale changes

				recreate();

			}
		}catch(Exception e){
			Log.e(logTag, "recreating: locale on restart:" + getResources().getConfiguration().locale + " language on stop:" + lastLocale,e);
		}
	}

	/**
	 * A positive string resource id is set as the title in onStart; zero or less leaves the title
	 * unchanged.
	 */
	protected abstract int getTitleResId();

	@Override
	protected void onStart() {
		super.onStart();
		if(getTitleResId()>0){
			setTitle(getTitleResId());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// save the locale that was used before the activity stopped
		this.lastLocale = getResources().getConfiguration().locale.toString();
	}
}
