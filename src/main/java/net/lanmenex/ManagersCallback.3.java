package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

/**
 * Typed callback that decodes the approver list reply into a list of employees.
 */
class ManagersCallback
extends JsonCallback<JSonResult<List<Employee>>> {
    final RequestTimeCustomTimebankActivity activity;

    ManagersCallback(RequestTimeCustomTimebankActivity activity) {
        this.activity = activity;
    }
}
