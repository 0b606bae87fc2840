/*
 * Writes a schedule's start-end times into a TextView using the context's default time format, and
 * leaves leave and holiday types blank. The format is created lazily on first use and reused
 * afterwards, with no time zone set, so it uses the default zone.
 */
package app.memo.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui2.ViewBinder;
import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.util.Utils;

public class ScheduleTextBinder implements ViewBinder {

	private final String logTag = getClass().getName();
	private SimpleDateFormat dateFormat = null;

	/**
	 * Built from the first context passed in; later contexts reuse the cached format.
	 */
	private DateFormat getDateFormat(Context context) {
		if (dateFormat == null) {
			String timeFormatString = Utils.getDefaultTimeFormat(context);
			this.dateFormat = new SimpleDateFormat(timeFormatString);
		}
		return dateFormat;
	}

	@Override
	public void bind(View view, Object item) {
		MobileSchedule schedule = (MobileSchedule) item;
		bindSchedule(view, schedule);
	}

	public void bindSchedule(View view, MobileSchedule schedule) {
		// A null schedule leaves the view untouched, and views that are not a TextView are
		// ignored.
		if (schedule == null) {
			return;
		}
		if (view instanceof TextView) {
			try {
				if (schedule.getScheduleType() == HoraireType.VACANCE
						|| schedule.getScheduleType() == HoraireType.FERIE
						|| schedule.getScheduleType() == HoraireType.BANK_TYPE
						|| schedule.getScheduleType() == HoraireType.CONGE_AVEC_SOLDE
						|| schedule.getScheduleType() == HoraireType.CONGE_SANS_SOLDE) {
					((TextView) view).setText("");
				} else {
					((TextView) view).setText("");
					// The text has already been cleared, so a failure while formatting leaves it
					// empty. Example: with an HH:mm format this gives "08:00-16:00".
					StringBuffer sb = new StringBuffer();
					sb.append(getDateFormat(view.getContext()).format(
							schedule.getStartDate()));
					sb.append("-");

					sb.append(getDateFormat(view.getContext()).format(
							schedule.getEndDate()));
					((TextView) view).setText(sb.toString());
				}

			} catch (Exception e) {
				// Any exception, such as a null start or end date, is logged with both values
				// instead of being thrown.
				Log.e(logTag, schedule.getScheduleType()
						+ " one of the values is invalid start:"
						+ schedule.getStartDate() + " end:"
						+ schedule.getEndDate());
			}
		}
	}

	/**
	 * Returns "" instead of throwing when the date cannot be formatted, for example when it is
	 * null.
	 */
	public String formatDate(Context context, Date date) {
		String result = null;
		try {
			result = getDateFormat(context).format(date);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
}
