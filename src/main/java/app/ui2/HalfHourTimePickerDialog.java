package app.ui2;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.TimePicker;

/**
 * Time picker that snaps the minute to 0, 30 or 59 instead of single steps.
 */
public class HalfHourTimePickerDialog extends TimePickerDialog {

    private int lastMinute = 0;

    public HalfHourTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
        // The first change counts from the initial minute shown.
        this.lastMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (lastMinute != minute) {
            if (minute == 0){
                minute = 0;
            } else if ((lastMinute == 0) && (minute == 59)) {
                // nothing - this change is done by the user pressing - key
            } else if (minute < lastMinute) {
                // the user is decreasing the time by 30 minutes (down to 0)
                minute = lastMinute == 59 ? lastMinute - 29 : Math.max(lastMinute - 30, 0);
            } else {
                // the user is increasing the time (up to 59)
                minute = Math.min(lastMinute + 30, 59);
            }
            // setMinute exists from API 23. Older devices use setCurrentMinute.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                view.setMinute(minute);
            }
            else
            {
                view.setCurrentMinute(minute);
            }
            // Later changes are measured from the snapped value.
            lastMinute = minute;
        }
    }
}
