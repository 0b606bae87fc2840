/*
 * Relays the results of loading expense files to ExpensesDetailsDisplayActivity: the URI list on
 * success and null on error. It also reports that the cache should be cleared. Being an inner
 * class of ExpenseBaseActivity, it binds to the given activity as its enclosing instance.
 */
package net.lanmenex;

import java.util.List;

class ExpenseListCallback extends ExpenseBaseActivity.OnExpenseFilesReceived {
    final ExpensesDetailsDisplayActivity activity;
    ExpenseListCallback(ExpensesDetailsDisplayActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public boolean shouldClearCache() {
        return true;
    }
    @Override
    public void onError() {
        activity.onFilesLoaded(null);
    }

    @Override
    public void onUrisReady(List uris) {
        activity.onFilesLoaded(uris);
    }


}
