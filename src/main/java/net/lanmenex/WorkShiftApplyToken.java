/*
 * Gson TypeToken for the generic JSonResult that saveWorkShiftApplication expects after posting a
 * shift application.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

/**
 *  the workshift apply action
 * 
 *
 */
class WorkShiftApplyToken extends TypeToken<JSonResult<Object>> {
	MemoMessagesActivity owner; 
	
	WorkShiftApplyToken(MemoMessagesActivity owner) {
		this.owner = owner;		
	}
}
