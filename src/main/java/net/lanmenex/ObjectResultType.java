/*
 * Gson type token for a JSonResult with untyped data, holding the PwdUpdateActivity that creates
 * it.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;

import net.lanmenex.common.json.JSonResult;

class ObjectResultType extends TypeToken<JSonResult<Object>>
{

	final PwdUpdateActivity activity;

	ObjectResultType(PwdUpdateActivity activity){
		this.activity=activity;
	}
}
