/*
 * Lists the employee's commitments, downloads a chosen commitment's file to open it in another
 * app, then lets the employee sign it with a note. Each server call runs on a new single-thread
 * executor behind a progress dialog, with the screen kept on. Its result is then passed to a
 * handler on the UI thread, which dismisses the dialog, clears the flag and shows the list or a
 * toast. The flags loadingInProgress and signingInProgress stop a second download or signing from
 * starting while one is pending. selectedCommitment ties together the opened file, the details
 * panel and the sign button.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.CommitmentDetails;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAttributesAnswerBasic;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

/**
 * Handle view and signature of commitments.
 */
public class CommitmentsActivity extends BaseActivity 
{
	private final String logTag = this.getClass().getName();
	/**
	 * Last list received from the server; handleSignResponse redisplays it after setting the
	 * signed date on the commitment it signed.
	 */
	private List commitments;
	/**
	 * Commitment whose file was last requested; the details panel is filled from it when the
	 * viewer returns, and the save button signs it. Null before any row is clicked and after
	 * loadCommitments.
	 */
	private  CommitmentDetails selectedCommitment;
	/**
	 * Package-private because CommitmentItemBinder formats signed and due dates with it.
	 */
	SimpleDateFormat dateFormat;
	/**
	 * Only covers launching the list and file executors, not the background work they run.
	 */
	private Object lock=new Object();
	/**
	 * True from startSigning until handleSignResponse finishes, so repeated taps on the sign
	 * button start one request.
	 */
	private AtomicBoolean signingInProgress = new AtomicBoolean();
	/**
	 * Number of unsigned entries in the last displayed list. showCommitmentList recomputes it.
	 * Once a list has been displayed, onStop clears the stored "commitment to sign" flag when it
	 * is 0 or less.
	 */
	private AtomicInteger unsignedCount =new AtomicInteger(0);
	/**
	 * Set once showCommitmentList has computed unsignedCount.
	 */
	private boolean listShown = false;
	/**
	 * Subdirectory of the app-specific external files directory where downloaded commitment files
	 * are written and later deleted.
	 */
	private final String folderName="commitments";
	/**
	 * True from openCommitment until handleFileResponse finishes; row clicks in between are
	 * dropped.
	 */
	private AtomicBoolean loadingInProgress = new AtomicBoolean(false);

	/**
	 * Show the commitment given as parameter.
	 */
	protected void showDetails(CommitmentDetails commitmentDetails)
	{
		// A null commitment hides the panel instead of showing stale contents.
		if(commitmentDetails==null)
		{
			setLoadingVisible(false);
			return;
		}
		// Called from onFileViewed, so the panel opens only after the employee has been to the
		// file viewer.
		setLoadingVisible(true);
		String title= commitmentDetails.getTitle();
		TextView t = findViewById(R.id.cdDetailsTitle);
		t.setText(title);
		t = findViewById(R.id.cdDetailsDescription);
		t.setText(commitmentDetails.getDescription());

		EditText note= findViewById(R.id.cdEmployeeNote);
		note.setText(commitmentDetails.getEmployeeNote());

        Button signButton=findViewById(R.id.saveNote);
		// Only unsigned commitments can be signed; a signed one still shows its note, but with the
		// button disabled.
		if(commitmentDetails.getSignedDate()== null)
		signButton.setEnabled(true);
		else
		signButton.setEnabled(false);

	}


