/*
 * Deletes a memo for the current employee. The memo is first removed from the owner's received
 * list and the list is redrawn on the UI thread. A DELETED MemoEmployeeStatus is then built for it
 * and sent to the server on a one-shot background thread through owner.exchangeWithServer.
 * removeAggregation is the entry point, reached from the item binders through onAction.
 */
package net.lanmenex;

import app.memo.view.MemoActionListener;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;
import net.lanmenex.common.bean.memo.MemoEmployeeStatusType;
import net.lanmenex.common.util.ConnectionParam;

class MemoDeleteHandler implements MemoActionListener {
	MemoMessagesActivity owner;

	MemoDeleteHandler(MemoMessagesActivity owner) {
		this.owner = owner;
	}

	/**
	 * Each status is stamped with the current time and the DELETED type, and the whole list goes
	 * in one WRITE request to deleteMemos/. The unchecked cast means every element must be a
	 * MemoEmployeeStatus, or the loop throws ClassCastException.
	 */
	private void sendDeleteRequest(List memosToDelete) {
		Log.d(owner.logTag, "processing  memos to delete");
		for (MemoEmployeeStatus memoStatus : (List<MemoEmployeeStatus>) memosToDelete) {
			memoStatus.setStatusDate(Calendar.getInstance().getTime());
			memoStatus.setMemoEmployeeStatusType(MemoEmployeeStatusType.DELETED);
		}
		DeleteResultToken callback = new DeleteResultToken(MemoDeleteHandler.this);
		StringBuilder url = new StringBuilder();
		url.append("deleteMemos").append("/");
		ServerResponseJson response = owner.exchangeWithServer(ConnectionParam.TimeoutType.WRITE, url.toString(),callback,
				memosToDelete);
		if ((response!=null) && (response.getHttpCode() == 200)) {

			response.isSuccess();
		}

	}

	private void refreshAfterDelete() {
		// force refresh
		owner.refreshList();

	}

	@Override
	public void onAction(Object data, Serializable extra) {
		removeAggregation( (MemoAggregation) data, (String) extra);
	}

	/**
	 * A null or empty list sends nothing. Each call makes its own single-thread executor; shutdown
	 * lets the queued request finish and then releases the thread.
	 */
	protected void scheduleDeletion(List memosToDelete) {
		if ( (memosToDelete !=null) && (memosToDelete.isEmpty()==false)) {
			Log.d(owner.logTag, "deleting memos " + memosToDelete.size());
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(()-> sendDeleteRequest(memosToDelete));
			executor.shutdown();
		}
	}

	@SuppressWarnings("unchecked")
	public void removeAggregation(MemoAggregation data, String type) {
		// The local removal comes before the server call, so the row disappears at once whatever
		// the server answers.
		owner.memosPacket.getReceivedByEmployee().remove(data);
		// this will force the groupers to refresh
		owner.runOnUiThread(()-> refreshAfterDelete());
		// Only the memo id and the DELETED type are set here; the status date is added later by
		// sendDeleteRequest on the worker thread.
		MemoEmployeeStatus memoStatus = new MemoEmployeeStatus();
		memoStatus.setMemoId(data.getMemoInformation().getId());
		memoStatus.setMemoEmployeeStatusType(MemoEmployeeStatusType.DELETED);
		List deletable = new ArrayList();
		deletable.add(memoStatus);
		scheduleDeletion(deletable);

	}
}
