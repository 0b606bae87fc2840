/*
 * Fills a special-event row with the note, the event date, a start-end time range built with the
 * inherited formatTime, and the status styled by ApprovalStateStyler. When a ClickListener was
 * given, it also sets a click handler that passes the event to it. bind is overridden to go
 * straight to bindSpecialEvent, and bindWithFlag ends there too, so both entry points render the
 * same way.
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
import listener.ClickListener;
import net.lanmenex.common.bean.availability.SpecialEvent;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.R;

public class SpecialEventBinder extends AbstractItemBinder {
    private final ClickListener eventListener;
    private final DateFormat dateFormat;
    /**
     * Weak, as in PeriodicAvailabilityBinder; a collected Resources reaches the styler as null.
     */
    private WeakReference resourcesRef;
    private final String tag = getClass().getName();

    public SpecialEventBinder(Resources resources, ClickListener listener) {
        Locale appLocale = resources.getConfiguration().locale;
        if (appLocale == null) {
            appLocale = Locale.getDefault();
        }
        this.resourcesRef = new WeakReference(resources);
        this.eventListener = listener;
        // Abbreviated weekday, unpadded day, abbreviated month and four-digit year, in the
        // configuration locale or the device default.
        this.dateFormat = new SimpleDateFormat("EEE d MMM yyyy", appLocale);
    }

    private void dispatchClick(SpecialEvent specialEvent, View view) {
        // Only registered when eventListener is non-null, so no null check is needed here.
        this.eventListener.onItemClick(specialEvent);
    }

    @Override
    public void bindWithFlag(View rootView, Object value, Boolean flag) {
        bindSpecialEventWithFlag(rootView, (SpecialEvent) value, flag);
    }

    @Override
    public void bind(View rootView, Object item) {
        bindSpecialEvent(rootView, (SpecialEvent) item);
    }

    public void bindSpecialEvent(final View rootView, SpecialEvent specialEvent) {
        // Without an event date the row is left untouched, including a click handler from an
        // earlier bind.
        if (specialEvent != null && specialEvent.getEventDate() != null) {
            TextView note = (TextView) rootView.findViewById(R.id.special_event_row_note);
            TextView date = (TextView) rootView.findViewById(R.id.special_event_row_date);
            TextView time = (TextView) rootView.findViewById(R.id.special_event_row_time);
            TextView status = (TextView) rootView.findViewById(R.id.special_event_row_status);
            try {
                StringBuilder timeVal = new StringBuilder();
                note.setText(StringUtil.isEmpty(specialEvent.getNote()) ? "" : specialEvent.getNote());
                date.setText(this.dateFormat.format(specialEvent.getEventDate()));
                // formatTime returns an empty string on failure, so a missing hour empties only
                // its side and the text can be just the dash.
                timeVal.append(formatTime(rootView, specialEvent.getStartHour()));
                timeVal.append("-");
                timeVal.append(formatTime(rootView, specialEvent.getEndHour()));
                time.setText(timeVal.toString());
                if (this.eventListener != null) {
                    rootView.setOnClickListener(view -> dispatchClick(specialEvent, view));
                }
                ApprovalStateStyler.applyStyle((Resources) this.resourcesRef.get(), status, specialEvent);
            } catch (Exception e) {
                // Views set before the failing step keep their new values; the rest keep their old
                // ones.
                Log.e(this.tag, "special event  value is invalid " + specialEvent);
            }
        }
    }

    public void bindSpecialEventWithFlag(View rootView, SpecialEvent specialEvent, Boolean withLogo) {
        bindSpecialEvent(rootView, specialEvent);
    }
}
