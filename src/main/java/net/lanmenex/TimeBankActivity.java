/*
 * Shows the user's time banks: onCreate builds the date format, reads flags from the stored
 * aggregation and starts loadTimeBanks, which keeps the screen on and fetches "getTimebank/" on a
 * single background thread. The answer is handled on the UI thread by onTimeBankResponse, which
 * dismisses the progress dialog, clears the keep-screen-on flag and either renders the data or
 * shows an error. renderTimeBanks fills four text views: the combined balance plus one text each
 * for sick, vacation and custom banks, with entries separated by a blank line.
 */
package net.lanmenex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.VacationStatus;
import net.lanmenex.common.bean.timebank.BankTypeEmployee;
import net.lanmenex.common.bean.timebank.SickBank;
import net.lanmenex.common.bean.timebank.TimeBanks;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.Utils;

public class TimeBankActivity extends BaseActivity {

    /**
     * Same value as the private logTag in BaseActivity, which this class cannot reach.
     */
    private final String logTag = this.getClass().getName();

    /**
     * Set in onCreate before loadTimeBanks, so it exists when rendering runs.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Copied from the aggregation in onCreate; chooses between an HH:mm balance and a day count
     * for vacation banks.
     */
    private boolean vacationsInMinutes;
    /**
     * Held only while starting a fetch; the fetch itself runs outside it on the executor thread.
     */
    private final Object lock = new Object();


    private void showTimeBanks(final TimeBanks timeBanks) {

        // The Handler is bound to the calling thread's looper; called from the UI thread here, so
        // the render runs after the current message.
        new Handler().post(() -> renderTimeBanks(timeBanks));

    }

    private void renderTimeBanks(TimeBanks timeBanks) {
        TextView combinedTimeBank = findViewById(R.id.combinedTimeBank);
        TextView sickNotes = findViewById(R.id.timeBankSickLeaveText);
        TextView vacationNotes = findViewById(R.id.timeBankVacationsText);
        TextView customTimeBanks = findViewById(R.id.timeBankCustomLevTimesText);


        // A null payload shows a "00:00" balance and the three empty-bank texts.
        if (timeBanks == null) {
            combinedTimeBank.setText(getString(R.string.time_bank_text,"00:00"));
            sickNotes.setText(R.string.no_sick_time_bank);
            vacationNotes.setText(R.string.no_vacation_time_bank);
            customTimeBanks.setText(R.string.no_custom_time_bank);
        } else {
            combinedTimeBank.setText(getString(R.string.time_bank_text,Utils.getHHmmStringFromMinutes(timeBanks.getTimeBank())));
            if (timeBanks.getSickBanks() != null && timeBanks.getSickBanks().size() != 0) {
                Iterator<SickBank> data = timeBanks.getSickBanks().iterator();
                StringBuilder sb = new StringBuilder();
                while (data.hasNext()) {
                    SickBank s = data.next();
                    // An entry that fails to format is skipped silently; the blank line goes only
                    // between entries, not after the last one.
                    try {
                        sb.append(getString(R.string.sickbank_text, dateFormat.format(s.getStart()),
                                dateFormat.format(s.getEnd()),
                                Utils.getHHmmStringFromMinutes(s.getNbMinsLeft())));
                        if (data.hasNext()){
                            sb.append('\n');
                            sb.append('\n');
                        }
                    } catch (Exception e) {
                    }
                }
                sickNotes.setText(sb.toString());
            } else {
                sickNotes.setText(R.string.no_sick_time_bank);
            }
            if (timeBanks.getVacationsBanks() != null && timeBanks.getVacationsBanks().size() != 0) {

                Iterator<VacationStatus> data = timeBanks.getVacationsBanks().iterator();
                StringBuilder sb = new StringBuilder();
                while (data.hasNext()){
                    VacationStatus v = data.next();
                    try {
                        String startDateString = dateFormat.format(v.getStart());
                        String endDateString = dateFormat.format(v.getEnd());
                        // In minute mode the vacation balance reuses the sick bank format string
                        // with an HH:mm value; otherwise the remaining day count is shown.
                        if (vacationsInMinutes) {
                            sb.append(getString(R.string.sickbank_text, startDateString, endDateString,
                                    Utils.getHHmmStringFromMinutes(v.getVacationsAreInMinutesBalance())));
                        }else{
                            sb.append(getString(R.string.vacation_days_text, startDateString, endDateString, v.getNbDaysLeft()));
                        }
                        if (data.hasNext()){
                            sb.append('\n');
                            sb.append('\n');
                        }
                    } catch (Exception e) {
                    }
                }
                vacationNotes.setText(sb.toString());
            } else {
                vacationNotes.setText(R.string.no_vacation_time_bank);
            }
            if (timeBanks.getBankTypeEmployees() != null && timeBanks.getBankTypeEmployees().size() != 0) {
                Iterator<BankTypeEmployee> data = timeBanks.getBankTypeEmployees().iterator();
                StringBuilder sb = new StringBuilder();
                while (data.hasNext()) {
                    BankTypeEmployee b = data.next();
                    try {
                        String timeInMinutes = Utils.getHHmmStringFromMinutes(b.getTimeInBankInMinutes());

                        String dayInMinutes = Utils.getHHmmStringFromMinutes(b.getOneDayInMinutes());
                        // Entries with both period dates use the text that includes start and end;
                        // otherwise the shorter text without dates.
                        if (b.getPeriodStartDt() != null && b.getPeriodEndDt() != null){
                            String startDateString = dateFormat.format(b.getPeriodStartDt());
                            String endDate = dateFormat.format(b.getPeriodEndDt());
                            sb.append( getString(R.string.custom_timebank_text_half, timeInMinutes, b.getBankTypeName(),
                                    dayInMinutes,  startDateString,endDate));
                        }else{
                            sb.append(getString(R.string.custom_timebank_text, timeInMinutes, b.getBankTypeName(),
                                    dayInMinutes));
                        }
                        if (data.hasNext()){
                            sb.append('\n');
                            sb.append('\n');
                        }
                    } catch (Exception e) {
                    }
                }
                customTimeBanks.setText(sb.toString());
            } else {
                customTimeBanks.setText(R.string.no_custom_time_bank);
            }

        }
    }

