package net.lanmenex;

import java.util.List;

import json.JsonCallback;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

/**
 * Typed callback for the employee list response. It keeps the activity passed in.
 */
class EmployeesCallback extends JsonCallback<JSonResult<List<Employee>>> {
    final ExchangeShiftActivity activity;
    EmployeesCallback(ExchangeShiftActivity activity) {
        this.activity = activity;
    }
}
