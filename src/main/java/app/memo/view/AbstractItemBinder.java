/*
 * Base for row binders that can show a per-row action box with delete and cancel buttons, and that
 * format times for subclasses. bind forwards to the abstract bindWithFlag with a null flag. A
 * subclass calls setupActions while binding: it hides the row's action box and makes the row
 * background open the box on click. Opening a box first hides the one recorded in the static
 * activeView, so at most one box is shown across all binder instances; delete reports the item to
 * the listener as "DELETE" and then hides the box.
 */
package app.memo.view;

import android.text.format.DateFormat;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui2.ViewBinder;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.util.Utils;
import net.lanmenex.R;

public abstract class AbstractItemBinder implements ViewBinder {
    /**
     * Shared by every instance of every subclass; it starts null, and the weak reference lets a
     * detached row be collected.
     */
    protected static WeakReference activeView;
    protected MemoActionListener listener;
    private SimpleDateFormat defaultTimeFormat = null;
    private SimpleDateFormat contextTimeFormat = null;

    private void hideActionView() {
        // When activeView is still null or its view was collected, this throws and the catch
        // treats it as nothing shown.
        try {
            ((View) activeView.get()).setVisibility(View.GONE);
            activeView = new WeakReference(null);
        } catch (Exception e) {
            // no action view is shown
        }
    }

    /**
     * listener2 is the listener captured when setupActions ran, not the current field value.
     */
    private void onDeleteClick(MemoActionListener listener2, MemoAggregation aggregated, View target) {
        if (listener2 != null) {
            listener2.onAction(aggregated, "DELETE");
        }
        hideActionView();
    }

    private void onCancelClick(View target) {
        hideActionView();
    }

    private void showActions(View rootView, MemoActionListener listener, MemoAggregation aggregated, View view) {
        try {
            ((View) activeView.get()).setVisibility(View.GONE);
        } catch (Exception e) {
            // no action view is shown
        }
        View actionView = rootView.findViewById(R.id.memo_action_box);
        activeView = new WeakReference(actionView);
        // The listeners are set again on every open so they capture this row's current item.
        actionView.findViewById(R.id.memo_action_delete).setOnClickListener(target -> onDeleteClick(listener, aggregated, target));
        actionView.findViewById(R.id.memo_action_cancel).setOnClickListener(target -> onCancelClick(target));
        actionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(View rootView, Object item) {
        bindWithFlag(rootView, item, null);
    }

    public abstract void bindWithFlag(View view, Object obj, Boolean bool);

    protected void setupActions(View rootView, MemoActionListener listener, MemoAggregation aggregated) {
        try {
            View actionView = rootView.findViewById(R.id.memo_action_box);
            View clickable = rootView.findViewById(R.id.memo_item_background);
            actionView.setVisibility(View.GONE);
            if (clickable != null) {
                clickable.setOnClickListener(view -> showActions(rootView, listener, aggregated, view));
            }
        } catch (Exception e) {
            // views missing from this layout
        }
    }

    public void setListener(MemoActionListener listener) {
        this.listener = listener;
    }

    protected String formatTime(View rootView, Date time) {
        try {
            // Both formats are built together on the first call, from the context of that call's
            // view, and are reused afterwards.
            if (this.defaultTimeFormat == null) {
                this.defaultTimeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(null));
                this.contextTimeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(rootView.getContext()));
            }
            if (DateFormat.is24HourFormat(rootView.getContext())) {
                return this.defaultTimeFormat.format(time);
            }
            return this.contextTimeFormat.format(time);
        } catch (Exception e) {
            return "";
        }
    }
}