    private void openCustomTimebankRequest(View view) {
        startActivity(new Intent(getApplicationContext(), RequestTimeCustomTimebankActivity.class));
    }

    private void onTimeBankResponse(AlertDialog progress, ServerResponseJson result) {
        dismissDialog(progress);
        // Once the activity is finishing, the views are left alone.
        if (this.isFinishing()) {
            return;
        }

        // Undoes the flag set in loadTimeBanks.
        this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only a 200 response with success renders; another code goes to logAndShowError, and a
        // null result, when the request could not be made, shows the failure toast.
        if (result != null && result.getHttpCode() == 200) {
            if (result.isSuccess()) {
                Log.d(logTag, result.getHtml());
                TimeBanks timeBanks = ((JSonResult<TimeBanks>) result.getPayLoad()).getData();
                showTimeBanks(timeBanks);
            } else {
                Toast.makeText(getApplicationContext(), R.string.timebank_retrieval_fail, Toast.LENGTH_SHORT).show();
            }
        } else if (result != null) {
            logAndShowError("timebank retrieval", result.getHttpCode(), result.getHtml());

        } else {
            Toast.makeText(getApplicationContext(), R.string.timebank_retrieval_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchTimeBanks(AlertDialog progress) {
        // Runs on the executor thread: exchangeWithServer blocks until the answer, and the
        // handling is handed to the UI thread because it touches views. TimeBanksCallback gives
        // the type the JSON is parsed into.
        String action = "getTimebank"+"/";
        TimeBanksCallback callback = new TimeBanksCallback(this);
        final ServerResponseJson result = exchangeWithServer(ConnectionParam.TimeoutType.READ, action, callback, null);
        runOnUiThread(() -> onTimeBankResponse(progress, result));

    }

    private void loadTimeBanks() {
        Log.d(logTag, "timebank retrieval");
        synchronized (lock) {
            Log.d(logTag, "getting timebank");
            this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

           // Passed along to be dismissed when the answer arrives; dismissDialog accepts a null
           // dialog.
           final AlertDialog progress =  createProgressDialog(R.string.loading_time_bank);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> fetchTimeBanks(progress));
            // shutdown lets the submitted task finish and then ends the thread.
            executor.shutdown();

        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_time_bank;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timebank_info);
        setupDefaultToolbar();
        try {
            Locale locale = getResources().getConfiguration().locale;
            dateFormat = new SimpleDateFormat("d MMMM yyyy", locale);
        } catch (Exception e) {
            dateFormat = new SimpleDateFormat("d MMMM yyyy");
        }

        UserAggregation userAggregation = this.getUserAggregation();

        // The custom request button gets a listener only when the aggregation allows bank type
        // requests.
        if (userAggregation.canRequestBankType()) {
            View btn = findViewById(R.id.timeBankCustomTimeBankAddView);
            btn.setOnClickListener(view -> openCustomTimebankRequest(view));

        }
        vacationsInMinutes = userAggregation.isVacationsAreInMinutes();
        // Starts after dateFormat and vacationsInMinutes are set, since rendering uses both.
        loadTimeBanks();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "stop timebank activity");
    }

}
