/*
 * Loads the memo list for subclass activities without blocking the UI thread. loadMemos shows a
 * cancelable progress dialog on the UI thread, then runs fetchMemos on a single-thread executor.
 * fetchMemos calls exchangeWithServer and posts handleMemosResponse back to the UI thread. That
 * handler dismisses the dialog and sends the outcome to one of the three MemosCallback methods.
 * The dialog passes between threads through an AtomicReference holding a WeakReference, which
 * createProgressDialog fills and the handler reads.
 */
package net.lanmenex;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.Action;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.memo.MemosWrapperPacket;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;

/**
 * Abstract class to load memos.
 */
public abstract class MemosActivity extends BaseActivity {

    /**
     * Built from the runtime class, so log entries carry the concrete subclass name rather than
     * MemosActivity.
     */
    private final String logTag = this.getClass().getName();

    /***********************************************************************************************
     * Inner classes
     **********************************************************************************************/

    /**
     * CB to handle memo result
     */
    interface MemosCallback {
        void onSuccess(MemosWrapperPacket memos);

        /**
         * Also called with code 0 and a null message when no response object came back at all.
         */
        void onHttpError(int code, String message);

        void onFailure(String message);
    }

    /***********************************************************************************************
     * Methods
     **********************************************************************************************/

    private void createProgressDialog(AtomicReference<WeakReference<AlertDialog>> mdProgress) {
        AlertDialog progressDialog = createProgressDialogWithCancel(R.string.common__recoverMsgs, false);
        mdProgress.set(new WeakReference<>(progressDialog));
    }

    private void handleMemosResponse(AtomicReference<WeakReference<AlertDialog>> mdProgress, ServerResponseJson result, MemosCallback memosCallback) {
        // createProgressDialog is run or queued on the UI thread before the fetch starts, so it
        // comes before this handler; the null check still covers a holder that was never set.
        if (mdProgress.get() != null) {
            dismissDialog(mdProgress.get().get());
        }

        // Example: HTTP 200 with isSuccess true gives onSuccess with the unwrapped data, 200 with
        // isSuccess false gives onFailure with the server message, and 500 gives onHttpError(500,
        // body).
        if (result != null && result.getHttpCode() == 200) {
            if (result.isSuccess()) {
                Log.d(logTag, "memo data:" + result.getHtml());
                memosCallback.onSuccess(((JSonResult<MemosWrapperPacket>) result.getPayLoad()).getData());
            } else {
                Log.e(logTag, "message retrieval :" + result.getHtml());
                memosCallback.onFailure(result.getMessage());
            }
        } else if (result != null) {
            memosCallback.onHttpError(result.getHttpCode(), result.getHtml());
        } else {
            memosCallback.onHttpError(0, null);
        }
    }

    private void fetchMemos(AtomicReference<WeakReference<AlertDialog>> mdProgress, MemosCallback memosCallback) {
        TypeToken<JSonResult<MemosWrapperPacket>> callback = new MemosResponseType(MemosActivity.this);
        // exchangeWithServer returns its result directly, so this call runs on the executor thread
        // and hands the result to the UI thread afterwards.
        final ServerResponseJson result = exchangeWithServer(ConnectionParam.TimeoutType.READ, Action.GET_MEMOS, callback, null);

        runOnUiThread(() -> handleMemosResponse(mdProgress, result, memosCallback));
    }

    protected void loadMemos(MemosCallback memosCallback) {
        Log.d(logTag, "getting memos");

        AtomicReference<WeakReference<AlertDialog>> mdProgress = new AtomicReference<>(null);

        this.runOnUiThread(() -> createProgressDialog(mdProgress));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchMemos(mdProgress, memosCallback));
        // Each loadMemos call makes its own executor; shutdown lets the fetch already queued
        // finish and then lets the thread end, so no idle executor is left behind.
        executor.shutdown();
    }
}
