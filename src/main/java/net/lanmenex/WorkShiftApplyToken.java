package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

/**
 *  the workshift apply action
 * 
 *
 */
class WorkShiftApplyToken extends d3.a_2<JSonResult<Object>> {
	MemoMessagesActivity owner; 
	
	/**
	 * Callback used by saveWorkShiftApplication for both shift apply and shift exchange requests.
	 */
	WorkShiftApplyToken(MemoMessagesActivity owner) {
		this.owner = owner;		
	}
}
