package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.json.JSonResult;

/**
 * time bank content 
 * 
 *
 */
class BankTypeContentToken extends d3.a_2<JSonResult<List<MemoContentHolder<ApprovableBankTypeRequest>>>> {
  MemoMessagesActivity owner; 
  
  /**
   * Callback for REQUEST_BANK_TYPE content requests sent from loadContentForType.
   */
  BankTypeContentToken(MemoMessagesActivity owner) {
      this.owner = owner;       
  }
}
