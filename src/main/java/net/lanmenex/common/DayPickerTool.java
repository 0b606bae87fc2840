package net.lanmenex.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class allowing to use the day picker.
 */
public class DayPickerTool {

    /**
     * Callback to compare days.
     */
    public interface DayPrecedenceCallback {
        /**
         *
         * @param source Day picker requested from the current edit text view
         * @param date Date in the user form
         */
        void verifyPrecedence(EditText source, Date date);
    }

    /**
     * Utility method to simplify use
     * @param view Edit text view where the day will be displayed
     * @param dateFormat Format of the date that will be used
     */
    public static void displayDayPicker(EditText view, DateFormat dateFormat) {
        // Same picker with no post-selection check.
        displayDayPicker(view, dateFormat, null);
    }

    /**
     * Display the day picker for the text view passed as parameter
     * @param view Edit text view where the day will be displayed
     * @param dateFormat Format of the date that will be used
     * @param callback Callback executed once a day has been chosen
     */
    public static void displayDayPicker(EditText view, DateFormat dateFormat, DayPrecedenceCallback callback) {
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view2, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only year, month and day are replaced, so the current time of day is kept. The
                // picker's monthOfYear is zero-based like Calendar.MONTH, so it passes through
                // directly.
                Calendar chosenDate = Calendar.getInstance();

                chosenDate.set(Calendar.YEAR, year);
                chosenDate.set(Calendar.MONTH, monthOfYear);
                chosenDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The text is set before the callback runs, so the callback sees the field already
                // updated.
                view.setText(dateFormat.format(chosenDate.getTime()));

                if(callback != null) {
                    callback.verifyPrecedence(view, chosenDate.getTime());
                }
            }
        };

        // The dialog always opens on today, not on the date already in the field.
        Calendar myCalendar = Calendar.getInstance();

        Context context = view.getContext();
        new DatePickerDialog(context, dateSetListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
