/*
 * Gson type token for a JSonResult whose data is a String, used for the reply to a commitment
 * signing request.
 */
package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

/**
 * internal type to get server response.
 */
class CommitmentSignResultType extends TypeToken<JSonResult<String>> {
	final CommitmentsActivity activity;

	CommitmentSignResultType(CommitmentsActivity activity)
	{
		super();
		this.activity = activity;
	}
}
