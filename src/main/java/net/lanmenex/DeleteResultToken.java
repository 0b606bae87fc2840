package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

/**
 * <pre>
 *  the server response when deleting a message of a set of messages
 * 
 *</pre>
 */
class DeleteResultToken extends TypeToken<JSonResult<Object>> {
	MemoDeleteHandler owner;
	
	/**
	 * Callback for the deleteMemos request sent by MemoDeleteHandler.
	 */
	DeleteResultToken( MemoDeleteHandler owner) {
		this.owner = owner;
	}
}
