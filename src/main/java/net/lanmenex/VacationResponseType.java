package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

// response type of the vacation request submission
class VacationResponseType extends TypeToken<JSonResult<Object>> {

	/**
	 * Strong reference to the requesting activity, held while this callback lives.
	 */
	final RequestVacationActivity activity;

	VacationResponseType(RequestVacationActivity activity) {
		super();
		this.activity = activity;
	}

}
