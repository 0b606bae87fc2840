/*
 * Renders a periodic-availability memo into a list-item view. bindWithFlag casts to
 * MemoAggregation and hands off to bindPeriodicAvailability, which drops invalid or non-periodic
 * memos and finds the content holder whose memoRefId matches the memo id in the shared memos list.
 * A match re-expands the rows and fills them through fillPeriodicAvailability; no match collapses
 * the item into an advisory message. The status text view's own tag stores its original text
 * colors, so an item that was collapsed and is later bound to found content gets those colors
 * back. The two time formatters are built on the first 12-hour bind and then kept for every later
 * bind.
 */
package app.memo.view;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ui2.ApprovalStateStyler;
import net.lanmenex.R;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.availability.DayType;
import net.lanmenex.common.bean.availability.PeriodicAvailabilitiesDetails;
import net.lanmenex.common.bean.availability.PeriodicAvailabilityDetail;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.util.Utils;

public class MemoPeriodicAvailabilityBinder extends AbstractItemBinder {
	private final String tag = getClass().getName();

	/**
	 * Held weakly and dereferenced with get() at each use, so each lookup reads whatever the
	 * reference holds at that moment.
	 */
	private WeakReference resourcesRef;
	/**
	 * Raw list read as MemoContentHolder entries and searched linearly on every bind; the caller's
	 * list is stored as given, so later changes to it are seen by later binds.
	 */
	private List memos;
	private final String employeeCode;
	private final MemoActionListener listener2;
	private final DateFormat dateFormat;
	/**
	 * Both formatters stay null until formatHour first runs with a 12-hour clock; after that they
	 * are reused across binds.
	 */
	private SimpleDateFormat timeParseFormat = null;
	private SimpleDateFormat timeDisplayFormat = null;

	public MemoPeriodicAvailabilityBinder(Resources resources, MemoActionListener listener,
									   String employeeCode,
									   List memos) {
		// The locale comes from the resources configuration and falls back to the JVM default when
		// it is null; it sets the language of the weekday and month names in dateFormat.
		Locale locale = resources.getConfiguration().locale;

		if (locale == null) {
			locale = Locale.getDefault();
		}

		this.resourcesRef = new WeakReference<>(resources);
		this.memos = memos;
		this.employeeCode = employeeCode;
		this.listener2 = listener;
		// Shows an abbreviated weekday, day of month, abbreviated month name and four-digit year.
		this.dateFormat = new SimpleDateFormat("EEE d MMM yyyy", locale);
	}

	/**
	 * Orders details by the calendar day-of-week number that DayType maps each day type to; when
	 * either side is null it reports the pair as equal.
	 */
	private static int compareByDayOfWeek(PeriodicAvailabilityDetail periodicAvailabilityDetail, PeriodicAvailabilityDetail t1) {
		if (periodicAvailabilityDetail != null && t1 != null) {
			return Integer.compare(
					DayType.findCalendarRepresentationDayOfWeek(periodicAvailabilityDetail.getTypeOfDay()),
					DayType.findCalendarRepresentationDayOfWeek(t1.getTypeOfDay()));
		}
		return 0;
	}

