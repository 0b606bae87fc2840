/*
 * Gives Gson the generic type JSonResult<List<Employee>> for the approver list response, and holds
 * the requesting activity.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class ManagersCallback extends TypeToken<JSonResult<List<Employee>>> {
  final BaseActivity activity;

  ManagersCallback(BaseActivity ac) {
    this.activity = ac;
  }

}
