/*
 * Bundles lists of expenses, their files and expense types into one Gson-mapped object. Each list
 * starts empty, so a fresh instance, or JSON that lacks a key, gives an empty list rather than
 * null.
 */
package net.lanmenex.common.bean.expenses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExpenseAggregation implements Serializable {
    @Expose
    @SerializedName("expenses")
    private List<Expense> expenses = new ArrayList<>();
    @Expose
    @SerializedName("expenseFiles")
    private List<ExpenseFile> expenseFiles = new ArrayList<>();
    /**
     * Package-private, unlike the other two lists; every getter hands out the live list, so adding
     * to a returned list changes this object.
     */
    @Expose
    @SerializedName("expenseTypes")
    List<ExpenseType> expenseTypes = new ArrayList<>();

    public List<ExpenseFile> getExpenseFiles() {
        return expenseFiles;
    }

    public List<ExpenseType> getExpenseTypes() {
        return expenseTypes;
    }

    public List<Expense> getExpenses() {
        return expenses;
    }

    public void setExpenseFiles(List<ExpenseFile> expenseFiles) {
        this.expenseFiles = expenseFiles;
    }

    public void setExpenseTypes(List<ExpenseType> expenseTypes) {
        this.expenseTypes = expenseTypes;
    }

    public void setExpenses(List<Expense> expenses) {
        this.expenses = expenses;
    }
}
