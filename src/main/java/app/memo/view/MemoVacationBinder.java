/*
 * Binds one vacation request memo into a list row view. bindItem skips null views, missing memo
 * information, ids below 1 and other memo types, then searches the weakly held list for the
 * content holder with the same memo id. If a holder is found, setGroupVisible(true) reveals the
 * whole layout and bindVacationRequest fills the flag, name, start and end dates, note and
 * approval area. If none is found, setGroupVisible(false) keeps only the content group and the
 * note, and shows a grey deleted-request message in the note. The note's original text colors are
 * stored in a view tag, so a later bind that finds content can restore them. Approve and reject
 * clicks report a MemoContentHolder to the action listener.
 */
package app.memo.view;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.ui2.ApprovalStateStyler;
import net.lanmenex.R;
import net.lanmenex.common.bean.ApprovableVacationRequest;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.bean.memo.MemosWrapperPacket;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class MemoVacationBinder extends AbstractItemBinder {

	/**
	 * Receives APPROVED or REJECTED together with the holder built in onApproveClick or
	 * onRejectClick.
	 */
	private final MemoActionListener actionListener;
	private final String employeeCode;
	private WeakReference<Resources> resourcesRef; // referred so it can be discarded by GC at will and avoid mem leaks
	private WeakReference<List<MemoContentHolder>> listRef; // referred so it can be discarded by GC at will and avoid mem leaks

	/**
	 * Uses the pattern short weekday, day number, short month and four-digit year, in the
	 * resources locale or the JVM default.
	 */
	private final DateFormat dateFormat;
	
	private final String logTag = this.getClass().getName();

	public MemoVacationBinder(final Resources resources,
			final MemoActionListener actionListener, 
			final String employeeCode,
			final MemosWrapperPacket packet, final List<MemoContentHolder> list) {
		// A null configuration locale falls back to Locale.getDefault(), so date formatting always
		// has a locale.
		Locale locale = resources.getConfiguration().locale;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		this.resourcesRef = new WeakReference<Resources>(resources);
		this.listRef = new WeakReference<List<MemoContentHolder>>(list);
		this.employeeCode = employeeCode;
		this.actionListener = actionListener;
		this.dateFormat = new SimpleDateFormat("EEE d MMM yyyy", locale);// TODO use preferences and localization
	}
	
	@Override
	public void bindWithFlag(View view, Object element, final Boolean isJustAsked) {
		// The element must be a MemoAggregation. The cast happens before bindItem's try block, so
		// any other type throws to the caller.
		MemoAggregation model = (MemoAggregation) element;
		bindItem(view, model,isJustAsked);
	}
	
	private void bindVacationRequest(View view, final MemoAggregation aggregation, 
			ApprovableVacationRequest request) {
		try {
			
			// the top left -flag, new or old
			View flagnewView = view.findViewById(R.id.memo_flagnew);
			// The flag is set both ways, so a previously bound view never shows an outdated "new"
			// marker.
			if (Utils.isMessageNewForEmployee(aggregation, employeeCode)) {
				flagnewView.setVisibility(View.VISIBLE);
			} else {
				flagnewView.setVisibility(View.GONE);
			}

			// the employee full name
			TextView fromEmployeeNameLabel = (TextView) view
					.findViewById(R.id.mem_vh_fromnamelabe);
			// A null sender name becomes an empty string, which clears any text left from an
			// earlier bind.
			String name = aggregation.getMemoInformation().getFromEmployeFullName();
			if (name == null) name = "";
			fromEmployeeNameLabel.setText(name);
			
			// the big beautiful date content
			TextView beatifulDateContent = (TextView) view
					.findViewById(R.id.memo_vh_datecontent);
			// A start date that fails to format shows "--" instead of leaving old text. The same
			// applies to the end date below.
			try {
				String sEventDate = this.dateFormat.format(request.getStartDate());
				beatifulDateContent.setText(sEventDate);
			} catch (Exception ex) {
				beatifulDateContent.setText("--");
			}
			

			// the short date content
			TextView shortEventDateContent = (TextView) view
					.findViewById(R.id.memo_vh_enddate);
			// The end date goes into the view with the enddate id.
			try {
				String sEventDate = this.dateFormat.format(request.getEndDate());
				shortEventDateContent.setText(sEventDate);
			} catch (Exception ex) {
				shortEventDateContent.setText("--");
			}

			// the note from the requester
			TextView noteContent = (TextView) view.findViewById(R.id.memo_vh_note);
			// The note is hidden when it is null or empty. This runs after setGroupVisible(true)
			// has made every child visible, so an empty note ends up hidden.
			if (request.getNoteFromRequester() == null ||  StringUtil.isEmpty(request.getNoteFromRequester())) {
				noteContent.setVisibility(View.GONE);
			} else {
				noteContent.setText(request.getNoteFromRequester());
				noteContent.setVisibility(View.VISIBLE);
			}

			boolean isAnswered = false; // TODO may be unanswered or, approved[taken] or rejected
			ApprovalState approvalState;
			// A just-replied memo counts as answered with a null state, which selects the generic
			// replied text below.
			if (aggregation.isJustReplied()) {
				isAnswered = true;
				approvalState = null;
			} else {
				approvalState = request.getApprovalState();
				// Only APPROVED or REJECTED count as answered. Any other state, or null, shows the
				// action buttons.
				if (approvalState == ApprovalState.APPROVED || approvalState == ApprovalState.REJECTED) {
					isAnswered = true;
				}
			}
			
			LinearLayout statusContainer = (LinearLayout) view.findViewById(R.id.memo_vh_statuscontainer);
			statusContainer.setVisibility(View.VISIBLE);
			
			ViewGroup actionsGroup =  (ViewGroup) statusContainer.findViewById(R.id.memo_vh_actiongroup);
			TextView statusLabel =	(TextView) statusContainer.findViewById(R.id.memo_vh_statuslable);
			// The label starts hidden and is shown only in the answered branch.
			statusLabel.setVisibility(View.GONE);
			
			if (isAnswered) {
				actionsGroup.setVisibility(View.GONE);
				statusLabel.setVisibility(View.VISIBLE);
				if (approvalState != null) {
					ApprovalStateStyler.apply(this.resourcesRef.get(), statusLabel, approvalState);
				} else {
					statusLabel.setText(R.string.memo_message_replied); //just reply is true
				}
				
			} else {
				actionsGroup.setVisibility(View.VISIBLE);
				View approveView = view.findViewById(R.id.memo_vh_approve_button);
				View rejectView = view.findViewById(R.id.memo_vh_reject_button);
				// Only the start date is checked, so once the vacation has started both buttons
				// are disabled, even if the end date is still ahead.
				if (Utils.isDateInThePast(request.getStartDate())) {
					rejectView.setEnabled(false);
					approveView.setEnabled(false);
				} else {
					// The lambdas capture this aggregation and request and delegate to
					// onApproveClick and onRejectClick.
					approveView.setOnClickListener(v -> onApproveClick(aggregation, request, v));
					
					rejectView.setOnClickListener(v -> onRejectClick(aggregation, request, v));

					
					// The buttons are re-enabled because an earlier bind of this view may have
					// disabled them.
					rejectView.setEnabled(true);
					approveView.setEnabled(true);
				}
			}
			
		} catch (Exception ex) {
			Log.e(this.logTag, "vacation request content has errors " + aggregation.getMemoInformation().getId(), ex);
		}
	}

	/**
	 * Builds a new holder keyed by the memo id that carries the aggregation and the request, then
	 * reports it with APPROVED as the first argument.
	 */
	private void onApproveClick (final MemoAggregation aggregation, ApprovableVacationRequest request, View v) {
		final MemoContentHolder actionParam = new MemoContentHolder();
		actionParam.setMemoRefId(aggregation.getMemoInformation().getId());
		actionParam.setMemoAggregation(aggregation);
		actionParam.setContent(request);
		actionListener.onAction(ApprovalState.APPROVED, actionParam);

	}
	
	/**
	 * Same as onApproveClick, but reports REJECTED.
	 */
	private void onRejectClick (final MemoAggregation aggregation, ApprovableVacationRequest request, View v) {
		final MemoContentHolder actionParam = new MemoContentHolder();
		actionParam.setMemoRefId(aggregation.getMemoInformation().getId());
		actionParam.setMemoAggregation(aggregation);
		actionParam.setContent(request);
		actionListener.onAction(ApprovalState.REJECTED, actionParam);
	
	}

	/**
	 * Shows all the items of the memo layout, or hides all of them except
	 * the vacation request group and the note.
	 * @param visible true to show all the items
	 */
	private void setGroupVisible(boolean visible, View view) {
		if (visible) {
			// simply set all as visible
			ViewGroup outergroup = (ViewGroup) view.findViewById(R.id.memo_vh_layout_outergroup);
			for (int i =0; i < outergroup.getChildCount(); i++) {
				outergroup.getChildAt(i).setVisibility(View.VISIBLE);
			}
			TextView noteView = (TextView) view.findViewById(R.id.memo_vh_note);
			// The tag keyed by the note's id holds a ColorStateList only after a hidden bind has
			// saved one. Otherwise the current colors are left as they are.
			Object defaultColors = noteView.getTag(R.id.memo_vh_note);
			if (defaultColors instanceof ColorStateList) {
				noteView.setTextColor((ColorStateList) defaultColors);
			}
		} else {
			// keep only the vacation group and same other items
			View vacationGroup = view.findViewById(R.id.memo_vh_content_group);
			TextView noteContent = (TextView) view.findViewById(R.id.memo_vh_note);
			// The original colors are saved only once, so repeated hidden binds never overwrite
			// them with the grey color applied next.
			if (noteContent.getTag(R.id.memo_vh_note) == null) {
				noteContent.setTag(R.id.memo_vh_note, noteContent.getTextColors());
			}
			noteContent.setTextColor(this.resourcesRef.get().getColor(R.color.memo_month_hard_grey_text));
			noteContent.setText(this.resourcesRef.get().getString(R.string.memo_vacation_request_deleted));
			noteContent.setVisibility(View.VISIBLE);
			ViewGroup outergroup = (ViewGroup) view.findViewById(R.id.memo_vh_layout_outergroup);
			for (int i =0; i < outergroup.getChildCount(); i++) {
				View child = outergroup.getChildAt(i);
				// Children are set INVISIBLE rather than GONE, so each keeps its space and the
				// row's height does not change.
				if (!child.equals(vacationGroup) &&  !child.equals(noteContent) ) {
					child.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	public void bindItem(View view, final MemoAggregation aggregation,final Boolean isJustAsked) {
		try {

			if (view == null) {
				return;
			}
	
			if (aggregation == null || aggregation.getMemoInformation() == null
					|| aggregation.getMemoInformation().getId() < 1) {
				return;
			}
			
			// if not a vacation request then exit
			if (aggregation.getMemoInformation().getMemoInformationType() != MemoInformationType.REQUEST_VACATION) {
				return;
			}
			
			// 1. find out if the content of this vacation request is available
			boolean found = false;
			// setGroupVisible(true) runs before bindVacationRequest, so children hidden by an
			// earlier not-found bind reappear and the note color is restored before the request
			// fields are filled. The first holder matching the memo id wins, and its content must
			// be an ApprovableVacationRequest.
			for (MemoContentHolder mch : this.listRef.get()) {
				if (mch.getMemoRefId() == aggregation.getMemoInformation().getId()) {
					found = true;
					setGroupVisible(found, view);
					bindVacationRequest(view, aggregation, (ApprovableVacationRequest) mch.getContent());
					break;
				}
			}
			
			// 2. manage other grouped elements BACKGROUND
			setupActions(view, this.listener, aggregation);
			
			// 3. finally, if the vacation group is not needed, hide all the layout, except the vacation group
			// so that the layout will preserve only its own height.
			if (!found) {
				// Reached when no holder matched, which includes an empty list.
				setGroupVisible(found, view);
			}
			
		} catch (Exception ex) {
			// Any exception after the checks above is logged with the memo id instead of
			// propagating.
			Log.e(this.logTag, "Exception while processing element " + aggregation.getMemoInformation().getId(), ex);
		}
	}

}
