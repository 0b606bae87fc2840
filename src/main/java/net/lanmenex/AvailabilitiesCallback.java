package net.lanmenex;

import net.lanmenex.common.bean.availability.AvailabilityAggregation;
import net.lanmenex.common.json.JSonResult;

import app.net.JsonCallback;

/**
 * Response type for loading the events: a result holding the aggregation.
 */
class AvailabilitiesCallback extends JsonCallback<JSonResult<AvailabilityAggregation>> {
  final DispoSpecialEventListActivity activity;

  AvailabilitiesCallback(DispoSpecialEventListActivity ac) {
    this.activity = ac;
  }

}
