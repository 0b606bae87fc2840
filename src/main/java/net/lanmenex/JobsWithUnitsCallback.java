package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.JobWithUnit;
import net.lanmenex.common.json.JSonResult;

/**
 * Used with the listJobsWithUnits request; the payload is cast to JSonResult<List<JobWithUnit>>.
 */
class JobsWithUnitsCallback extends d3.a_2<JSonResult<List<JobWithUnit>>>  {
    final PunchOldVersionActivity activity;

     JobsWithUnitsCallback(final PunchOldVersionActivity activity) {
        super();
        this.activity = activity;
     }
}
