/*
 * Gson type token that captures the generic type JSonResult<Object> at runtime; deleteExpense
 * hands it to exchangeWithServer.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class DeleteExpenseCallback extends TypeToken<JSonResult<Object>> {

    private final ExpensesReturnRequestActivity activity;

    DeleteExpenseCallback(ExpensesReturnRequestActivity activity) {
        this.activity = activity;
    }
}
