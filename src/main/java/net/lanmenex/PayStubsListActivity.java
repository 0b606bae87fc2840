/*
 * Shows the user's pay stubs for a year picked from a dropdown of the current and previous year,
 * then downloads, saves and opens a chosen stub as a PDF. A year choice runs setupYearDropdown or
 * onYearSelected, then loadPayStubs, fetchPayStubs on a worker thread, onPayStubsLoaded on the UI
 * thread, and finally showPayStubs. A tap runs onPayStubSelected, which opens a saved file or goes
 * through startDownload, fetchPdfContent, handleDownloadResult, scheduleSave, savePdfFile and
 * openPdf. The downloading flag, guarded by downloadLock, allows one PDF download at a time.
 * buildFileName gives the name used both to find an existing file and to save a new one.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.PayStub;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAttributesAnswerBasic;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class PayStubsListActivity extends BaseActivity {

    private final String logTag = getClass().getName();

    /**
     * Gives the eight date digits at the end of each saved file name, as year, month, day with no
     * separators.
     */
    private DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");

    private final String mimeType = "application/pdf";
    private final String fileExtension = ".pdf";
    private final String folderName = "paystubs";

    private ListView listView;

    /**
     * The flag is checked and set together under this lock, so two quick taps start only one
     * download; handleDownloadResult resets the flag on the UI thread.
     */
    private final Object downloadLock = new Object();
    private AtomicBoolean downloading = new AtomicBoolean(false);

    @Override
    protected int getTitleResId() {
        return R.string.title_activity_paystubs_manager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.paystubs_list);

        listView = findViewById(R.id.paystubs_list);

        setupYearDropdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Null or empty input hides the list and shows the no_data text. Otherwise the list is sorted
     * in place, newest first, each row's date_text is filled, and a tap passes the row's PayStub
     * to onPayStubSelected.
     */
    private void showPayStubs(List<PayStub> result) {

        TextView textNoData = findViewById(R.id.no_data);
        if (result == null || result.size() == 0) {
            listView.setVisibility(View.GONE);
            textNoData.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            textNoData.setVisibility(View.GONE);

            // invert date order
            Collections.sort(result, (dayTime1, dayTime2) -> compareByDate(dayTime1, dayTime2));

            Log.d(logTag, "displayElementsInList " + result);
            Map<Integer, ViewBinder<PayStub>> payStubViewBinders = new HashMap<>();
            ViewBinder viewBinder = new ViewBinder<PayStub>() {

                // Uses the locale of the current configuration, so month names appear in the
                // user's language.
                private final DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);

                @Override
                public void bind(final View view, final PayStub data) {
                    bindPayStub(view, data);
                }

                public void bindPayStub(View view, PayStub data) {
                    if (data == null) {
                        return;
                    }
                    try {
                        String datetime = dateFormat.format(data.getDate());
                        TextView textView = view.findViewById(R.id.date_text);
                        textView.setText(datetime);
                    } catch (Exception e) {
                        Log.e(logTag, "element  value is invalid " + data);
                    }
                }
            };

            payStubViewBinders.put(R.id.item_container, viewBinder);
            FilterableSpinnerAdapter payStubArrayAdapter = new FilterableSpinnerAdapter(this, result, R.layout.paystub_item, payStubViewBinders);
            listView.setAdapter(payStubArrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Reads the item from the adapter, so the stub matches the row the adapter put
                    // at that position.
                    PayStub e = (PayStub) listView.getAdapter().getItem(i);
                    onPayStubSelected(e);
                }
            });
        }
    }

    /**
     * Sorts by date from newest to oldest, with null dates first. For example, if A is earlier
     * than B, B.compareTo(A) is positive, so A is placed after B. Two null dates compare as equal.
     */
    private static int compareByDate(PayStub dayTime1, PayStub dayTime2) {
        if (dayTime1.getDate() == null) {
            return dayTime2.getDate() == null ? 0 : -1;
        } else if (dayTime2.getDate() == null) {
            return 1;
        }

        // rtn -1: dayTime1 before dayTime2
        return dayTime2.getDate().compareTo(dayTime1.getDate());
    }

    /**
     * Builds the list [current year, previous year], for example [Y, Y-1]. It shows the first
     * entry without filtering (false argument) and loads that year's stubs at once, so the screen
     * is filled without any user action.
     */
    private void setupYearDropdown() {

        List<Integer> yearList = new ArrayList<>();
        Calendar c = Calendar.getInstance();

        yearList.add(c.get(Calendar.YEAR));
        c.add(Calendar.YEAR, -1);
        yearList.add(c.get(Calendar.YEAR));

        AutoCompleteTextView years = findViewById(R.id.year_combobox);
        // Position i indexes yearList directly, so the adapter must show the years in the same
        // order.
        years.setOnItemClickListener((adapterView, view, i, l) -> onYearSelected(yearList, adapterView, view, i, l));

        Map<Integer, ViewBinder<Integer>> yearViewBinders = new HashMap<>();
        yearViewBinders.put(R.id.year_text, new ViewBinder<Integer>() {
            @Override
            public void bind(final View view, final Integer data) {
                bindYear(view, data);
            }

            public void bindYear(View view, Integer data) {
                TextView textView = (TextView) view;
                textView.setText(String.valueOf(data));
            }
        });

        FilterableSpinnerAdapter yearsArrayAdapter = new FilterableSpinnerAdapter(this, yearList, R.layout.year_item, yearViewBinders);
        years.setAdapter(yearsArrayAdapter);
        years.setText(String.valueOf(yearList.get(0)), false);
        loadPayStubs(yearList.get(0));

        // Stops the field from saving its shown text in the instance state. onCreate sets the
        // current year again each time it runs.
        years.setFreezesText(false);
    }

    /**
     * Returns without doing anything while a download is running. Otherwise it sets the flag,
     * keeps the screen on, shows a progress dialog and runs fetchPdfContent on a new single-thread
     * executor. shutdown lets the queued task finish and then lets the thread end.
     */
    private void startDownload(PayStub payStub) {
        Log.d(logTag, " data retrieval");

        synchronized (downloadLock) {
            if (downloading.get()) {
                return;
            }

            downloading.set(true);
            Log.d(logTag, "getting download data");
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // Cleared again in handleDownloadResult once the result reaches the UI thread.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            AlertDialog progressDialog = createProgressDialog(R.string.spinner_server_communication);

            executor.execute(() -> {
                fetchPdfContent(payStub, progressDialog);
            });
            executor.shutdown();
        }
    }

    /**
     * Runs on the worker thread. It posts to getPayStubPDFContent/<id>/ and asks for the raw byte
     * body. An IllegalAccessError is sent to finishOnAccessError on the UI thread, and
     * handleDownloadResult is still posted after it.
     */
    private void fetchPdfContent(PayStub payStub, AlertDialog progressDialog) {

        ConnectionParam pdfParam = createConnectionParam("getPayStubPDFContent/" + payStub.getId() + "/", ConnectionParam.TimeoutType.READ);

        InAttributesAnswerBasic payStubAnswer = new InAttributesAnswerBasic(pdfParam, true);
        payStubAnswer.setExpectsRawResult(true);
        ExchangeWithServer exchangeWithServer = new ExchangeWithServer();
        try {
            exchangeWithServer.executePost(payStubAnswer);
        } catch (IllegalAccessError t) {
            runOnUiThread(() -> finishOnAccessError());
        }

        runOnUiThread(() -> handleDownloadResult(progressDialog, payStubAnswer, payStub));
    }

    /**
     * Clears the screen flag and dismisses the dialog before the isFinishing check, so both happen
     * even when the activity is closing. HTTP 200 with bytes leads to a save. HTTP 200 with no
     * bytes shows the HTML body, with its tags removed, as a toast. Any other case shows the
     * generic error toast.
     */
    private void handleDownloadResult(AlertDialog progressDialog, InAttributesAnswerBasic answer, PayStub payStub) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dismissDialog(progressDialog);

        if (isFinishing()) {
            return;
        }

        try {

            byte[] data = null;
            boolean success = answer != null && answer.getResult().getHttpCode() == HttpURLConnection.HTTP_OK;
            if (success) {
                data = answer.getRawResult();
                if (data == null) {
                    String result = answer.getResult().getHtml();
                    if (StringUtil.isEmpty(result)) {
                        Toast.makeText(getApplicationContext(), R.string.error_server_communication, Toast.LENGTH_SHORT).show();
                    } else {
                        // remove tags
                        String message = result.replaceAll("<{1}/?[a-zA-Z0-9]+/?>{1}", "");
                        Log.d(logTag, message);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    scheduleSave(data, payStub);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_server_communication, Toast.LENGTH_SHORT).show();
            }

        } finally {
            // Reached only when the method gets past the isFinishing check.
            downloading.set(false);
        }
    }

    /**
     * A Handler built with no arguments uses the calling thread's looper, here the UI thread. The
     * save therefore runs as a later message, after handleDownloadResult has returned and reset
     * the flag.
     */
    private void scheduleSave(byte[] data, PayStub payStub) {
        new Handler().post(() -> {
            savePdfFile(payStub, data);
        });

    }

    /**
     * Writes the bytes to the paystubs folder. FileOutputStream truncates an existing file with
     * the same name, which is how the re-download option replaces it. On any exception it shows a
     * toast and sends the path and the exception to Crashlytics. The file is opened only after a
     * complete write.
     */
    private void savePdfFile(PayStub payStub, byte[] data) {
        String fileName = buildFileName(payStub.getDate(), fileExtension);
        File pdfFile = new File(getStorageDir(folderName), fileName);

        boolean success = false;
        FileOutputStream fos = null;
        try {
            Log.d(logTag, pdfFile.getAbsolutePath());
            fos = new FileOutputStream(pdfFile);
            fos.write(data);

            success = true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.error_file_creation,
                    Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics crashLytics = FirebaseCrashlytics.getInstance();
            crashLytics.log("document: " + pdfFile.getAbsolutePath());
            crashLytics.recordException(e);
            Log.e(logTag, "Exception: " + e);
        } finally {
            try {
                // If the stream was never created, fos is null here and the resulting exception is
                // caught by the empty handler.
                fos.close();
            } catch (Exception ignored) {
            }
        }

        if (success) {
            openPdf(pdfFile, payStub);
        }
    }

    /**
     * Callback for the viewer launch; the viewer's result is not needed.
     */
    private static void ignoreResult(ActivityResult result) {

    }

    /**
     * Builds a VIEW intent with the PDF type and a read-permission grant, so an outside viewer can
     * read the app's own file through the Uri from Utils.getUri. The intent is launched through
     * the activity result registry under a fixed key. If no app can handle it, a toast says so.
     */
    private void openPdf(File pdfDoc, PayStub payStub) {

        Uri uri = Utils.getUri(pdfDoc, this);

        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openFileIntent.setDataAndType(uri, getMimeType(uri));
        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getActivityResultRegistry().register("ACTIVITY_EXTERNAL_GENERIC_DOC_FILE_DISPLAY_CODE", new ActivityResultContracts.StartActivityForResult(), r -> ignoreResult(r)).launch(openFileIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns a subfolder of the app-specific external files directory and creates it on first
     * use.
     */
    private File getStorageDir(String folder) {
        synchronized (this) {
            File pdfDir = new File(getExternalFilesDir(null), folder);
            if (!pdfDir.exists()) {
                Log.d(logTag, "create dir");
                pdfDir.mkdir();
            }
            return pdfDir;
        }
    }

    /**
     * Joins the capitalised last name, the upper-case first initial, the date digits and the
     * extension. For example, last name "aB" and first name "cd" give "AbC" followed by the digits
     * and ".pdf". A one-letter last name is added unchanged, and empty names are left out. The
     * name depends only on the user and the date, so two stubs with the same date share one file.
     */
    private String buildFileName(Date date, String ext) {
        StringBuilder stringBuilder = new StringBuilder();
        UserAggregation userAggregation = getUserAggregation();
        if (!StringUtil.isEmpty(userAggregation.getLastName())) {
            if (userAggregation.getLastName().length() > 1) {
                stringBuilder.append(userAggregation.getLastName().substring(0, 1).toUpperCase());
                stringBuilder.append(userAggregation.getLastName().substring(1).toLowerCase());
            } else {
                stringBuilder.append(userAggregation.getLastName());
            }
        }

        if (!StringUtil.isEmpty(userAggregation.getFirstName())) {
            stringBuilder.append(userAggregation.getFirstName().substring(0, 1).toUpperCase());
        }
        stringBuilder.append(fileDateFormat.format(date)).append(ext);

        return stringBuilder.toString();
    }

    private void onYearSelected(List<Integer> yearList, AdapterView<?> adapterView, View view, int i, long l) {

        loadPayStubs(yearList.get(i));
    }

    /**
     * Each call makes its own executor and there is no in-flight flag here, so each year choice
     * starts a request. The list shows whichever result arrives last.
     */
    private void loadPayStubs(int year) {

        Log.d(logTag, "getting the list");
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Used by onPayStubsLoaded to reach the window and clear the keep-screen-on flag.
        WeakReference<Activity> weakReference = new WeakReference<>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AlertDialog progressDialog = createProgressDialog(R.string.spinner_server_communication);
        executor.execute(() -> {
            fetchPayStubs(year, progressDialog, weakReference);
        });
        executor.shutdown();
    }

    /**
     * Runs on the worker thread. It calls the inherited exchangeWithServer for
     * getListPayStub/<year>/, with a type token for the JSON shape, and always posts the response,
     * even a null one, to the UI thread.
     */
    private void fetchPayStubs(int year, AlertDialog progressDialog, WeakReference<Activity> weakReference) {

        PayStubsResponseCallback callback = new PayStubsResponseCallback(this);

        ServerResponseJson<List<PayStub>> res = exchangeWithServer(
                ConnectionParam.TimeoutType.READ,
                "getListPayStub/" + year + "/",
                callback,
                null
        );

        runOnUiThread(() -> onPayStubsLoaded(progressDialog, weakReference, res));
    }

    /**
     * Dismisses the dialog before the isFinishing check. HTTP 200 marked as success fills the
     * list. HTTP 200 marked as failure shows "error:200" plus the server message; if adding the
     * message throws, only the code is shown. A null response goes to logAndShowError with code 0
     * and an empty body.
     */
    private void onPayStubsLoaded(AlertDialog progressDialog, WeakReference<Activity> weakReference, ServerResponseJson<List<PayStub>> res) {
        dismissDialog(progressDialog);

        if (isFinishing()) {
            return;
        }

        weakReference.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (res != null && res.getHttpCode() == HttpURLConnection.HTTP_OK) {
            if (res.isSuccess()) {
                List<PayStub> result = res.getPayLoad().getData();
                showPayStubs(result);
            } else {
                Log.d(logTag, "message retrieval :" + res.getHtml());
                String message = "error:" + res.getHttpCode();
                try {
                    message = message.concat(" ").concat(res.getMessage());
                } catch (Exception e) {

                }
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            }
        } else {
            logAndShowError("get paystubs ", res == null ? 0 : res.getHttpCode(), res == null ? "" : res.getHtml());
        }
    }

    /**
     * Returns the PDF type for every Uri.
     */
    private String getMimeType(Uri uri) {
        String docType = "application/pdf";

        return docType;
    }

    /**
     * Ignores a null stub or a stub with no date, because the file name needs the date. If no
     * saved file has the expected name, a download starts. If one exists, a dialog offers to
     * download it again or open the saved copy. If the folder is not a directory, nothing happens.
     */
    private void onPayStubSelected(PayStub e) {
        if (e == null || e.getDate() == null) {
            return;
        }
        File dir = getStorageDir(folderName);
        String fileName = buildFileName(e.getDate(), fileExtension);
        if (dir.isDirectory()) {
            String[] children = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.equals(fileName)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // list returns null on an I/O error, and that case is treated as no saved file.
            if (children == null || children.length == 0) {
                startDownload(e);
            } else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.paystub_download_options_alert_title)
                        .setMessage(getString(R.string.paystub_download_options_alert_message));
                AlertDialog alert = builder.create();

                alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.paystub_download_options_alert_redownload_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(e);
                        alert.dismiss();
                    }
                });

                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.paystub_download_options_alert_open_downloaded_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File pdfDoc = new File(getStorageDir(folderName), fileName);
                        openPdf(pdfDoc, e);
                        alert.dismiss();
                    }
                });
                alert.show();
            }

        }
    }
}
