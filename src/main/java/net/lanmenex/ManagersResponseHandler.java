/*
 * Gson TypeToken subclass carrying JSonResult<List<Employee>> as the parse type for
 * requestManagers' server response.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class ManagersResponseHandler extends TypeToken<JSonResult<List<Employee>>> {
    final DispoPeriodicDetailActivity activity;

    ManagersResponseHandler(DispoPeriodicDetailActivity activity) {
        super();
        this.activity = activity;
    }

}
