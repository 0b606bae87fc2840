package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import app.net.JsonCallback;

/**
 * Response type for saving an event; its data is only logged.
 */
class SaveEventCallback extends JsonCallback<JSonResult<Object>> {
  final DispoSpecialEventDetailActivity activity;

  SaveEventCallback(DispoSpecialEventDetailActivity ac) {
    this.activity = ac;
  }

}
