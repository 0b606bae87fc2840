/*
 * Sorts requests by start date, newest first, because rhs is compared to lhs. If either request or
 * either start date is null, the result is 0, so that pair is left in its order.
 */
package net.lanmenex;

import java.util.Comparator;

import net.lanmenex.common.bean.ApprovableVacationRequest;

class RequestStartDateComparator implements Comparator {
    final VacationStatusActivity activity;

    RequestStartDateComparator(VacationStatusActivity activity) {
        this.activity = activity;
    }

    public int compareStartDates(ApprovableVacationRequest lhs, ApprovableVacationRequest rhs) {
        if (lhs != null && rhs != null
                && lhs.getStartDate() != null
                && rhs.getStartDate() != null)
            return rhs.getStartDate().compareTo(lhs.getStartDate());
        return 0;
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return this.compareStartDates((ApprovableVacationRequest) arg0, (ApprovableVacationRequest) arg1);
    }
}
