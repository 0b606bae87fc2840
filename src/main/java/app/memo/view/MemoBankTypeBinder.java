/*
 * Binds one bank-type request memo into a list row view. bindWithFlag casts the element and calls
 * bindItem, which skips null views, missing memo information, ids below 1 and other memo types. It
 * then looks up the matching content holder by memo id in the weakly held list and passes its
 * request to bindBankTypeRequest. That method fills the new flag, sender name, bank type, date,
 * duration and note, and shows either a status label or the approve and reject buttons. Each
 * button click builds a MemoContentHolder and sends it to the action listener, with APPROVED or
 * REJECTED as the first argument. Exceptions raised while binding are caught and logged.
 */
package app.memo.view;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.bean.memo.MemosWrapperPacket;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class MemoBankTypeBinder extends AbstractItemBinder {

	/**
	 * Receives the approve or reject decision together with a MemoContentHolder built at click
	 * time.
	 */
	private final MemoActionListener actionListener;
	private final String employeeCode;
	private WeakReference<Resources> resourcesRef; // referred so it can be discarded by GC at will and avoid mem leaks
	private WeakReference<List<MemoContentHolder>> listRef; // referred so it can be discarded by GC at will and avoid mem leaks

	/**
	 * Formats dates as short weekday, day number, short month and four-digit year, in the locale
	 * chosen by the constructor.
	 */
	private final DateFormat dateFormat;
	
	private final String logTag = this.getClass().getName();

	public MemoBankTypeBinder(final Resources resources,
			final MemoActionListener actionListener, 
			final String employeeCode,
			final MemosWrapperPacket packet, final List<MemoContentHolder> list) {
		// The locale comes from the resources configuration and falls back to the JVM default when
		// it is null, so formatted dates follow the UI language.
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
		// The element must be a MemoAggregation. This cast sits outside bindItem's try block, so
		// any other type throws a ClassCastException to the caller.
		MemoAggregation model = (MemoAggregation) element;
		bindItem(view, model,isJustAsked);
	}
	
	private void bindBankTypeRequest(View view, final MemoAggregation aggregation, 
			ApprovableBankTypeRequest request) {
		try {
			
			// the top left -flag, new or old
			View flagnewView = view.findViewById(R.id.memo_flagnew);
			// The flag is set in both directions, so a view bound earlier never keeps a stale
			// "new" marker.
			if (Utils.isMessageNewForEmployee(aggregation, employeeCode)) {
				flagnewView.setVisibility(View.VISIBLE);
			} else {
				flagnewView.setVisibility(View.GONE);
			}
			
			// the employee full name
			TextView fromEmployeeNameLabel = (TextView) view.findViewById(R.id.memo_bt_fromnamelabel);
			String name = aggregation.getMemoInformation().getFromEmployeFullName();
			if (name == null) name = "";
			fromEmployeeNameLabel.setText(name);
			
			// the type
			TextView bankTypeLabel = (TextView) view.findViewById(R.id.memo_vh_banktype);
			// Each field has its own try block, so one missing value, such as a null bank type,
			// blanks only that label and the rest of the row still binds.
			try {
				bankTypeLabel.setText(request.getBankType().getName());
			} catch (Exception ex) {
				bankTypeLabel.setText("");
			}

			// the short date content
			TextView shortEventDateContent = (TextView) view.findViewById(R.id.memo_vh_dateshort);
			try {
				String sEventDate = this.dateFormat.format(request.getRefDate());
				shortEventDateContent.setText(sEventDate);
			} catch (Exception ex) {
				shortEventDateContent.setText("");
			}

			// the duration content
			TextView durationContent = (TextView) view.findViewById(R.id.memo_vh_duration);
			try {
				// The request's minute count is shown as an hours-and-minutes string.
				String sduration = Utils.getHHmmStringFromMinutes(request.getValueInMinutes());
				durationContent.setText(sduration);
			} catch (Exception ex) {
				durationContent.setText("");
			}

			// the note from the requester
			TextView noteContent = (TextView) view.findViewById(R.id.memo_bt_note);
			// A null or empty requester note hides the note view instead of showing blank space.
			if (request.getRequesterNote() == null ||  StringUtil.isEmpty(request.getRequesterNote()) ) {
				noteContent.setVisibility(View.GONE);
			} else {
				noteContent.setText(request.getRequesterNote());
				noteContent.setVisibility(View.VISIBLE);
			}

			// The just-replied case counts as answered with a null state, which later selects the
			// generic replied text instead of a styled state.
			boolean isAnswered = false; // TODO may be unanswered or, approved[taken] or rejected
			ApprovalState approvalState;
			if (aggregation.isJustReplied()) {
				isAnswered = true;
				approvalState = null;
			} else {
				approvalState = request.getApprovalState();
				// Only APPROVED or REJECTED count as answered, so any other state, including null,
				// still shows the buttons.
				if (approvalState == ApprovalState.APPROVED || approvalState == ApprovalState.REJECTED) {
					isAnswered = true;
				}
			}
			
			LinearLayout statusContainer = (LinearLayout) view.findViewById(R.id.memo_bt_statuscontainer);
			statusContainer.setVisibility(View.VISIBLE);
			
			ViewGroup actionsGroup =  (ViewGroup) statusContainer.findViewById(R.id.memo_bt_actiongroup);
			TextView statusLabel =	(TextView) statusContainer.findViewById(R.id.memo_bt_statuslabel);
			// The label starts hidden and is shown again only in the answered branch.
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
				View approveView = view.findViewById(R.id.memo_bt_approve_button);
				View rejectView = view.findViewById(R.id.memo_bt_reject_button);
				// When the reference date is in the past, both buttons are disabled and no
				// decision can be sent.
				if (Utils.isDateInThePast(request.getRefDate())) {
					rejectView.setEnabled(false);
					approveView.setEnabled(false);
				} else {
					// The listener captures this aggregation and request. Each click builds a
					// fresh holder keyed by the memo id.
					approveView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							final MemoContentHolder actionParam = new MemoContentHolder();
							actionParam.setMemoRefId(aggregation.getMemoInformation().getId());
							actionParam.setMemoAggregation(aggregation);
							actionParam.setContent(request);
							actionListener.onAction(ApprovalState.APPROVED, actionParam);
						}
					});
	
					rejectView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							final MemoContentHolder actionParam = new MemoContentHolder();
							actionParam.setMemoRefId(aggregation.getMemoInformation().getId());
							actionParam.setMemoAggregation(aggregation);
							actionParam.setContent(request);
							actionListener.onAction(ApprovalState.REJECTED, actionParam);
						}
					});
					// The buttons are re-enabled explicitly because an earlier bind of the same
					// view may have disabled them.
					rejectView.setEnabled(true);
					approveView.setEnabled(true);
				}
			}
			
		} catch (Exception ex) {
			// The memo id is included in the log message so the failing row can be identified.
			Log.e(this.logTag, "vacation request content has errors " + aggregation.getMemoInformation().getId(), ex);
		}
	}

	public void bindItem(View view, final MemoAggregation aggregation,final Boolean isJustAsked) {
		try {

			if (view == null) {
				return;
			}
	
			// Rows without memo information, or with an id below 1, leave the view untouched.
			if (aggregation == null || aggregation.getMemoInformation() == null || aggregation.getMemoInformation().getId() < 1) {
				return;
			}
			
			// if not a bank type request then exit
			if (aggregation.getMemoInformation().getMemoInformationType() != MemoInformationType.REQUEST_BANK_TYPE) {
				return;
			}
			
			List<MemoContentHolder> list = listRef.get();
			// Only the first holder whose memoRefId equals the memo id is used, and its content
			// must be an ApprovableBankTypeRequest. If no holder matches, the request fields keep
			// whatever they showed before.
			for (MemoContentHolder holder : list) {
				if (holder.getMemoRefId() == aggregation.getMemoInformation().getId()) {
					bindBankTypeRequest(view, aggregation, (ApprovableBankTypeRequest) holder.getContent());
					break;
				}
			}

			// the BACKGROUND
			setupActions(view, this.listener, aggregation);
			
		} catch (Exception ex) {
			Log.e(this.logTag, "Exception while processing element " + aggregation.getMemoInformation().getId(), ex);
		}
	}

}
