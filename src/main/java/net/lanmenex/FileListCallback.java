/*
 * Gson type token for JSonResult<List<ExpenseFile>>, the expense-file list response, which also
 * keeps a reference to the requesting activity.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.expenses.ExpenseFile;
import net.lanmenex.common.json.JSonResult;

class FileListCallback extends TypeToken<JSonResult<List<ExpenseFile>>>{
    final ExpenseBaseActivity activity;

    FileListCallback(ExpenseBaseActivity activity) {
        this.activity = activity;
    }
}
