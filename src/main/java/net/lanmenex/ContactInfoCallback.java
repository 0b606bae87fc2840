/*
 * Gson type token for a JSonResult wrapping ContactInfo, used by EmailUpdateActivity to fetch
 * contact information, keeping that activity.
 */
package net.lanmenex;

import net.lanmenex.common.bean.ContactInfo;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

/**
 * Response type of the contact information call
 * */
class ContactInfoCallback extends TypeToken<JSonResult<ContactInfo>> {

	final EmailUpdateActivity activity;

	ContactInfoCallback(EmailUpdateActivity a) {
		this.activity = a;
	}

}
