/*
 * Gson TypeToken for a JSonResult holding a list of MemoContentHolder of
 * ApprovableBankTypeRequest, which loadContentForType passes to decode REQUEST_BANK_TYPE content.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.json.JSonResult;

/**
 * time bank content 
 * 
 *
 */
class BankTypeContentToken extends TypeToken<JSonResult<List<MemoContentHolder<ApprovableBankTypeRequest>>>> {
  MemoMessagesActivity owner; 
  
  BankTypeContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
