/*
 * Captures the generic type JSonResult<AvailabilityAggregation> as a Gson type token, which the
 * periodic availability list screen passes to exchangeWithServer when it fetches its list.
 */
package net.lanmenex;

import net.lanmenex.common.bean.availability.AvailabilityAggregation;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

/**
 * internal type to get server response.
 */
class AvailabilityListType extends TypeToken<JSonResult<AvailabilityAggregation>> {
	final DispoPeriodicListActivity activity;

	AvailabilityListType(DispoPeriodicListActivity activity)
	{
		super();
		this.activity = activity;
	}
}