	/**
	 * Get mime type of file object.
	 */
	protected String getMimeType(Uri fileUri) 
	{
		String mimeType;

		// Content URIs ask the ContentResolver. Any other scheme guesses from the lower-cased file
		// extension in the URI string. Both paths can return null, which openFileExternally
		// handles by falling back to the server's type.
		if (fileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = getApplicationContext().getContentResolver();
			mimeType = cr.getType(fileUri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return mimeType;
	}

	/**
	 * Start signing the specified commitment.
	 */
	protected void startSigning(CommitmentDetails commitmentDetails)
	{
		// Ignores null and any request made while a previous signing has not yet been handled.
		if(commitmentDetails !=null && !signingInProgress.get()) {
			signingInProgress.set(true);
			Log.d(logTag, "signing commitment");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The dialog goes to the background task so that the UI-thread handler can dismiss it.
			final AlertDialog dialog2 = createProgressDialog(R.string.progress_message_send);
			ExecutorService signExecutor = Executors.newSingleThreadExecutor();
			signExecutor.execute(() ->sendSignRequest(commitmentDetails, dialog2));
			// shutdown lets the one submitted task finish and then releases the executor's thread.
			signExecutor.shutdown();
		}
	}

	/**
	 * Get title resource id.
	 */
	@Override
	protected int getTitleResId() {
		return R.string.title_activity_commitments;
	}


	@Override
	public void onBackPressed()
	{
		// While the details panel is open, Back only closes it; a further press leaves the screen.
		if(findViewById(R.id.commitmentLoading).getVisibility()==View.VISIBLE)
		{
			setLoadingVisible(false);
		}else
		{
			Log.d(logTag, "onBackPressed");
			super.onBackPressed();
		}
	}

	/**
	 * onCreate method
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commitments);
		// Must exist before any row is bound, since the binder formats dates with it.
		dateFormat = createDateFormat("d MMM yyyy");

		setLoadingVisible(false);

		View dismissView = findViewById(R.id.commitmentLoading);
        dismissView.setOnClickListener((v) -> onDismissClicked(v));

		Button saveNote = findViewById(R.id.saveNote);
        saveNote.setOnClickListener((v) -> onSaveNoteClicked(v));
		// The list is fetched on every creation, including recreation after a configuration
		// change.
		loadCommitments();

	}
	@Override
	protected void onStart()
	{
		super.onStart();
		dateFormat = createDateFormat("d MMM yyyy");

	}

	/**
	 * onStop method.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// activity is going to be stopped, if no other commitment to sign, update user aggregation
		Log.d(logTag, "stop commitments list activity");
		// listShown keeps this from acting before any list was displayed, while unsignedCount
		// still holds its initial 0. Example: two unsigned entries, both signed in this session;
		// the last redisplay counts 0, so stopping clears the stored flag.
		if(listShown && unsignedCount.get()<=0)
		{
			// Locks on the class object so that two instances of this screen do not interleave
			// reading and storing the aggregation here.
			synchronized (CommitmentsActivity.class)
			{
				UserAggregation userAgregation = getUserAggregation();
				if (userAgregation.hasCommitmentToSign())
				{
					userAgregation.setHasCommitmentToSign(false);
					storeUserAggregation(userAgregation);
				}
			}
		}
	}





	/**
	 * Download commitment list.
	 */
	private void fetchCommitmentList( final AlertDialog progressDialog)
	{
		CommitmentListType ty = new CommitmentListType(CommitmentsActivity.this);
		// Runs on the executor thread. The blocking exchange sends no request object, and its
		// result, which may be null, is handed to the UI thread.
		ServerResponseJson result=exchangeWithServer(ConnectionParam.TimeoutType.READ, "getEmployeeCommitmentsDetails"+"/", ty, null);
		runOnUiThread(() ->handleCommitmentList(progressDialog, result));
		
	}
	
	/**
	 * get commitment list from server.
	 */
	private void loadCommitments()  
	{
		// Clearing the selection and hiding the panel means no stale commitment can be signed
		// while the new list loads.
		selectedCommitment=null;
		setLoadingVisible(false);
		Log.d(logTag, "commitment list retrieval");
		synchronized (lock)
		{
			Log.d(logTag, "getting commitment list");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			final AlertDialog dialog2 = createProgressDialog(R.string.progress_message_receive);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(() ->fetchCommitmentList(dialog2));
			executor.shutdown();
		}
		
	}
	
	/**
	 * get commitment file content from server.
	 */
	private void fetchCommitmentContent(CommitmentDetails commitment, final AlertDialog progressDialog)  
	{
		ConnectionParam param=createConnectionParam("getEmployeeCommitmentContent"+"/", ConnectionParam.TimeoutType.READ);
		InAttributesAnswerBasic sendAttachmentAttr = new InAttributesAnswerBasic(param, true);
		// Asks for the raw file bytes instead of a parsed JSON reply; handleFileResponse reads
		// them through getRawResult.
		sendAttachmentAttr.setExpectsRawResult(true);

		sendAttachmentAttr.setAttribute("commitmentId", ""+commitment.getCommitmentId());

		ExchangeWithServer ews = new ExchangeWithServer();
		try {
			ews.executePost(sendAttachmentAttr);
		} catch (IllegalAccessError t) {
			runOnUiThread(() -> finishOnAccessError());
		}
		runOnUiThread(() ->handleFileResponse(progressDialog, sendAttachmentAttr, commitment));
	}

	/**
	 * called when commitment is displayed.
	 */
	private void onFileViewed(ActivityResult result)
	{

		Log.d(logTag, "****onActivityResult*****");
		try {
			Log.d(logTag, "onActivityResult file was seen by employee:");
			// The viewer's result code is not checked; returning from it in any way opens the
			// details panel for the commitment whose file was saved.
			showDetails(selectedCommitment);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	/**
	 * Return the storage directory with the given name, creating it if needed.
	 */
	private File getStorageDir(String dirName)
	{
		File dir;
		// Locks on the activity around the existence check and mkdir; mkdir creates only dirName,
		// whose parent is the directory getExternalFilesDir returns.
		synchronized (this)
		{
			dir = new File(getExternalFilesDir(null), dirName);
			if(!dir.exists())
			{
				Log.d(logTag, "create dir");
				dir.mkdir();
			}
		}
		return dir;
	}

	/**
	 * Delete the downloaded commitment files.
	 */
	private void clearCachedFiles(List commitments)
	{
		File dir = getStorageDir(folderName);
		if(dir != null && dir.exists())
		{
			List kept = new ArrayList<>();
			if(commitments != null)
			{
				kept.addAll(commitments);
			}
			ContentResolver resolver = getApplicationContext().getContentResolver();
			// Deletes each file in the folder through the ContentResolver, using the URI
			// Utils.getUri builds for it. A failure on one file is logged, and the remaining files
			// are still tried.
			for(File each : dir.listFiles())
			{
				try {
					resolver.delete(Utils.getUri(each, this), null, null);
				} catch (Exception e) {
					Log.e(logTag, "on delete ", e);
				}
			}
		}
	}



	/**
	 * Sort commitments for displaying.
	 * Ordering rules:
	 * <ul>
	 *     <li>unsigned commitments first</li>
	 *     <li>then ordered on title</li>
	 * </ul>
	 * @param c1 first commitment
	 * @param c2 second commitment
	 */
	private static int compareCommitments(CommitmentDetails c1, CommitmentDetails c2)
	{
		// Null on either side compares as equal.
		if(c1 == null || c2 == null)
		{
			return 0;
		}
		// Example: unsigned "B" against signed "A" gives -1, so "B" is listed first. Two unsigned
		// or two signed entries compare by title, in case-sensitive String order.
		if(c1.getSignedDate()== null && c2.getSignedDate()== null )
		{
			return c1.getTitle().compareTo(c2.getTitle());
		}else if(c1.getSignedDate()== null)
		{
			return -1;
		}
		else if(c2.getSignedDate()== null)
		{
			return 1;
		}
		else
		{
			return c1.getTitle().compareTo(c2.getTitle());
		}
	}

	/**
	 * Commitment selection.
	 */
	private void onCommitmentClicked( AdapterView<?> parent,
            View view,
            int position,
            long id)
	{
		// The adapter item is assumed to be a CommitmentDetails.
		CommitmentDetails elem =(CommitmentDetails) parent.getItemAtPosition(position);
		Log.d(logTag, " clicked on "+elem.toString());
		openCommitment(elem);
	}

	/**
	 * Display commitment list.
	 */
	private void showCommitmentList(List commitments)
	{
		// A fresh counter on each display keeps the count matched to this list, and listShown
		// tells onStop the count can be trusted from now on.
		unsignedCount=new AtomicInteger(0);
		listShown = true;
		setLoadingVisible(false);
		ListView lt =  findViewById(R.id.commitmentList);
		View cdt = findViewById(R.id.commitmentDetails);
		View noCommitmentView= findViewById(R.id.noCommitment);
		// For a null or empty list, unsignedCount stays 0, so stopping the screen afterwards
		// clears the stored commitment-to-sign flag.
		if(commitments==null || commitments.isEmpty())
		{
			cdt.setVisibility(View.GONE);
			lt.setVisibility(View.GONE);
			noCommitmentView.setVisibility(View.VISIBLE);
		}
		else
		{
			lt.setVisibility(View.VISIBLE);
	    	noCommitmentView.setVisibility(View.GONE);
 	        // Sorts the caller's list in place; both callers pass the commitments field, so the
 	        // field itself is reordered.
 	        Collections.sort((List<CommitmentDetails>)commitments, (c1, c2) -> compareCommitments(c1, c2));
			for(CommitmentDetails each : (List<CommitmentDetails>)commitments)
			{
				if(each.getSignedDate()==null)
					unsignedCount.incrementAndGet();
			}
			Map<Integer, ViewBinder> colToBinders = new HashMap<Integer, ViewBinder>();
			CommitmentItemBinder bind = new CommitmentItemBinder(this);
			// One binder handles the whole row through its commitmentListItem view.
			colToBinders.put(R.id.commitmentListItem, bind);
			FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter (this, commitments, R.layout.layout_commitment_row, colToBinders);
			lt.setAdapter(adapter);
			lt.setOnItemClickListener(
					(p, v, pos, i) -> onCommitmentClicked(p, v, pos, i)
			);
		}
	}
	/**
	 * Save downloaded file on file system and then open with user.
	 * If error display a toast message.
	 */
	private void saveDownloadedFile(CommitmentDetails commitment, byte[] result)
	{
		// Stored so that onFileViewed shows this commitment's details when the viewer returns.
		selectedCommitment=commitment;
		String fileName= commitment.getFileName();
		if(fileName==null)
		{
			// Without a server file name, the file is written as "temp", replacing any earlier
			// unnamed download.
			fileName= "temp";
		}
		File storageDir = getStorageDir(folderName);
		File mainFile = new File(storageDir, fileName);
		FileOutputStream fo=null;
		try {
			Log.d(logTag, mainFile.getAbsolutePath());
			// Rejects names that resolve outside the folder. For example, "../x.pdf" canonicalises
			// to the parent directory, so the prefix test fails. The IOException then lands in the
			// same catch as any write failure.
			if(!isInsideDir(storageDir, mainFile))
			{
				throw new IOException("invalid file name " + fileName);
			}
			fo = new FileOutputStream(mainFile);
			fo.write(result);
		} catch (Exception ex)
		{

			// The toast is posted to the main looper; the failure is also sent to Crashlytics with
			// the commitment id and file name, and the file is not opened.
			new Handler(Looper.getMainLooper()).post(() -> showOpenError());
			FirebaseCrashlytics crashlytics =FirebaseCrashlytics.getInstance();
			crashlytics.log("commitment "+commitment.getCommitmentId()+" filename "+commitment.getFileName());
			crashlytics.recordException(ex);

			Log.e(logTag, "Exception: "+ex);
			return;
		} finally{
			try {
				// fo is still null when the name check or the stream creation failed; the
				// exception close then raises is swallowed by the empty catch.
				fo.close();
			}
			catch (Exception ex){};
		}
		openFileExternally(mainFile, commitment);

	}
	/**
	 * Check that the given file lies within the given directory.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		// The trailing separator stops a sibling such as "commitments2" from matching the
		// "commitments" prefix; canonical paths resolve ".." and symbolic links before the
		// comparison.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Indicate error in the file opening.
	 */
	private void showOpenError()
	{
		Toast.makeText(getApplicationContext(), R.string.commitment_open_erroc, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Save downloaded file onto file system and then open with user.
	 */
	private void onFileDownloaded(byte[] fileContent, CommitmentDetails details)
	{
		// new Handler() binds to the calling thread's looper; since handleFileResponse calls this
		// on the UI thread, saving runs there in a later message.
		new Handler().post(() -> saveDownloadedFile(details, fileContent));
	}


	/**
	 * Open commitment associated data.
	 */
	private void openCommitment(CommitmentDetails commitmentDetails)
	{
		Log.d(logTag, "commitment data retrieval");
		synchronized (lock) {
			// A second click while a download is pending is dropped without feedback.
			if (!loadingInProgress.get()) {
				loadingInProgress.set(true);
				// The panel stays hidden until the viewer returns and onFileViewed shows it.
				setLoadingVisible(false);
				selectedCommitment = commitmentDetails;
				Log.d(logTag, "getting commitment data");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				final AlertDialog dialog2 = createProgressDialog(R.string.progress_message_receive);
				ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();
				fetchExecutor.execute(() -> fetchCommitmentContent(commitmentDetails, dialog2));
				fetchExecutor.shutdown();
			}
		}
	}

 	/**
	 * Hide keyboard and start signing commitment.
	 */
	private void onSaveNoteClicked(View v){
		// Nothing happens before a commitment has been opened.
		if(selectedCommitment == null)
		{
			return;
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		TextView commitNote = findViewById(R.id.cdEmployeeNote);
		// The note typed in the panel is copied into the commitment, so the sign request carries
		// it.
		selectedCommitment.setEmployeeNote(commitNote.getText().toString());
		startSigning(selectedCommitment);
	}

	/**
	 * Close commitment display.
	 */
	private void onDismissClicked(View v)
	{
		setLoadingVisible(false);
	}

	/**
	 * Change visibility of commitment loading area. This area contains commitment details.
	 *
	 * @param on if true commitment loading display is visible.
	 */
	private void setLoadingVisible(Boolean on)
	{
		// commitmentLoading also serves as the dismiss area: tapping it, or pressing Back while it
		// is visible, hides both views.
		View dismissView = findViewById(R.id.commitmentLoading);
		ViewGroup g =  findViewById(R.id.commitmentDetails);
		if(on){
			dismissView.setVisibility(View.VISIBLE);
			g.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the views' layout space, unlike GONE.
			dismissView.setVisibility(View.INVISIBLE);
			g.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * return to user side. Handle response of list commitment request.
	 */
	private void handleCommitmentList(AlertDialog dialog,
									  ServerResponseJson result)
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(isFinishing())
			return;
		dismissDialog(dialog);
		// HTTP 200 with success shows the list and clears cached files. HTTP 200 without success
		// shows a generic toast. Any other code goes to logAndShowError. A null result also gets
		// the generic toast.
		if (result != null && result.getHttpCode() == HttpURLConnection.HTTP_OK ) {

			if (result.isSuccess()) {
				Log.d(logTag, result.getHtml());
				// The cast relies on the request having been made with CommitmentListType.
				commitments = (List) ((JSonResult) result.getPayLoad()).getData();
				// Both tasks are posted to the same looper, so the list is displayed before the
				// cached files are deleted.
				scheduleListDisplay(commitments);
				scheduleFileCleanup(commitments);
			} else {

				// display recoverable server error message
				Toast.makeText(getApplicationContext(), R.string.server_error,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (result != null) {
				logAndShowError("commitment list retrieval", result.getHttpCode(), result.getHtml());
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.server_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private void scheduleFileCleanup(List commitments) {
		new Handler().post(() -> clearCachedFiles(commitments));
	}

	private void scheduleListDisplay(List commitments) {
		// Posting defers the display to a later message on the calling thread's looper, which is
		// the UI thread for both callers.
		new Handler().post(() -> showCommitmentList(commitments));
	}




	/**
	 * return to user side. Handle response of download commitment request.
	 */
	private void handleFileResponse(AlertDialog progressDialog,
									InAttributesAnswerBasic result,
									CommitmentDetails commitment)
	{

		// The dialog is dismissed and the flag cleared before the finishing check, so neither
		// outlives an activity being closed.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dismissDialog(progressDialog);
		if(isFinishing())
			return;
		try
		{
			if (result != null)
			{
				// Raw bytes mean the download succeeded. Otherwise the parsed result's HTML holds
				// the server's message.
				byte[] fileContent= result.getRawResult();
				if(fileContent != null)
				{
					onFileDownloaded(fileContent, commitment);
				}else
				{
					String html =result.getResult().getHtml();
					if(StringUtil.isEmpty(html) )
					{
						// unexpected problem
						Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Strips simple tags made of letters and digits without attributes, such
						// as <p>, </p> or <br/>. For example, "<p>Denied</p>" becomes "Denied"
						// before it is shown.
						html=html.replaceAll("<{1}/?[a-zA-Z0-9]+/?>{1}", "");
						Log.d(logTag, html);
						Toast.makeText(getApplicationContext(), html, Toast.LENGTH_SHORT).show();
					}

				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
			}
		}
		finally
		{
			// Reset in finally so that the next row click works whichever branch ran or threw.
			loadingInProgress.set(false);
		}
	}

	/**
	 * send sign request to server.
	 */
	private void sendSignRequest(CommitmentDetails commitment, final AlertDialog progressDialog)
	{
		CommitmentSignResultType ty = new CommitmentSignResultType(CommitmentsActivity.this);
		// Uses the WRITE timeout type and passes the commitment, now carrying the employee's note,
		// as the request object.
		ServerResponseJson result=exchangeWithServer(ConnectionParam.TimeoutType.WRITE, "saveCommitmentSigning"+"/", ty, commitment);
		runOnUiThread(() ->handleSignResponse(progressDialog, result, commitment));
	}

	/**
	 * return to user side. Handle response of commitment sign request.
	 */
	private void handleSignResponse(AlertDialog progressDialog, ServerResponseJson result, CommitmentDetails commitment)
	{
		try {
			dismissDialog(progressDialog);
			if(isFinishing())
				return;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (result != null && result.getHttpCode() == HttpURLConnection.HTTP_OK) {

			if (result.isSuccess()) {

				// Marks the local copy signed with the device's current time instead of reloading
				// the list from the server.
				commitment.setSignedDate(Calendar.getInstance().getTime());
				// Computed before the redisplay recounts. For example, one unsigned entry before
				// signing gives 0, so the stored flag is cleared at once instead of waiting for
				// onStop.
				int nbcom = unsignedCount.get() - 1;
				scheduleListDisplay(commitments);

				// update local aggregation
				if (nbcom < 1) {
					UserAggregation userAgregation = getUserAggregation();
					if (userAgregation.hasCommitmentToSign()) {
						userAgregation.setHasCommitmentToSign(false);
						storeUserAggregation(userAgregation);
					}
				}
			}
			else
			{

				// display recoverable server error message
				Toast.makeText(getApplicationContext(),
						R.string.server_error, Toast.LENGTH_SHORT)
						.show();
			}
		}else
		{
			if (result != null) {
				logAndShowError("commitment list retrieval", result.getHttpCode(), result.getHtml());
			}else {
				Toast.makeText(getApplicationContext(),
						R.string.server_error, Toast.LENGTH_SHORT)
						.show();
			}
			}

		}finally {
			// The finally also runs after the isFinishing return, so signing is re-enabled on
			// every path.
			signingInProgress.set(false);
		}

	}

	/**
	 * open downloaded file externally
	 */
	private void openFileExternally(File mainFile, CommitmentDetails commitment)
	{
		// Read permission on this URI is granted to the viewer app through
		// FLAG_GRANT_READ_URI_PERMISSION.
		Uri photoURI = Utils.getUri(mainFile, this);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_VIEW);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String mimetype=getMimeType(photoURI);
		// The locally guessed type wins; the server's type, lower-cased, is used only when no type
		// was found locally.
		if(mimetype==null && commitment.getMimeType()!=null)
		{
			// if mime type is not recognized, use server one
			mimetype = commitment.getMimeType().toLowerCase();
		}
		shareIntent.setDataAndType(photoURI, mimetype);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{

			// Registering with an explicit key and no lifecycle owner can be done after onCreate.
			// Each open registers under the same key, and the callback runs when the viewer
			// returns.
			ActivityResultLauncher<Intent> activityResultLauncher = getActivityResultRegistry()
			.register(
			"ACTIVITY_EXTERNAL_COMMITMENT_FILE_DISPLAY_CODE",
			new ActivityResultContracts.StartActivityForResult(),
			(ActivityResult result)  -> onFileViewed(result)
			);

			activityResultLauncher.launch(shareIntent);
		}catch(ActivityNotFoundException ex)
		{
			// When no app can handle the type, only a toast is shown, and the details panel stays
			// hidden.
			Toast.makeText(getApplicationContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
		}

	}

}
