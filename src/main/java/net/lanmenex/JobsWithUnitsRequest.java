package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.JobWithUnit;
import net.lanmenex.common.json.JSonResult;

import typeref.JsonCallback;

/**
 * The type argument tells exchangeWithServer to read a list of JobWithUnit.
 */
class JobsWithUnitsRequest extends JsonCallback<JSonResult<List<JobWithUnit>>> {

    final PunchTaskActivity activity;

    JobsWithUnitsRequest( PunchTaskActivity activity ) {

        this.activity = activity;
    }

}
