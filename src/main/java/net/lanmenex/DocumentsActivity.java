/*
 * Lists the employee's documents fetched from the server, saves a chosen one into the app's
 * external Documents folder and hands it to another app for viewing. Server calls run on a
 * single-thread executor made for each call, and their results return to the UI thread with
 * runOnUiThread, where the progress dialog and the keep-screen-on flag are cleared. A tapped
 * document already on disk offers a choice between opening it and downloading it again; otherwise
 * it is downloaded at once. The loading flag, checked and set under lock, lets one download run at
 * a time, and each file path is checked to lie inside the directory before it is written or
 * opened.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.DialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.DocumentDetails;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAttributesAnswerBasic;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class DocumentsActivity extends BaseActivity {

	/**
	 * Last list received from the server; showDocuments sorts this same list in place.
	 */
	private List documents;

	/**
	 * Package-visible so DocumentRowBinder can format event dates; built in onCreate and again in
	 * each onStart.
	 */
	SimpleDateFormat dateFormat;

	private final String logTag = getClass().getName();

	/**
	 * Monitor held while loading is checked and set and while a background fetch is submitted.
	 */
	private Object lock = new Object();

	private final String directoryName = "documents";

	/**
	 * Set when a download starts and reset in the finally block of handleDownloadResult; while it
	 * is set, further download requests are ignored.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.documents_list);

		dateFormat = createDateFormat("d MMM yyyy");
		// The list is fetched once per creation; onStart refreshes only the date format.
		loadDocumentList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		dateFormat = createDateFormat("d MMM yyyy");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(logTag, "stop doc list activity");
	}



	/**
	 * get the selected document details
	 * get the download data from the server
	 * post the document downloaded show it to use
	 * */
	private void downloadDocument(DocumentDetails d) {
		Log.d(logTag, " data retrieval");
		synchronized (lock) {
			// A tap arriving while a download is running is dropped without any message.
			if (!loading.get()) {
				loading.set(true);
				Log.d(logTag, "getting download data");
				// Keeps the screen on during the transfer; handleDownloadResult clears the flag on
				// the UI thread.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AlertDialog progressDialog = createProgressDialog(R.string.loading);
				// A new executor for each request; calling shutdown right after execute still lets
				// the single queued task run to completion, then frees the thread.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(
						() -> fetchDocumentContent(d, progressDialog));
				executor.shutdown();
			}
		}
	}

	/**
	 * get the documents directory
	 * create it if it does not exist
	 * */
	private File getDocumentsDirectory(String d) {
		// Synchronizes on the activity so the existence check and mkdir of two callers do not
		// interleave; getExternalFilesDir returns null when external storage is unavailable, and
		// null is passed on to the caller.
		synchronized (this) {
			File filesDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
			if (filesDir != null && !filesDir.exists()) {
				Log.d(logTag, "create dir");
				filesDir.mkdir();
			}

			return filesDir;
		}
	}

	/**
	 * compare two documents
	 * documents without eventDate come first
	 * newer dates come before older ones
	 * if the eventDates are equal compare the filenames*/
	private static int compareByDateThenName(DocumentDetails d1, DocumentDetails d2) {
		// Returns 0 when either document is null or neither has an event date; Collections.sort is
		// stable, so such pairs keep their order.
		if (d1 != null && d2 != null && (d1.getEventDate() != null || d2.getEventDate() != null)) {
			// An undated document sorts before a dated one: d1 undated and d2 dated gives -1.
			if (d1.getEventDate() == null) {
				return -1;
			}

			if (d2.getEventDate() == null) {
				return 1;
			}
			// The arguments are reversed so that later dates come first: if d1 is later than d2,
			// d2.compareTo(d1) is negative and d1 goes first.
			int dateCompare = d2.getEventDate().compareTo(d1.getEventDate());
			if (0 == dateCompare) {
				// On equal dates the file names are compared in ascending order; if a file name is
				// null the exception is caught and dateCompare, which is 0, is returned.
				try {
					return d1.getFileName().compareTo(d2.getFileName());
				} catch (Exception ex) {
					return dateCompare;
				}
			}
			return dateCompare;
		}
		return 0;
	}

	/**
	 * method invoked when you click on a document list item
	 * offer to open or download the document
	 * */
	private void onDocumentItemClicked(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's items are DocumentDetails, because showDocuments builds the adapter from
		// that list.
		DocumentDetails d = (DocumentDetails) parent.getItemAtPosition(position);
		Log.d(logTag, " clicked on " + d.toString());

		showDocumentOptions(d);
	}

	/**
	 * method which handle the *showDocuments*
	 *display the list of documents
	 * order the documents using dates
	 * */
	private void showDocuments(final List<DocumentDetails> documentList) {
		ListView lv = (ListView) findViewById(R.id.listDocuments);
		View empty = findViewById(R.id.empty);

		// A null or empty list hides the ListView and shows the empty placeholder instead.
		if (documentList == null || documentList.isEmpty()) {
			lv.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
			return;
		}
		lv.setVisibility(View.VISIBLE);
		empty.setVisibility(View.GONE);
		// Sorting mutates the caller's list, so the documents field ends up in the same order.
		Collections.sort(documentList, (d1, d2) -> compareByDateThenName(d1, d2));
		Map<Integer, ViewBinder> fieldAdapters = new HashMap<>();
		// Only R.id.icon is mapped; DocumentRowBinder then finds the name, note and date views
		// inside the view it is given.
		fieldAdapters.put(R.id.icon, new DocumentRowBinder(this));
		lv.setAdapter(new FilterableSpinnerAdapter(this, documentList, R.layout.document_table_row, fieldAdapters));
		lv.setOnItemClickListener((p, v, pos, id) -> onDocumentItemClicked(p, v, pos, id));
	}

	/**
	 * after the downloading is finished if we have rawData it seems OK
	 *otherwise display the error using an HTML representation
	 * save the downloaded document*/
	private void handleDownloadResult(AlertDialog progressDialog, InAttributesAnswerBasic jsonParam,
									  DocumentDetails d) {
		// The screen flag and the progress dialog are released before the finishing check, so they
		// are cleared even for an activity that is closing.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dismissDialog(progressDialog);
		// note: code may run while activity is finishing, and thus has become
		// invalid
		if (isFinishing()) {
			return;
		}

		try {
			if (jsonParam != null) {
				byte[] rawData = jsonParam.getRawResult();
				// With no raw bytes the download counts as failed, and the HTML of the JSON
				// result, if any, becomes the toast text.
				if (rawData == null) {
					String errorHtml = jsonParam.getResult().getHtml();
					if (StringUtil.isEmpty(errorHtml)) {
						Toast.makeText(getApplicationContext(), R.string.an_error_occured, Toast.LENGTH_SHORT).show();
					} else {
						// Strips simple tags that have no attributes, keeping the text between
						// them: <b>Denied</b><br/> becomes Denied.
						String message = errorHtml.replaceAll("<{1}/?[a-zA-Z0-9]+/?>{1}", "");
						Log.d(logTag, message);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				// The save is posted, so it runs on the main thread after this callback returns.
				saveDownloadedDocument(rawData, d);
			} else {
				Toast.makeText(getApplicationContext(), R.string.an_error_occured, Toast.LENGTH_SHORT).show();
			}
		} finally {
			// Every path that gets past the finishing check resets loading here, including error
			// toasts and exceptions, so another download can start.
			loading.set(false);
		}
	}

	/**
	 * Method which gets the document content from server as raw data
	 * */
	private void fetchDocumentContent(DocumentDetails d, AlertDialog progressDialog) {
		// Runs on the background executor: asks for one document by id with a READ timeout and
		// marks the answer as raw bytes rather than parsed JSON.
		ConnectionParam param = createConnectionParam("getEmployeeDocumentContent" + "/", ConnectionParam.TimeoutType.READ);
		InAttributesAnswerBasic jsonParam = new InAttributesAnswerBasic(param, true);
		jsonParam.setExpectsRawResult(true);
		jsonParam.setAttribute("documentId", "" + d.getId());
		ExchangeWithServer e = new ExchangeWithServer();
		try {
			e.executePost(jsonParam);
		} catch (IllegalAccessError t) {
			runOnUiThread(() -> finishOnAccessError());
		}

		runOnUiThread(() -> handleDownloadResult(progressDialog, jsonParam, d));
	}

	private static void handleViewResult(ActivityResult a) {
	}

	/**
	 * after the list retrieval is finished display the documents if successful
	 *otherwise display the error*/
	private void handleDocumentListResponse(AlertDialog progressDialog, ServerResponseJson result) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dismissDialog(progressDialog);
		// note: code may run while activity is finishing, and thus has become
		// invalid
		if (isFinishing()) {
			return;
		}
		// A null response gets a generic toast; any HTTP status other than 200 goes to
		// logAndShowError with the status code and the HTML.
		if ((result == null || result.getHttpCode() != 200)) {
			if (result != null) {
				logAndShowError("doc list retrieval", result.getHttpCode(), result.getHtml());
			} else {
				Toast.makeText(getApplicationContext(), R.string.an_error_occured, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// An HTTP 200 answer can still carry a failed result, which isSuccess reports.
		if (result.isSuccess()) {
			Log.d(logTag, result.getHtml());
			// The casts rely on the payload matching DocumentListCallback's type, a JSonResult
			// holding a List of DocumentDetails.
			documents = (List) ((JSonResult) result.getPayLoad()).getData();
			postShowDocuments(documents);
		} else {
			Toast.makeText(getApplicationContext(), R.string.an_error_occured, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * fetch the document list with a specific call */
	private void fetchDocumentList(AlertDialog progressDialog) {
		// Runs on the background executor; the token carries the expected response type, and the
		// final null means no request object is sent.
		DocumentListCallback factory = new DocumentListCallback(this);
		ServerResponseJson result = exchangeWithServer(
				ConnectionParam.TimeoutType.READ, "getEmployeeDocumentList" + "/", factory, null);

		runOnUiThread(() -> handleDocumentListResponse(progressDialog, result));
	}

	/**
	 * method that should be used to open the document*/
	private void openDocument(File f, DocumentDetails d) {
		Uri fileUri = Utils.getUri(f, this);
		Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The type is first derived from the Uri; only when that gives null is the document's own
		// mime type used, lowercased, so APPLICATION/PDF becomes application/pdf.
		String mimeType = getMimeType(fileUri);
		if (mimeType == null && d.getMimeType() != null) {
			mimeType = d.getMimeType().toLowerCase();
		}
		newIntent.setDataAndType(fileUri, mimeType);
		// Grants the app that handles the view intent read access to the Uri.
		newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// Each open registers a launcher under the same fixed key in the activity result
			// registry and launches it at once; the registry's register call, unlike
			// registerForActivityResult, may be used after the activity has started.
			ActivityResultLauncher<Intent> launcher = getActivityResultRegistry()
					.register("ACTIVITY_EXTERNAL_GENERIC_DOC_FILE_DISPLAY_CODE", new ActivityResultContracts.StartActivityForResult(),
							result -> {
								handleViewResult(result);
							});
			launcher.launch(newIntent);
		} catch (ActivityNotFoundException activityNotFound) {
			Toast.makeText(getApplicationContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * get the doc list details
	 * direct the downloading
	 * */
	private void loadDocumentList() {
		Log.d(logTag, "doc list retrieval");
		// Unlike downloadDocument, this does not check loading; lock is held only while the fetch
		// is submitted.
		synchronized (lock) {
			Log.d(logTag, "getting doc list");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AlertDialog progressDialog = createProgressDialog(R.string.loading);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(
					() -> fetchDocumentList(progressDialog));
			executor.shutdown();
		}
	}

	/**
	 * post the saving of the downloaded raw data*/
	private void saveDownloadedDocument(byte[] rawData, DocumentDetails d) {
		// A Handler with no arguments binds to the calling thread's looper; it is called from
		// handleDownloadResult on the UI thread, so the save runs later on the main thread.
		Handler handler = new Handler();
		handler.post(() -> saveAndOpenDocument(d, rawData));
	}

	/**
	 * method in which we defined the options
	 * which will be used to open the document*/
	private void showDocumentOptions(final DocumentDetails d) {
		// If the directory is null or not a directory, the tap does nothing.
		File directory = getDocumentsDirectory(directoryName);

		if (directory != null && directory.isDirectory()) {
			// Accepts only an entry whose name equals the document's file name exactly.
			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File directory, String fileName) {
					if (fileName.equals(d.getFileName())) {
						return true;
					}
					return false;
				}
			};

			String[] downloadedFiles = directory.list(filter);
			// list returns null on an I/O error; both that and finding no match lead straight to a
			// download.
			if (downloadedFiles == null || downloadedFiles.length == 0) {
				downloadDocument(d);
				return;
			}

			final DialogBuilder builder = new DialogBuilder(this);
			builder.setTitle(R.string.options);
			builder.setMessage(getString(R.string.options_message));
			final AlertDialog dialog = builder.create();

			// Downloading again overwrites the saved copy in saveAndOpenDocument.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
					.getString(R.string.download_again),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							downloadDocument(d);
							dialog.dismiss();
						}
					});
			// Opening checks again that the file name does not resolve outside the directory
			// before the file is handed to a viewer.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
					.getString(R.string.open), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					File directory = getDocumentsDirectory(directoryName);
					File f = new File(directory, d.getFileName());
					try {
						checkInsideDirectory(f, directory);
					} catch (IOException e) {
						Log.e(logTag, "Exception: " + e);
						Toast.makeText(getApplicationContext(), R.string.an_error_occured, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						return;
					}
					openDocument(f, d);
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * a method which handle the *saveAndOpenDocument*
	 * given the document details save the raw data in the filesystem
	 * then display the document as requested by the user*/
	private void saveAndOpenDocument(DocumentDetails d, byte[] rawData) {
		// Runs on the main thread after saveDownloadedDocument posts it; the file name comes from
		// the server's DocumentDetails.
		File directory = getDocumentsDirectory(directoryName);
		File f = new File(directory, d.getFileName());
		FileOutputStream b = null;
		try {
			Log.d(logTag, f.getAbsolutePath());
			// Before anything is written, a name that resolves outside the directory, such as
			// ../x.pdf, is rejected, and its IOException lands in the catch below.
			checkInsideDirectory(f, directory);
			// FileOutputStream truncates an existing file, so a new download replaces the earlier
			// copy.
			b = new FileOutputStream(f);
			b.write(rawData);
		} catch (Exception e) {
			// On any failure a toast is shown, the error is recorded in Crashlytics and the method
			// returns without opening the file.
			Toast.makeText(getApplicationContext(), R.string.ERROR_OCCURED_DURING_SAVE, Toast.LENGTH_SHORT).show();
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.log("document: " + d.getFileName() + " filename " + d.getFileName());
			crashlytics.recordException(e);

			Log.e(logTag, "Exception: " + e);
			return;
		} finally {
			// CHECKSTYLE:OFF
			if (b != null) {
				try {
					b.close();
				} catch (Exception ex) {
				}
			}
			// CHECKSTYLE:ON
		}
		// Reached only after a successful write.
		openDocument(f, d);
	}

	/**
	 * make sure the file lies within the given directory
	 * */
	private static void checkInsideDirectory(File f, File directory) throws IOException {
		// Canonical paths resolve .. segments and symbolic links before the prefix test.
		String base = directory.getCanonicalPath();
		// The trailing separator stops a sibling directory from passing: for a base of
		// .../Documents, a file in .../Documents2 would otherwise match.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// The directory itself also fails this test, because its canonical path has no trailing
		// separator.
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("file outside of documents directory: " + f.getName());
		}
	}

	/**
	 * retrieve document mime type
	 * */
	protected String getMimeType(Uri uri) {
		String mimeType;
		// A content Uri asks the ContentResolver for the type; any other Uri uses its extension,
		// so report.PDF gives PDF, lowercased to pdf, which maps to application/pdf. An unknown or
		// missing extension gives null.
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			mimeType = getApplicationContext().getContentResolver().getType(uri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return mimeType;
	}

	/**
	 * post the display of the documents
	 * */
	private void postShowDocuments(final List<DocumentDetails> documentList) {
		// The Handler binds to the main looper, because this is called from
		// handleDocumentListResponse on the UI thread.
		Handler handler = new Handler();
		handler.post(() -> showDocuments(documentList));
	}

	@Override
	protected int getTitleResId() {
		return R.string.documents;
	}
}
