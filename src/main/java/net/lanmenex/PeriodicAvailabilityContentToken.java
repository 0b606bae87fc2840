/*
 * Gson TypeToken for a JSonResult holding a list of MemoContentHolder of
 * PeriodicAvailabilitiesDetails, which loadContentForType passes to decode AVAILABILITIES_PERIODIC
 * content.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.availability.PeriodicAvailabilitiesDetails;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.json.JSonResult;

/**
 *  periodic availability   message content 
 * 
 *
 */
class PeriodicAvailabilityContentToken extends TypeToken<JSonResult<List<MemoContentHolder<PeriodicAvailabilitiesDetails>>>> {
  MemoMessagesActivity owner; 
  
  
  PeriodicAvailabilityContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
