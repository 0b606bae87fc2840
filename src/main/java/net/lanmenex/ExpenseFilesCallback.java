/*
 * Attachment-list receiver for the expense screen: it asks for the cache to be cleared, and on
 * error or when URIs are ready it pushes the file count to the activity.
 */
package net.lanmenex;

import java.util.List;

/**
 * Specific implementation to manage a list of files associated to an expense.
 */
class ExpenseFilesCallback extends ExpenseBaseActivity.OnExpenseFilesReceived {

    private final ExpensesReturnRequestActivity activity;

    ExpenseFilesCallback(ExpensesReturnRequestActivity activity) {
        // OnExpenseFilesReceived is an inner class of ExpenseBaseActivity, so its enclosing
        // instance is supplied through this qualified super call.
        activity.super();
        this.activity = activity;
    }

    @Override
    public boolean shouldClearCache() {
        return true;
    }

    @Override
    public void onError() {
        // A null list makes showFileCount display a count of 0.
        activity.updateFileCount(null);
    }

    @Override
    public void onUrisReady(List uriContainer) {
        // The parameter is not read; the count comes from the list this holder keeps.
        activity.updateFileCount(getUriList());
    }
}
