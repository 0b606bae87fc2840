package net.lanmenex;

import app.ui2.MemoGrouper;

import android.widget.Toast;

import java.util.List;
import java.util.Map;

import net.lanmenex.common.bean.memo.MemosWrapperPacket;

/**
 *  when loading a particular type of memos 
 * 
 *
 */
class MemoLoadCallback implements MemosActivity.MemosCallback {

	private MemoMessagesActivity owner;
	
	/**
	 * Reloads the packet, then fetches content for the owner's current selectedType. selectedType
	 * must already be set.
	 */
	MemoLoadCallback( MemoMessagesActivity owner) {
		this.owner = owner;
	}

	/**
	 * Neither failure path adds the server message or status code to the toast.
	 */
	private void showLoadFailure() {
		Toast.makeText(owner.getApplicationContext(), owner.getResources().getString(R.string.memo_could_not_load), Toast.LENGTH_LONG).show();
	}
	
	private void showLoadFailureMessage() {
		Toast.makeText(owner.getApplicationContext(), owner.getResources().getString(R.string.memo_could_not_load), Toast.LENGTH_LONG).show();
	}

	
	@Override
	public void onFailure(String alertMessage) {
		owner.runOnUiThread(()-> showLoadFailureMessage());
	}

	@Override
	public void onSuccess(MemosWrapperPacket data) {
		this.owner.memosPacket= data;
		//then group the memos unseen state by type
		Map msgs= MemoGrouper.groupByType(data.getReceivedByEmployee(), data.getSentByEmployee(), this.owner.employeeCode, this.owner.unseenByType, this.owner.lock);
		List related = (List) msgs.get(this.owner.selectedType);
		// With no memos of the selected type left, there is no content to fetch: the empty list is
		// shown instead.
		if ((related == null) || related.isEmpty()) {
			this.owner.refreshList();
			return;
		}
		this.owner.loadContentForType(this.owner.selectedType, related);
	}

	@Override
	public void onHttpError(int statusCode, String responseString) {
		owner.runOnUiThread(()-> showLoadFailure());
	}
	
}
