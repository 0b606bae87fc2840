/*
 * Loads the files attached to one expense from the server and caches each one as a local file that
 * the caller gets back as a Uri. loadExpenseFiles shows a progress dialog, keeps the screen on,
 * and runs fetchExpenseFiles on a background thread. Its result returns to the UI thread in
 * handleFilesResponse, which passes a successful list to onFilesLoaded, which posts
 * storeExpenseFiles. That method writes each ExpenseFile through FlagFileManager, adds its Uri to
 * the callback's list, then dismisses the dialog and calls onUrisReady. Failures dismiss the
 * dialog and call onError instead.
 */
package net.lanmenex;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.expenses.Expense;
import net.lanmenex.common.bean.expenses.ExpenseFile;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StringEncrypter;
import net.lanmenex.common.util.Utils;

public abstract class ExpenseBaseActivity extends DetailsBaseActivity {
    private final String logTag = getClass().getName();
    /**
     * Guards only the setup inside loadExpenseFiles; the fetch itself runs on the executor after
     * the block has been left.
     */
    private final Object lock = new Object();

    // Screens without a title of their own keep the current one.
    @Override
    protected int getTitleResId() {
        return 0;
    }

    // A screen returns a theme here to have it applied before the activity is created.
    protected int getScreenThemeResId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate to take effect; a zero result keeps the theme
        // the activity already has.
        if (getScreenThemeResId() != 0) {
            setTheme(getScreenThemeResId());
        }
        super.onCreate(savedInstanceState);
    }

    protected void loadExpenseFiles(Expense expense, OnExpenseFilesReceived callback) {
        Log.d(logTag, "expenses retrieval");
        synchronized (lock) {
            Log.d(logTag, "getting expenses");

            // Cleared again in handleFilesResponse, except when the activity is finishing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            androidx.appcompat.app.AlertDialog dialog = createProgressDialog(R.string.msg_loading);

            // Each load gets its own one-thread executor; calling shutdown right after execute
            // still lets the queued fetch run, and then the thread ends.
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            executorService.execute(() -> fetchExpenseFiles(expense, dialog, callback));
            executorService.shutdown();
        }
    }

    // fetches the files list from the server
    private void fetchExpenseFiles(Expense expense, androidx.appcompat.app.AlertDialog dialog, OnExpenseFilesReceived callback) {

        // The token's generic type is JSonResult<List<ExpenseFile>>, which is the type
        // handleFilesResponse casts the payload to.
        final FileListCallback fileListCallback = new FileListCallback(this);
        final long id = expense.getId();
        // Blocking call made off the UI thread; for expense id 42 the path is
        // "getExpenseFiles/42/". ret may be null, and handleFilesResponse deals with that.
        ServerResponseJson ret =
                exchangeWithServer(ConnectionParam.TimeoutType.READ,
                        "getExpenseFiles/" + id + "/", fileListCallback, null);
        runOnUiThread(() -> { // Back on the UI thread
            // check status and handle
            handleFilesResponse(dialog, ret, callback);
        });
    }


    // handles server responses
    private void handleFilesResponse(androidx.appcompat.app.AlertDialog dialog, ServerResponseJson ret, OnExpenseFilesReceived callback) {
        // On a finishing activity only the dialog is closed: no callback method runs and the
        // keep-screen-on flag is left set.
        if (isFinishing()) {
            dismissDialog(dialog);
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // There are three outcomes. HTTP 200 with success stores the files; HTTP 200 without
        // success calls onError and shows a generic toast; any other code, or no response, calls
        // onError and then logs the error or shows the toast.
        if (ret != null && ret.getHttpCode() == HttpURLConnection.HTTP_OK) {
            if (ret.isSuccess()) {
                JSonResult<List<ExpenseFile>> resultWrapper = (JSonResult<List<ExpenseFile>>) ret.getPayLoad();
                List<ExpenseFile> expenses = resultWrapper.getData();

                // The dialog stays open here because storeExpenseFiles dismisses it once storing
                // ends.
                onFilesLoaded(expenses, callback, dialog);
                Log.d(logTag, ret.getHtml());
                return;
            }
            dismissDialog(dialog);
            callback.onError();
            Toast.makeText(getApplicationContext(), R.string.err_unknown_load, Toast.LENGTH_SHORT).show();
        } else {
            dismissDialog(dialog);
            callback.onError();
            if (ret != null) {
                logAndShowError("expense files retrieval", ret.getHttpCode(), ret.getHtml());
            } else {
                Toast.makeText(getApplicationContext(), R.string.err_unknown_load, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void onFilesLoaded(List<ExpenseFile> expenseFiles, OnExpenseFilesReceived callback, androidx.appcompat.app.AlertDialog dialog) {
        // A Handler created with no arguments uses the current thread's looper; this runs on the
        // UI thread, so storing is queued there rather than run inline.
        Handler handler = new Handler();
        handler.post(() -> storeExpenseFiles(callback, expenseFiles, dialog));
    }

    private void storeExpenseFiles(OnExpenseFilesReceived callback, List<ExpenseFile> expenseFiles, androidx.appcompat.app.AlertDialog dialog) {
        // The cache is cleared before anything is written, so the files stored below are not
        // deleted.
        if (callback.shouldClearCache()) {
            deleteCachedFiles();
        }

        try {
            FlagFileManager ffmgr = new FlagFileManager();
            // Each entry becomes "fileexpensedata" plus its id in the expenses directory, so id 7
            // gives fileexpensedata7. A repeated id rewrites that file, and its Uri is added
            // again.
            for (ExpenseFile ef : expenseFiles) {
                try {
                    File file = new File(Utils.getDocumentDir("expenses", getApplicationContext()), "fileexpensedata" + ef.getId());
                    ffmgr.storeObject(getApplicationContext(), ef, ExpenseFile.class.getName(), file);

                    Uri uri = Utils.getUri(file, getApplicationContext());
                    Log.d(logTag, " uri returned for json expense file:" + uri.toString());
                    callback.getUriList().add(uri);
                } catch (IOException | StringEncrypter.EncryptionException e) {
                    // ignore this expense file
                    com.google.firebase.crashlytics.FirebaseCrashlytics crashliticsInstance = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
                    // A file that fails to store is reported and skipped; the loop continues with
                    // the rest.
                    crashliticsInstance.log("exception on json file containing expense file : " + ef.getId() );
                    crashliticsInstance.recordException(e);
                    Log.e(logTag, "Exception: " + e);
                }
            }
        } finally{
            // Runs even if an unchecked exception leaves the loop. onUrisReady gets the full
            // server list, including entries whose files failed to store.
            dismissDialog(dialog);
            callback.onUrisReady(expenseFiles);
        }
    }

    protected void deleteCachedFiles() {
        File docDir = Utils.getDocumentDir("expenses", getApplicationContext());
        try {
            // listFiles returns null when the directory is missing or cannot be read.
            if (docDir.listFiles() == null) {
                return;
            }
            ContentResolver resolver = getApplicationContext().getContentResolver();
            // Each file is deleted through the ContentResolver by its Uri; a failure is logged and
            // the remaining files are still tried.
            for (File file : docDir.listFiles()) {
                try {
                    Uri fileUri = Utils.getUri(file, this);
                    resolver.delete(fileUri, null, null);
                } catch (Exception e) {
                    Log.e(logTag, "on delete ", e);
                }
            }
        } catch(NullPointerException e){
            Log.e(logTag, "on listFiles ", e);
        }
    }

    // With outter class callback to be overridden
    abstract class OnExpenseFilesReceived {
        /**
         * Belongs to the callback instance and is never cleared here, so a callback reused for
         * several loads keeps adding Uris.
         */
        private ArrayList<Uri> uris = new ArrayList<>();

        abstract public boolean shouldClearCache();
        abstract public void onUrisReady(List<ExpenseFile> files);
        abstract public void onError();
        /**
         * Returns the live list rather than a copy; storeExpenseFiles appends to it directly.
         */
        public ArrayList<Uri> getUriList() {
            Log.d(logTag, "OnExpenseFilesReceived uriList size : " + uris.size() );
            return uris;
        }
    }
}
