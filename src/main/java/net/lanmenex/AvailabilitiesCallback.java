/*
 * Supplies Gson the generic type JSonResult<AvailabilityAggregation> for parsing the availability
 * list, and holds the list activity that sent the request.
 */
package net.lanmenex;

import net.lanmenex.common.bean.availability.AvailabilityAggregation;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class AvailabilitiesCallback extends TypeToken<JSonResult<AvailabilityAggregation>> {
  final DispoSpecialEventListActivity activity;

  AvailabilitiesCallback(DispoSpecialEventListActivity ac) {
    this.activity = ac;
  }

}
