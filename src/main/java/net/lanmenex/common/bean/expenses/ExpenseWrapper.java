/*
 * Pairs a single expense with its attached files for Gson transport; unlike in ExpenseAggregation,
 * the files list has no initializer, so it stays null until it is set or read from JSON.
 */
package net.lanmenex.common.bean.expenses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ExpenseWrapper implements Serializable {
    @Expose
    @SerializedName("expense")
    private Expense expense;

    @Expose
    @SerializedName("expenseFiles")
    private List<ExpenseFile> expenseFiles;

    public Expense getExpense() {
        return expense;
    }

    public List<ExpenseFile> getExpenseFiles() {
        return expenseFiles;
    }

    public void setExpense(Expense expense) {
        this.expense = expense;
    }

    public void setExpenseFiles(List<ExpenseFile> expenseFiles) {
        this.expenseFiles = expenseFiles;
    }
}
