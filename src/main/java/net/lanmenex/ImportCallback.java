/*
 * Receives the import result for ExpensesFilesActivity. It appends the new Uris to the activity's
 * list and reloads everything through startProcessing, and reports errors as a toast on the UI
 * thread.
 */
package net.lanmenex;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.lanmenex.common.bean.expenses.ExpenseFile;

class ImportCallback extends ExpenseBaseActivity.OnExpenseFilesReceived {
    final ExpensesFilesActivity activity;

    ImportCallback(ExpensesFilesActivity activity) {
        // OnExpenseFilesReceived is an inner class of ExpenseBaseActivity, so it needs an
        // enclosing instance, and that instance is the activity itself.
        activity.super();
        this.activity = activity;
    }

    @Override
    public boolean shouldClearCache() {
        return false;
    }

    private void showToast() {
        Toast.makeText(activity.getApplicationContext(), R.string.expenses_error_onSelectingFile, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError() {
        activity.runOnUiThread(this::showToast);
    }

    @Override
    public void onUrisReady(List<ExpenseFile> uriList) {
        final ArrayList<Uri> uris = getUriList();
        if (uriList.size() > 0) {
            Log.e(activity.logTag, "there is a problem since more than one file is returned ");
        }
        Log.d(activity.logTag, "uri returned " + uris.get(0));
        activity.expenseFiles.addAll(uris);
        // Rebuilds fileEntries from the whole list, including the new Uri.
        activity.startProcessing();
    }
}
