/*
 * Shows the employee's memos grouped by type and lets the user read, answer, approve and delete
 * them. onCreate shows the type list section and loadMemos fetches the memos packet;
 * MemoGrouper.groupByType splits received and sent memos by type while filling unseenByType, and
 * showTypeList binds the sorted types. Choosing PLAIN lists thread roots, highest id first, from
 * the packet already held; any other type requests that type's content (loadContentForType),
 * stores it in contentHolders and rebuilds the list through refreshList and showTypeMessages, with
 * binders whose callbacks send approvals, shift applications or deletions. Server calls run on
 * one-shot executors and return through runOnUiThread, with lock shared by grouping, rebuilds and
 * the unseen scan.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import app.memo.view.AbstractItemBinder;
import app.memo.view.MemoActionListener;
import app.memo.view.MemoBankTypeBinder;
import app.memo.view.MemoTextBinder;
import app.memo.view.MemoVacationBinder;
import app.memo.view.MemoWorkShiftBinder;
import app.memo.view.MemoPeriodicAvailabilityBinder;
import app.memo.view.MemoSpecialEventBinder;
import app.memo.view.WorkShiftMemoBinder;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.MemoGrouper;
import app.ui2.MenuItemType;
import app.ui2.ViewBinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.memo.ApprovalStateDecision;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoContentWorkShift;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;
import net.lanmenex.common.bean.memo.MemoEmployeeStatusType;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.bean.memo.MemosWrapperPacket;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.Utils;

/**
 * <pre>
 * the main memo activity that shows the user received memos  and also a new message button that takes the user
 * to a screen  to send a new memo
 * </pre>
 *
 */
public class MemoMessagesActivity extends MemosActivity {

	/**
	 * Runtime class name, so a subclass logs under its own name.
	 */
	final String logTag = this.getClass().getName();
	/**
	 * Assigned in onCreate before the first load; grouping, unseen checks and the binders all
	 * compare memo states against this code.
	 */
	String employeeCode = null;
	/** the memos packet where all the data came from */
	MemosWrapperPacket memosPacket = null;
	/** the unseen memos grouped by type */
	final Map  unseenByType = new HashMap();
	/**
	 * Set only when a seen-status update is sent. onBackPressed and onOptionsItemSelected reload
	 * the memos on return to the type list only while it is true, and nothing in this class resets
	 * it to false.
	 */
	private AtomicBoolean refreshPending = new AtomicBoolean(false);
	/**
	 * Passed to MemoGrouper.groupByType, and held by showTypeMessages during a rebuild and by the
	 * unseen scan in scheduleStatusUpdate.
	 */
	final Object lock  = new Object();
	/** the list of all content holders  for  the current memo type */
	private List contentHolders;
	// the type of info the user wants to see
	MemoInformationType selectedType;

	
	/**
	 * Each call returns a new MemoDeleteHandler bound to this activity; all six build*Rule methods
	 * attach one as their binder's listener.
	 */
	protected MemoActionListener createDeleteCallback() {
		return new MemoDeleteHandler(this);
	}
		
	
	/**
	 * The approval listener expects data to be an ApprovalState and extra a MemoContentHolder, and
	 * forwards both to sendDispoReaction as AVAILABILITIES_PERIODIC. contentHolders is passed as
	 * the reference held at build time, so after new content loads the binder must be rebuilt,
	 * which showTypeMessages does on every refresh.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private AbstractItemBinder buildPeriodicAvailabilityRule() {

		MemoActionListener approvalListener = new MemoActionListener() {
			@Override
			public void onAction(Object data, Serializable extra) {
				sendReaction((ApprovalState) data, (MemoContentHolder) extra);
			}

			public void sendReaction(ApprovalState state, MemoContentHolder data) {
				sendDispoReaction(state, MemoInformationType.AVAILABILITIES_PERIODIC, data);
			}
		};

		AbstractItemBinder rule =new MemoPeriodicAvailabilityBinder(getResources(),approvalListener, this.employeeCode, this.contentHolders);
		rule.setListener(createDeleteCallback());
		return rule;
		
	}

	/**
	 * Same wiring as the periodic rule, but reactions are sent as AVAILABILITIES_SE.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private AbstractItemBinder buildSpecialEventRule() {

		MemoActionListener approvalListener = new MemoActionListener() {
			@Override
			public void onAction(Object data, Serializable extra) {
				sendReaction((ApprovalState) data, (MemoContentHolder) extra);
			}

			public void sendReaction(ApprovalState state, MemoContentHolder data) {
				sendDispoReaction(state, MemoInformationType.AVAILABILITIES_SE, data);
			}
		};

		AbstractItemBinder rule =new MemoSpecialEventBinder(getResources(),approvalListener, this.employeeCode, this.contentHolders);
		rule.setListener(createDeleteCallback());
		return rule;
		
	}

	/**
	 * Approvals go to sendBankTypeReaction; unlike the availability rules, this binder also
	 * receives memosPacket.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private AbstractItemBinder buildBankTypeRule() {
		MemoActionListener approvalListener = new MemoActionListener() {
			@Override
			public void onAction(Object data, Serializable extra) {
				sendReaction((ApprovalState) data, (MemoContentHolder) extra);
			}

			public void sendReaction(ApprovalState state, MemoContentHolder data) {
				sendBankTypeReaction(state, data);
			}
		};

		AbstractItemBinder rule = new MemoBankTypeBinder(getResources(), approvalListener, this.employeeCode, this.memosPacket, this.contentHolders);
		rule.setListener(createDeleteCallback());
		return rule;
		
	}

	/**
	 * Row binder for the type list; each row's data item is one MemoInformationType from
	 * sortTypes.
	 */
	private ViewBinder  buildTypeHeaderBinder() {

		return (view, data) -> {
			MemoInformationType type = (MemoInformationType) data;
			bindTypeHeader(view, type);
		};

	}

