package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

import app.net.JsonCallback;

/**
 * Response type for the managers request: a result holding the list of employees.
 */
class ManagersCallback extends JsonCallback<JSonResult<List<Employee>>> {
  final DispoSpecialEventDetailActivity activity;

  ManagersCallback(DispoSpecialEventDetailActivity ac) {
    this.activity = ac;
  }

}
