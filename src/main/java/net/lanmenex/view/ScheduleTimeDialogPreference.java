package net.lanmenex.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import net.lanmenex.R;

/**
 * Settings entry for the delay between a schedule reminder and the start of the schedule. Its
 * dialog is NotificationDelayFragment, which keeps the value in its own preferences file, so this
 * preference stores nothing itself.
 */
public class ScheduleTimeDialogPreference extends DialogPreference {

    public ScheduleTimeDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ScheduleTimeDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ScheduleTimeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScheduleTimeDialogPreference(Context context) {
        super(context);
        init();
    }

    /**
     * The dialog shows the delay layout unless the XML names another one.
     */
    private void init() {
        setPersistent(false);
        if (getDialogLayoutResource() == 0) {
            setDialogLayoutResource(R.layout.dialog_notification_delay);
        }
    }
}
