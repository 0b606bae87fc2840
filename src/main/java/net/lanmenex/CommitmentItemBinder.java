/*
 * Fills one commitment row with the title and a status line. The text and theme colour of the
 * status line depend on whether the commitment is signed and whether it has a due date. Dates are
 * formatted with the owning CommitmentsActivity's dateFormat, so that field must be set before
 * rows are bound; the activity's onCreate and onStart set it.
 */
package net.lanmenex;

import app.ui2.ViewBinder;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import net.lanmenex.common.bean.CommitmentDetails;

class CommitmentItemBinder implements ViewBinder {

    final CommitmentsActivity activity;

    CommitmentItemBinder(CommitmentsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void bind(View currentView, Object data)
    {
        // The cast assumes the adapter holds only CommitmentDetails; any other item throws
        // ClassCastException.
        bindView(currentView, (CommitmentDetails) data);
    }

    public void bindView(View view, CommitmentDetails obj)
    {
        TextView tv = view.findViewById(R.id.commitmentTitle);
        tv.setText(obj.getTitle());
        TextView content = view.findViewById(R.id.commitmentMessage);
        TextView expiryDate = view.findViewById(R.id.expiryDate);
        // The expiry field is hidden on every row; a due date, when present, goes into the message
        // text instead.
        expiryDate.setVisibility(View.GONE);
        if (obj.getSignedDate() != null)
        {
            content.setText(this.activity.getString(R.string.commitment_signed, this.activity.dateFormat.format(obj.getSignedDate())));
            TypedValue resolvedAttr = new TypedValue();
            // With resolveRefs true the attribute is followed to its final colour, so data holds
            // the colour value itself.
            this.activity.getTheme().resolveAttribute(R.attr.colorSecondary, resolvedAttr, true);
            content.setTextColor(resolvedAttr.data);
        } else
        {
            TypedValue resolvedAttr = new TypedValue();
            // Unsigned rows use colorTertiary whether or not a due date exists.
            this.activity.getTheme().resolveAttribute(R.attr.colorTertiary, resolvedAttr, true);
            content.setTextColor(resolvedAttr.data);
            if (obj.getDueDate() == null)
            {
                content.setText(R.string.commitment_not_signed);
            } else
            {
                content.setText(this.activity.getString(R.string.commitment_not_signed_expires, activity.dateFormat.format(obj.getDueDate())));
            }
        }
    }
}
