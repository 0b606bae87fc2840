/*
 * Captures the generic type JSonResult of a List of Employee as a Gson TypeToken, which
 * fetchEmployees hands to exchangeWithServer with its request.
 */
package net.lanmenex;

import java.util.List;

import com.google.gson.reflect.TypeToken;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

class EmployeesCallback extends TypeToken<JSonResult<List<Employee>>> {
    final ExchangeShiftActivity activity;
    EmployeesCallback(ExchangeShiftActivity activity) {
        this.activity = activity;
    }
}
