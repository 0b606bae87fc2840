package app.ui2;

import android.content.res.Resources;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import net.lanmenex.R;
import net.lanmenex.common.bean.Approvable;
import net.lanmenex.common.bean.ApprovalState;

/**
 * Shows an approval state on a status label: the state's name in the state's colour. Callers name
 * this step style, apply, applyStyle, applyApprovalState or styleStatus; all of them do the same.
 */
public final class ApprovalStateStyler {

    private ApprovalStateStyler() {
    }

    /** the label of a state */
    public static int labelResId(ApprovalState state) {
        switch (state) {
            case APPROVED:
                return R.string.approval_state_approved;
            case REJECTED:
                return R.string.approval_state_rejected;
            case WAITING_APPROVAL:
            default:
                return R.string.approval_state_waiting;
        }
    }

    /** the text colour of a state */
    public static int colorResId(ApprovalState state) {
        switch (state) {
            case APPROVED:
                return R.color.approval_state_approved;
            case REJECTED:
                return R.color.approval_state_rejected;
            case WAITING_APPROVAL:
            default:
                return R.color.approval_state_waiting;
        }
    }

    /**
     * Sets the state's label and colour on the view. Null resources (a cleared reference) fall back
     * to the view's own. A null state clears the text: callers that show a missing state as waiting
     * pass WAITING_APPROVAL themselves.
     */
    public static void style(Resources resources, TextView view, ApprovalState state) {
        Resources res = resources != null ? resources : view.getResources();
        if (state == null) {
            view.setText("");
            return;
        }
        view.setText(res.getString(labelResId(state)));
        view.setTextColor(ResourcesCompat.getColor(res, colorResId(state), null));
    }

    /** Shows the state of an approvable item, e.g. a special event or an availability. */
    public static void style(Resources resources, TextView view, Approvable approvable) {
        style(resources, view, approvable == null ? null : approvable.getState());
    }

    public static void apply(Resources resources, TextView view, ApprovalState state) {
        style(resources, view, state);
    }

    public static void apply(Resources resources, TextView view, Approvable approvable) {
        style(resources, view, approvable);
    }

    public static void applyStyle(Resources resources, TextView view, ApprovalState state) {
        style(resources, view, state);
    }

    public static void applyStyle(Resources resources, TextView view, Approvable approvable) {
        style(resources, view, approvable);
    }

    public static void applyApprovalState(Resources resources, TextView view, ApprovalState state) {
        style(resources, view, state);
    }

    public static void styleStatus(Resources resources, TextView view, ApprovalState state) {
        style(resources, view, state);
    }
}
