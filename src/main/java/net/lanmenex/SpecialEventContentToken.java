package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.availability.SpecialEvent;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.json.JSonResult;

/**
 * special events messages content 
 * 
 *
 */
class SpecialEventContentToken extends d3.a_2<JSonResult<List<MemoContentHolder<SpecialEvent>>>> {
  MemoMessagesActivity owner; 
  
  
  /**
   * Callback for AVAILABILITIES_SE content requests sent from loadContentForType.
   */
  SpecialEventContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
