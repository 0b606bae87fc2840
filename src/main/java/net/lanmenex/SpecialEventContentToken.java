/*
 * Gson TypeToken for a JSonResult holding a list of MemoContentHolder of SpecialEvent, which
 * loadContentForType passes to decode AVAILABILITIES_SE content.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.availability.SpecialEvent;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.json.JSonResult;

/**
 * special events messages content 
 * 
 *
 */
class SpecialEventContentToken extends TypeToken<JSonResult<List<MemoContentHolder<SpecialEvent>>>> {
  MemoMessagesActivity owner; 
  
  
  SpecialEventContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
