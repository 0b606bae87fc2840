package net.lanmenex;

import json.JsonCallback;
import net.lanmenex.common.json.JSonResult;

// response type of the vacation request submission
class VacationResponseType extends JsonCallback<JSonResult<Object>> {

	/**
	 * Strong reference to the requesting activity, held while this callback lives.
	 */
	final RequestVacationActivity activity;

	VacationResponseType(RequestVacationActivity activity) {
		super();
		this.activity = activity;
	}

}
