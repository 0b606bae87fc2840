package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoContentWorkShift;
import net.lanmenex.common.json.JSonResult;

/**
 * work shift exchange messages content 
 * 
 *
 */
class WorkShiftExchangeContentToken extends d3.a_2<JSonResult<List<MemoContentHolder<MemoContentWorkShift>>>> {
  MemoMessagesActivity owner; 
  
  
  /**
   * Callback for WORK_SHIFT_EXCHANGE content requests sent from loadContentForType.
   */
  WorkShiftExchangeContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
