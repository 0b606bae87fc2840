/*
 * Renders a work-shift exchange memo. bindWorkShift drops invalid or non-WORK_SHIFT_EXCHANGE memos
 * and finds the content holder for the memo id. With a match it expands the rows and calls
 * fillWorkShift; without one it collapses the item into a status line. fillWorkShift branches on
 * whether the current employee provides the shift. The provider sees the note, details and an
 * exchange-request panel, and a click on the whole item sends the shift to shiftListener. Other
 * employees see an open-shift panel whose take button sends the memo id and shift to listener4.
 * The take button disappears once sentMemos holds this employee's reply to the memo.
 */
package app.memo.view;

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
import java.util.List;
import java.util.Locale;

import app.ui2.ApprovalStateStyler;
import net.lanmenex.R;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoContentWorkShift;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.bean.memo.MemosWrapperPacket;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class WorkShiftMemoBinder extends AbstractItemBinder {
	private final String tag = getClass().getName();

	/**
	 * Resources held weakly and read back with get() for colors, strings and status styling.
	 */
	private WeakReference resourcesRef;
	private final String employeeCode;
	private final MemoActionListener shiftListener;
	/**
	 * Receives the constructor's first listener and handles take requests; shiftListener gets the
	 * second and handles item clicks on own shifts, so argument order matters.
	 */
	private final MemoActionListener listener4;
	private final DateFormat dateFormat;
	/**
	 * Memos sent by employees, searched in showOpenShiftAction for a reply to the memo being
	 * bound.
	 */
	private MemosWrapperPacket sentMemos = null;
	List memos;

	public WorkShiftMemoBinder(Resources resources,
							   MemoActionListener listener,
							   MemoActionListener listener2,
							   String employeeCode,
							   MemosWrapperPacket sentMemos,
							   List memos) {
		Locale locale = resources.getConfiguration().locale;

		if (locale == null) {
			locale = Locale.getDefault();
		}

		this.resourcesRef = new WeakReference<>(resources);
		this.sentMemos = sentMemos;
		this.memos = memos;
		this.employeeCode = employeeCode;
		this.listener4 = listener;
		this.shiftListener = listener2;
		this.dateFormat = new SimpleDateFormat("EEE d MMM yyyy", locale);
	}

	private void notifyShiftSelected(final MemoAggregation aggregation, final MemoContentWorkShift workShift, View v) {
		this.shiftListener.onAction(aggregation, workShift);
	}

	/**
	 * With false, the status line is shown in the sync_info color and the other children except
	 * the collapse button become INVISIBLE. With true, every child is shown first and only then is
	 * the status line set to GONE, because the loop would otherwise make it visible again. Text
	 * colors are not saved or restored here.
	 */
	private void setShiftRowsVisible(boolean visible, View view) {
		TextView shiftStatus = view.findViewById(R.id.workShift_status);
		if (!visible) {
			View collapseButton = view.findViewById(R.id.workshift_events_collapse);
			shiftStatus.setTextColor(((Resources) resourcesRef.get()).getColor(R.color.sync_info));
			shiftStatus.setVisibility(View.VISIBLE);

			ViewGroup eventsContainer = view.findViewById(R.id.workshift_event_wrap);
			for (int i = 0; i < eventsContainer.getChildCount(); ++i) {
				View child = eventsContainer.getChildAt(i);
				if (!child.equals(collapseButton) && !child.equals(shiftStatus)) {
					child.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			ViewGroup eventsContainer = view.findViewById(R.id.workshift_event_wrap);
			for (int i = 0; i < eventsContainer.getChildCount(); ++i) {
				View child = eventsContainer.getChildAt(i);
				child.setVisibility(View.VISIBLE);
			}
			shiftStatus.setVisibility(View.GONE);
		}
	}

	@Override
	public void bindWithFlag(View view, Object memoA, Boolean detail) {
		this.bindWorkShift(view, (MemoAggregation) memoA, detail);
	}

	protected void fillWorkShift(View view, final MemoAggregation aggregation,
								 final MemoContentWorkShift workShift) {
		try {
			// Decides which panel and which listener the item gets; true means the current
			// employee provides the shift.
			boolean own = employeeCode.equals(workShift.getProviderEmployeeCode());
			TextView jobLabel = view.findViewById(R.id.workshift_jobTitle);
			jobLabel.setText(workShift.getJobLabel());

			TextView unitLabel = view.findViewById(R.id.workshift_department);
			// An empty unit label is removed from the layout instead of showing a blank line.
			if(StringUtil.isEmpty(workShift.getUnitLabel())) {
				unitLabel.setVisibility(View.GONE);
			} else {
				unitLabel.setVisibility(View.VISIBLE);
				unitLabel.setText(workShift.getUnitLabel());
			}

			TextView dateWorkExchange = view.findViewById(R.id.workshift_date);
			// Any formatting error, such as a missing date, shows "--".
			try {
				dateWorkExchange.setText(dateFormat.format(workShift.getEventDate()));
			} catch (Exception e) {
				dateWorkExchange.setText("--");
			}

			TextView txtHStart = view.findViewById(R.id.workshift_start_hour_txt);
			txtHStart.setText(formatTime(view, workShift.getStartHour()));

			TextView txtHEnd = view.findViewById(R.id.workshift_end_hour_txt);
			txtHEnd.setText(formatTime(view, workShift.getEndHour()));

			TextView note = view.findViewById(R.id.workshift_note_txt);
			// Only the provider sees the note.
			if(own) {
				note.setVisibility(View.VISIBLE);
				note.setText(workShift.getNote() == null ? "" : workShift.getNote());
			} else {
				note.setVisibility(View.GONE);
			}
			// Both panels are hidden first, so only the one chosen below is visible, whatever
			// state the view was in before.
			LinearLayout exchangeLayout = view.findViewById(R.id.workshift_request);
			exchangeLayout.setVisibility(View.GONE);
			LinearLayout openshiftLayout = view.findViewById(R.id.workshift_open_shift);
			openshiftLayout.setVisibility(View.GONE);
			View detailsPart = view.findViewById(R.id.workshift_details_part);
			if(own) {
				detailsPart.setVisibility(View.VISIBLE);
				this.showExchangeAction(view, aggregation, workShift);
			} else {
				detailsPart.setVisibility(View.GONE);
				this.showOpenShiftAction(view, aggregation, workShift);
			}
		} catch (Exception e) {
			Log.e(this.tag, "workshift content has errors " + aggregation.getMemoInformation().getId(), e);
		}
	}

	/**
	 * The title names the memo sender. The item counts as replied when the reply was just sent, or
	 * when a sent memo from this employee has a replyId equal to this memo's id. In the second
	 * case the status reads the "reply on" text followed by that memo's creation date.
	 */
	protected void showOpenShiftAction(View view, final MemoAggregation aggregation, final MemoContentWorkShift workShift) {
		TextView titleAction = view.findViewById(R.id.workShift_action_info);
		titleAction.setText(((Resources) this.resourcesRef.get()).getString(R.string.workShift_action_info, aggregation
				.getMemoInformation().getFromEmployeFullName()));

		LinearLayout layout = view.findViewById(R.id.workshift_open_shift);
		layout.setVisibility(View.VISIBLE);
		TextView memoActionStatus = view.findViewById(R.id.workshift_action_status);
		memoActionStatus.setVisibility(View.GONE);
		boolean replied = false;
		if (!aggregation.isJustReplied()) {
			for (MemoAggregation memoA : this.sentMemos.getSentByEmployee()) {
				if (memoA.getMemoInformation().getReplyId() == aggregation.getMemoInformation().getId()
						&& this.employeeCode.equals(memoA.getMemoInformation().getFromEmployeCode()) ) {
					replied = true;
					memoActionStatus.setText("" + view.getContext().getString(
							R.string.memo_reply_on) + this.dateFormat.format(memoA.getMemoInformation().getCreatedDate()));
					break;
				}
			}
		} else {
			replied = true;
			memoActionStatus.setText(R.string.memo_action_just_replied);
		}

		Button postulate = view.findViewById(R.id.workshift_action_take);
		// A replied item shows the status instead of the take button; otherwise the button is
		// shown and enabled only for shifts whose date is not in the past.
		if (replied) {
			memoActionStatus.setVisibility(View.VISIBLE);
			postulate.setVisibility(View.GONE);
		} else {
			postulate.setVisibility(View.VISIBLE);
			if (Utils.isDateInThePast(workShift.getEventDate())) {
				postulate.setEnabled(false);
			} else {
				postulate.setEnabled(true);
				postulate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the memo id, not a holder, together with the shift.
						listener4.onAction(aggregation.getMemoInformation().getId(), workShift);
					}
				});
			}
		}
	}

	/**
	 * The title names both the memo sender and the requester. The status shows the just-replied
	 * text first; otherwise it is styled from the shift's approval state.
	 */
	protected void showExchangeAction(View view, MemoAggregation aggregation, MemoContentWorkShift workShift) {
		TextView titleAction = view.findViewById(R.id.workShift_action_info);
		titleAction.setText(((Resources) this.resourcesRef.get()).getString(R.string.workShift_action_request,
				aggregation.getMemoInformation().getFromEmployeFullName(),
				workShift.getRequesterName()));

		LinearLayout layout = view.findViewById(R.id.workshift_request);
		layout.setVisibility(View.VISIBLE);
		TextView memoActionStatus = layout.findViewById(R.id.workshift_action_status_exchange);
		ApprovalState state = workShift.getApprovalState();
		if(aggregation.isJustReplied()) {
			memoActionStatus.setText(R.string.memo_action_just_replied);
		} else if(state == null) {
			// non rensigne = attente de decision
			ApprovalStateStyler.styleStatus((Resources) resourcesRef.get(), memoActionStatus, ApprovalState.WAITING_APPROVAL);
		} else {
			ApprovalStateStyler.styleStatus((Resources) resourcesRef.get(), memoActionStatus, state);
		}
		// The whole item becomes clickable and forwards this aggregation and shift to
		// shiftListener on each click.
		view.setOnClickListener((v) -> {
			notifyShiftSelected(aggregation, workShift, v);
		});
	}

	/**
	 * Returns silently for a null view or aggregation, missing memo information, an id below 1, or
	 * another memo type; only the first matching holder is used.
	 */
	public void bindWorkShift(View view, MemoAggregation aggregation, Boolean detailed) {
		try {
			if (view == null || aggregation == null
					|| aggregation.getMemoInformation() == null || aggregation.getMemoInformation().getId() < 1) {
				return;
			}
			if(aggregation.getMemoInformation().getMemoInformationType() != MemoInformationType.WORK_SHIFT_EXCHANGE) {
				return;
			}

			boolean available = false;
			for (MemoContentHolder holder : (List<MemoContentHolder>) this.memos) {
				if (holder.getMemoRefId() == aggregation.getMemoInformation().getId()) {
					available = true;
					setShiftRowsVisible(true, view);
					fillWorkShift(view, aggregation, (MemoContentWorkShift) holder.getContent());
					break;
				}
			}

			// Set on every valid bind, even when no content was found, unlike the other binders,
			// which set it inside their fill methods.
			int isUnreadVisible = Utils.isMessageNewForEmployee(aggregation, employeeCode) ? View.VISIBLE : View.GONE;
			View dotUnread = view.findViewById(R.id.memo_unread_content);
			dotUnread.setVisibility(isUnreadVisible);
			this.setupActions(view, listener, aggregation);

			if (!available) {
				// Collapses the item only after setupActions has run, when no holder matched.
				setShiftRowsVisible(available, view);
			}
		} catch (Exception e) {
			Log.e(this.tag, "Exception while processing element " + aggregation.getMemoInformation().getId(), e);
		}
	}
}
