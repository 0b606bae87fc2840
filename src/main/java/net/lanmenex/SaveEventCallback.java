/*
 * Gson type JSonResult<Object> for the save response, holding the detail activity that sent the
 * save.
 */
package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class SaveEventCallback extends TypeToken<JSonResult<Object>> {
  final DispoSpecialEventDetailActivity activity;

  SaveEventCallback(DispoSpecialEventDetailActivity ac) {
    this.activity = ac;
  }

}
