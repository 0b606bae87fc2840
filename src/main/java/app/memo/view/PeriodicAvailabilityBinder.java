/*
 * Fills an availability row from a PeriodicAvailabilitiesDetails: the active date goes into the
 * date view, the status view is styled by ApprovalStateStyler, and an optional click handler
 * passes the details to the ClickListener. The date uses "dd MMMM yyyy" in the configuration
 * locale, or the device default when that is null.
 */
package app.memo.view;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.ui2.ApprovalStateStyler;
import app.ui2.ViewBinder;
import listener.ClickListener;
import net.lanmenex.common.bean.availability.PeriodicAvailabilitiesDetails;
import net.lanmenex.R;

public class PeriodicAvailabilityBinder implements ViewBinder {
    private final DateFormat dateFormat;
    private final ClickListener listener;
    /**
     * Held weakly; once collected, get returns null and the styler receives null resources.
     */
    private WeakReference resourcesRef;
    private final String tag = getClass().getName();

    public PeriodicAvailabilityBinder(Resources resources, ClickListener listener) {
        Locale appLocale = resources.getConfiguration().locale;
        if (appLocale == null) {
            appLocale = Locale.getDefault();
        }
        this.resourcesRef = new WeakReference(resources);
        this.dateFormat = new SimpleDateFormat("dd MMMM yyyy", appLocale);
        this.listener = listener;
    }

    @Override
    public void bind(View rootView, Object item) {
        // An item of another type throws ClassCastException out of bind, since the cast is outside
        // any try.
        bindDetails(rootView, (PeriodicAvailabilitiesDetails) item);
    }

    public void bindDetails(View rootView, PeriodicAvailabilitiesDetails details) {
        Log.d(this.tag, "periodic" + details);
        // Null details or a null availability leave the row as it was, including any click handler
        // set by an earlier bind of the same view.
        if (details != null && details.getAvailability() != null) {
            TextView date = (TextView) rootView.findViewById(R.id.availability_row_date);
            TextView status = (TextView) rootView.findViewById(R.id.availability_row_status);
            try {
                // If formatting throws, the click handler and status style below are skipped and
                // the catch only logs.
                date.setText(this.dateFormat.format(details.getAvailability().getActiveThatDate()));
                if (this.listener != null) {
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PeriodicAvailabilityBinder.this.listener.onItemClick(details);
                        }
                    });
                }
                ApprovalStateStyler.applyStyle((Resources) this.resourcesRef.get(), status, details.getAvailability());
            } catch (Exception e) {
                Log.e(this.tag, "periodic  value is invalid " + details);
            }
        }
    }
}
