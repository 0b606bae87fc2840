/*
 * Gson type token describing a JSON result that carries a list of jobs with their units; it also
 * keeps the activity passed to it.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.JobWithUnit;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class JobsWithUnitsRequest extends TypeToken<JSonResult<List<JobWithUnit>>> {

    final PunchTaskActivity activity;

    JobsWithUnitsRequest( PunchTaskActivity activity ) {

        this.activity = activity;
    }

}
