/*
 * Opens the schedule details screen for a tapped list row when the item binder allows the current
 * user to edit it, and copies the returned refresh-needed flag into the activity. onItemClick
 * registers a result callback on the activity's registry under a fixed key and launches the
 * details intent with the schedule as the element extra. When that screen returns,
 * handleActivityResult runs.
 */
package net.lanmenex;

import app.memo.view.ScheduleItemBinder;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResult;

import androidx.activity.result.contract.ActivityResultContracts;

import net.lanmenex.common.bean.MobileSchedule;

class ScheduleItemClickListener  implements AdapterView.OnItemClickListener
 {
 		final TeamScheduleActivity activity;
 	 	final ScheduleItemBinder binder;
 	 	
 	 	ScheduleItemClickListener(TeamScheduleActivity host, ScheduleItemBinder view) {
 	 		activity = host;
 	 		binder = view;
 	 	}

	    private void handleActivityResult(ActivityResult result) {
			Log.d(activity.tag, "****onActivityResult*****");
			try {
				// A result without data makes getData() return null. The exception is swallowed,
				// and refreshNeeded keeps its previous value.
				boolean resultRefresh = result.getData().getBooleanExtra("refresh-needed", false);
				Log.d(activity.tag, "onActivityResult refresh:" + resultRefresh);
				activity.refreshNeeded.set(resultRefresh);
			} catch (Exception ignored) {

			}
		}
		

    	/**
    	 * forwarding the clicked element to 
    	 * the schedule details activity when the binder allows it.
    	 */
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long rank) {
				MobileSchedule schedule = (MobileSchedule)parent.getItemAtPosition(itemIndex);
				if (binder.canEdit(activity.user,schedule)) {
					Log.d(activity.tag, " clicked on " + schedule.toString());
					Intent intent = new Intent(activity.getApplicationContext(),
							ScheduleDetailsActivity.class);
					intent.putExtra("element", schedule);
					activity.getActivityResultRegistry()
							.register("ACTIVITY_SCHEDULE_DETAILS_CODE", new ActivityResultContracts.StartActivityForResult(),
									this::handleActivityResult)
							.launch(intent);
				}
			}
 	 	
 	  }
