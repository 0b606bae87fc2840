/*
 * Gson TypeToken for a JSonResult holding a list of MemoContentHolder of
 * ApprovableVacationRequest, which loadContentForType passes to decode REQUEST_VACATION content.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.ApprovableVacationRequest;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.json.JSonResult;

/**
 * vacation  content 
 * 
 *
 */
class VacationContentToken extends TypeToken<JSonResult<List<MemoContentHolder<ApprovableVacationRequest>>>> {
  MemoMessagesActivity owner; 
  
  VacationContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
