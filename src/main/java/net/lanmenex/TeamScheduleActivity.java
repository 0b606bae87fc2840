/*
 * Shows a horizontal strip of day cells grouped by month, and under it the sorted schedules of the
 * selected day. onStart builds three months around today and, after layout, sizes each cell to an
 * eighth of the scroller width and clicks today's cell. A click reads schedulesByDate when its
 * month is in loadedMonths. Otherwise it fetches that month on an executor, indexes the reply by
 * yyyyMMdd keys on the main thread, then lists the day. Scrolling near either end adds a month,
 * and seen ids are posted on stop.
 */
package net.lanmenex;

import app.memo.view.CompositeBinder;
import app.memo.view.ScheduleItemBinder;
import app.memo.view.ViewOptions;
import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.EmployeeMinInfo;
import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.LogScheduleLastSeen;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.User;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.Utils;
import net.lanmenex.view.CalendarDayView;

/**
 * View changes happen in main-thread callbacks and Handler posts, while server exchanges run on
 * single-thread executors and return through runOnUiThread.
 */
public class TeamScheduleActivity extends BaseActivity {

	/**
	 * Log tag, also used by ScheduleItemClickListener.
	 */
	final String tag = getClass().getName();
	/**
	 * Static, and rebuilt with the screen locale in setupCalendar. Until then it uses the default
	 * locale.
	 */
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

	/**
	 * Produces the day keys of schedulesByDate. Their first six characters, yyyyMM, are the keys
	 * of loadedMonths.
	 */
	private SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");

	private SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
	/**
	 * Day of month without padding, so days below 10 give one digit, the case fitDayNumberWidth
	 * checks.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("d");

	// today's date
	private Calendar today;

	// first limit of the widget
	private Calendar firstLoadedDay;

	// last limit of the widget
	private Calendar lastLoadedDay;
	
	/**
	 * Scroller around the calendar_days row. Its scroll events drive onScrolled.
	 */
	private HorizontalScrollView scrollView;

	/**
	 * A key exists for every day of each fetched month, even when its set is empty.
	 * collectDaySchedules treats a month missing from loadedMonths as not loaded, which triggers a fetch.
	 */
	private Map<String,Set<MobileSchedule>> schedulesByDate = new HashMap();

	/**
	 * Month keys of replies that have been indexed. onSchedulesReady adds a key only after
	 * indexing that month's days.
	 */
	private Set<String> loadedMonths = new HashSet<>();
	
	/**
	 * Serialises only the start of fetches in loadTeamSchedules. The fetch itself runs outside the
	 * lock on its executor.
	 */
	private Object loadLock = new Object();
	
	/**
	 * Weak reference to the selected day cell, so the next click can clear its selection.
	 */
	private WeakReference selectedViewRef;

	/**
	 * Cells across one scroller width: each child gets width / columnCount, e.g. 800 px / 8 = 100
	 * px.
	 */
	private final int columnCount = 8;
	
	/**
	 * Day cell for today, set in addMonth. It is the target of the today label and of the initial
	 * scroll.
	 */
	private View todayView;

	/**
	 * Guards the lazy creation of scrollListener.
	 */
	private Object scrollLock = new Object();
	
	private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

	/**
	 * Set while a following month is queued, so repeated scroll events queue it once. Cleared
	 * after the month is added.
	 */
	private AtomicBoolean loadingFollowingMonth=new AtomicBoolean(false);

	/**
	 * Same as loadingFollowingMonth, for months inserted before the first one.
	 */
	private AtomicBoolean loadingPreviousMonth=new AtomicBoolean(false);

	User user;

	/**
	 * Schedule ids gathered as the user's own upcoming rows are bound. Emptied by
	 * sendSeenSchedules.
	 */
	private Set seenScheduleIds;

	/**
	 * Selects the division endpoint instead of the per-employee one in fetchTeamSchedules.
	 */
	private boolean showDivisionSchedules;

	/**
	 * Scroll offset at the previous onScrolled call. Comparing against it gives the direction and
	 * skips events without horizontal movement.
	 */
	private int lastScrollX = 0;

	/**
	 * onStart reads it to decide on a rebuild. onStop and the details screen result both set it.
	 */
	AtomicBoolean refreshNeeded = new AtomicBoolean(true);

	
	/**
	 * appends the first and the last day of the month of the given date,
	 * each followed by "/".
	 */
	private void appendDateRange(StringBuilder builder, Calendar firstDate) {
		// A null builder means nothing is appended, and a null date falls back to the current
		// date.
		if (builder == null) return;
		if (firstDate == null)  {
			firstDate = Calendar.getInstance(Locale.getDefault());
		}
		Calendar first = Calendar.getInstance(firstDate.getTimeZone());
		Calendar last = Calendar.getInstance(firstDate.getTimeZone());
	    computeMonthBounds(first, last, firstDate);
		// The month number comes from firstDate and serves both ends, because first and last lie
		// in its month. For a 30-day month this gives year, month and day 1, a slash, the same
		// year and month with day 30, and a trailing slash.
		String monthNumber=Utils.monthNumberServerFormat(firstDate);
		builder.append(first.get(Calendar.YEAR));
		builder.append(monthNumber);
		builder.append(Utils.dayNumberServerFormat(first));
		builder.append("/"); // separating the two dates
		builder.append(last.get(Calendar.YEAR));
		builder.append(monthNumber);
		builder.append(Utils.dayNumberServerFormat(last));
		builder.append("/");
	}