	/**
	 * With false, the status line shows the advisory text in the sync_info color and every other
	 * child of the events wrap except the collapse button is hidden. With true, the saved colors
	 * come back and all children are shown again, but the text is not reset, so the caller must
	 * fill the item afterwards.
	 */
	private void setDetailRowsVisible(boolean visible, View view) {
		TextView periodicStatus;

		if (!visible) {
			View collapseButton = view.findViewById(R.id.workshift_events_collapse);
			periodicStatus = view.findViewById(R.id.periodic_avail_date);
			// Colors are saved only on the first collapse; a second collapse would otherwise save
			// the advisory color as the "original".
			if (periodicStatus.getTag(R.id.periodic_avail_date) == null) {
				periodicStatus.setTag(R.id.periodic_avail_date, periodicStatus.getTextColors());
			}
			periodicStatus.setTextColor(((Resources) resourcesRef.get()).getColor(R.color.sync_info));
			periodicStatus.setText(((Resources) resourcesRef.get()).getString(R.string.memo_periodic_availability_status_advice));

			ViewGroup eventsContainer = view.findViewById(R.id.workshift_event_wrap);
			for (int i = 0; i < eventsContainer.getChildCount(); ++i) {
				View child = eventsContainer.getChildAt(i);
				if (!child.equals(collapseButton) && !child.equals(periodicStatus)) {
					// INVISIBLE rather than GONE keeps each hidden row's space, so the item height
					// does not change while collapsed.
					child.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			periodicStatus = view.findViewById(R.id.periodic_avail_date);
			Object savedColors = periodicStatus.getTag(R.id.periodic_avail_date);
			if (savedColors != null) {
				periodicStatus.setTextColor((ColorStateList) savedColors);
			}
			ViewGroup eventsContainer = view.findViewById(R.id.workshift_event_wrap);
			for (int i = 0; i < eventsContainer.getChildCount(); ++i) {
				View child = eventsContainer.getChildAt(i);
				child.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns the stored time unchanged on a 24-hour device. Otherwise it parses the time with the
	 * default pattern and re-formats it with the device's pattern. Any failure, including a null
	 * or unparseable time, returns the input as it was.
	 */
	private String formatHour(View view, String timeStr) {
		try {
			if (android.text.format.DateFormat.is24HourFormat(view.getContext())) {
				return timeStr;
			}
			// The two formatters are always created together, so checking one is enough.
			if (timeParseFormat == null) {
				timeParseFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(null));
				timeDisplayFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(view.getContext()));
			}
			Date date = timeParseFormat.parse(timeStr);
			return timeDisplayFormat.format(date);
		} catch (Exception e) {
			return timeStr;
		}
	}

	@Override
	public void bindWithFlag(View view, Object memoA, Boolean detail) {
		this.bindPeriodicAvailability(view, (MemoAggregation) memoA, detail);
	}

	protected void fillPeriodicAvailability(View view, final MemoAggregation aggregation, final PeriodicAvailabilitiesDetails details) {
		try {
			int isUnreadVisible = Utils.isMessageNewForEmployee(aggregation, employeeCode) ? View.VISIBLE : View.GONE;
			View dotUnread = view.findViewById(R.id.memo_unread_content);
			dotUnread.setVisibility(isUnreadVisible);

			TextView author = view.findViewById(R.id.periodic_avail_author);
			String emplFullName = aggregation.getMemoInformation().getFromEmployeFullName();
			author.setText(emplFullName != null ? emplFullName : "");

			TextView dateDispo = view.findViewById(R.id.periodic_avail_date);
			// Any exception, such as a missing availability or date, shows "--" instead of
			// aborting the rest of the fill.
			try {
				dateDispo.setText(dateFormat.format(details.getAvailability().getActiveThatDate()));
			} catch (Exception e) {
				dateDispo.setText("--");
			}

			List<PeriodicAvailabilityDetail> availabilityDetailList = details.getPeriodicAvailabilityDetails();
			// The list returned by the details is sorted in place, so the content object keeps the
			// new order.
			Collections.sort(availabilityDetailList, (o1, o2) -> compareByDayOfWeek(o1,o2));

			ViewGroup wrapEvent = view.findViewById(R.id.periodic_avail_hour_wrap);
			// Clears rows from an earlier bind so they do not pile up; each addView below requests
			// a new layout.
			wrapEvent.removeAllViewsInLayout();

			// Each row reads "<day label> : <start>-<end>"; for example, a day running 08:00 to
			// 12:00 on a 24-hour device shows the label followed by " : 08:00-12:00".
			for (PeriodicAvailabilityDetail periodicAvailabilityDetail : availabilityDetailList) {
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(
						((Resources) resourcesRef.get()).getText(DayType.textResourceId(periodicAvailabilityDetail.getTypeOfDay())));
				strBuilder.append(" : ");
				String startHour = formatHour(view, periodicAvailabilityDetail.getStartTime());
				String endHour = formatHour(view, periodicAvailabilityDetail.getEndTime());
				strBuilder.append(startHour + "-" + endHour);
				TextView event = new TextView(wrapEvent.getContext());
				event.setId(View.generateViewId());
				event.setText(strBuilder.toString());
				wrapEvent.addView(event);
			}

			wrapEvent.setVisibility(View.VISIBLE);

			LinearLayout actionLayout = view.findViewById(R.id.periodic_avail_actions);
			actionLayout.setVisibility(View.VISIBLE);
			ViewGroup layoutActionStatus = actionLayout.findViewById(R.id.periodic_avail_status_status);
			TextView memoActionStatus = actionLayout.findViewById(R.id.memo_action_status);
			// Hidden by default; only the branch without buttons makes it visible again.
			memoActionStatus.setVisibility(View.GONE);

			ApprovalState calendarState = details.getAvailability().getState();

			// Buttons appear only while the reply is not just sent and the state is neither
			// APPROVED nor REJECTED; a null state also counts as undecided.
			if (!aggregation.isJustReplied() &&
					ApprovalState.APPROVED != calendarState &&
					ApprovalState.REJECTED != calendarState) {

				layoutActionStatus.setVisibility(View.VISIBLE);
				Button btnAccept = view.findViewById(R.id.periodic_avail_status_accept);
				// Each click builds a fresh holder carrying the memo id, the aggregation and these
				// details, and passes the chosen state to listener2.
				btnAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MemoContentHolder holder = new MemoContentHolder();
						holder.setMemoRefId(aggregation.getMemoInformation().getId());
						holder.setMemoAggregation(aggregation);
						holder.setContent(details);
						listener2.onAction(ApprovalState.APPROVED, holder);
					}
				});
				Button reject = view.findViewById(R.id.periodic_avail_status_reject);
				reject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MemoContentHolder holder = new MemoContentHolder();
						holder.setMemoRefId(aggregation.getMemoInformation().getId());
						holder.setMemoAggregation(aggregation);
						holder.setContent(details);
						listener2.onAction(ApprovalState.REJECTED, holder);
					}
				});
			} else {
				layoutActionStatus.setVisibility(View.GONE);
				memoActionStatus.setVisibility(View.VISIBLE);

				// Reached either with a final state or with a just-sent reply whose state is still
				// open; only the first case gets state styling.
				if (ApprovalState.APPROVED == calendarState ||
						ApprovalState.REJECTED == calendarState) {

					ApprovalStateStyler.styleStatus((Resources) resourcesRef.get(), memoActionStatus, calendarState);
				} else {
					memoActionStatus.setText(R.string.memo_action_just_replied);
				}
			}
		} catch (Exception e) {
			// On any failure the item stays partly filled, and the memo id is logged.
			Log.e(this.tag, "dispo event has errors " + aggregation.getMemoInformation().getId(), e);
		}

	}

	/**
	 * Returns without touching the view when the view or aggregation is null, the memo information
	 * is missing, the id is below 1, or the type is not AVAILABILITIES_PERIODIC. Only the first
	 * holder with a matching id is used.
	 */
	public void bindPeriodicAvailability(View view, final MemoAggregation aggregation, Boolean detailed) {
		try {
			if (view == null || aggregation == null
					|| aggregation.getMemoInformation() == null || aggregation.getMemoInformation().getId() < 1) {
				return;
			}
			if(aggregation.getMemoInformation().getMemoInformationType() != MemoInformationType.AVAILABILITIES_PERIODIC) {
				return;
			}

			boolean available = false;
			for (MemoContentHolder holder : (List<MemoContentHolder>) this.memos) {
				if (holder.getMemoRefId() == aggregation.getMemoInformation().getId()) {
					available = true;
					// Rows are re-expanded before filling, so the fill's date text replaces any
					// advisory text from an earlier collapse.
					setDetailRowsVisible(true, view);
					fillPeriodicAvailability(view, aggregation, (PeriodicAvailabilitiesDetails) holder.getContent());
					break;
				}
			}

			this.setupActions(view, listener, aggregation);

			if (!available) {
				// Runs only when no holder matched, collapsing the item after setupActions has
				// already been called.
				setDetailRowsVisible(available, view);
			}
		} catch (Exception e) {
			Log.e(this.tag, "Exception while processing element " + aggregation.getMemoInformation().getId(), e);
		}
	}

}
