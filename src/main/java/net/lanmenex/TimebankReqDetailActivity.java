/*
 * Shows one custom time bank request passed in the launching Intent under "element". onCreate
 * reads it and, if it is missing, shows a toast and finishes. Otherwise it builds the date and
 * time formats, and showRequest rebuilds the details layout. Back and toolbar navigation return
 * result code 1 with refresh-needed false, so the list screen does not reload.
 */
package net.lanmenex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class TimebankReqDetailActivity extends DetailsBaseActivity {

    private ApprovableBankTypeRequest request;

    private final String tag = this.getClass().getName();

    private SimpleDateFormat dateFormat;

    @Override
    public void onBackPressed() {
        Log.d(tag, "onBackPressed");
        final Intent intent = new Intent();
        intent.putExtra("refresh-needed", false);
        // Code 1 equals RESULT_FIRST_USER; the list screen's callback reads only the
        // refresh-needed extra, not the code.
        setResult(1, intent);
        super.onBackPressed();
    }

    protected void showRequest(ApprovableBankTypeRequest request) {
        LinearLayout linearLayout1 = findViewById(R.id.request_details_layout);
        // Clearing first lets a second showRequest call replace the rows instead of appending to
        // them.
        linearLayout1.removeAllViews();

        linearLayout1.addView(createStateView(getResources().getText(R.string.state), request.getApprovalState()));
        linearLayout1.addView(createFieldView(R.string.type, request.getBankType().getName()));

        String strDur;
        // The zero rule matches the list row: 0 minutes shows the dayType_tb text, and any other
        // value goes through getHHmmStringFromMinutes.
        if (request.getValueInMinutes() == 0L) {
            strDur = getResources().getString(R.string.dayType_tb);
        } else {
            strDur = Utils.getHHmmStringFromMinutes(request.getValueInMinutes());
        }
        linearLayout1.addView(createDoubleFieldView(getResources().getString(R.string.date),
                dateFormat.format(request.getRefDate()),
                getResources().getString(R.string.duration), strDur));

        // A note row is added only when StringUtil.isEmpty reports the note as non-empty.
        if (!StringUtil.isEmpty(request.getRequesterNote())) {
            linearLayout1.addView(createFieldView(R.string.requester_note,
                    request.getRequesterNote()));
        }

        if (!StringUtil.isEmpty(request.getApproverNote())) {
            linearLayout1.addView(createFieldView(R.string.requester_note,
                    request.getApproverNote()));
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_timebank_status_custom;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("element")) {
            this.request = (ApprovableBankTypeRequest) extras.getSerializable("element");
        } else {
            Toast.makeText(getApplicationContext(), R.string.err_communication_err, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        String timeFormat = Utils.getDefaultTimeFormat(getBaseContext());
        // Uses the configuration locale, so day and month names follow the device language; MMMM
        // gives the full month name, where the list uses the short one.
        dateFormat = new SimpleDateFormat("EEE d MMMM yyyy", getResources().getConfiguration().locale);

        // Hands the base class the time pattern from Utils.getDefaultTimeFormat.
        this.setTimeFormat(new SimpleDateFormat(timeFormat));

        this.setContentView(R.layout.activity_custom_timebank_req_details);

        this.showRequest(this.request);

        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected : up to parent activity ");
        final Intent intent = new Intent();
        intent.putExtra("refresh-needed", false);
        setResult(1, intent);
        return super.onOptionsItemSelected(item);
    }
}