	/**
	 * Works on a copy so lastLoadedDay is not moved. Day 1 of the next month goes to addMonth,
	 * which appends after every existing child.
	 */
	private void addFollowingMonth(Calendar lastLoadedDay, ViewGroup parent) {
		Calendar nextMonth = Calendar.getInstance(lastLoadedDay.getTimeZone());
		nextMonth.setTimeInMillis(lastLoadedDay.getTimeInMillis());
		nextMonth.set(Calendar.DAY_OF_MONTH,1);
		nextMonth.add(Calendar.MONTH, 1);
		Log.d(tag,"***** following month " + dateKeyFormat.format(nextMonth.getTime()));
		addMonth(parent, nextMonth, parent.getChildCount());
	}
	
	/**
	 * Mirror of addFollowingMonth one month back, inserted at index 0 so it lands before every
	 * existing cell.
	 */
	private void addPreviousMonth(Calendar firstLoadedDay, ViewGroup parent) {
		Calendar previousMonth = Calendar.getInstance(firstLoadedDay.getTimeZone());
		previousMonth.setTimeInMillis(firstLoadedDay.getTimeInMillis());
		previousMonth.set(Calendar.DAY_OF_MONTH,1);
		previousMonth.add(Calendar.MONTH, -1);
		Log.d(tag,"***** previous month " + dateKeyFormat.format(previousMonth.getTime()));
		addMonth(parent, previousMonth, 0);		
	}
	
