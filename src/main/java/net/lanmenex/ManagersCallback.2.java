package net.lanmenex;

import java.util.List;

import json.JsonCallback;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

/**
 * Typed callback for the manager list response. It keeps the activity passed in.
 */
class ManagersCallback extends JsonCallback<JSonResult<List<Employee>>> {
    final ExchangeShiftActivity activity;
    ManagersCallback(ExchangeShiftActivity activity) {
        this.activity = activity;
    }
}