	/**
	 * Approvals go to sendVacationReaction, which may answer with a decision dialog instead of a
	 * plain confirmation.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private AbstractItemBinder buildVacationRule() {

		MemoActionListener approvalListener = new MemoActionListener() {

			@Override
			public void onAction(Object data, Serializable extra) {
				sendReaction((ApprovalState) data, (MemoContentHolder) extra);
			}

			public void sendReaction(ApprovalState state, MemoContentHolder data) {
				sendVacationReaction(state, data);
			}
		};

		AbstractItemBinder rule = new MemoVacationBinder(getResources(),approvalListener, this.employeeCode, this.memosPacket, this.contentHolders);
		rule.setListener(createDeleteCallback());
		return rule;
		
	}

	/**
	 * The reply listener expects data to be the memo id as a Long and extra the shift content; a
	 * null id throws NullPointerException when unboxed for applyWorkShift. Detail clicks open the
	 * shift screen, whose result is handled by onWorkShiftResult.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private AbstractItemBinder buildWorkShiftRule() {
		MemoActionListener replyCallback = new MemoActionListener() {

			@Override
			public void onAction(Object data, Serializable extra) {
				submit((Long) data, (MemoContentWorkShift) extra);
			}

			public void submit(Long memoId, MemoContentWorkShift data) {
				applyWorkShift(memoId, data);
			}
		};
		MemoActionListener detailsCallback = (data, related)-> {
				openWorkShiftDetails((MemoAggregation) data, (MemoContentWorkShift) related);
		};

		AbstractItemBinder rule = new MemoWorkShiftBinder(getResources(),replyCallback,detailsCallback, this.employeeCode, this.memosPacket, this.contentHolders);
		rule.setListener(createDeleteCallback());
		return rule;
		
	}

	
	/**
	 * Same wiring as the work shift rule, but replies go to applyShiftExchange and the row binder
	 * is WorkShiftMemoBinder.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private AbstractItemBinder buildShiftExchangeRule() {
		
		MemoActionListener replyCallback = new MemoActionListener() {

			@Override
			public void onAction(Object data, Serializable extra) {
				submit((Long) data, (MemoContentWorkShift) extra);
			}

			public void submit(Long memoId, MemoContentWorkShift data) {
				applyShiftExchange(memoId, data);
			}
		};
		
		MemoActionListener detailsCallback = (data, related)-> {
			openShiftDetailsView( (MemoAggregation) data, (MemoContentWorkShift) related);
		};

		AbstractItemBinder rule  = new WorkShiftMemoBinder(getResources(),replyCallback,detailsCallback, this.employeeCode, this.memosPacket, this.contentHolders);
		rule.setListener(createDeleteCallback());
		return rule;
	}

	
	/**
	 * Copies the keys into a new list and sorts it ascending by the rank below, giving PLAIN,
	 * WORK_SHIFT, WORK_SHIFT_EXCHANGE, AVAILABILITIES_PERIODIC, AVAILABILITIES_SE,
	 * REQUEST_VACATION, REQUEST_BANK_TYPE. Every key must be a non-null MemoInformationType, or
	 * the cast or the switch throws.
	 */
	private List sortTypes(Collection typeCollection) {
		List types = new ArrayList(typeCollection);
		Collections.sort(types, new Comparator() {

			private int typeOrder(MemoInformationType  type) {
				// the higher the number the lower the position
				switch (type) {
					case WORK_SHIFT_EXCHANGE: return 3;
					case WORK_SHIFT: return 2;
					case PLAIN: return 1;
					case AVAILABILITIES_PERIODIC: return 4;
					case AVAILABILITIES_SE: return 5;					
					case REQUEST_VACATION: return 6;					
					case REQUEST_BANK_TYPE: return 7;					
					// Types not listed rank 0 and so sort ahead of PLAIN.
					default: return 0;
				}
			}
			private int compareTypes(MemoInformationType  type1, MemoInformationType type2) {
				int order1 = typeOrder(type1);
				int order2 = typeOrder(type2);
				return Integer.compare(order1, order2);
			}	
			public int compare(Object o1, Object o2) {
				return compareTypes( (MemoInformationType ) o1, (MemoInformationType )o2);
			}});
		return types;
	}

	
	/**
	 * Full reload that regroups the packet and shows the type list; the overload taking a
	 * MemosCallback is inherited.
	 */
	private void loadMemos() {
		fetchMemosAndGroup();
	}
	
	
	/**
	 * Reloads the packet and redraws the plain-message list through displayPackets; it runs when a
	 * screen opened with launchForRefresh asks for a refresh. HTTP errors and failures are
	 * reported on the UI thread.
	 */
	private void fetchMemoPackets() {

		//load memos  from server
		loadMemos(new MemosCallback() {
			
			private void logError(int statusCode, String responseString) {
				logAndShowError("getting memos ", statusCode, responseString);
			}
			
			private void showToast(String alertMessage) {
				String toast = getResources().getString(R.string.memo_could_not_load);
				// A null alert leaves only the generic could-not-load text; otherwise the server
				// text follows after a space.
				if (alertMessage!=null) {
					toast = toast.concat(" ").concat(alertMessage);
				}
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onFailure(String alertMessage) {
				runOnUiThread(()-> showToast(alertMessage));
			}

			@Override
			public void onSuccess(MemosWrapperPacket data) {
				displayPackets(data);
			}

			@Override
			public void onHttpError(int statusCode, String responseString) {
				runOnUiThread(()-> logError(statusCode, responseString));}

		});
	}
	/**
	 * On success the packet is stored and regrouped, which also refreshes unseenByType, and
	 * showTypeList is posted with the grouped map, whose keys become the type rows.
	 */
	private void fetchMemosAndGroup() {

		//load memos  from server
		loadMemos(new MemosCallback() {
			
			private void logError(int statusCode, String responseString) {
				logAndShowError("getting memos ", statusCode, responseString);
			}
			
			private void showToast(String alertMessage) {
				String toast = getResources().getString(R.string.memo_could_not_load);
				if (alertMessage!=null) {
					toast = toast.concat(" ").concat(alertMessage);
				}
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}
			
			private void showTypes(ConcurrentMap typeTags) {
				showTypeList(typeTags);
			}
			
			@Override
			public void onFailure(String alertMessage) {
				runOnUiThread(()-> showToast(alertMessage));
			}

			@Override
			public void onSuccess(MemosWrapperPacket packet) {
				// save the packet that memos came from
				memosPacket = packet;
				// group the memos unseen state by type
				ConcurrentMap typeTags = MemoGrouper.groupByType(packet.getReceivedByEmployee(), packet.getSentByEmployee(), employeeCode, unseenByType, lock);
				runOnUiThread(()-> showTypes(typeTags));
			}

			@Override
			public void onHttpError(int statusCode, String responseString) {
				runOnUiThread(()-> logError(statusCode, responseString));}

		});
	}

	/**
	 * Only the two shift types are accepted; any other throws RuntimeException. The adapter cast
	 * assumes showTypeMessages has already set a FilterableSpinnerAdapter on listAvailability. The
	 * progress dialog is created on the calling thread, and saveWorkShiftApplication later posts
	 * its dismissal and the result back to the UI thread.
	 */
	private void submitWorkShift(MemoInformationType type, long memoId, MemoContentWorkShift content) {
		Log.d(logTag, "applying for workshift" + content);
		if (type == MemoInformationType.WORK_SHIFT || type == MemoInformationType.WORK_SHIFT_EXCHANGE) {
			//force refresh
			((FilterableSpinnerAdapter)((ListView)findViewById(R.id.listAvailability)).getAdapter()).notifyDataSetChanged();
			AlertDialog progress = createProgressDialog(R.string.wait_memo_sending);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(()-> saveWorkShiftApplication( content, type, memoId, progress));
			executor.shutdown();
		} else {
			throw new RuntimeException("method is workshifts only");
		}

		
	}
	
	/**
	 * Runs on whichever thread delivers the packet; only the view changes are posted to the UI
	 * thread. memosPacket is replaced even by null. A null packet or a missing or empty PLAIN
	 * group shows the empty message; otherwise the PLAIN group is cut to thread roots and sorted,
	 * highest id first.
	 */
	private void displayPackets(MemosWrapperPacket packet) {
		memosPacket = packet;
		if (packet==null) {
			runOnUiThread(()-> showEmptyMessage());
		} else {
			ConcurrentMap typeTags = MemoGrouper.groupByType(memosPacket.getReceivedByEmployee(), memosPacket.getSentByEmployee(), employeeCode, unseenByType, lock);
			//filter out messages that are threads already for simplification
			if ( (typeTags.get(MemoInformationType.PLAIN)==null)|| ((List)typeTags.get(MemoInformationType.PLAIN)).isEmpty() ) {
				runOnUiThread(()-> showEmptyMessage());
				return;
			} else {
				List messages = filterThreadRoots((List)typeTags.get(MemoInformationType.PLAIN));
				sortAggregations(messages);
				runOnUiThread(()-> showList(messages));
			}
		}
	}

	/**
	 * Sorts in place, highest memo id first; see compareByIdDesc for null handling.
	 */
	private  void sortAggregations(List messages) {
		Collections.sort(messages, (m1,m2)-> compareByIdDesc((MemoAggregation) m1, (MemoAggregation) m2));
	}


	/**
	 * Opened through launchForRefresh, so a refresh-needed result reloads the plain list.
	 */
	private  void openNewMessage() {
		Intent intent = new Intent(getApplicationContext(), MemoNewMessageActivity.class);
		launchForRefresh(intent);
	}


	/**
	 * A null type throws NullPointerException at the switch; listed types get their own title and
	 * any other type gets the plain title.
	 */
	public static int typeTitleResId(MemoInformationType type ) {
		switch (type) {
			case WORK_SHIFT_EXCHANGE: return R.string.memo_info_shift_exchange_title;
			case WORK_SHIFT: return R.string.memo_info_workshift_title;
			case PLAIN: return R.string.memo_info_plain_title;
			case AVAILABILITIES_PERIODIC: return R.string.memo_info_periodic_title;
			case AVAILABILITIES_SE: return R.string.memo_info_special_title;
			case REQUEST_BANK_TYPE: return R.string.memo_info_bank_type_title;	
			case REQUEST_VACATION: return R.string.memo_info_vacation_title;	
			default: return R.string.memo_info_plain_title;
		}
	}

	/**
	 * Keeps memos with thread id 0, plus replies whose root is not in the list as a PLAIN memo.
	 * Example: root 10 (thread 0) and reply 11 (thread 10) leave only 10; reply 12 of thread 20,
	 * with no memo 20 in the list, is kept. The input is not changed, the result is a new
	 * LinkedList, and each reply scans the whole list, so the cost grows with the square of the
	 * size.
	 */
	private List filterThreadRoots(List messages) {
		List selected = new LinkedList();
		for (MemoAggregation aggregation : ((List<MemoAggregation>)messages)) {
			if (aggregation.getMemoInformation().getThreadId() == 0L) {
				selected.add(aggregation);
			} else {
				boolean keep = true;
				for (MemoAggregation otherAggregation : ((List<MemoAggregation>)messages)) {
					if (otherAggregation.getMemoInformation().getMemoInformationType() ==MemoInformationType.PLAIN &&  otherAggregation.getMemoInformation().getId() ==  aggregation.getMemoInformation().getThreadId()) {
						keep=false;
						break;
					}
				}
				if (keep) {
					selected.add(aggregation);
				}
			}
		}
		return selected;
	}
	
	/** this will add a list of messages to the main list */
	private void showMessageList() {
		// Only the message section is shown here; the content list is filled later by
		// showTypeMessages once content has arrived.
		ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.memo_main_type_list);
		ViewGroup messageLayout = (ViewGroup) findViewById(R.id.memo_main_message_result);
		ViewGroup plainLayout = (ViewGroup) findViewById(R.id.memo_main_plain_result);

		sectionLayout.setVisibility(View.GONE);
		messageLayout.setVisibility(View.VISIBLE);
		plainLayout.setVisibility(View.GONE);

		TextView title = (TextView ) findViewById(R.id.MemoDetailsListTitle);
		title.setText(getString(getTitleResId2()));
		ListView list1 = (ListView) findViewById(R.id.listAvailability);
		// The list keeps the previous type's adapter until showTypeMessages replaces it, so it
		// stays hidden while the content loads.
		list1.setVisibility(View.GONE);

		Log.d(logTag, "created message list");

		if (memosPacket==null) {
			showEmptyList();
		} else {  
			// Regrouping here also refreshes unseenByType. An absent or empty group shows the
			// empty view without any request; otherwise loadContentForType fetches the content and
			// ends in refreshList.
			Map<MemoInformationType, List<MemoAggregation>> msgs= MemoGrouper.groupByType(memosPacket.getReceivedByEmployee(), memosPacket.getSentByEmployee(), employeeCode, unseenByType, lock);
			if ((msgs.get(selectedType)==null) || (msgs.get(selectedType).isEmpty())) {
				showEmptyList();
			} else {
				// this will get the actual content 
				loadContentForType(selectedType, msgs.get(selectedType));
			}

		}
	}


