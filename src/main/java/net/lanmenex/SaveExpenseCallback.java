package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

/**
 * Typed to the saveExpenses reply; keeps the activity.
 */
class SaveExpenseCallback extends d3.a_2<JSonResult<Object>> {

    private final ExpensesReturnRequestActivity activity;

    SaveExpenseCallback(ExpensesReturnRequestActivity activity) {
        this.activity = activity;
    }
}
