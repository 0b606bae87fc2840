package net.lanmenex;

import callbacks.JsonCallback;

import net.lanmenex.common.json.JSonResult;

class ObjectResultType extends JsonCallback<JSonResult<Object>>
{

	final PwdUpdateActivity activity;

	ObjectResultType(PwdUpdateActivity activity){
		this.activity=activity;
	}
}
