/*
 * Gson TypeToken for a JSonResult holding a list of MemoContentHolder of MemoContentWorkShift,
 * which loadContentForType passes to decode WORK_SHIFT content.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoContentWorkShift;
import net.lanmenex.common.json.JSonResult;

/**
 *  work shift message content 
 * 
 *
 */
class WorkShiftContentToken extends TypeToken<JSonResult<List<MemoContentHolder<MemoContentWorkShift>>>> {
  MemoMessagesActivity owner; 
  
  WorkShiftContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
