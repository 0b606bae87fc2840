package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

/**
 * Typed to the deleteExpense reply; keeps the activity.
 */
class DeleteExpenseCallback extends d3.a_2<JSonResult<Object>> {

    private final ExpensesReturnRequestActivity activity;

    DeleteExpenseCallback(ExpensesReturnRequestActivity activity) {
        this.activity = activity;
    }
}
