/*
 * Gson type token for a JSonResult holding a list of CommitmentDetails, used when
 * CommitmentsActivity requests the employee's commitments.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.CommitmentDetails;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

/**
 * internal type to get server response.
 */
class CommitmentListType  extends TypeToken<JSonResult<List<CommitmentDetails>>> {
	final CommitmentsActivity activity;

	CommitmentListType(CommitmentsActivity activity)
	{
		super();
		this.activity = activity;
	}
}
