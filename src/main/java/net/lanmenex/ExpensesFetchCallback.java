/*
 * Gives Gson the full generic type of the expenses response, JSonResult of ExpenseAggregation, and
 * keeps the activity that started the fetch.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;

import net.lanmenex.common.bean.expenses.ExpenseAggregation;
import net.lanmenex.common.json.JSonResult;

class ExpensesFetchCallback extends TypeToken<JSonResult<ExpenseAggregation>> {

    final net.lanmenex.ExpensesListActivity activity;

    ExpensesFetchCallback(ExpensesListActivity activity) {
        this.activity = activity;
    }
}
