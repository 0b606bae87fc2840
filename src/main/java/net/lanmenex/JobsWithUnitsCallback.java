/*
 * Gson type token for a JSonResult holding a JobWithUnit list. fetchJobsWithUnits passes it to
 * exchangeWithServer, and onJobsWithUnitsLoaded casts the reply payload to that type.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.JobWithUnit;
import net.lanmenex.common.json.JSonResult;

class JobsWithUnitsCallback extends TypeToken<JSonResult<List<JobWithUnit>>>  {
    final PunchOldVersionActivity activity;

     JobsWithUnitsCallback(final PunchOldVersionActivity activity) {
        super();
        this.activity = activity;
     }
}
