package app.memo.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * Binds a work shift memo row. The owner of the shift sees its status and can click through to the
 * shift listener. Other employees see a reply button or the date they already replied.
 */
public class MemoWorkShiftBinder extends AbstractItemBinder {

	private final String logTag = this.getClass().getName();
	
	private MemosWrapperPacket packet = null;
	private WeakReference<Resources> resourcesRef; // referred so it can be discarded by GC at will and avoid mem leaks
	/**
	 * Held by a strong reference, so the list lives as long as this binder.
	 */
	private List<MemoContentHolder> shiftList;
	
	private final String employeeCode;
	private final DateFormat dateFormat;
	private final MemoActionListener shiftListener;
	/**
	 * replyListener is the constructor's first listener, and shiftListener is its second.
	 */
	private final MemoActionListener replyListener;

	public MemoWorkShiftBinder(final Resources resources,
			MemoActionListener listener,
			MemoActionListener shiftListener,
			final String employeeCode, 
			final MemosWrapperPacket packet,
			final List<MemoContentHolder> shiftList) {
		
		// The formatter follows the resources locale and falls back to the JVM default when the
		// configuration has none.
		Locale locale = resources.getConfiguration().locale;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		this.resourcesRef = new WeakReference<Resources>(resources);
		this.packet = packet;
		this.shiftList = shiftList;
		this.employeeCode = employeeCode;
		this.replyListener = listener;
		this.shiftListener = shiftListener;
		this.dateFormat = new SimpleDateFormat("EEE d MMM yyyy", locale);// TODO use preferences and localization
	}

	@Override
	public void bindWithFlag(View view, 
			Object model, final Boolean isJustAsked) {
		// The model must be a MemoAggregation. Anything else throws ClassCastException here.
		MemoAggregation memoInfoInnerJoinRComplex  = (MemoAggregation) model;
		
		bindItem(view, memoInfoInnerJoinRComplex, isJustAsked);
	}

	private void onShiftClick (final MemoAggregation aggregation, MemoContentWorkShift wsi, View v) {
		// The shift listener gets the aggregation and the shift content. The clicked view is not
		// passed on.
		this.shiftListener.onAction(aggregation, wsi);
	}

