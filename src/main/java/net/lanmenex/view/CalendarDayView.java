package net.lanmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lanmenex.R;

/**
 * One day cell of the team schedule day strip (root of the cell_day layout). It keeps the day it
 * stands for and shows its short weekday name and day number; its selected state is drawn by the
 * background selector.
 */
public class CalendarDayView extends LinearLayout {

	private Calendar date;

	public CalendarDayView(Context context) {
		super(context);
	}

	public CalendarDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarDayView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Stores the day and shows it. The layout params, when given, replace the inflated ones so
	 * every cell of the strip gets the same width.
	 */
	public void init(Calendar day, ViewGroup.LayoutParams layoutParams) {
		this.date = day;
		if (layoutParams != null) {
			setLayoutParams(layoutParams);
		}
		TextView weekday = findViewById(R.id.cell_day_weekday);
		if (weekday != null) {
			weekday.setText(new SimpleDateFormat("EEE", Locale.getDefault()).format(day.getTime()));
		}
		TextView dayNumber = findViewById(R.id.cell_day_number);
		if (dayNumber != null) {
			dayNumber.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		}
	}

	public Calendar getDate() {
		return date;
	}
}
