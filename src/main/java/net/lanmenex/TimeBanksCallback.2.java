package net.lanmenex;

import net.lanmenex.common.bean.timebank.TimeBanks;
import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

 /**
  * Typed callback for the getTimebank reply. It keeps the requesting activity.
  */
 final class TimeBanksCallback extends JsonCallback<JSonResult<TimeBanks>> {
     final TimeBankActivity activity;

     TimeBanksCallback(TimeBankActivity activity) {
         this.activity = activity;
     }
 }
