/*
 * Binds one MobileSchedule to a list row: the top panel and schedule display go to a delegate
 * ScheduleBinder, and this class sets the warning sign, the name, an optional day label, and
 * either a leave-type title or a start-end range with job and unit. Date formats are built once in
 * initFormats from the context's default time format and locale, and moved to the given time zone
 * when one is supplied. formatRange joins two formatDay calls. formatDay prints only the time when
 * an instant falls on the same calendar day as the reference date, and the long day-plus-time
 * format otherwise.
 */
package app.memo.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.ui2.ViewBinder;
import net.lanmenex.R;
import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.User;
import net.lanmenex.common.util.Utils;

public class ScheduleItemBinder implements ViewBinder {

	private final String logTag = getClass().getName();

	private TimeZone timeZone;

	private SimpleDateFormat longDateFormat;

	private SimpleDateFormat dayFormat;

	private SimpleDateFormat timeFormat;

	private Date date;

	private User user;

	/**
	 * Held weakly so the binder does not keep the context reachable; it is read when the name's
	 * fallback string is needed.
	 */
	private WeakReference<Context> contextRef;

	private ViewOptions options;

	/**
	 * Package-visible so the delegate can be swapped; it binds both the top panel and the schedule
	 * display.
	 */
	ViewBinder delegate = new ScheduleBinder();

	public ScheduleItemBinder(Context context, Date date, TimeZone timeZone,
			User user, ViewOptions options) {
		this.timeZone = timeZone;
		this.user = user;
		this.contextRef = new WeakReference<Context>(context);
		this.options = options;
		initFormats(context, date, timeZone);
	}

	public ScheduleItemBinder(Context context, TimeZone timeZone, User user,
			ViewOptions options) {
		this.timeZone = timeZone;
		this.user = user;
		this.contextRef = new WeakReference<Context>(context);
		this.options = options;
		initFormats(context, null, timeZone);
	}

	public ScheduleItemBinder() {

	}

	/**
	 * Stores the reference date used by bindViews; a null date makes each schedule's own date the
	 * reference. If reading the locale throws, default-locale formats are used; a null time zone
	 * leaves all three formats on the default zone.
	 */
	private void initFormats(Context context, Date date, TimeZone timeZone) {
		this.date = date;
		String timeFormatString = Utils.getDefaultTimeFormat(context);
		this.timeFormat = new SimpleDateFormat(timeFormatString);
		try {
			Locale locale = context.getResources().getConfiguration().locale;
			this.longDateFormat = new SimpleDateFormat("dd MMMM "
					+ timeFormatString, locale);
			this.dayFormat = new SimpleDateFormat("EEE dd MMMM yyyy", locale);
		} catch (Exception e) {
			this.longDateFormat = new SimpleDateFormat("dd MMMM "
					+ timeFormatString);
			this.dayFormat = new SimpleDateFormat("EEE dd MMMM yyyy");
		}
		if (timeZone != null) {
			this.timeFormat.setTimeZone(timeZone);
			this.longDateFormat.setTimeZone(timeZone);
			this.dayFormat.setTimeZone(timeZone);
		}
	}

	@Override
	public void bind(View view, Object item) {
		MobileSchedule schedule = (MobileSchedule) item;
		bindSchedule(view, schedule);

	}

	public void bindSchedule(View view, MobileSchedule schedule) {
		if (view != null && schedule != null) {

			bindViews(view, schedule, options);

		}
	}

