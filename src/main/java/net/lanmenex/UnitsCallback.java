package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.Unit;
import net.lanmenex.common.json.JSonResult;

/**
 * Used with the listUnits request; the payload is cast to JSonResult<List<Unit>>.
 */
class UnitsCallback extends d3.a_2<JSonResult<List<Unit>>> {
    final PunchOldVersionActivity activity;

    UnitsCallback(final PunchOldVersionActivity activity) {
        super();
        this.activity = activity;
    }
}