	/**
	 * Wires the add button and redraws from the packet already held; no server call is made here.
	 */
	private void showPlainList() {
		ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.memo_main_type_list);
		ViewGroup messageLayout = (ViewGroup) findViewById(R.id.memo_main_message_result);
		ViewGroup plainLayout = (ViewGroup) findViewById(R.id.memo_main_plain_result);
		sectionLayout.setVisibility(View.GONE);
		messageLayout.setVisibility(View.GONE);
		plainLayout.setVisibility(View.VISIBLE);

		View list = plainLayout.findViewById(R.id.memo_main_add_button);
		list.setOnClickListener((v) -> onNewMessageClick(v));
		displayPackets(memosPacket);

	}



	
	/**
	 * Shows the type list section and hides both result sections; onBackPressed and
	 * onOptionsItemSelected read this section's visibility to tell which screen is showing.
	 */
	private void showProgress() {
		ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.memo_main_type_list);
		ViewGroup messageLayout = (ViewGroup) findViewById(R.id.memo_main_message_result);
		ViewGroup plainLayout = (ViewGroup) findViewById(R.id.memo_main_plain_result);
		sectionLayout.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.GONE);
		plainLayout.setVisibility(View.GONE);
	}

	/**
	 * Empty view of the typed-message section; showEmptyMessage is its counterpart for the plain
	 * section. Each looks up empty_result inside its own section, because both sections use that
	 * id.
	 */
	private void showEmptyList() {
		ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.memo_main_message_result);
		ListView list = (ListView) findViewById(R.id.listAvailability);
		list.setVisibility(View.GONE);
		TextView emptyMessage = (TextView)sectionLayout.findViewById(R.id.empty_result);
		emptyMessage.setVisibility(View.VISIBLE);
	}
	private void showEmptyMessage() {
		ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.memo_main_plain_result);
		ListView list = (ListView) findViewById(R.id.listPlain);
		list.setVisibility(View.GONE);
		TextView emptyMessage = (TextView)sectionLayout.findViewById(R.id.empty_result);
		emptyMessage.setVisibility(View.VISIBLE);
	}


	
	/**this will force the list to reload */
	final void refreshList() {
		// Regroups from memosPacket on each call, so removals made in the packet, such as those by
		// MemoDeleteHandler, show up. memosPacket must be non-null here. showTypeMessages changes
		// views, so callers such as finishAction and MemoDeleteHandler run this on the UI thread.
		Map<MemoInformationType, List<MemoAggregation>> msgs= MemoGrouper.groupByType(memosPacket.getReceivedByEmployee(), memosPacket.getSentByEmployee(), employeeCode, unseenByType, lock);
		showTypeMessages(selectedType, msgs);
	}

	
	/**
	 * Uses a single binder from createDetailsRule, keyed to the firstLine view, and hides the
	 * plain empty view that showEmptyMessage may have shown before.
	 */
	private void populateList(List memos) {

			ListView list = (ListView) findViewById(R.id.listPlain);
			list.setVisibility(View.VISIBLE);
			((ViewGroup) findViewById(R.id.memo_main_plain_result)).findViewById(R.id.empty_result).setVisibility(View.GONE);
 			Map<Integer, AbstractItemBinder> rulesByKey = new HashMap<>();
 			rulesByKey.put(R.id.firstLine, createDetailsRule());
  
			FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, memos, R.layout.lanmenex_memo_row_element_view_builder, rulesByKey);
			list.setAdapter(adapter);
			list.setVerticalScrollBarEnabled(false);
		
	}
	private void showList(List messages) {
		populateList(messages);
	}

	
	private  void onNewMessageClick(View v) {
		openNewMessage();
	}
	
	/**
	 * The choice is stored in selectedType, which refreshList, getTitleResId2 and later content
	 * callbacks read. PLAIN is drawn from the packet already held; other types load their content
	 * from the server.
	 */
	private  void onTypeSelected(AdapterView parent, View v,int position, long id ) {
		selectedType = (MemoInformationType) parent.getItemAtPosition(position);
		Log.d(logTag, " clicked on " + selectedType.name());
		
		if (selectedType == MemoInformationType.PLAIN) {
			showPlainList();
		} else {
			showMessageList();
		}
	}
	

	private void bindTypeHeader(View view, MemoInformationType type) {
		// A null type leaves the row unchanged.
		if ((type==null)) {
			return;
		}
		
		// Stays -1 when no case matches, and the icon is then left as it was; the positive check
		// works because resource ids are positive.
		int iconDrawable = -1;

		ImageView typeIcon = (ImageView) view.findViewById(R.id.icon_type);
		
		switch (type) {
			case WORK_SHIFT_EXCHANGE: iconDrawable=MenuItemType.PersScheduleElement.getIconDrawableId();  break;
			case WORK_SHIFT: iconDrawable=MenuItemType.PersScheduleElement.getIconDrawableId(); break;
			case PLAIN: 	iconDrawable=MenuItemType.MessageElement.getIconDrawableId(); break;
			case AVAILABILITIES_PERIODIC: 	iconDrawable=MenuItemType.AvailabilityElement.getIconDrawableId(); break;
			case AVAILABILITIES_SE: 	iconDrawable=MenuItemType.DayOffElement.getIconDrawableId(); break;			
			case REQUEST_BANK_TYPE: 	iconDrawable=MenuItemType.TimebankElement.getIconDrawableId(); break;			
			case REQUEST_VACATION: 	iconDrawable=MenuItemType.VacationElement.getIconDrawableId(); break;			
		}
		if (iconDrawable>0) {			
			typeIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), iconDrawable, getTheme()));
		}
		TextView title = (TextView ) view.findViewById(R.id.MemoTypeTitle);
		title.setText(typeTitleResId(type));

		TextView unseenCount = (TextView ) view.findViewById(R.id.title_unseen_count);
		// Any failure reading or casting the unseen entry is only logged, so the row still shows
		// its icon and title.
		try {
			Set unseen = (Set) this.unseenByType.get(type);
			if ((unseen == null) || (unseen.isEmpty())) {
				unseenCount.setVisibility(View.GONE);
			} else {
				unseenCount.setVisibility(View.VISIBLE);
				unseenCount.setText(String.valueOf(unseen.size()));
			}
		} catch ( Exception e) {
			Log.e(logTag, "while setting number of unseen messages by type" + e);
		}
	}
	

	/**
	 * The shift content goes as element and the aggregation as memoData; each must be Serializable
	 * at run time or the cast throws. onWorkShiftResult handles the result.
	 */
	private void openWorkShiftDetails(MemoAggregation aggregation, MemoContentWorkShift content) {
		Log.d(logTag, " clicked on workshift " + " memo" + aggregation.getMemoInformation());
		Intent intent = new Intent(getApplicationContext(), WorkShiftDetailsActivity.class);
		intent.putExtra("element", (Serializable) content);
		intent.putExtra("memoData", (Serializable) aggregation);
		launchReplyActivity(intent);
	}

	
	
	/**
	 * Same intent as openWorkShiftDetails, used for shift exchange rows.
	 */
	private void openShiftDetailsView(MemoAggregation aggregation, MemoContentWorkShift content) {
		Log.d(logTag, " clicked on workshift " + " memo" + aggregation.getMemoInformation());
		Intent intent = new Intent(getApplicationContext(), WorkShiftDetailsActivity.class);
		intent.putExtra("element", (Serializable) content);
		intent.putExtra("memoData", (Serializable) aggregation);
		launchReplyActivity(intent);
	}

	protected void applyWorkShift(long memoId, MemoContentWorkShift content) {
		submitWorkShift(MemoInformationType.WORK_SHIFT, memoId, content);
	}
	
	
	protected void applyShiftExchange(long memoId, MemoContentWorkShift content) {
		submitWorkShift(MemoInformationType.WORK_SHIFT_EXCHANGE, memoId, content);
	}

	/**
	 * Binder for plain rows: MemoTextBinder draws the text, then the thread's other memos are
	 * collected to set the unseen marker and to pass the history to the reply screen on click.
	 */
	public AbstractItemBinder createDetailsRule() {

		MemoTextBinder messageDisplayRule = new MemoTextBinder(this.employeeCode, getResources());
		
		Log.d(logTag, " click rule : memoDetailsDisplayRule");
		return new AbstractItemBinder() {

			// The thread key is the memo's own id when its thread id is 0 or less, otherwise its
			// thread id. Every other PLAIN memo in the sent and received lists with that thread id
			// is gathered, keyed by memo id, so a memo found in both lists appears once. Example:
			// for reply 11 of thread 10 the key is 10, and root 10, whose thread id is 0, is not
			// gathered. unseenPresent becomes true if the memo or any gathered member is new, and
			// once true the remaining members skip the check.
			private  HashMap collectRelatedMessages(MemoAggregation aggregation, MemosWrapperPacket packet, AtomicBoolean unseenPresent) {
				// priority #1 if there's a new one
				if (Utils.isMessageNewForEmployee(aggregation, employeeCode)) {
					unseenPresent.set(true);
				}
				HashMap priorViews = new HashMap();
				// Without a packet no history is gathered, and only the memo's own unseen state
				// counts.
				if (packet!=null) {
					long threadId=aggregation.getMemoInformation().getId();
					if (aggregation.getMemoInformation().getThreadId()>0) {
						// the thread id groups the related memos
						threadId = aggregation.getMemoInformation().getThreadId();
					}

					if (packet.getSentByEmployee()!=null) {
					// priority #2  search through the sent
						for (MemoAggregation member : packet.getSentByEmployee()) {
							if (member.getMemoInformation().getMemoInformationType() == MemoInformationType.PLAIN) {
								if ( (aggregation.equals(member) == false) && (member.getMemoInformation().getThreadId()==threadId)) {
									// check if it's unseen
									if (unseenPresent.get()==false) {
										if (Utils.isMessageNewForEmployee(member, employeeCode)) {
											unseenPresent.set(true);
										}
									}
									priorViews.put(member.getMemoInformation().getId(), member); // acting like a set
								}
							}							
						}
					}
					// search through receive memos
					if (packet.getReceivedByEmployee()!=null) {
						for (MemoAggregation member : packet.getReceivedByEmployee()) {
							if (member.getMemoInformation().getMemoInformationType() == MemoInformationType.PLAIN) {
								if ( (aggregation.equals(member) == false) && (member.getMemoInformation().getThreadId()==threadId)) {
									// check if it's unseen
									if (unseenPresent.get()==false) {
										if (Utils.isMessageNewForEmployee(member, employeeCode)) {
											unseenPresent.set(true);

										}
									}
									priorViews.put(member.getMemoInformation().getId(), member); // acting like a set
								}
							}							
						}
					}
				}
				return priorViews;

			}
			
			/**this will just open the memo details for display and replying */
			private  void openThread(WeakReference<MemoAggregation> data, HashMap history, View view) {

				// The memo and its whole history are flagged as just read locally before the reply
				// screen opens; the HashMap itself goes as memoData, and HashMap is Serializable.
				data.get().setJustRead(true);
				for ( MemoAggregation member : (Collection<MemoAggregation>) history.values()) {
					member.setJustRead(true);
				}
				Log.d(logTag, " clicked on " + data.get().getMemoInformation().getId());
				Intent intent = new Intent(getApplicationContext(), MemoReplyMessageActivity.class);
				intent.putExtra("element", (Serializable) data.get());
				intent.putExtra("memoData", (Serializable) history);
				launchForRefresh(intent);
				
			}
			
			@Override
			    public void bindWithFlag(View view,  Object data, Boolean unread) {
				bindDetails(view, (MemoAggregation) data,unread);
			}
			    public void bindDetails(View view,  MemoAggregation memo, Boolean unread) {

				messageDisplayRule.bindMemo(view, memo,unread);
				// The click listener reaches the memo only through this weak reference, while
				// priorViews is captured as computed at bind time.
				WeakReference<MemoAggregation> ref = new WeakReference(memo);
				
				AtomicBoolean unseenPresent = new AtomicBoolean(false);
				// Recomputed on every bind, so the unseen marker follows the current memosPacket.
				HashMap priorViews = collectRelatedMessages(memo, memosPacket, unseenPresent);
				
				View unseenLayout = view.findViewById(R.id.MemoLastOneUnseen);
				if (unseenPresent.get()) {
					unseenLayout.setVisibility(View.VISIBLE);
				} else {
					unseenLayout.setVisibility(View.GONE);
				}
				view.setOnClickListener((v)-> openThread(ref, priorViews , v));
				
				
			}
		};
	}
	
	/**
	 * Reports the outcome of a memo action on the UI thread. On HTTP 200 with success it shows a
	 * toast, flags the matching received memo as just replied and notifies the listAvailability
	 * adapter. A failed payload appends the server message when it can be read. Anything else goes
	 * to logAndShowError, with code 0 and empty text for a null response, as when a reaction had
	 * no valid state.
	 */
	protected void handleActionResult(ServerResponseJson response, long memoId) {
		
		if ((response!=null) && (response.getHttpCode() == 200)) {
			if (response.isSuccess()) {
				JSonResult jresult =(JSonResult) response.getPayLoad();
				jresult.getData();
				Toast.makeText(getApplicationContext(), R.string.lanmenex_memo_replied_ok, Toast.LENGTH_LONG).show();
				  // An exception on one aggregation is ignored so the search continues; the loop
				  // stops at the first matching id.
				  for (MemoAggregation aggregation : this.memosPacket.getReceivedByEmployee()) {
			    	 try {
			    		 if (aggregation.getMemoInformation().getId() == memoId) {
			    			 aggregation.setJustReplied(true);
			    			 break;}
			    	 }catch (Exception e) {
			    		 
			    	 }
			     }
				 ((FilterableSpinnerAdapter)((ListView)findViewById(R.id.listAvailability)).getAdapter()).notifyDataSetChanged();
				Log.d(logTag, "success: " + jresult.getData());
			} else {
				Log.e(logTag, "failure :" + response.getHtml());
				String toast = getResources().getString(R.string.memo_could_not_load);
				try {
					toast = toast.concat(" ").concat(response.getMessage());
				} catch ( Exception e) {
				}
				
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}
		} else {
			logAndShowError("memo action for memo "+memoId, response == null?0:response.getHttpCode(), response == null?"":response.getHtml());
		}
		
	}

	/**
	 * Creates the progress dialog on the calling thread and runs the request on a one-shot
	 * executor. The path is reactOnDispoRequest/, then the type and the state as text, each
	 * followed by a slash, with the holder as body. finishAction, posted to the UI thread,
	 * dismisses the dialog and, unless the activity is finishing, passes the response to
	 * handleActionResult.
	 */
	protected void sendDispoReaction(ApprovalState state, MemoInformationType type, MemoContentHolder memoContent) {
		
		Log.d(logTag, "reacting on a particular dispo request" + state);
		
		final AlertDialog progress = createProgressDialog(R.string.wait_memo_sending);

		final Runnable approve = new Runnable() {
			
			// Set in performRequest before the result is posted, so finishAction reports against
			// the holder's memo ref id.
			private long memoId;
			
			protected  void finishAction(AlertDialog dialog, ServerResponseJson response) {
				dismissDialog(dialog);
				if (isFinishing()) {
					return;
				}
				handleActionResult(response, memoId);	
			}

			@Override
			public void run() {
				ServerResponseJson response = performRequest();

				// go back to the UI thread to show the result
				Runnable toDelegate = ()-> finishAction(progress, response);
				runOnUiThread( toDelegate);

			}
			
			public  ServerResponseJson performRequest() {
				Log.d(logTag, "processing managers reaction on dispo request"+ String.valueOf(memoContent));
				final MemoContentHolder holder = memoContent;
				this.memoId = holder.getMemoRefId();
				TypeToken callback = new TypeToken<JSonResult<Object>>() { };
				StringBuilder url = new StringBuilder();
				url.append("reactOnDispoRequest").append("/");
				url.append(type).append("/");
				
				// Any state other than APPROVED or REJECTED sends nothing and yields null, which
				// handleActionResult reports as an error with code 0.
				if ( (state==ApprovalState.APPROVED) || (state==ApprovalState.REJECTED)) {
				// send back approval
					url.append(state).append("/");
					return exchangeWithServer(ConnectionParam.TimeoutType.WRITE, url.toString(),callback, holder);
				} else {
					return null;
				}
			};
		};			
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(approve);
		executor.shutdown();
	}
	
	/**
	 * Same flow as sendDispoReaction, except that APPROVED posts to acceptBankTypeRequest/ and
	 * REJECTED to refuseBankTypeRequest/. The reply is decoded as an ApprovalStateDecision result
	 * but reported like any other action.
	 */
	protected void sendBankTypeReaction(ApprovalState state, MemoContentHolder memoDetails) {
		
		Log.d(logTag, "reacting on a particular vacation request" + state);
		final AlertDialog progress = createProgressDialog(R.string.wait_something);

		final Runnable approve = new Runnable() {
			
			private long memoId;
			
			protected  void finishAction(AlertDialog dialog, ServerResponseJson response) {
				dismissDialog(dialog);
				if (isFinishing()) {
					return;
				}
				handleActionResult(response, memoId);
			}

			@Override
			public void run() {
				ServerResponseJson response = performRequest();

				// go back to the UI thread to show the result
				Runnable toDelegate = ()-> finishAction(progress, response);
				runOnUiThread( toDelegate);

			}
			
			public  ServerResponseJson performRequest() {
				Log.d(logTag, "processing managers reaction on vacation application"+ String.valueOf(memoDetails));
				final MemoContentHolder holder = memoDetails;
				this.memoId = holder.getMemoRefId();
				TypeToken callback = new TypeToken<JSonResult<ApprovalStateDecision>>() { };
				StringBuilder url = new StringBuilder();
				
				if (state==ApprovalState.APPROVED) {
				// send back approval
					url.append("acceptBankTypeRequest").append("/");
				} else if (state==ApprovalState.REJECTED) {
					// send back rejection
					url.append("refuseBankTypeRequest").append("/");
				} else {
					return null;
				}
					
					return exchangeWithServer(ConnectionParam.TimeoutType.WRITE, url.toString(),callback, holder);
							
			};
		};			
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(approve);
		executor.shutdown();
	}
	
	/**
	 * Like sendBankTypeReaction, with acceptVacationRequest/ or refuseVacationRequest/, except
	 * that a successful reply carrying an ApprovalStateDecision opens showDecisionDialog instead
	 * of confirming. The dialog buttons call this method again.
	 */
	protected void sendVacationReaction(ApprovalState state, MemoContentHolder memoDetails) {
		
		Log.d(logTag, "reacting on a particular vacation request" + state);
		final AlertDialog progress = createProgressDialog(R.string.wait_something);

		final Runnable approve = new Runnable() {
			
			private long memoId;
			
			protected  void finishAction(AlertDialog dialog, ServerResponseJson response) {
				dismissDialog(dialog);
				if (isFinishing()) {
					return;
				}
				ApprovalStateDecision refusalDecision=null;
				Activity parent= MemoMessagesActivity.this;
				if ((response!=null) && (response.getHttpCode() == 200)) {
					if (response.isSuccess()) {
						JSonResult jresult =(JSonResult) response.getPayLoad();
						// Data that cannot be cast leaves refusalDecision null, so the reply is
						// handled as a plain confirmation.
						try {
							refusalDecision = (ApprovalStateDecision) jresult.getData();
						} catch (Exception e) {
							// that's OK
						}
						// No decision in the reply means the server accepted the reaction
						// outright: confirm and flag the memo as replied.
						if (refusalDecision==null) {						
							jresult =(JSonResult) response.getPayLoad();
							jresult.getData();
							Toast.makeText(parent, R.string.lanmenex_memo_replied_ok, Toast.LENGTH_LONG).show();
							  for (MemoAggregation aggregation : memosPacket.getReceivedByEmployee()) {
						    	 try {
						    		 if (aggregation.getMemoInformation().getId() == memoId) {
						    			 aggregation.setJustReplied(true);
						    			 break;}
						    	 }catch (Exception e) {
						    		 
						    	 }
						     }
							 ((FilterableSpinnerAdapter)((ListView)findViewById(R.id.listAvailability)).getAdapter()).notifyDataSetChanged();
						} else {
							// The server returned a decision to confirm; the dialog lets the
							// manager force approval or reject.
							showDecisionDialog(parent, refusalDecision, memoDetails);
						}
						Log.d(logTag, "success: " + jresult.getData());
					} else {
						Log.e(logTag, "failure :" + response.getHtml());
						String toast = getResources().getString(R.string.memo_could_not_load);
						try {
							toast = toast.concat(" ").concat(response.getMessage());
						} catch ( Exception e) {
						}
						
						Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
					}
				} else {
					logAndShowError("memo action for memo "+memoId, response == null?0:response.getHttpCode(), response == null?"":response.getHtml());
				}
				
			}

			@Override
			public void run() {
				ServerResponseJson response = performRequest();

				// go back to the UI thread to show the result
				Runnable toDelegate = ()-> finishAction(progress, response);
				runOnUiThread( toDelegate);

			}
			
			public  ServerResponseJson performRequest() {
				Log.d(logTag, "processing managers reaction on vacation application"+ String.valueOf(memoDetails));
				final MemoContentHolder holder =  memoDetails;
				this.memoId = holder.getMemoRefId();
				TypeToken callback = new TypeToken<JSonResult<ApprovalStateDecision>>() { };
				StringBuilder url = new StringBuilder();
				
				if (state==ApprovalState.APPROVED) {
				// send back approval
					url.append("acceptVacationRequest").append("/");
				} else if (state==ApprovalState.REJECTED) {
					// send back rejection
					url.append("refuseVacationRequest").append("/");
				} else {
					return null;
				}
					
					return exchangeWithServer(ConnectionParam.TimeoutType.WRITE, url.toString(),callback, holder);
							
			};
		};			
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(approve);
		executor.shutdown();
		
	}
	

	/**
	 * Keeps the screen on and shows a progress dialog while a one-shot executor requests the
	 * content for the given memos. On success the returned list becomes contentHolders and
	 * refreshList rebuilds the typed list. A type with no content token, such as PLAIN, sends
	 * nothing and ends with a null response, which is shown as a content error.
	 */
	protected void loadContentForType( MemoInformationType type, List relatedList) {
		Log.d(logTag, "getting content for type" + type);


		WeakReference<Activity> ref = new WeakReference<Activity>(this);

		// Cleared in finishAction when the activity is not finishing.
		ref.get().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final AlertDialog progress = createProgressDialog(R.string.wait_memo_load);

		final Runnable getContent = new Runnable() {

			protected  void finishAction(AlertDialog dialog,  ServerResponseJson response) {
				dismissDialog(dialog);
				if (isFinishing()) {
					return;
				}
				
				ref.get().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Any exception while storing the content or rebuilding the list is only logged;
				// the progress dialog has already been dismissed.
				try {
					if ((response != null) && (response.getHttpCode() == 200)) {
						if (response.isSuccess()) {
							// save the content
							JSonResult<List<MemoContentHolder>> jresult = (JSonResult<List<MemoContentHolder>>) response.getPayLoad();

							List<MemoContentHolder> memoContents = jresult.getData();
							MemoMessagesActivity.this.contentHolders = memoContents;
							Log.d(logTag, "type" + type + " content:" + jresult.getData());
							refreshList();
						} else {
							Log.e(logTag, "message content retrieval :" + response.getHtml());
							runOnUiThread(() -> showMessageError(response));
						}
					} else {
						runOnUiThread(() -> showContentError(response));
					}
				} catch ( Exception e) {
					Log.d(logTag,"error", e);
				}
			}

			private void showMessageError(ServerResponseJson response) {
				String toast = getResources().getString(R.string.memo_could_not_load);
				try {
					toast = toast.concat(" ").concat(response.getMessage());
				} catch ( Exception e) {
				}
				
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}

			private void showContentError(ServerResponseJson response) {
				logAndShowError("getting memo content ", response==null?0:response.getHttpCode(), response==null?"":response.getHtml());
			}

			@Override
			public void run() {
				ServerResponseJson response = null;
				TypeToken callback = null;

				// Each content type has its own Gson token, so the body decodes to
				// MemoContentHolder items with the matching payload class.
				if (type == MemoInformationType.WORK_SHIFT) {
					callback = new WorkShiftContentToken(MemoMessagesActivity.this);
				} else if (type == MemoInformationType.WORK_SHIFT_EXCHANGE) {
					callback = new WorkShiftExchangeContentToken(MemoMessagesActivity.this);
				} else if (type == MemoInformationType.AVAILABILITIES_SE) {
					callback = new SpecialEventContentToken(MemoMessagesActivity.this);
				} else if (type == MemoInformationType.AVAILABILITIES_PERIODIC) {
					callback = new PeriodicAvailabilityContentToken(MemoMessagesActivity.this);
				} else if (type == MemoInformationType.REQUEST_VACATION) {
					callback = new VacationContentToken(MemoMessagesActivity.this);
				} else if (type == MemoInformationType.REQUEST_BANK_TYPE) {
					callback = new BankTypeContentToken(MemoMessagesActivity.this);
				}

				if (callback != null) {
					StringBuilder url = new StringBuilder();
					url.append("getMemoContentList").append("/");
					// The type code is URL-encoded into the path.
					url.append(BaseActivity.encodeUrl(type.getCode())).append("/");

					// The body is JSON built by hand from the memo ids. Example: memos 5 and 9
					// give {"memoInfoIds":[5,9]}, and an empty list gives {"memoInfoIds":[]}.
					StringBuilder reqParams = new StringBuilder();
					reqParams.append("{\"memoInfoIds\":");
					reqParams.append("[");
					boolean first = true;
					for (Object aggregation : relatedList) {
						if (!first) {
							reqParams.append(",");
						}
						reqParams.append((((MemoAggregation) aggregation).getMemoInformation().getId()));
						first = false;
					}
					reqParams.append("]}");

					// The raw exchange sends the prepared JSON string as it is, with the READ
					// timeout.
					response = exchangeWithServerRaw(ConnectionParam.TimeoutType.READ, url.toString(), callback, reqParams.toString(), true);
				}
				Log.i(logTag, " NEW backend");

				// go back to the UI thread to show the result
				ServerResponseJson finalResponse = response;
				Runnable toDelegate = ()-> finishAction(progress, finalResponse);
				runOnUiThread( toDelegate);

			}
		};
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(getContent);
		executor.shutdown();

		
	}
	
	
	/**
	 * UI-thread end of a shift application: dismisses the dialog and, unless the activity is
	 * finishing, reports through handleActionResult.
	 */
	private void onWorkShiftApplied(AlertDialog progress, ServerResponseJson response, long memoId) {
		dismissDialog(progress);
		if (isFinishing()) {
			return;
		}
		handleActionResult ( response, memoId);
	}
	/**
	 * Runs on the worker thread and posts the shift content to applyForWorkShift/ or
	 * applyForShiftExchange/ followed by the encoded memo id and a slash. Example: WORK_SHIFT memo
	 * 42 gives applyForWorkShift/, the encoded 42, then /. The response is handed back on the UI
	 * thread.
	 */
	private void saveWorkShiftApplication(

			MemoContentWorkShift content, MemoInformationType type, long memoId, AlertDialog progress) {
		
		Log.d(logTag, "processing saving of workshift application" + content);
		ServerResponseJson	response = null;
		WorkShiftApplyToken callback = new WorkShiftApplyToken(MemoMessagesActivity.this);
		StringBuilder url = new StringBuilder();
		if (type == MemoInformationType.WORK_SHIFT) {
			url.append("applyForWorkShift").append("/");
		} else if (type == MemoInformationType.WORK_SHIFT_EXCHANGE) {
			url.append("applyForShiftExchange").append("/");
		}
		
		url.append(BaseActivity.encodeUrl(""+memoId)).append("/");
			
		response = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, url.toString(),callback, content);

		final ServerResponseJson finalResponse = response;
		runOnUiThread(()-> onWorkShiftApplied(progress, finalResponse, memoId));
	}
	
	
	/**
	 * The force-approval flag is set on the holder before APPROVED is sent again, so this second
	 * request differs from the one that returned the decision.
	 */
	private void onApproveClicked(MemoContentHolder memo, AlertDialog  dialog,DialogInterface dialogInterface, int which ) {
		memo.setForceApprovalByManager(true);
		sendVacationReaction(ApprovalState.APPROVED, memo);
		dialog.dismiss();
	}
	/**
	 * Rejection is sent again as REJECTED without the force flag.
	 */
	private void onRejectClicked(MemoContentHolder memo, AlertDialog  dialog,DialogInterface dialogInterface, int which ) {
		sendVacationReaction(ApprovalState.REJECTED, memo);
		dialog.dismiss();
	}	
	

	
	/**
	 * Shows the server's decision text under the vacation-exists title; OK forces approval and
	 * Cancel rejects, and each closes the dialog.
	 */
	public void showDecisionDialog(Context context, ApprovalStateDecision decisionState, MemoContentHolder vacationMemo) {
		

		   MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
		  String title = getResources().getString(R.string.lanmenex_vacation_exists);
		  builder.setTitle(title);

		  // inflate a custom view that shows the decision
		   View customView = getLayoutInflater().inflate (R.layout.dropdown3_list_disposition, null);
		   
		   TextView message = (TextView) customView.findViewById(R.id.dropdownmemo_token);
		   
		   message.setText(decisionState.getRequestDecisionTaking());
		   
		   builder.setView(customView);

		   // create the dialog now so that the button can be set to dismiss it
		   AlertDialog dialog = builder.create();

		   dialog.setButton(
				   DialogInterface.BUTTON_POSITIVE, 
				   context.getResources().getString(R.string.common_OK),
				   (view, data)-> {
					   onApproveClicked(vacationMemo, dialog, view, data);
				   });
		   dialog.setButton(
				   DialogInterface.BUTTON_NEGATIVE, 
				   context.getResources().getString(R.string.common_cancel),
				   (view, data)-> {
					   onRejectClicked(vacationMemo, dialog, view, data);
					   
				   });

		  dialog.show();
		}
	
	
	/**
	 * Marks the new memos of one type as seen on the server. This runs in the background and
	 * collects the unseen memos under lock, so that step cannot overlap a list rebuild in
	 * showTypeMessages.
	 */
	protected void scheduleStatusUpdate(MemoInformationType type, Map unseenGroups) {
		// A new single-thread executor per call; shutdown lets the one task finish and then
		// releases the thread.
		ExecutorService cpuExecutor = Executors.newSingleThreadExecutor();
		Runnable statusUpdate = new Runnable() {

			private  ServerResponseJson sendStatusUpdate(List unseen) {

				try {
					Log.d(logTag, "processing previously unseen memos");
					List memoStatuses = buildStatuses(unseen);
					Log.d(logTag, "found unseen memos" +  memoStatuses );

					TypeToken callback = new TypeToken<JSonResult<Object>>() { };
					StringBuilder url = new StringBuilder();
					
					url.append("saveMemoStatus").append("/");
					ServerResponseJson response = exchangeWithServer(ConnectionParam.TimeoutType.WRITE, url.toString(),callback, memoStatuses);
					return response;
				} catch (Exception e) {
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					crashlytics.log(unseen.toString());
					crashlytics.recordException(e);
				}
				return null;
			}

			@Override
			public void run() {
				// find  those that are unread
				List unseen = new ArrayList();
				// showTypeMessages schedules this while holding lock, so the worker waits here
				// until that rebuild ends; only ids are copied under the lock, and the network
				// call runs outside it.
				synchronized (lock) {
				
					// showTypeMessages calls here only after checking that this type's list is
					// non-empty, so the list is present.
					List<MemoAggregation> all = (List<MemoAggregation>) unseenGroups.get(type);
					for (MemoAggregation aggregation : all) {
						if (Utils.isMessageNewForEmployee(aggregation, employeeCode)) {
							unseen.add(aggregation.getMemoInformation().getId());
						}
					}
				}
				// refreshPending is set before the request, so returning to the type list reloads
				// the memos even if the request fails.
				if (! unseen.isEmpty()) {
					refreshPending.set(true);
					sendStatusUpdate(unseen);
				}
			}
			

			// Builds one SEEN status with the current time for each id, except that for shift
			// types a memo whose loaded content names this employee as provider is skipped.
			// Example: ids [7, 8], where the content for 8 has this employee as provider, give a
			// single status, for 7. An exception during that check, such as a null contentHolders,
			// is ignored and the memo is marked seen.
			protected List buildStatuses(List unseen) {
				List statuses = new ArrayList();
				for (Long memo : (List<Long>)unseen) {
					if (type == MemoInformationType.WORK_SHIFT_EXCHANGE || type ==  MemoInformationType.WORK_SHIFT) {
						// if it's one of my shifts this doesn't count as seen
						try {
							boolean provides = false;
							for (MemoContentHolder<MemoContentWorkShift> content : (List<MemoContentHolder<MemoContentWorkShift>>)contentHolders) {
								if (memo.equals(content.getMemoRefId())) {
									MemoContentWorkShift shift = content.getContent();
									if (employeeCode.equals(shift.getProviderEmployeeCode())) {
										provides=true;
									}
									// The first content with a matching ref id decides; later
									// entries for the same id are not checked.
									break;
								}
							}
							if (provides) {
								continue;
							}
						} catch (Exception e) {
						}
					} 
						
						MemoEmployeeStatus memoStatus = new MemoEmployeeStatus();
						memoStatus.setEmployeeCode(employeeCode);
						memoStatus.setMemoId(memo);
						memoStatus.setStatusDate(Calendar.getInstance().getTime());
						memoStatus.setMemoEmployeeStatusType(MemoEmployeeStatusType.SEEN);
						statuses.add(memoStatus);
					
				}
				return statuses;

			}
			
			
			
		};
		
		Log.d(logTag, "change status of unseen messages"+  type);
		cpuExecutor.execute(statusUpdate);		
		cpuExecutor.shutdown();
	}

	/**
	 * Registers a StartActivityForResult under a fixed key and launches at once; the result goes
	 * to onWorkShiftResult.
	 */
	protected void launchReplyActivity(Intent intent) {
		getActivityResultRegistry().register("ACTIVITY_REPLY_REQUEST_CODE", 
				  new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), 
				  (result)-> {onWorkShiftResult(result);
		}).launch(intent);
	}

	/**
	 * Uses the same key as launchReplyActivity, but the result goes to onRefreshResult for the
	 * plain list.
	 */
	protected void launchForRefresh(Intent intent) {
		getActivityResultRegistry().register("ACTIVITY_REPLY_REQUEST_CODE", 
				  new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), 
				  (result)-> onRefreshResult(result)).launch(intent);
	}

	/**
	 * Orders by memo id, highest first; a null aggregation or missing memo information compares
	 * equal to anything. Example: ids 5 and 9 give a positive result for (5, 9), so 9 sorts first.
	 */
	private  static int compareByIdDesc(MemoAggregation o1, MemoAggregation  o2) {
		if ( (o2==null) || (o1==null) || (o2.getMemoInformation()==null) ||
				(o1.getMemoInformation()==null)
				) {
			return 0;
		}
		return Long.compare( o2.getMemoInformation().getId(), o1.getMemoInformation().getId());
	}

	/**
	 * A refresh-needed extra reloads the memos through MemoLoadCallback, which loads content for
	 * the selected type again; otherwise only the listAvailability adapter is notified. A missing
	 * result intent throws inside the try and is ignored.
	 */
	private void onWorkShiftResult(ActivityResult result) {
		try {
			boolean needsRefresh = result.getData().getBooleanExtra("refresh-needed", false);
			Log.d(logTag, "onActivityResult refresh:" + needsRefresh);
			if (needsRefresh) {
				loadMemos(new MemoLoadCallback(this));
			} else {
				
				((FilterableSpinnerAdapter)((ListView)findViewById(R.id.listAvailability)).getAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Plain-list counterpart of onWorkShiftResult: it reloads through fetchMemoPackets, or else
	 * notifies the listPlain adapter.
	 */
	private void onRefreshResult(ActivityResult result) {
		try {
			boolean needsRefresh = result.getData().getBooleanExtra("refresh-needed", false);
			Log.d(logTag, "onActivityResult refresh:" + needsRefresh);
			if (needsRefresh) {
				fetchMemoPackets();
			} else {
				
				((FilterableSpinnerAdapter)((ListView)findViewById(R.id.listPlain)).getAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
		
	}	

	/** the title of the message list for the selected type */
	protected int getTitleResId2() {
		// Unlike typeTitleResId, the two availability types use the availability titles, and PLAIN
		// or a null type give memo_messages.
		MemoInformationType type = selectedType;
		if (type != null) {
			switch (type) {
				case REQUEST_VACATION: return R.string.memo_info_vacation_title;
				case REQUEST_BANK_TYPE: return R.string.memo_info_bank_type_title;
				case WORK_SHIFT: return R.string.memo_info_workshift_title;
				case WORK_SHIFT_EXCHANGE: return R.string.memo_info_shift_exchange_title;
				case AVAILABILITIES_SE: return R.string.availability_special_event_title;
				case AVAILABILITIES_PERIODIC: return R.string.availability_periodic_title;
				default: return R.string.memo_messages;
			}
		}
		return R.string.memo_messages;
	}

	/** shows the list of memo types */
	protected void showTypeList(Map typeTags) {
		// Only the map's keys are used, as the type rows; clicking a row goes to onTypeSelected.
		Map bindersByKey = new HashMap<>();
		bindersByKey.put(R.id.memo_type_row, buildTypeHeaderBinder());
		FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, sortTypes(typeTags.keySet()), R.layout.lanmenex_memo_type_row, bindersByKey);
		ListView list = (ListView) findViewById(R.id.listTypes);
		list.setAdapter(adapter);
		list.setVerticalScrollBarEnabled(false);
		list.setOnItemClickListener((parent, v, position, id) -> onTypeSelected(parent, v, position, id));
	}

	/** shows the memos of one type together with their content */
	protected void showTypeMessages(MemoInformationType type, Map typeGroups) {
		// Holding lock keeps the unseen scan from overlapping this rebuild; the status update is
		// scheduled first, but its worker waits until this block ends.
		synchronized (lock) {
			List messages = (List) typeGroups.get(type);
			if ((messages == null) || (messages.isEmpty())) {
				showEmptyList();
				return;
			}
			// This type's new memos are marked seen on the server as soon as its list is shown.
			scheduleStatusUpdate(type, typeGroups);
			ListView list = (ListView) findViewById(R.id.listAvailability);
			list.setVisibility(View.VISIBLE);
			((ViewGroup) findViewById(R.id.memo_main_message_result)).findViewById(R.id.empty_result).setVisibility(View.GONE);
			Map rulesByKey = new HashMap<>();
			int layoutId;
			// Each type first links its memos to the loaded contentHolders and then picks its row
			// layout; PLAIN and any other type get layout 0.
			switch (type) {
				case REQUEST_VACATION:
					MemoGrouper.linkVacationContent(messages, contentHolders);
					layoutId = R.layout.lanmenex_memo_vacation_row;
					break;
				case REQUEST_BANK_TYPE:
					MemoGrouper.linkBankTypeContent(messages, contentHolders);
					layoutId = R.layout.lanmenex_memo_bank_type_row;
					break;
				case WORK_SHIFT:
					MemoGrouper.linkWorkShiftContent(messages, contentHolders);
					layoutId = R.layout.lanmenex_memo_workshift_row;
					break;
				case WORK_SHIFT_EXCHANGE:
					MemoGrouper.linkWorkShiftContent(messages, contentHolders);
					layoutId = R.layout.lanmenex_memo_shift_exchange_row;
					break;
				case AVAILABILITIES_SE:
					MemoGrouper.linkSpecialEventContent(messages, contentHolders);
					layoutId = R.layout.lanmenex_memo_special_event_row;
					break;
				case AVAILABILITIES_PERIODIC:
					MemoGrouper.linkPeriodicContent(messages, contentHolders);
					layoutId = R.layout.lanmenex_memo_periodic_row;
					break;
				default:
					layoutId = 0;
					break;
			}
			// All six binders are rebuilt and registered for every type, keyed by item view id, so
			// each sees the current contentHolders and memosPacket.
			rulesByKey.put(R.id.memo_workshift_item, buildWorkShiftRule());
			rulesByKey.put(R.id.memo_shift_exchange_item, buildShiftExchangeRule());
			rulesByKey.put(R.id.memo_special_event_item, buildSpecialEventRule());
			rulesByKey.put(R.id.memo_periodic_item, buildPeriodicAvailabilityRule());
			rulesByKey.put(R.id.memo_vacation_item, buildVacationRule());
			rulesByKey.put(R.id.memo_bank_type_item, buildBankTypeRule());
			// With layout 0 no new adapter is set, and the previous one stays in place.
			if (layoutId > 0) {
				list.setAdapter(new FilterableSpinnerAdapter(this, messages, layoutId, rulesByKey));
				list.setVerticalScrollBarEnabled(false);
			}
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.memo_messages;
	}

	@Override
	public void onBackPressed() {
		// From a result section, back returns to the type list instead of leaving, reloading first
		// only if a seen-status update was sent.
		ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.memo_main_type_list);
		if (sectionLayout.getVisibility()==View.VISIBLE) {
	        Log.d(logTag, "onBackPressed");

	        super.onBackPressed();
		} else {
			showProgress();
			if (refreshPending.get()) {
				loadMemos();
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.lanmenex_memo_main);
		setupDefaultToolbar();
		// Set before loadMemos, because grouping and unseen checks compare against it.
		this.employeeCode = getUserAggregation().getUser().getEmployeeCode();	   

		Log.d(logTag, "created message list");
		// Shows the type list section while the first load runs.
		showProgress();
		loadMemos();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu.
	    getMenuInflater().inflate(R.menu.lanmenex_memo_main, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(logTag, " refresh memos menu option added to overflow menu");  
		ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.memo_main_type_list);
		if (sectionLayout.getVisibility()==View.VISIBLE) {
			if (item.getItemId() ==  R.id.menu_refresh_memos) {
				loadMemos();
				return true;
			}
		} else {
			showProgress();
			if (refreshPending.get()) {
				loadMemos();
			}
			return true;
		}
		Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
		
}