	private void bindViews(View view, MobileSchedule schedule,
			ViewOptions viewOptions) {

		// Each delegate call has its own try block, so a layout missing one panel, which throws in
		// the delegate, still gets the other panel and the rest of the row bound; the failure is
		// only logged at debug level.
		try {
			View topView = view.findViewById(R.id.topPanel);
			delegate.bind(topView, schedule);
		} catch (Exception e) {
			Log.d(logTag, "view not present");
		}
		try {
			View scheduleDisplay = view.findViewById(R.id.scheduleDisplay);
			delegate.bind(scheduleDisplay, schedule);
		} catch (Exception e) {
			Log.d(logTag, "view not present");
		}

		// Warning sign display
		View warningView = view.findViewById(R.id.alert_sign_container);
		// The sign is visible only when the options are enabled and canEdit allows the current
		// user; otherwise it is removed from layout.
		if (warningView != null) {
			if (viewOptions.isEnabled() && canEdit(user, schedule)) {
				warningView.setVisibility(View.VISIBLE);
			} else {
				warningView.setVisibility(View.GONE);
			}
		}

		TextView nameView = (TextView) view.findViewById(R.id.textName);
		if (viewOptions != null && viewOptions.isHideName()) {
			nameView.setVisibility(View.GONE);
		} else {
			nameView.setVisibility(View.VISIBLE);
			nameView.setText(Utils.nameDisplay(
					schedule.getEmployeeFirstName(),
					schedule.getEmployeeLastName(), contextRef.get()
							.getString(R.string.unamed)));
		}
		TextView dateView = (TextView) view.findViewById(R.id.textDate);
		if (viewOptions.isShowDate()) {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(dayFormat.format(schedule.getDate()));
		} else {
			dateView.setVisibility(View.GONE);
		}

		TextView textStart = (TextView) view.findViewById(R.id.textStart);
		TextView textJob = (TextView) view.findViewById(R.id.textJob);
		TextView textUnit = (TextView) view.findViewById(R.id.textUnit);

		// Holiday and leave types have no meaningful hours, so they show the type's title in
		// type_color and hide job and unit.
		if (schedule.getScheduleType() == HoraireType.VACANCE
				|| schedule.getScheduleType() == HoraireType.FERIE
				|| schedule.getScheduleType() == HoraireType.BANK_TYPE
				|| schedule.getScheduleType() == HoraireType.CONGE_AVEC_SOLDE
				|| schedule.getScheduleType() == HoraireType.CONGE_SANS_SOLDE) {
			textStart.setText(ScheduleBinder.getTypeTitleRes(schedule.getScheduleType()));
			textStart.setTextColor(view.getContext().getResources()
					.getColor(R.color.type_color));
			textJob.setVisibility(View.GONE);
			textUnit.setVisibility(View.GONE);
		} else {
			// With no fixed reference date, the schedule's own day decides whether each end of the
			// range needs a day prefix.
			Date referenceDate = date;
			if (referenceDate == null) {
				referenceDate = schedule.getDate();
			}
			// Example: with an HH:mm time format, a 09:00 start on the reference day and a 02:00
			// end on the next day give "09:00-" plus the end in "dd MMMM HH:mm" form.
			textStart
					.setText(formatRange(schedule.getStartDate(),
							schedule.getEndDate(), referenceDate, "???",
							timeFormat, longDateFormat));
			textStart.setTextColor((view.getContext().getResources()
					.getColor(R.color.schedule_color)));
			textJob.setVisibility(View.VISIBLE);
			textUnit.setVisibility(View.VISIBLE);
			textJob.setText(schedule.getJobDescription());
			textUnit.setText(schedule.getUnitDescription());

		}
	}

	/**
	 * A null errorMsg becomes "". A null date or currentDate throws NullPointerException in
	 * setTime and returns errorMsg. Any failure in same-day formatting also returns errorMsg,
	 * while the other-day branch only catches NullPointerException.
	 */
	public String formatDay(Date date, Date currentDate, String errorMsg,
			SimpleDateFormat simpleDateFormat, SimpleDateFormat dayFormat) {
		if (errorMsg == null) {
			errorMsg = "";
		}

		try {
			// Both calendars use the binder's time zone, so the same-day test matches the zone the
			// formats print in.
			Calendar calc = timeZone != null ? Calendar.getInstance(timeZone)
					: Calendar.getInstance();
			calc.setTime(date);
			Calendar calRef = timeZone != null ? Calendar.getInstance(timeZone)
					: Calendar.getInstance();
			calRef.setTime(currentDate);
			if (Utils.areSameDay(calc, calRef)) {
				try {
					return simpleDateFormat.format(date);
				} catch (Exception e) {
					return errorMsg;
				}
			} else {
				return dayFormat.format(date);
			}

		} catch (NullPointerException e) {
			return errorMsg;
		}

	}

	public String formatRange(Date startDate, Date endDate, Date currentDate,
			String errorMsg, SimpleDateFormat timeFormat,
			SimpleDateFormat dayFormat) {
		StringBuffer sb = new StringBuffer();
		sb.append(formatDay(startDate, currentDate, errorMsg, timeFormat,
				dayFormat));
		sb.append("-");
		sb.append(formatDay(endDate, currentDate, errorMsg, timeFormat,
				dayFormat));
		return sb.toString();
	}

	/**
	 * Returns false when there is no user or no employee code. It returns true when that code
	 * equals the schedule's employee id, or when the user is a manager.
	 */
	public boolean canEdit(User user, MobileSchedule mobileSchedule) {

		if (user == null || user.getEmployeeCode() == null) {
			return false;
		} else if (user.getEmployeeCode().equals(mobileSchedule.getEmployeeId())) {
			return true;
		} else if (user.isManager()) {
			return true;
		} else {
			return false;
		}

	}
}
