/*
 * Renders a special-event availability memo into a list item. bindSpecialEvent drops null, id
 * below 1 or non-AVAILABILITIES_SE memos. It fills the view from the first content holder whose
 * memoRefId matches and leaves the item untouched when none matches. The fill sets the unread dot,
 * author, event date, start and end hours, note and an action area. Accept and reject buttons
 * appear only for events that are undecided and not just replied to, and they are enabled only
 * when the event date is not past. Otherwise a status label shows the final state or the
 * just-replied text.
 */
package app.memo.view;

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
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.availability.SpecialEvent;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.util.Utils;

public class MemoSpecialEventBinder extends AbstractItemBinder {
	private final String tag = getClass().getName();

	/**
	 * Resources held weakly and read back with get() when a status label is styled.
	 */
	private WeakReference resourcesRef;
	/**
	 * Raw list of MemoContentHolder entries, stored as the caller passed it and searched by memo
	 * id on every bind.
	 */
	private List memos;
	private final String employeeCode;
	private final MemoActionListener listener3;
	private final DateFormat dateFormat;

	public MemoSpecialEventBinder(Resources resources, MemoActionListener listener,
							   String employeeCode,
							   List memos) {
		// Locale for weekday and month names, falling back to the JVM default when the
		// configuration has none.
		Locale locale = resources.getConfiguration().locale;

		if (locale == null) {
			locale = Locale.getDefault();
		}

		this.resourcesRef = new WeakReference<>(resources);
		this.memos = memos;
		this.employeeCode = employeeCode;
		this.listener3 = listener;
		this.dateFormat = new SimpleDateFormat("EEE d MMM yyyy", locale);
	}

	@Override
	public void bindWithFlag(View view, Object memoA, Boolean detail) {
		this.bindSpecialEvent(view, (MemoAggregation) memoA, detail);
	}

	/**
	 * Any exception is caught and logged with the memo id, leaving the fields set so far in place.
	 */
	protected void fillSpecialEvent(View view, final MemoAggregation aggregation, final SpecialEvent event) {
		try {
			int isUnreadVisible = Utils.isMessageNewForEmployee(aggregation, employeeCode) ? View.VISIBLE : View.GONE;
			View dotUnread = view.findViewById(R.id.memo_unread_content);
			dotUnread.setVisibility(isUnreadVisible);

			TextView author = view.findViewById(R.id.spe_auth_txt);
			String emplFullName = aggregation.getMemoInformation().getFromEmployeFullName();
			author.setText(emplFullName != null ? emplFullName : "");

			TextView dateDispo = view.findViewById(R.id.spe_date_txt);
			// Formatting errors, such as a missing date, show "--".
			try {
				dateDispo.setText(dateFormat.format(event.getEventDate()));
			} catch (Exception e) {
				dateDispo.setText("--");
			}

			TextView dispoHStart = view.findViewById(R.id.spe_start_hour_txt);
			dispoHStart.setText(formatTime(view, event.getStartHour()));

			TextView dispoHEnd = view.findViewById(R.id.spe_end_hour_txt);
			dispoHEnd.setText(formatTime(view, event.getEndHour()));

			TextView note = view.findViewById(R.id.spe_Note_txt);
			note.setText(event.getNote() != null ? event.getNote() : "");

			LinearLayout actionLayout = view.findViewById(R.id.dispo_actions);
			actionLayout.setVisibility(View.VISIBLE);
			ViewGroup layoutActionStatus = actionLayout.findViewById(R.id.dispo_status_status);
			TextView memoActionStatus = actionLayout.findViewById(R.id.dispo_action_status);
			// Hidden by default; only the branch without buttons shows it.
			memoActionStatus.setVisibility(View.GONE);
			// A null state counts as undecided here, so buttons are shown for it.
			if (!aggregation.isJustReplied() && ApprovalState.APPROVED != event.getState()
					&& ApprovalState.REJECTED != event.getState()) {
				layoutActionStatus.setVisibility(View.VISIBLE);

				View btnAccept = view.findViewById(R.id.dispo_status_accept);
				View reject = view.findViewById(R.id.dispo_status_reject);
				// Past events keep both buttons visible but disabled, so the decision can no
				// longer be sent.
				if (Utils.isDateInThePast(event.getEventDate())) {
					reject.setEnabled(false);
					btnAccept.setEnabled(false);
				} else {
					reject.setEnabled(true);
					btnAccept.setEnabled(true);
					// Each click sends a new holder carrying the memo id, the aggregation and this
					// event, together with the chosen state, to listener3.
					btnAccept.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MemoContentHolder holder = new MemoContentHolder();
							holder.setMemoRefId(aggregation.getMemoInformation().getId());
							holder.setMemoAggregation(aggregation);
							holder.setContent(event);
							listener3.onAction(ApprovalState.APPROVED, holder);
						}
					});

					reject.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MemoContentHolder holder = new MemoContentHolder();
							holder.setMemoRefId(aggregation.getMemoInformation().getId());
							holder.setMemoAggregation(aggregation);
							holder.setContent(event);
							listener3.onAction(ApprovalState.REJECTED, holder);
						}
					});
				}
			} else {
				layoutActionStatus.setVisibility(View.GONE);
				memoActionStatus.setVisibility(View.VISIBLE);
				// A final state is styled by ApprovalStateStyler; any other state reaches this
				// branch only through a just-sent reply.
				if (ApprovalState.APPROVED == event.getState() || ApprovalState.REJECTED == event.getState()) {

					ApprovalStateStyler.styleStatus((Resources) resourcesRef.get(), memoActionStatus, event.getState());
				} else {
					memoActionStatus.setText(R.string.memo_action_just_replied);
				}
			}
		} catch (Exception e) {
			Log.e(this.tag, "dispo event has errors " + aggregation.getMemoInformation().getId(), e);
		}
	}

	/**
	 * Returns silently for a null view or aggregation, missing memo information, an id below 1, or
	 * another memo type.
	 */
	public void bindSpecialEvent(View view, MemoAggregation aggregation, Boolean detailed) {
		try {
			if (view == null || aggregation == null
					|| aggregation.getMemoInformation() == null || aggregation.getMemoInformation().getId() < 1) {
				return;
			}
			if(aggregation.getMemoInformation().getMemoInformationType() != MemoInformationType.AVAILABILITIES_SE) {
				return;
			}
			// Stops at the first holder with a matching id; without a match, the item's fields
			// keep whatever they showed before this bind.
			for (MemoContentHolder holder : (List<MemoContentHolder>) this.memos) {
				if (holder.getMemoRefId() == aggregation.getMemoInformation().getId()) {
					fillSpecialEvent(view, aggregation, (SpecialEvent) holder.getContent());
					break;
				}
			}
			// Called whether or not content was found.
			this.setupActions(view, listener, aggregation);
		} catch (Exception e) {
			Log.e(this.tag, "Exception while processing element " + aggregation.getMemoInformation().getId(), e);
		}
	}
}