	/**
	 * Inserts a month label and then one CalendarDayView per day at childIndex, so a 30-day month
	 * adds 31 children. It also widens firstLoadedDay and lastLoadedDay.
	 */
	private void addMonth(ViewGroup parent, Calendar aDay, int childIndex) {
		Log.d(tag, "*********** adding month");
		
		int first = aDay.getActualMinimum(Calendar.DAY_OF_MONTH);
		int last = aDay.getActualMaximum(Calendar.DAY_OF_MONTH);
		ViewGroup.LayoutParams layoutParams = null;
		// Cells copy today's cell params once that cell exists, so months added later keep the
		// width set in centerTodayOnLayout.
		if (todayView != null) {
			layoutParams = todayView.getLayoutParams();
		}
		View monthLabel = getLayoutInflater().inflate(R.layout.cell_header_month, null);
		((TextView)monthLabel.findViewById(R.id.cell_month_label)).
				setText(monthFormat.format(aDay.getTimeInMillis()));

		if (layoutParams != null) {
			monthLabel.setLayoutParams(layoutParams);
		}
		// The post-increment places the first day cell right after the label.
		parent.addView(monthLabel, childIndex++);

		for (int dayCount = first ; dayCount <= last ; dayCount++,childIndex++) {
			Calendar day = Calendar.getInstance(aDay.getTimeZone());
			// Only year, month and day are set. The time of day stays that of getInstance, the
			// current time.
			day.set(aDay.get(Calendar.YEAR),
					aDay.get(Calendar.MONTH), dayCount);

			// Each cell has its own Calendar, so replacing a bound never mutates today or a
			// previous bound.
			if (day.before(firstLoadedDay)) {
				firstLoadedDay = day;
			}
			if (day.after(lastLoadedDay)) {
				lastLoadedDay = day;
			}

			CalendarDayView dayView =
				(CalendarDayView)getLayoutInflater().inflate(R.layout.cell_day, null);
			
			// Moves the selection to this cell, shows its month in the header and lists its
			// schedules.
			dayView.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View clickedView) {
					   if (clickedView != null)
					   {
				           Log.d(tag, " clicked on " + clickedView.getClass());
				           // The referenced view may have been collected. The resulting
				           // NullPointerException is reported to Crashlytics instead of thrown.
				           if ( selectedViewRef != null) {
				        	   try {
				        		   ((View)selectedViewRef.get()).setSelected(false);
				        	   }
				        	   catch (NullPointerException e) {

								   com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
										   .recordException(new NullPointerException(" passed view is not null  ;"+
												   "REFERENCE problem: is weak ref null ? " + selectedViewRef +
												   " is value of weak ref null ?" + ((selectedViewRef != null) ? (View)selectedViewRef.get() : null)
										   ));
				        	   }
				           }
				           clickedView.setSelected(true);
				           selectedViewRef = new WeakReference (clickedView);
						   ((TextView)findViewById(R.id.cell_daynumber_single)).
						   		setText(monthYearFormat.format(((CalendarDayView)clickedView).getDate().getTimeInMillis()));
						   showDaySchedules(((CalendarDayView)clickedView).getDate());
					   }
					   else {
						   com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
								   .recordException(new NullPointerException("PASSED view is null;  is weak ref null ? " + selectedViewRef
										   + "; is value of weak ref null ?"  + ((selectedViewRef != null) ? (View)selectedViewRef.get() : null)
								   ));
					   }
				   }
				});
			
			// init receives the copied params, which are null before today's cell exists.
			dayView.init(day, layoutParams);
			// A rebuild that includes today's date replaces todayView with the new cell.
			if (Utils.areSameDay(day,today)) {
				todayView = dayView;
			}
			parent.addView(dayView, childIndex);
			dayView.refreshDrawableState();
		}
	}

	/**
	 * Files a multi-day schedule under every day from its start (or date) to its end. The start
	 * moves to hour 0 and the end to hour 23, so a schedule from day 10 at 09:00 to day 12 at
	 * 17:00 is filed under days 10, 11 and 12. Keys may fall past the fetched month, yet those
	 * days count as unloaded until their own month is indexed.
	 */
	private void indexScheduleRange(TimeZone timeZone, MobileSchedule schedule) {
		Calendar aDate = Calendar.getInstance(timeZone);
		aDate.setTime((schedule.getStartDate()==null)?schedule.getDate():schedule.getStartDate());
		aDate.set(Calendar.HOUR_OF_DAY, 0);

		Calendar lastDate = Calendar.getInstance(timeZone);
		lastDate.setTime(schedule.getEndDate());
		lastDate.set(Calendar.HOUR_OF_DAY, 23);

		while (aDate.before(lastDate)) {
		   String dateKey = formatDateKey(aDate);
		   if (!schedulesByDate.containsKey(dateKey)) {
			   schedulesByDate.put(dateKey, new HashSet<MobileSchedule>());
		   }
		   schedulesByDate.get(dateKey).add(schedule);
		   aDate.add(Calendar.DATE, 1);
		}
	}


	/*
	 * widens the day number so that a single digit takes the width of two digits.
	 */
	private void fitDayNumberWidth(TextView dayNumber) {
		// Deferred to the first global layout, when the paint can measure, and removed at once so
		// it runs a single time. The minimum width only grows: it becomes the width of "10" when
		// that exceeds both the one-digit width and the current minimum.
		dayNumber.getViewTreeObserver().
				addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						dayNumber.getViewTreeObserver().
								removeOnGlobalLayoutListener(this);
						String dayNumberText = dayFormat.format(today.getTime());
						// TODO constant for 2
						if (dayNumberText.length() < 2) {
							Rect textBounds = new Rect();
							Paint clipping = dayNumber.getPaint();

							clipping.getTextBounds(dayNumberText, 0, dayNumberText.length(), textBounds);
							int singleDigitWidth = textBounds.width();

							clipping.getTextBounds("10", 0, "10".length(), textBounds);
							int doubleDigitWidth = textBounds.width();

							int dayNumberWidth = dayNumber.getMinWidth() ;
							if (doubleDigitWidth > singleDigitWidth && dayNumberWidth < doubleDigitWidth) {
								dayNumber.setMinWidth(doubleDigitWidth );
								Log.d(tag, "measuring width 1digit=" + singleDigitWidth
										+ " 2digit=" + doubleDigitWidth + " current all=" + dayNumberWidth);
							}
						}
					}
				});
	}

	/*
	 * Setup a view on the horizontal scroll view on the current (today) date.
	 * Once laid out, the cells are sized and the week of this date is scrolled to.
	 */
	private void centerTodayOnLayout(final  HorizontalScrollView scroller) {
		// Needs the scroller's real width, so it waits for the first global layout and unregisters
		// itself. Every child, labels included, shares one LayoutParams instance typed after the
		// first child. With an 800 px scroller each child is 100 px wide.
		scroller.getViewTreeObserver().
			addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Log.d(tag, "***************************** global layout listener");
					scroller.getViewTreeObserver().
						removeOnGlobalLayoutListener(this);

					int width = scroller.getWidth();
					int elementWidth = width / columnCount;
					ViewGroup.MarginLayoutParams layoutParams = null;
					ViewGroup parent = (ViewGroup)findViewById(R.id.calendar_days);
				    int nbrChildren =  parent.getChildCount();
				    Log.d(tag, "width of scroll " + width
				    		+ " width of element " + elementWidth
				    		+ " nbr of elts: " + nbrChildren);
				    for(int i=0; i< nbrChildren ; i++) {
				    	View child = parent.getChildAt(i);
				    	if (layoutParams == null) {
				    		if (child instanceof RelativeLayout) {
				    			layoutParams = new RelativeLayout.LayoutParams(elementWidth,ViewGroup.LayoutParams.MATCH_PARENT);
				    		}
				    		else {
				    			layoutParams = new LinearLayout.LayoutParams(elementWidth,ViewGroup.LayoutParams.MATCH_PARENT);
				    		}
				    	}
						child.setLayoutParams(layoutParams);
				    }
					// todayView was set by addMonth during setupCalendar, which onStart runs
					// before this listener fires.
					scroller.requestChildFocus(todayView, todayView);

					// scrolling to today's week
					scrollToView(scroller,findDayViewToShow(parent, todayView), todayView);
				}

			});
	}

	/**
	 * Sets first to day 1 and last to the actual maximum of the reference month, keeping its time
	 * of day. A 29-day February gives 1 and 29. A null reference means the current month.
	 */
	private void computeMonthBounds(Calendar first, Calendar last, Calendar reference) {
		if (reference == null) {
			reference = Calendar.getInstance(Locale.getDefault());
		}
		first.setTimeInMillis(reference.getTimeInMillis());
		first.set(Calendar.DAY_OF_MONTH, 1);
		last.setTimeInMillis(reference.getTimeInMillis());
		last.set(Calendar.DAY_OF_MONTH, reference.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * @param parent the wrapping parent
	 * @param child the child we are looking for
	 * @return the view to be scrolled to in order to show the child.
	 * For a Day view, it is the first day of the week (check locale).
	 * For a month view, it is the current day view. 
	 */
	private View findDayViewToShow(ViewGroup parent, View child) {
		// Null inputs and month labels come back unchanged, as does a day already on the week's
		// first day.
		if (parent == null) return child;
		if (child == null) {
			return child;
		}
		if (!isDayView(child)) {
			return child;
		}
		Calendar initialDay = ((CalendarDayView)child).getDate();
		int firstDayOfWeek = initialDay.getFirstDayOfWeek();
		int initialDayOfWeek = initialDay.get(Calendar.DAY_OF_WEEK);
		Log.d(tag, " first day of week is" + firstDayOfWeek + 
				" initial day weekday " + initialDayOfWeek + "=" + 
				monthFormat.format(initialDay.getTimeInMillis()));
		if (initialDayOfWeek == firstDayOfWeek) {
			return child;
		}
		// we need to find the child index in the parent
		int childIndex = 0;
		int nbrChildren =  parent.getChildCount();
		for(int i=0;i< nbrChildren;i++) {
			if (parent.getChildAt(i) == child) {
				childIndex = i;
				Log.d(tag, " initial view index = " + childIndex);
				break;
			}
		}
		if (childIndex == 0) {
			return child;
		}
		// move towards first day
		int desiredIndex = (initialDayOfWeek - firstDayOfWeek + 7) % 7;
		int indexAvailable = (childIndex < desiredIndex)?(desiredIndex - childIndex):desiredIndex;
		// When childIndex is at least desiredIndex, the scan starts at the cell of the week's
		// first day.
		int index = childIndex  - indexAvailable;
		// Walking forward, it returns the first month label it meets or the first day in the
		// child's month. A week that spans two months is therefore shown from the label or day 1.
		while (initialDayOfWeek < childIndex) {
			View	view = parent.getChildAt(index);
			if (!isDayView(view)) {
				Log.d(tag, " month view is first to  be displayed : index = " + index);
				return view;
			}
			Calendar dayToCheck = ((CalendarDayView)view).getDate();
			if (dayToCheck.get(Calendar.MONTH) == initialDay.get(Calendar.MONTH)) {
				Log.d(tag, " day view is first to  be displayed : index = " + index);
				return view;
			}
			index++;
		}
		return child;
	}
	
	private String formatDateKey(Calendar day) {
		return dateKeyFormat.format(day.getTimeInMillis());
	}

	/**
	 * initializes the calendar widget: today should be seing the scrollable view.
	 */
	private void setupCalendar() {
		// The configuration locale replaces the default when they differ and drives the month
		// label and header formats. Any failure keeps the default.
		Locale locale = Locale.getDefault();
		try {
			Locale screenLocale = getResources().getConfiguration().locale;
			if (locale != null && !screenLocale.equals(locale)) {
				locale = screenLocale;
			}
		}
		catch (Exception e) {
			// keep the default locale
		}
		monthFormat = new SimpleDateFormat("MMM", locale);
		monthYearFormat = new SimpleDateFormat("MMMM yyyy",locale);
		final ViewGroup parent = (ViewGroup)findViewById(R.id.calendar_days);
		// Clears the strip first, so repeated onStart rebuilds do not duplicate cells.
		parent.removeAllViewsInLayout();
		today = Calendar.getInstance(TimeZone.getDefault());

		// initialising the first loaded day 
		firstLoadedDay = today;
		// Both bounds start as the same today object. addMonth replaces them with its own day
		// Calendars rather than changing them.
		lastLoadedDay = today;

		((TextView)findViewById(R.id.cell_daynumber_single)).setText(monthYearFormat.format(today.getTime()));
		final View todayLabel = findViewById(R.id.todayTextView);
		((TextView)findViewById(R.id.todayDateNumberTextView)).setText(dayFormat.format(today.getTime()));
		// The today label scrolls back to today's week and clicks today's cell.
		todayLabel.setOnClickListener((view) -> onTodayClicked(parent, view));
		Log.d(tag,"*********** init calendar :today     " + dateKeyFormat.format(today.getTimeInMillis()));
		// Current month first, then the previous one at index 0 and the next at the end, each
		// using the bounds the first call widened.
		addMonth(parent, today,parent.getChildCount());
		addPreviousMonth(firstLoadedDay, parent);
		addFollowingMonth(lastLoadedDay, parent);
	}
	
	/**
	 * Creates the listener once. onCreate then registers it on the scroller.
	 */
	private void initScrollListener() {
		synchronized (scrollLock) {
			if (scrollListener == null){
				scrollListener = () -> { 
					this.onScrolled();
				};
			}
		}
	}

	private boolean isDayView(View aView) {
		if (aView == null) return false;
		if (aView instanceof CalendarDayView) {
			return true;
		}
		return false;
	}


	private void onScrolled() {
		// Finds the child whose hit rect holds the left scroll edge, the leftmost visible cell,
		// and shows its month in the header.
		int currentScrollX = scrollView.getScrollX();
		final int scrollY = scrollView.getScrollY();
		ViewGroup parent = (ViewGroup)findViewById(R.id.calendar_days);
		int childIndex = -1;
		int nbrChildren =  parent.getChildCount();
		// With no cells, or no horizontal move since the last call, there is nothing to update or
		// load.
		if (nbrChildren ==0) {
			return;
		}
		if (lastScrollX == currentScrollX) {
			return;
		}
		// linear search of the cell at the scroll position, done on every scroll event
		for(int i=0;i< nbrChildren;i++) {
			View child = parent.getChildAt(i);
			Rect childRect = new Rect();
			child.getHitRect(childRect);
			if (childRect.contains(currentScrollX, scrollY) ) {
				 try {
					 CalendarDayView corespondingDayView = null;
					 if (isDayView(child)) {
						 corespondingDayView = (CalendarDayView)child;
					 }
					 else {
						 // The child after a month label is day 1 of that month.
						 corespondingDayView = (CalendarDayView)parent.getChildAt(i+1);
					 }
					 ((TextView) findViewById(R.id.cell_daynumber_single)).
							setText(monthYearFormat.format(corespondingDayView.getDate().getTimeInMillis()));
					 Log.d(tag, "current child " + child.getClass() + " " + dateKeyFormat.format((corespondingDayView.getDate().getTime())));
				}
				catch (Exception e) {
					// the title is left unchanged
				}
				childIndex = i;
				break;
			}
		}
		
		// a month is added when the visible cell is within 15 cells of either end
		int backWardCellIndex = 0;
		int forwardCellIndex = 0;
		if (currentScrollX > lastScrollX) {
			// we are moving towards the follow up month
			forwardCellIndex = childIndex + 15;
			if (forwardCellIndex >= nbrChildren) {
				loadMoreMonths(parent,true);
			} 
		}
		else { // moving to the past
			// At cell 12, 12 - 15 = -3 <= 0, so a month is prepended.
			backWardCellIndex = childIndex - 15;
			if (backWardCellIndex <= 0) {
				loadMoreMonths(parent, false);
			}
		}
		// Stored last, so the next event compares against this one.
		lastScrollX = currentScrollX;
	}


	/**
	 * The flag is checked and set on the calling thread before posting, so at most one load per
	 * direction waits in the queue. The post moves the view insertion out of the scroll callback.
	 */
	private void loadMoreMonths(ViewGroup parent, boolean forward) {
		if (forward) {
			// are we already computing the following months ?
			if (loadingFollowingMonth.get()) return;
			loadingFollowingMonth.set(true);
			new Handler().post(() -> {
				loadFollowingMonth(parent);
			});
		}
		else {
			// are we already computing backward months ?
			if (loadingPreviousMonth.get()) return;
			loadingPreviousMonth.set(true);
			new Handler().post(() -> {
				loadPreviousMonth(parent);
			});
		}
	}


	/**
	 * Appends the month after lastLoadedDay, then clears the flag so a later edge reach can queue
	 * another.
	 */
	private void loadFollowingMonth(final ViewGroup parent) {
		Log.d(tag," loadMore for following month of " + dateKeyFormat.format(lastLoadedDay.getTimeInMillis()));
		addFollowingMonth(lastLoadedDay, parent);
		loadingFollowingMonth.set(false);
	}
	
	private void loadPreviousMonth(final ViewGroup parent) {
		Log.d(tag," loadMore for previous month of " + dateKeyFormat.format(firstLoadedDay.getTimeInMillis()));
		int childCountBefore = parent.getChildCount();
		addPreviousMonth(firstLoadedDay, parent);
		// keeps the same cells in view after the insertion at the start
		scrollView.scrollBy((parent.getChildCount() - childCountBefore) * (scrollView.getWidth() / columnCount), 0);
		loadingPreviousMonth.set(false);
	}


	@Override
	protected int getTitleResId() {
		return R.string.title_activity_team_schedule;
	}

	private void onTodayClicked(final ViewGroup parent, final View source) {
		scrollToView(scrollView, findDayViewToShow(parent, todayView), todayView);
	}

	/**
	 * Posting runs the scroll after the work already queued on the main thread. A null target does
	 * nothing.
	 */
	private final void scrollToView(final HorizontalScrollView scroller, View newView, final View clickedView) {
		if (newView == null) return;
		final View toScrollTo = newView;
		new Handler().post(() -> scrollAndClick(scroller,toScrollTo,clickedView));
	}

	/**
	 * Puts the target's left edge at the scroller's left edge, then clicks clickedView. The two
	 * can differ: the week's first cell is shown while today's cell is selected and its schedules
	 * listed.
	 */
	private void scrollAndClick(HorizontalScrollView scroller, View toScrollTo, View clickedView) {
		Point otherOffset = new Point();
		accumulateOffset(scroller,toScrollTo.getParent(),toScrollTo,otherOffset);
		Log.d(tag,"*********** to be scrolled");
		scroller.smoothScrollTo(otherOffset.x, 0);
		clickedView.performClick();
	}

	/**
	 * Adds origin's left and top to offsets, then repeats for each ancestor until the next is the
	 * scroller or null, giving a position relative to the scroller. A cell at left 300 in a row at
	 * left 20 gives x = 320.
	 */
	private void accumulateOffset(ViewGroup parent, ViewParent child, View origin, Point offsets) {
		ViewGroup currentParent = (ViewGroup)child;
		offsets.x += origin.getLeft();
		offsets.y += origin.getTop();
		  Log.d(tag, "left=" + origin.getLeft() + " parent :"  +
				  ((child == null)?"null":child.getClass()) + " child:"  + origin.getClass());
		if (currentParent!= null && !currentParent.equals(parent)) {
			accumulateOffset(parent,currentParent.getParent(),currentParent,offsets);
		}
	}


	/**
	 * Runs on the flush executor. It copies the ids, empties the set and posts them with the
	 * current time and the user's employee code, and any failure goes to Crashlytics with that
	 * code.
	 */
	private void sendSeenSchedules() {
		try {
			//Flush seen schedules
			List seenSchedulesByLoggedUser = new ArrayList<>();
			seenSchedulesByLoggedUser.addAll(seenScheduleIds);
			seenScheduleIds.clear();
			Log.d(tag, "found seenSchedulesByLoggedUser " + seenSchedulesByLoggedUser.size());
			SeenSchedulesTypeToken typeToken = new SeenSchedulesTypeToken(this);
				exchangeWithServer(ConnectionParam.TimeoutType.WRITE,
						"updateScheduleLastSeenByEmployee"+ "/",
						typeToken,
						new LogScheduleLastSeen(seenSchedulesByLoggedUser, new Date(), user.getEmployeeCode()));
		   } catch (Exception e) {
			   com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
			   crashlytics.log("seen schedules logging problem for " +
					(user == null ? "null" : user.getEmployeeCode()));
			   crashlytics.recordException(e);
		   }
	}
	/**
	 * handles the server response: indexes and displays the received schedules.
	 */
	private void onTeamSchedulesFetched(AlertDialog progressDialog,
											   ServerResponseJson json,
											   Calendar firstDatePassed) {
		// Runs on the main thread through runOnUiThread. The dialog is dismissed first so it
		// closes whatever the outcome, and a finishing activity stops here.
		dismissDialog(progressDialog);
		if (isFinishing()) return;
		// the screen no longer needs to stay on
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Only HTTP 200 with the success flag is indexed. An unsuccessful 200 or a null response
		// shows a toast, and other codes go to logAndShowError with the returned HTML.
		if (json!=null && json.getHttpCode() == 200) {
			if (json.isSuccess()) {
				JSonResult<List<MobileSchedule>> payLoad = (JSonResult<List<MobileSchedule>>)
				json.getPayLoad();
				List<MobileSchedule> newList = payLoad.getData();
				// A null data list counts as an empty month, so the month is still marked loaded.
				if (newList == null) {
					newList = new ArrayList<MobileSchedule>();
				}
				postSchedulesReceived(firstDatePassed, newList);
			}
			else {
				Toast.makeText(getApplicationContext(), 
						R.string.schedule_retrieve_error,
						Toast.LENGTH_SHORT)
						.show(); 
			}
		}
		else {
			if (json != null) {
				logAndShowError("schedule retrieval", json.getHttpCode(), json.getHtml());
			}
			else {
				Toast.makeText(getApplicationContext(), 
						R.string.schedule_retrieve_error,
						Toast.LENGTH_SHORT).show(); 
			}
		}
	}
	
	/**
	 * Runs on the fetch executor and waits on exchangeWithServer. The division endpoint sends no
	 * body, while the personal one sends the user's employee code. The path is the method name, a
	 * slash, then appendDateRange's two dates.
	 */
	private void fetchTeamSchedules(Calendar firstDate, AlertDialog dlg) {

		ScheduleListTypeToken typeToken = new ScheduleListTypeToken(this);
		StringBuilder methodName = new StringBuilder();
		ServerResponseJson serverResponse = null;

		if (showDivisionSchedules) {
			methodName.append("getSchedulesByDivision");
			methodName.append("/");
			appendDateRange(methodName,firstDate);
			serverResponse = exchangeWithServer(ConnectionParam.TimeoutType.READ,
					methodName.toString(), typeToken, null);
		}
	    else {
			methodName.append("listSchedule");
			methodName.append("/");
			appendDateRange(methodName,firstDate);
			serverResponse = exchangeWithServer(ConnectionParam.TimeoutType.READ,
					methodName.toString(), typeToken,
					new EmployeeMinInfo(user.getEmployeeCode()));
	    }
		final ServerResponseJson json = serverResponse;

		// Hands the reply to the main thread with firstDate, so the month that was asked for gets
		// indexed.
		runOnUiThread( ()-> {
				onTeamSchedulesFetched(dlg, json, firstDate);
			});
	}

	
	
	/**
	 * sorts in the order: our own schedules first, and on date basis
	 */
	private int compareSchedules(MobileSchedule one, MobileSchedule other){
		try {
		   // let throw null pointers
		   if (one == null || one.getDate() == null) return -1;
		   if (other == null || other.getDate() == null) return 1;
		   
		   Boolean isOneOur = one.getEmployeeId().equals(user.getEmployeeCode());
		   Boolean isOtherOur = other.getEmployeeId().equals(user.getEmployeeCode());
		   
		   // When exactly one schedule belongs to the user, it comes first: if one is ours and
		   // other is not, false.compareTo(true) is negative.
		   if (isOneOur ^ isOtherOur) {
			   return isOtherOur.compareTo(isOneOur);
		   }
		   int compare = 0;
		   // Remaining ties go by start date (or date when there is none), then by job description
		   // with null as empty, then by display name.
		   Date oneDate = (one.getStartDate()==null)?one.getDate():one.getStartDate(),
		        otherDate = (other.getStartDate()==null)?other.getDate():other.getStartDate();
		   compare = oneDate.compareTo(otherDate);
		   if (compare != 0) {
			   return compare;
		   }
		   String oneJobDescription = (one.getJobDescription()==null)?"":one.getJobDescription(),
				   otherJobDescription = (other.getJobDescription()==null)?"":other.getJobDescription();
		   compare = oneJobDescription.compareTo(otherJobDescription) ;
		   if (compare != 0) {
			   return compare;
		   }
			String oneDisplayName = Utils.nameDisplay(one.getEmployeeFirstName(),
				   one.getEmployeeLastName(),"");
		   String otherDisplayName = Utils.nameDisplay(other.getEmployeeFirstName(),
				   other.getEmployeeLastName(),"");
			compare = oneDisplayName.compareTo(otherDisplayName) ;
		   return compare;
		}
		catch(Exception e) {
      	  // Any exception, such as a null employee id, makes the pair equal.
      	  return 0;
		}
	}


	private boolean collectDaySchedules(Calendar date, List<MobileSchedule> daySchedules) {
		// Returns false for null arguments, or when the day's month is not
		// indexed. Otherwise returns true with a possibly empty list.
		if (daySchedules == null) return false;
		if (date == null) return false;
		String dateKey = formatDateKey(date);
		if (!loadedMonths.contains(dateKey.substring(0, 6))) {
			return false;
		}
		Set<MobileSchedule> dayMSchedules = schedulesByDate.get(dateKey);
		if ( dayMSchedules != null) {
			daySchedules.addAll(dayMSchedules);
		}
		return true;
	}


	/**
	 * The Handler is made on the main thread, so indexing runs after onTeamSchedulesFetched
	 * returns.
	 */
	private void postSchedulesReceived(Calendar passedInDate, List<MobileSchedule> schedules) {
		new Handler().post(() -> {
			onSchedulesReady(passedInDate, schedules);
		});
	}

	/**
	 * Indexes the whole month of passedInDate, marks it loaded, then lists the schedules of
	 * passedInDate itself.
	 */
	private void onSchedulesReady(Calendar passedInDate, List<MobileSchedule> schedules) {
		Calendar monthMinDate = Calendar.getInstance(passedInDate.getTimeZone());
		Calendar monthMaxDate = Calendar.getInstance(monthMinDate.getTimeZone());
		computeMonthBounds(monthMinDate,monthMaxDate, passedInDate);
		indexSchedules(passedInDate.getTimeZone(), monthMinDate.getTime(), monthMaxDate.getTime(), schedules);
		// Added after indexing, so collectDaySchedules cannot see the month before its day keys
		// exist.
		loadedMonths.add(formatDateKey(passedInDate).substring(0, 6));
		List<MobileSchedule> daySchedules = new ArrayList<>();
		try {
			// When the day has no key, addAll throws on the null set, and the empty list shows the
			// empty view.
			daySchedules.addAll(schedulesByDate.get(formatDateKey(passedInDate)));
		}
		catch (NullPointerException e) {
			// no schedules for that day
		}
		updateScheduleList(passedInDate.getTime(),daySchedules);
	}


	/**
	 * Walks each day from firstDate (hour 0) to lastDate (hour 23), creating its key even when
	 * empty, and scans every schedule for ones starting that day. A 30-day month with 50 schedules
	 * costs 1500 checks.
	 */
	private void indexSchedules(TimeZone timeZone, Date firstDate, Date lastDate, List<MobileSchedule> schedules) {
		Calendar aDate = Calendar.getInstance(timeZone);
		aDate.setTime(firstDate);
		aDate.set(Calendar.HOUR_OF_DAY, 0);
		Calendar lastCalendarDate = Calendar.getInstance(timeZone);
		lastCalendarDate.setTime(lastDate);
		lastCalendarDate.set(Calendar.HOUR_OF_DAY, 23);
		while (aDate.before(lastCalendarDate)) {
			String dateKey = formatDateKey(aDate);
			if (!schedulesByDate.containsKey(dateKey)) {
				schedulesByDate.put(dateKey, new HashSet<MobileSchedule>());
			}
			Set<MobileSchedule> dayMSchedules = schedulesByDate.get(dateKey);
			for (MobileSchedule element:schedules) {
				try {
					if (HoraireType.BANK_TYPE == element.getScheduleType() &&
							! element.getEmployeeId().equals(user.getEmployeeCode())
					) {
						continue; // ignore other's bank
					}
					Date startDate = ((element.getStartDate() == null)?
							element.getDate():element.getStartDate());
					// Schedules starting on another day are left for that day's pass.
					if (!Utils.sameDates(aDate, startDate)) {
						continue;
					}
					boolean singleDay = true;
					try {
						singleDay = Utils.sameDates(element.getStartDate(), element.getEndDate());
					}
					catch (NullPointerException e) {
						// treated as a single day schedule
					}
					// Single-day schedules go into this day's set, while longer ones are spread by
					// indexScheduleRange.
					if (singleDay) {
						dayMSchedules.add(element);
					}
					else {// we have a schedule spanning several days
						indexScheduleRange(aDate.getTimeZone(),element);
					}

				}
				catch(Exception e) {
					// let's survive the flaw
				}
			}
			aDate.add(Calendar.DATE, 1);
		}
	}

	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		setContentView(R.layout.activity_team_schedule);
		setupDefaultToolbar();
		// The scroll listener is registered once here, but the calendar itself is built in
		// onStart.
		scrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView1);
		initScrollListener();
		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		UserAggregation userData = getUserAggregation();
		// user and showDivisionSchedules must be set before any fetch, which the first onStart
		// starts through today's click.
		user = userData.getUser();
		showDivisionSchedules = userData.isShowDivisionSchedules();
		// the calendar is rebuilt on start
		refreshNeeded.set(true);
		// schedules seen by the user, sent to the server on stop
		seenScheduleIds = new HashSet();
	}

	@Override
	protected void onStart () {
		super.onStart();
		Log.d(tag,"started schedule");
		// Rebuilds on first start or when refreshNeeded is set. onStop sets it, and the details
		// screen result may change it.
		if (today == null || refreshNeeded.get()) {
			today = Calendar.getInstance(TimeZone.getDefault());
			setupCalendar();
			// Both layout steps register after the cells exist, because they run on the next
			// global layout.
			centerTodayOnLayout(scrollView);
			TextView viewlabel = (TextView) findViewById(R.id.todayDateNumberTextView);
			fitDayNumberWidth(viewlabel);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		refreshNeeded.set(true);
		Log.d(tag,"stop schedule");
		flushSeenSchedules();
	}

	/**
	 * Nothing is sent when no ids were gathered. Otherwise a one-off executor runs the send, and
	 * shutdown lets it finish while refusing new work.
	 */
	private void flushSeenSchedules() {
		if (seenScheduleIds == null || seenScheduleIds.isEmpty()) return;
		ExecutorService flushExecutor = Executors.newSingleThreadExecutor();
		flushExecutor.execute(()  -> { sendSeenSchedules();});
		flushExecutor.shutdown();
	}

	/**
	 * Displays the given schedules of a day, or the empty view when there are none.
	 */
	private void updateScheduleList(Date now, List<MobileSchedule> schedules) {
		View listEmpty = findViewById(R.id.schedule_list_empty);
		View listView = findViewById(R.id.schedule_list);
		// Switches between the empty view and the list. A non-empty list is sorted in place, so
		// the caller's list is reordered.
		if (schedules == null || schedules.isEmpty()) {
			listEmpty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else {
			listEmpty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// own schedules first, then by date
			Collections.sort(schedules,(one,other)->
						compareSchedules(one,other)
			);
			showScheduleListView(now, schedules);
		}
	}

	private void showScheduleListView(Date now, List<MobileSchedule> schedules) {
		// Second binder for each bound row. It records the ids of the user's own schedules whose
		// start Utils.isTimeInThePast does not report as past, and sends failures to Crashlytics.
		ViewBinder rememberScheduleSeen = new ViewBinder() {
			@Override
			public void bind(View view, Object element) {
				markSeen(view, (MobileSchedule)element);
			}
			public void markSeen(View view, MobileSchedule schedule){
				try {
					if (schedule.getEmployeeId().equals(user.getEmployeeCode()) &&
					   !Utils.isTimeInThePast(
							schedule.getStartDate()==null?schedule.getDate():schedule.getStartDate(), -1)) {
						seenScheduleIds.add(schedule.getScheduleId());
					}
				}
				catch (Exception e) {
					com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
					crashlytics.log("inTeam: seen schedules logging problem for " +
							(user == null ? "null" : user.getEmployeeCode()));
					crashlytics.recordException(e);
				}
			}
		};
		Map<Integer, ViewBinder> binders = new HashMap<>();
		ViewOptions lockDownView = new ViewOptions(false, false);
		ScheduleItemBinder itemRenderer = new ScheduleItemBinder(this,
				now,today.getTimeZone(),user, lockDownView );
		// Pairs the renderer with the seen tracker for the row container. The click listener gets
		// the same renderer to decide whether a row is editable.
		CompositeBinder binder = new CompositeBinder(itemRenderer, rememberScheduleSeen);
		// install the default binder
		binders.put(R.id.schedule_list_element_container, binder);
		FilterableSpinnerAdapter adapter =
				new FilterableSpinnerAdapter(this,schedules,R.layout.cell_schedule_detailed2,binders);
		ListView listView = (ListView) findViewById(R.id.schedule_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ScheduleItemClickListener(this,itemRenderer));

	}

	/**
	 * Shows cached schedules when the month is loaded. Otherwise the fetch for that month ends by
	 * listing this same day.
	 */
	private void showDaySchedules(Calendar viewedDate) {
		ArrayList<MobileSchedule> daySchedules = new ArrayList<>();
		boolean monthAvailable = collectDaySchedules(viewedDate, daySchedules);
		if (monthAvailable) {
			updateScheduleList(viewedDate.getTime(),
					daySchedules);
		}
		else {
			// the month of this day is not loaded yet
			loadTeamSchedules(viewedDate);
		}
	}

	/*
	 * load schedule data for team
	 */
	protected void loadTeamSchedules(final Calendar firstDate) {
		Log.d(tag,"team schedule retrieval for date" + firstDate.getTime());
		synchronized (loadLock) {
			Log.d(tag,"getting schedule");
			// Keeps the screen on and shows a progress dialog until onTeamSchedulesFetched clears
			// the flag and dismisses the dialog.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			final AlertDialog dialog = createProgressDialog(R.string.schedule_retrieve_pending);
			// A new single-thread executor for each fetch. Calling shutdown after execute lets the
			// task complete and then frees the thread.
			ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();
			fetchExecutor.execute(() -> {
					fetchTeamSchedules(firstDate, dialog);
				}
			);
			fetchExecutor.shutdown();
		}
	}

}
