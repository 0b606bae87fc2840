/*
 * Fills one list row from an ApprovableBankTypeRequest with the bank type name, the reference
 * date, the duration and the styled approval state. TimebankCustomStatusActivity creates it in
 * populateList and registers it for the item container, so bind runs once for each element shown.
 */
package net.lanmenex;

import app.ui2.ApprovalStateStyler;
import app.ui2.ViewBinder;

import android.view.View;
import android.widget.TextView;

import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.util.Utils;

class RequestItemBinder implements ViewBinder {

    /**
     * Held for its dateFormat and resources; dateFormat is set in the activity's onStart, before
     * any load can reach populateList.
     */
    final TimebankCustomStatusActivity activity;

    RequestItemBinder(TimebankCustomStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bind(View view, Object o) {
        bindView(view, (ApprovableBankTypeRequest) o);
    }

    public void bindView(View view, ApprovableBankTypeRequest m) {
        TextView dayTypeView = view.findViewById(R.id.dayType);
        // Any failure while reading the bank type name clears the label, so a reused row view
        // shows no stale name.
        try {
            dayTypeView.setText(m.getBankType().getName());
        } catch (Exception ex) {
            dayTypeView.setText("");
        }
        TextView monthView = view.findViewById(R.id.monthValue);
        monthView.setText(this.activity.dateFormat.format(m.getRefDate()));

        TextView numberOfHoursView = view.findViewById(R.id.numberOfHours);
        // A zero duration shows the dayType_tb text; any other value, e.g. 90, goes through
        // getHHmmStringFromMinutes.
        if (m.getValueInMinutes() == 0) {
            numberOfHoursView.setText(R.string.dayType_tb);
        } else {

            numberOfHoursView.setText(Utils.getHHmmStringFromMinutes(m.getValueInMinutes()));
        }

        TextView stateView = view.findViewById(R.id.state);
        // A null state clears the label, so a reused row cannot keep the previous request's state.
        if (m.getApprovalState() != null) {
            ApprovalStateStyler.style(this.activity.getResources(), stateView, m.getApprovalState());
        } else {
            stateView.setText("");
        }

        return;
    }
}
