/*
 * Preference dialog that edits a schedule notification delay in minutes. onBindDialogView loads
 * the saved value from SharedPreferences into a number field and a readable summary. The two
 * buttons step the value by 5 minutes, staying within 5 to 720. onDialogClosed writes the field
 * back only when the dialog closes with a positive result.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import net.lanmenex.R;

public class NotificationDelayFragment extends PreferenceDialogFragmentCompat {

    /**
     * Holds the raw minute count as text, which is parsed back on every step and when saving.
     */
    private TextView valueView;
    private TextView summaryView;
    private final String logTag = getClass().getName();

    private void decreaseDelay(View view) {
        // From 5 a step gives 0, which is rejected, so the lowest reachable value is 5.
        int delay = parseDelay(valueView) - 5; //in minutes
        if (delay <= 0) {
            return;
        }
        valueView.setText(Integer.toString(delay));
        summaryView.setText(formatDelay(delay));
    }

    private void increaseDelay(View view) {
        int delay = parseDelay(valueView) + 5; //in minutes
        // 720 is the highest accepted value; from 720 the next step, 725, is rejected and the
        // field stays unchanged.
        if (delay > 720) { // we put 12 hours limit
            return;
        }
        valueView.setText(Integer.toString(delay));
        summaryView.setText(formatDelay(delay));
    }

    public static NotificationDelayFragment newInstance(String rootKey) {
        NotificationDelayFragment fragment = new NotificationDelayFragment();
        Bundle args = new Bundle(1);
        // "key" is the argument PreferenceDialogFragmentCompat reads to find the preference this
        // dialog edits.
        args.putString("key", rootKey);
        fragment.setArguments(args);
        return fragment;
    }

    private int parseDelay(TextView v) {
        try {
            String value = valueView.getText().toString();
            return Integer.parseInt(value);
        } catch (Exception ex) {
            Log.e(logTag, "exception " + ex);
        }
        // Text that fails to parse falls back to 15, the same default getSavedDelay uses.
        return 15;
    }

    private int getSavedDelay(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("schedule_notification_delay",
                Context.MODE_PRIVATE);
        return prefs.getInt("SCHEDULE_NOTIFICATION_DELAY", /*default*/ 15);
    }

    private void saveDelay(int delay, Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("schedule_notification_delay",
                Context.MODE_PRIVATE).edit();
        editor.putInt("SCHEDULE_NOTIFICATION_DELAY", delay);
        editor.apply();
        editor.commit();
    }

    /**
     * For example, 90 gives 1 hour and 30 minutes, 120 takes the hours-only form with 2, and 45 or
     * 0 take the minutes-only form.
     */
    private String formatDelay(int delay) {
        int hours = delay / 60;
        int minutes = delay % 60;
        if (hours > 0 && minutes > 0) {
            return getResources().getString(R.string.title_delay_in_hours_and_minutes, hours, minutes);
        }
        if (hours == 0) {
            return getResources().getString(R.string.title_delay_in_minutes, minutes);
        }
        return getResources().getString(R.string.title_delay_in_hours, hours);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        valueView = v.findViewById(R.id.notification_delay_text);
        summaryView = v.findViewById(R.id.notification_delay_summary);
        // Only valueView is checked here; the saved delay is loaded once, when the dialog view is
        // bound.
        if (valueView != null) {
            int delay = getSavedDelay(valueView.getContext());
            valueView.setText(Integer.toString(delay));
            summaryView.setText(formatDelay(delay));
        }
        ((Button) v.findViewById(R.id.notification_delay_decrease)).setOnClickListener((View subView) -> {
            decreaseDelay(subView);
        });
        ((Button) v.findViewById(R.id.notification_delay_increase)).setOnClickListener((View subView) -> {
            increaseDelay(subView);
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A negative close discards any steps taken, so the stored value stays as it was.
        if (positiveResult) {
            saveDelay(parseDelay(valueView), valueView.getContext());
        }
    }

}
