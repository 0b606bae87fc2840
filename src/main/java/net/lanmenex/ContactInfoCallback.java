package net.lanmenex;

import net.lanmenex.common.bean.ContactInfo;
import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

/**
 * Response type of the contact information call
 * */
class ContactInfoCallback extends JsonCallback<JSonResult<ContactInfo>> {

	final EmailUpdateActivity activity;

	ContactInfoCallback(EmailUpdateActivity a) {
		this.activity = a;
	}

}
