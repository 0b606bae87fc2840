/*
 * Gson type token that captures JSonResult<Object> at runtime; saveWithFiles hands it to
 * exchangeWithServer.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class SaveExpenseCallback extends TypeToken<JSonResult<Object>> {

    private final ExpensesReturnRequestActivity activity;

    SaveExpenseCallback(ExpensesReturnRequestActivity activity) {
        this.activity = activity;
    }
}