	/**
	 * Shows all the items of the memo layout, or hides all of them except
	 * the workshift group and the other items label.
	 * @param visible true to show all the items
	 */
	private void setOtherItemsVisible(boolean visible, View view) {
		// Looked up in both branches. It is hidden when everything is shown and made visible when
		// the row collapses.
		TextView otherItemsLabel = (TextView) view.findViewById(R.id.memo_vh_other_items);
		if (visible) {
			// simply set all as visible
			ViewGroup outergroup = (ViewGroup) view.findViewById(R.id.memo_vh_layout_outergroup);
			for (int i =0; i < outergroup.getChildCount(); i++) {
				outergroup.getChildAt(i).setVisibility(View.VISIBLE);
			}
			otherItemsLabel.setVisibility(View.GONE);
		} else {
			// keep only the ws group and same other items
			View shiftGroup = view.findViewById(R.id.memo_vh_content_group);
			// If the weak reference has been cleared, this throws, and the caller's catch logs it.
			otherItemsLabel.setTextColor(this.resourcesRef.get().getColor(R.color.memo_month_hard_grey_text));
			otherItemsLabel.setVisibility(View.VISIBLE);
			ViewGroup outergroup = (ViewGroup) view.findViewById(R.id.memo_vh_layout_outergroup);
			for (int i =0; i < outergroup.getChildCount(); i++) {
				View child = outergroup.getChildAt(i);
				if (!child.equals(shiftGroup) &&  !child.equals(otherItemsLabel) ) {
					// Children are set INVISIBLE rather than GONE, so they keep their space and
					// the row height stays the same.
					child.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Step 7 resets the dynamic containers to GONE, and only then does bindOwnShift or
	 * bindOtherShift show the ones that apply.
	 */
	protected void bindWorkShift(View view, 
			final MemoAggregation aggregation, MemoContentWorkShift wsi) {

		try {
			// 0. the top left -flag, new or old
			View flagnewView = view.findViewById(R.id.memo_flagnew);
			if (Utils.isMessageNewForEmployee(aggregation, employeeCode)) {
				flagnewView.setVisibility(View.VISIBLE);
			} else {
				flagnewView.setVisibility(View.GONE);
			}
			
			// 1. the big beautiful JOB label
			TextView jobContent = (TextView) view.findViewById(R.id.memo_vh_jobtext);
			jobContent.setText(wsi.getJobLabel());

			
			// 2. the UNIT
			TextView unitContent = (TextView) view.findViewById(R.id.memo_vh_unitcontent);
			// An empty unit label hides the view entirely rather than leaving a blank line.
			if (StringUtil.isEmpty(wsi.getUnitLabel())) {
				unitContent.setVisibility(View.GONE);
			} else {
				unitContent.setVisibility(View.VISIBLE);
				unitContent.setText(wsi.getUnitLabel());
			}
	
			// 3. the beautiful DATE content
			TextView beatifulDateContent = (TextView) view.findViewById(R.id.memo_ws_datecontent);
			try {
				String sEventDate = this.dateFormat.format(wsi.getEventDate());
				beatifulDateContent.setText(sEventDate);
			} catch (Exception ex) {
				beatifulDateContent.setText("--");
			}
	
			// 4. START hour
			TextView startTimeContent = (TextView) view.findViewById(R.id.memo_vh_starttime); 
			String startTimeStr = formatTime(view, wsi.getStartHour()); 
			startTimeContent.setText(startTimeStr);
			
			// 5. END hour
			TextView endTimeContent = (TextView) view.findViewById(R.id.memo_vh_endtime);
			String endTimeStr = formatTime(view, wsi.getEndHour()); 
			endTimeContent.setText(endTimeStr);
			
			// 6. NOTE
			TextView noteContent = (TextView) view.findViewById(R.id.memo_ws_note);
			noteContent.setText(wsi.getNote() == null ? "" : wsi.getNote());
			
			// 7. default set GONE all dynamic layouts from last binding.
			LinearLayout nameContainer = (LinearLayout) view.findViewById(R.id.memo_vh_names_holder);
			nameContainer.setVisibility(View.GONE);
			LinearLayout statusContainer = (LinearLayout) view.findViewById(R.id.memo_ws_statuscontainer);
			statusContainer.setVisibility(View.GONE);
			LinearLayout otherActionContainer = (LinearLayout) view.findViewById(R.id.memo_vh_other_action);
			otherActionContainer.setVisibility(View.GONE);

			// 8. setup the flag to identify the ws master ( that who shares it )
			View wsOwner = view.findViewById(R.id.mem_vh_master_flag);
			// Ownership means employeeCode equals the provider's code. A null employeeCode throws
			// here, and the row is only logged.
			if (this.employeeCode.equals(wsi.getProviderEmployeeCode())) {
				wsOwner.setVisibility(View.VISIBLE);
				bindOwnShift(view, aggregation, wsi);
			} else {
				wsOwner.setVisibility(View.GONE);
				bindOtherShift(view, aggregation, wsi);
			}
		} catch (Exception ex) {
			Log.e(this.logTag, "workshift content has errors " + aggregation.getMemoInformation().getId(), ex);
		}
	}

	protected void bindOwnShift(final View view, 
			final MemoAggregation aggregation, 
			final MemoContentWorkShift wsi) {
		// 9.setup the available and candidate layouts
		TextView availableLabel = (TextView) view.findViewById(R.id.memo_vh_available_label);
		availableLabel.setText(R.string.memo_ws_available_to);
		
		LinearLayout availableNameContainer = (LinearLayout) view.findViewById(R.id.memo_vh_names_holder);
		// Cleared before adding, so rebinding a reused row does not pile up name views.
		availableNameContainer.removeAllViewsInLayout();

		// PUT THE DEFAULT ONES
		Context context = availableNameContainer.getContext();
		TextView one = new TextView(context);
		// Only the memo sender's full name is listed.
		one.setText(aggregation.getMemoInformation().getFromEmployeFullName());
		availableNameContainer.addView(one);
		
		// finally
		availableNameContainer.setVisibility(View.VISIBLE);
		
		LinearLayout statusContainer = (LinearLayout) view.findViewById(R.id.memo_ws_statuscontainer);
		statusContainer.setVisibility(View.VISIBLE);
		TextView statusLabel =	(TextView) statusContainer.findViewById(R.id.memo_ws_statuslabel);
		ApprovalState approvalState = wsi.getApprovalState();

		// A just-replied memo takes precedence over the stored state, and a null state is shown as
		// WAITING_APPROVAL.
		if (aggregation.isJustReplied()) {
			statusLabel.setText(R.string.memo_message_replied);
		} else if (approvalState == null) {
			ApprovalStateStyler.apply(this.resourcesRef.get(), statusLabel, ApprovalState.WAITING_APPROVAL);
		} else {
			ApprovalStateStyler.apply(this.resourcesRef.get(), statusLabel, approvalState);
		}
		// For the owner, the whole row opens the shift through the shift listener.
		view.setOnClickListener(v -> onShiftClick(aggregation, wsi, v));
	}
	
	protected void bindOtherShift(final View view, final MemoAggregation aggregation, 
			final MemoContentWorkShift wsi) {
		// 4. setup the action button
		TextView availableLabel = (TextView) view.findViewById(R.id.memo_vh_available_label);
		availableLabel.setText(R.string.memo_ws_available_from);
		
		LinearLayout shiftDetailsContainer = (LinearLayout) view.findViewById(R.id.memo_vh_other_action);
		shiftDetailsContainer.setVisibility(View.VISIBLE);
		
		// retrieve elements
		
		TextView existingSentStatus = (TextView) view.findViewById(R.id.memo_vh_existing_sent_status);
		// Hidden by default and shown only when a reply is known.
		existingSentStatus.setVisibility(View.GONE);
		
		boolean answered = false;
		
		if (aggregation.isJustReplied()) { 
			existingSentStatus.setText(R.string.memo_message_replied);
			answered = true;
		} else {
			// if there are sent then emphasize the send date and setup the correct message
			for (MemoAggregation out : this.packet.getSentByEmployee()) {
				// Needs a non-null packet, or this throws and bindWorkShift logs it.
				if (out.getMemoInformation().getReplyId() == aggregation.getMemoInformation().getId()) {
					if (this.employeeCode.equals(out.getMemoInformation().getFromEmployeCode())) {
						String message = view.getContext().getString(R.string.memo_ws_sent_on);
						// The resource text and the date are joined with nothing between them, so
						// any separator must be in the string resource.
						String msgWitrgDate = message + this.dateFormat.format(out.getMemoInformation().getCreatedDate());
						existingSentStatus.setText(msgWitrgDate);
						answered = true;
						break;
					}
				}
			}
		}
		
		Button replyAction = (Button) view.findViewById(R.id.memo_vh_reply_button);
		// Re-enabled on every bind, so a button disabled for a past date on a reused row does not
		// stay disabled.
		replyAction.setEnabled(true);

		if (answered) {
			// set the existing status visible
			existingSentStatus.setVisibility(View.VISIBLE);
			// remove the button
			replyAction.setVisibility(View.GONE);
		} else {
			//setup the click action
			replyAction.setVisibility(View.VISIBLE);
			// An event date in the past disables the reply. A listener from an earlier binding
			// stays attached but gets no clicks.
			if (Utils.isDateInThePast(wsi.getEventDate())) {
				// disabled: too late to reply
				replyAction.setEnabled(false);
			} else {
				// enabled: still possible to reply
				replyAction.setEnabled(true);
				replyAction.setVisibility(View.VISIBLE);
				replyAction.setOnClickListener(new OnClickListener(){
	
					@Override
					public void onClick(View v) {
						// The reply listener receives the memo id, not the aggregation, as its
						// first argument.
						replyListener.onAction(aggregation.getMemoInformation().getId(), wsi);						
					}
					
				});
			}
		}
	}

	/**
	 * Only rows with a positive memo id and type WORK_SHIFT are bound. Any other row returns
	 * without touching the view.
	 */
	public void bindItem(View view, 
			final MemoAggregation aggregation, final Boolean isJustAsked) {
		try {

			if (view == null) {
				return;
			}
	
			if (aggregation == null ||  aggregation.getMemoInformation() == null
					|| aggregation.getMemoInformation().getId() < 1) {
				return;
			}
			
			// if not a work shift then exit
			if (aggregation.getMemoInformation().getMemoInformationType() != MemoInformationType.WORK_SHIFT) {
				return;
			}
			
			// 1. find out if the content of this work shift is available
			boolean found = false;
			// A null shift list throws here, and the catch below logs it.
			for (MemoContentHolder mch : this.shiftList) {
				if (mch.getMemoRefId() == aggregation.getMemoInformation().getId()) {
					found = true;
					// Restore every child first, since a reused row may have been collapsed
					// earlier.
					setOtherItemsVisible(found, view);
					bindWorkShift(view, aggregation, (MemoContentWorkShift) mch.getContent());
					break;
				}
			}

			// 2. manage other grouped elements BACKGROUND
			setupActions(view, this.listener, aggregation);

			// 3. finally, if the ws group is not needed, hide all the layout, except the ws group
			// so that the layout will preserve only its own height.
			if (!found) {
				setOtherItemsVisible(found, view);
			}
			
		} catch (Exception ex) {
			Log.e(this.logTag, "Exception while processing element " + aggregation.getMemoInformation().getId(), ex);
		}
	}

}
