/*
 * Captures the generic type JSonResult<List<Employee>> for JSON parsing and keeps a reference to
 * the activity that creates it.
 */
package net.lanmenex;

import java.util.List;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.json.JSonResult;

// response type of the manager list request
class ManagerListType extends TypeToken<JSonResult<List<Employee>>> {

	final RequestVacationActivity activity;

	ManagerListType(RequestVacationActivity activity) {
		super();
		this.activity = activity;
	}

}
