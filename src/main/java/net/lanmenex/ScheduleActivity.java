/*
 * Shows the schedules of the logged employee or a subordinate as a card list and, when toggled, a
 * month grid, and downloads an ics calendar through DownloadManager. onResume calls
 * updateHeaderAndLoad, which fetches accessible employees on a worker thread. displaySubordinates
 * then picks an employee, and loadSchedules fetches that employee's schedules for the range
 * appendDateRange builds. handleScheduleResponse stores them, shows the list, rebuilds the grid
 * and posts seen ids for the logged user. These steps share currentCalendar, weekMode,
 * selectedEmployeeCode, subordinates and schedules, and latestScheduleRequest keeps older loads
 * off the screen.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import app.memo.view.ScheduleBinder;
import app.memo.view.ScheduleItemBinder;
import app.memo.view.ViewOptions;

import androidx.activity.result.contract.ActivityResultContracts;

import dialog.DialogBuilder;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanmenex.common.ResponseCallback;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.Day;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.EmployeeMinInfo;
import net.lanmenex.common.bean.EmployeePacket;
import net.lanmenex.common.bean.LogScheduleLastSeen;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.Utils;

public class ScheduleActivity extends BaseActivity
{
    private final String TAG = getClass().getName();

    /**
     * Guards showLoadingDialog so the check of the current dialog and the creation of a new one
     * happen for one caller at a time; nothing else here synchronizes on it.
     */
    private final Object lock = new Object();

    /**
     * True when requests cover the short window around currentCalendar instead of the whole month.
     * onCreate and checkReloadFlag replace the instance rather than set it, and background tasks
     * read it when they run.
     */
    private AtomicBoolean weekMode;

    /**
     * Date the screen is centred on. The month buttons shift it in place, so every background load
     * works on a clone instead of this object.
     */
    private Calendar currentCalendar;

    /**
     * copy of the date used by the latest schedule load; responses of older loads are dropped
     */
    private volatile Calendar latestScheduleRequest;

    /**
     * Weak handle to the grid cell last marked selected, so the next day click can unselect it.
     * rebuildCalendarGrid clears it because it replaces the grid adapter.
     */
    private java.lang.ref.WeakReference selectedDayView;

    /**
     * month view subordinates visibility
     */
    private static AtomicBoolean subordinatesVisible = new AtomicBoolean(false);

    /**
     * if the next call to OnResume is skipped due to the return
     * from activity view route
     */
    private AtomicBoolean skipNextResume = new AtomicBoolean(true);

    /**
     * loaded schedules
     */
    private List<MobileSchedule> schedules = new ArrayList<>(0);

    /**
     * schedules organized by days
     */
    Map schedulesByDay;
    /**
     * loaded subordinated employees
     */
    private List<EmployeePacket> subordinates = null;

    /**
     * logged user employee code
     */
    private String loggedEmployeeCode;

    /**
     * selected employee code (can be the same as the logged user employee code
     * or a subordinate one)
     */
    private String selectedEmployeeCode;


    /**
     * dialog used
     */
    private AlertDialog loadingDialog;

    /**
     * view for loading text
     */
    private TextView loadingText;

    /**
     * ics external file download
     */
    DownloadCompleteReceiver downloadReceiver;

    /**
     * known ics files download ids with name
     */
    private HashMap pendingDownloads;

    /**
     * link to the calendar file
     */
    private String calendarUrl = null;

    /**
     * days for months view
     */
    private int dayCount = 42;

    /**
     * format for search map
     */
    final private String dayKeyPattern = "yyyyMMdd";

    /**
     * format for search map startDateKeyFormat
     */
    private SimpleDateFormat dayKeyFormat = new SimpleDateFormat(dayKeyPattern);

    /**
     * format for day of month
     */
    private SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("d");


    /**
     * refresh calendar cache
     */
    private void refreshCalendar()
    {
        // Temp ics files from earlier downloads are removed before a new download is started.
        deleteTempFiles();

        // The link is asked from the server only while none is cached. fetchCalendarUrlFromServer
        // stores it and starts the download itself, so later refreshes skip the server call.
        if (calendarUrl != null && !calendarUrl.isEmpty())
            downloadIcsInBackground(calendarUrl);
        else
            fetchCalendarUrl();
    }

    /**
     * fetching ics url
     */
    private void fetchCalendarUrl()
    {
        // A throwaway single-thread executor runs the blocking call off the UI thread. shutdown
        // still lets the queued task finish and then releases the thread.
        java.util.concurrent.ExecutorService callbackService = java.util.concurrent.Executors.newSingleThreadExecutor();
        callbackService.execute(() -> fetchCalendarUrlFromServer());
        callbackService.shutdown();
    }

    /**
     * employees list retrieval
     * synchronized only reference resetting
     *
     * @param currentCalendar
     */
    private synchronized void loadAccessibleEmployees(Calendar currentCalendar)
    {
        java.util.concurrent.ExecutorService callbackService = java.util.concurrent.Executors.newSingleThreadExecutor();
        // Shown here on the UI thread before the fetch starts. handleScheduleResponse dismisses it
        // once the schedule load that follows the employee list has answered.
        showLoadingIndicator();
        // The clone fixes the range the worker thread builds, so a month button pressed meanwhile
        // does not change the request in flight.
        callbackService.execute(() -> fetchAccessibleEmployees((Calendar) currentCalendar.clone()));
        callbackService.shutdown();
    }

    /**
     * fill short weekday names
     *
     * @param defaultLocale
     * @param names
     * @return
     */
    private int fillWeekdayNames(Locale defaultLocale, List<String> names)
    {
        // EEE gives the short weekday name in the given locale.
        DateFormat df = new SimpleDateFormat("EEE", defaultLocale);
        Calendar cc = Calendar.getInstance(defaultLocale);
        // The loop starts at the locale's first weekday, Sunday in the US locale and Monday in
        // many European ones. Rolling DAY_OF_WEEK seven times wraps within the week, so the names
        // come out in grid column order.
        int firstDay = cc.getFirstDayOfWeek();
        cc.set(Calendar.DAY_OF_WEEK, firstDay);
        for (int i = 0; i < 7; i++)
        {
            names.add(df.format(cc.getTime()));
            cc.roll(Calendar.DAY_OF_WEEK, 1);
        }
        // Returned as a Calendar DAY_OF_WEEK value (Sunday is 1) so buildDays aligns the first
        // grid column with the first name.
        return firstDay;
    }

    /**
     * create days list with their events
     *
     * @param firstDay
     * @param defaultLocale
     * @return
     */
    private List buildDays(int firstDay, Locale defaultLocale)
    {
        // This local index shadows the field of the same name. rebuildCalendarGrid fills the field
        // separately from the same schedules.
        Map schedulesByDay = new Hashtable();

        // Reading the field once means the loop works on one list even if schedules is reassigned
        // meanwhile.
        List<MobileSchedule> tempSchedules = schedules;
        if (tempSchedules != null)
        {
            for (MobileSchedule ms : tempSchedules)
            {
                // Keys are yyyyMMdd strings, so all schedules of one calendar day share a list
                // whatever their time of day. Each schedule must have a date for format to work.
                List sList = (List) schedulesByDay.get(dayKeyFormat.format(ms.getDate()));
                if (sList == null)
                {
                    sList = new ArrayList();
                    schedulesByDay.put(dayKeyFormat.format(ms.getDate()), sList);
                }
                sList.add(ms);
            }
        }

        List days = new ArrayList<>();

        // This is a copy moved to the first of the displayed month, so currentCalendar itself is
        // not changed.
        Calendar cc = Calendar.getInstance(defaultLocale);
        cc.setTime(currentCalendar.getTime());
        cc.set(Calendar.DAY_OF_MONTH, 1);
        Log.d(this.TAG, "=================== currentCalendar:" + cc.getTime().toString());

        /*
            gap between the week day of the first day of the month and
            the first week day of the grid, filled with days of the previous month
         */
        int delta = cc.get(Calendar.DAY_OF_WEEK) - firstDay;
        // a negative gap wraps around the week
        if (delta < 0)
        {
            // Example: with Monday (2) as the first weekday, a month starting on a Sunday (1)
            // gives -1. That wraps to 6, so the grid opens with six days of the previous month.
            delta += 7;
        }

        // Backs up to the date shown in the first grid cell.
        cc.add(Calendar.DATE, -delta);

        // dayCount is 42, six full weeks. That fits any month, since at most 6 leading days plus
        // 31 days make 37 cells.
        while (days.size() < dayCount)
        {

            Date time = cc.getTime();

            // Cells outside the displayed month and year are flagged so bindDay greys their number
            // and shows no markers for them.
            boolean dayOfMonth = currentCalendar.get(Calendar.MONTH) == cc.get(Calendar.MONTH) && currentCalendar.get(Calendar.YEAR) == cc.get(Calendar.YEAR);

            // This is null for a day without schedules, and the Day then carries no events.
            List a = (List) schedulesByDay.get(dayKeyFormat.format(time));
            days.add(new Day(time, dayOfMonth, a));
            cc.add(Calendar.DATE, 1);
        }

        return days;
    }

    /**
     * sort schedules on time
     *
     * @param schedulesList
     */
    private void sortSchedules(List<MobileSchedule> schedulesList)
    {

        // The list is sorted in place; a null list is left alone.
        if (schedulesList != null)
            java.util.Collections.sort(schedulesList, new Comparator()
            {
                public int compareSchedules(MobileSchedule o1, MobileSchedule o2)
                {
                    try
                    {
                        // Schedules without a date sort before dated ones, and two undated ones
                        // count as equal.
                        if (o1 == null || o1.getDate() == null)
                            return (o2 == null || o2.getDate() == null) ? 0 : -1;
                        if (o2 == null || o2.getDate() == null)
                            return 1;

                        // Dates decide first. Start dates break ties only when both exist;
                        // otherwise the pair stays equal, and since Collections.sort is stable
                        // such pairs keep their incoming order.
                        int datePartCompare = o1.getDate().compareTo(o2.getDate());

                        if (datePartCompare == 0)
                        {
                            if (o1.getStartDate() != null && o2.getStartDate() != null)
                                datePartCompare = o1.getStartDate().compareTo(o2.getStartDate());
                        }
                        return datePartCompare;
                    }
                    catch (Exception e)
                    {/* considered equal when the comparison fails */}
                    return 0;
                }

                @Override
                public int compare(Object a, Object b)
                {
                    return compareSchedules((MobileSchedule) a, (MobileSchedule) b);
                }
            });


    }

    /**
     * ics url - file download process
     *
     * @param uri
     */
    private void downloadIcsFile(String uri)
    {

        long downloadReference;

        try
        {
            Log.d(this.TAG, " starting download of " + uri);
            new Uri.Builder().appendEncodedPath(uri);
            Uri uri2 = Uri.parse(uri);
            DownloadManager.Request request = new DownloadManager.Request(uri2);

            request.setDescription("Acme-ics");
            request.setMimeType("text/calendar");

            // The download is kept out of the Downloads app list, but a notification appears when
            // it completes.
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            //Set the local destination for the downloaded file to a path within the public downloads directory
            String filename = "acme-calendar-temp.ics";
            // Fixed name in the public Downloads directory. deleteTempFiles looks for files with
            // this prefix before each refresh.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            //Enqueue download and save into referenceId
            DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the id that the completion broadcast later carries back in
            // EXTRA_DOWNLOAD_ID.
            downloadReference = downloadManager.enqueue(request);

            // The id autoboxes to Long, matching the Long lookup in DownloadCompleteReceiver,
            // which only reacts to ids recorded here.
            pendingDownloads.put(downloadReference, filename);

        }
        catch (Exception e)
        {
            // A bad link or a failed enqueue is only logged, and the user sees no message.
            Log.e(this.TAG, "getting file" + uri, e);
        }
    }

    /**
     * start file download in background
     *
     * @param uri
     */
    private void downloadIcsInBackground(String uri)
    {
        // Called from the UI thread by refreshCalendar and from the link-fetch thread; each call
        // gets its own executor.
        java.util.concurrent.ExecutorService callbackService = java.util.concurrent.Executors.newSingleThreadExecutor();
        callbackService.execute(() -> downloadIcs(uri));
        callbackService.shutdown();
    }


    ///////////////////////////////////////
    // employees utility


    /**
     * retrieve employee by code from employees list
     * found in adapter
     */
    private Employee findEmployeeByCode(String code)
    {
        // Linear search through the sorted subordinates that returns the first match. It returns
        // null when the code is null, the list is not loaded yet, or no code matches.
        if (code != null && subordinates != null)
        {
            for (EmployeePacket ep : subordinates)
            {
                // Here each packet is expected to carry an employee, because getCodeEmploye is
                // called on it directly.
                if (code.equals(ep.getEmployee().getCodeEmploye()))
                {
                    return ep.getEmployee();
                }
            }
        }
        return null;
    }
    ///////////////
    // method group from server connection


    /**
     * add date range in p so that it can represent the month
     * of the given date
     * @param p
     * @param date
     */
    private void appendDateRange(StringBuilder p, Calendar date, boolean weekMode)
    {
        // A null builder is ignored, and a null date stands for today in the default locale.
        if(p == null) return;

        Calendar dateToProcess = (date == null) ? Calendar.getInstance(Locale.getDefault()) : date;
        //result is in this time zone
        TimeZone ttz =  dateToProcess.getTimeZone();

        // Two separate copies let the range ends move independently of each other and of the
        // caller's calendar.
        Calendar firstCalendar = Calendar.getInstance(ttz);
        firstCalendar.setTimeInMillis(dateToProcess.getTimeInMillis());
        Calendar lastCalendar = Calendar.getInstance(ttz);
        lastCalendar.setTimeInMillis(dateToProcess.getTimeInMillis());
        // Week mode asks for one day before through fourteen days after, so a date on the 10th
        // gives the 9th to the 24th. Month mode asks for the 1st through the month's last day, for
        // example the 29th in a leap-year February.
        if(weekMode)
        {
            firstCalendar.add(Calendar.DATE, -1);
            lastCalendar.add(Calendar.DATE, 14);
        }
        else
        {
            firstCalendar.set(Calendar.DAY_OF_MONTH, 1);
            lastCalendar.set(Calendar.DAY_OF_MONTH, dateToProcess.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        // Each bound is the year followed by Utils' month and day forms and ends with a slash, so
        // the text goes straight after the service name and its slash.
        p.append( firstCalendar.get(Calendar.YEAR));
        p.append(Utils.monthNumberServerFormat(firstCalendar));
        p.append(Utils.dayNumberServerFormat(firstCalendar));
        p.append("/");
        p.append( lastCalendar.get(Calendar.YEAR));
        p.append(Utils.monthNumberServerFormat(lastCalendar));
        p.append(Utils.dayNumberServerFormat(lastCalendar));
        p.append("/");
    }

    /**
     * ics temporary files deletions from the downloadManager default directory
     */
    private void deleteTempFiles()
    {
        try
        {
            Log.d(this.TAG, "**** in delete temp files");
            File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
            // mkdirs makes the directory when it does not exist yet, so the isDirectory check can
            // pass.
            dir.mkdirs();
            if (dir.isDirectory())
            {
                File[] files = dir.listFiles(new FilenameFilter()
                {
                    @Override
                    public boolean accept(final File dir, final String name)
                    {
                        // Matches names that start with the fixed download name and end with .ics
                        // in any letter case.
                        return (name.startsWith("acme-calendar-temp") && name.toLowerCase().endsWith(".ics"));
                    }
                });
                Log.d(this.TAG, "existing ics files " + (files == null ? "null" : files.length));
                for (File file : files)
                {
                    boolean deleted = file.delete();
                    Log.d(this.TAG, deleted + " is state for file " + file.getPath());
                }
            }
        }
        catch (Exception e)
        {
        /*NO SOP */
        }
    }

    /**
     * decorate refresh alert box
     */
    private void showInputDialog()
    {
        DialogBuilder builder = new DialogBuilder(this);

        builder.setMessage(R.string.alert_calendar_refresh_message);

        LayoutInflater inflater = getLayoutInflater();

        // The layout is only used as dialog content; none of its views are read back afterwards.
        View dialogLayout = inflater.inflate(R.layout.input_selection, null);

        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();
        {
            // Confirm goes through refreshAndDismiss, which leaves the dialog open when
            // permissions are not granted. Cancel only dismisses the dialog.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.alert_calendar_refresh_button), (dialog1, id) -> refreshAndDismiss(dialog, dialog1, id));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.general_cancel), (dialog1, id) -> ScheduleActivity.dismissDialog(dialog, dialog1, id));
        }

        dialog.show();
    }

    /**
     * UI component
     */


    /**
     * switch - select month calendar by default
     * if subordinatesVisible true
     * else current week
     */
    private void updateHeaderAndLoad(Calendar date, boolean weekMode)
    {

        // Month calendar view is hiding subordinates
        TextView header = (TextView) findViewById(R.id.schedule_list_header_label);

        // Week mode shows a fixed loading label, while month mode shows the month name and year of
        // the given date.
        if (weekMode)
        {
            header.setText(R.string.schedule_loading_header);
        }
        else
        {
            Locale defaultLocale = Locale.getDefault();
            try
            {
                // The resource configuration locale wins when it differs from the JVM default, so
                // the header follows the app's language. Any failure keeps the default.
                Locale fromConfig = getResources().getConfiguration().locale;
                if (defaultLocale != null && fromConfig.equals(defaultLocale) == false)
                {
                    defaultLocale = fromConfig;
                }
            }
            catch (final Exception e)
            {
                /* NO SOP */
            }

            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", defaultLocale);

            // The employee list load that follows in both modes is what ends up loading the
            // schedules.
            header.setText(monthFormat.format(date.getTime()));
        }

        // employees load
        loadAccessibleEmployees(date);
    }

    /**
     * build month calendar list
     */
    private void showScheduleList(List<MobileSchedule> schedulesList)
    {
        Map bindings = new HashMap();

        UserAggregation currentUser = getUserAggregation();
        ViewOptions vo = new ViewOptions(true, true);
        // The binder formats each card with the displayed calendar's time zone and the current
        // user.
        ScheduleItemBinder sb = new ScheduleItemBinder(this, currentCalendar.getTimeZone(), currentUser.getUser(), vo);
        bindings.put(R.id.schedule_card_layout, sb);

        // A fresh adapter replaces the previous list content on every call.
        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, schedulesList, R.layout.schedule_card, bindings);
        ListView list = findViewById(R.id.schedule_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onScheduleClicked(parent, view, position, id));
    }

    /**
     * shift from retrieval thread to ui one
     */
    private void postScheduleDisplay(List<MobileSchedule> data, String employeeCode)
    {
        // new Handler() binds to the calling thread's looper. Every caller here is on the UI
        // thread, so the display runs on a later pass of its message loop.
        new Handler().post(() -> displaySchedules(data, employeeCode));
    }

    /**
     * update subordinates display
     */
    private void displaySubordinates(List<EmployeePacket> data)
    {

        TextInputLayout til = (TextInputLayout) findViewById(R.id.schedule_list_subordinates_layout);
        AutoCompleteTextView acv = (AutoCompleteTextView) findViewById(R.id.schedule_list_subordinates);
        Log.d(TAG, "displaying subordinates size:" + ((data == null) ? "null" : "" + data.size()));
        // hide list if no employees
        if (data == null || data.isEmpty())
        {
            acv.setVisibility(View.GONE);

            til.setVisibility(View.GONE);
            // Without a list there is no selection step, so the schedule load starts here; with a
            // list, selectEmployee starts it.
            loadSchedules(currentCalendar, getSelectedEmployeeCode());
            return;
        }

        acv.setVisibility(View.VISIBLE);
        til.setVisibility(View.VISIBLE);

        Map bindings = new HashMap();
        ViewBinder vb = new ViewBinder()
        {
            @Override
            public void bind(View view, Object element)
            {
                bindEmployee(view, (EmployeePacket) element);
            }

            /**
             * Bind value to view.
             * @param view
             * @param employee
             */
            public void bindEmployee(View view, EmployeePacket employee)
            {

                if (view != null && employee != null)
                {
                    ((android.widget.TextView) view).setText(Utils.nameDisplay(employee.getEmployee()));

                }

            }
        };

        bindings.put(R.id.employee_auto_complete_view, vb);

        // The adapter gets its own modifiable copy, because subordinates is wrapped unmodifiable.
        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, new ArrayList(data), R.layout.employee_auto_complete, bindings);

        acv.setAdapter(adapter);
        acv.setOnItemClickListener((parent, view, position, id) -> onEmployeeSelected(parent, view, position, id));

        // try to find selected employee

        AtomicInteger employeeToSelect = new AtomicInteger(-1);

        // equals is called on this value. onCreate and checkReloadFlag set it to the logged code,
        // and selectEmployee sets it afterwards.
        String currentlySelectedEmployeeCode = getSelectedEmployeeCode();
        // The first pass keeps the current selection, so a subordinate picked before a month
        // change stays selected.
        for (int i = 0; i < data.size(); i++)
        {
            if (currentlySelectedEmployeeCode.equals(data.get(i).getEmployee().getCodeEmploye()))
            {
                employeeToSelect.set(i);
                break;
            }
        }

        // if not then try to find logged user
        if (employeeToSelect.get() == -1 && !currentlySelectedEmployeeCode.equals(getLoggedEmployeeCode()))
        {
            // Falls back to the logged user when the selection is not in the list. When neither is
            // found, the default is the first employee in name order.
            for (int i = 0; i < data.size(); i++)
            {
                if (getLoggedEmployeeCode().equals(data.get(i).getEmployee().getCodeEmploye()))
                {
                    employeeToSelect.set(i);
                    break;
                }
            }
        }


        // Math.max turns the not-found value -1 into index 0. For example, if the selection is
        // absent and the logged user is at index 3, index 3 is selected.
        selectEmployee(Math.max(0, employeeToSelect.get()));
    }


    /**
     * bind previous and next month buttons
     */
    private void bindNavButtons()
    {
        Button b = findViewById(R.id.schedule_list_nav_previous);
        // Both buttons reload through updateHeaderAndLoad after changing currentCalendar and
        // weekMode.
        b.setOnClickListener((v) -> onPreviousMonth(v));
        b = findViewById(R.id.schedule_list_nav_next);
        b.setOnClickListener((v) -> onNextMonth(v));
    }

    /**
     * dismiss dialog actions
     */
    private static void dismissDialog(AlertDialog dialog, DialogInterface dialog1, int id)
    {
        // The DialogInterface and index are ignored; only the captured dialog is closed.
        dialog.dismiss();
    }

    /**
     * calendar refresh dialog confirm actions
     *
     * @param dialog
     * @param dialog1 button and its index
     */
    private void refreshAndDismiss(AlertDialog dialog, DialogInterface dialog1, int id)
    {
        // When ensurePermissions reports false, no download starts and the confirmation dialog
        // stays open.
        if (!ensurePermissions())
        {
            return;
        }
        refreshCalendar();
        dialog.dismiss();
    }

    /**
     * remapping to restrict callback parameters to add for schedule detailled display
     *
     * @param result
     */
    private void onScheduleDetailsResult(androidx.activity.result.ActivityResult result)
    {
        try
        {
            Log.d(this.TAG, "onActivityResult schedule details");
            // Clearing the flag makes the next onResume skip its reload once, so returning from
            // the details screen keeps the current view; onResume sets the flag back.
            skipNextResume.set(false);
        }
        catch (final Exception e)
        {
            /* NO SOP */
        }

    }

    /**
     * show list item on details screen
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    private void onScheduleClicked(AdapterView parent, View view, int position, long id)
    {
        // A launcher is registered under a fixed key on each click, and its result goes to
        // onScheduleDetailsResult.
        ActivityResultLauncher<Intent> gsdr =
                this.getActivityResultRegistry().register(
                        "ACTIVITY_SCHEDULE_DETAILS_CODE", new ActivityResultContracts.StartActivityForResult(), result -> onScheduleDetailsResult(result));
        MobileSchedule scheduleClicked = (MobileSchedule) parent.getItemAtPosition(position);
        Log.d(this.TAG, " clicked on " + scheduleClicked.toString());
        Intent viewSchedule = new Intent(getApplicationContext(), ScheduleDetailsActivity.class);
        // The schedule is passed whole as an extra, so MobileSchedule has to fit one of the
        // putExtra overloads.
        viewSchedule.putExtra("element", scheduleClicked);
        gsdr.launch(viewSchedule);
    }

    /**
     * employee list display with schedules for the selected employee
     * of the specified schedule date
     *
     * @param data
     * @param employeeCode
     */
    private void displaySchedules(List<MobileSchedule> data, String employeeCode)
    {

        // The layout has two views: a no-record message and the card list. Exactly one of them is
        // visible after this method runs.
        View toHideWhenScheduleFound = findViewById(R.id.schedule_list_no_record);
        View toHideWhenNoSchedule = findViewById(R.id.schedule_list);


        // Null or empty data shows only the no-record view and returns before any sorting or
        // binding.
        if (data == null || data.isEmpty())
        {
            toHideWhenScheduleFound.setVisibility(View.VISIBLE);
            toHideWhenNoSchedule.setVisibility(View.GONE);
            return;
        }

        toHideWhenScheduleFound.setVisibility(View.GONE);
        toHideWhenNoSchedule.setVisibility(View.VISIBLE);


        // Sorts the caller's list in place; for handleScheduleResponse that list is the schedules
        // field itself.
        sortSchedules(data);

        UserAggregation currentUser = getUserAggregation();

        String currentUserEmployeeCode = currentUser.getUser().getEmployeeCode();

        /**
         * lastName
         */
        String displayedEmployeeLastName = null;
        /**
         * firstName
         */
        String displayedEmployeeFirstName = null;

        /*
            logged employee detected
         */
        if (employeeCode.equals(currentUserEmployeeCode))
        {
            // The logged user's name comes from the user aggregation, not from the subordinate
            // list.
            displayedEmployeeLastName = currentUser.getLastName();
            displayedEmployeeFirstName = currentUser.getFirstName();
        }
        /*
            get data from the employee list is available
         */
        else
        {
            // For anyone else the name is looked up in subordinates. If the code is not there,
            // both names stay null and the loop below leaves them null.
            Employee employeeCurrentlyDisplayed = findEmployeeByCode(employeeCode);
            if (employeeCurrentlyDisplayed != null)
            {
                displayedEmployeeLastName = employeeCurrentlyDisplayed.getLastName();
                displayedEmployeeFirstName = employeeCurrentlyDisplayed.getFirstName();
            }

        }
        /* fill missing employee data of the schedules */
        for (MobileSchedule tempMobileSchedule : data)
        {
            // Only missing fields are filled, so whatever the server sent is kept. The schedule
            // objects are changed in place.
            if (tempMobileSchedule.getEmployeeId() == null)
                tempMobileSchedule.setEmployeeId(employeeCode);
            if (tempMobileSchedule.getEmployeeFirstName() == null)
                tempMobileSchedule.setEmployeeFirstName(displayedEmployeeFirstName);
            if (tempMobileSchedule.getEmployeeLastName() == null)
                tempMobileSchedule.setEmployeeLastName(displayedEmployeeLastName);
        }

        showScheduleList(data);

    }

    /**
     * employee selection refresh to new selection from employees arrays
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    private void onEmployeeSelected(AdapterView parent, View view, int position, long id)
    {
        selectEmployee(position);
    }

    /**
     * remapping to restrict callback parameters to add ics download results
     *
     * @param result
     */
    private void onIcsDownloadResult(androidx.activity.result.ActivityResult result)
    {
        Log.d(this.TAG, "onActivityResult: ics download result" + result.getResultCode());
    }

    /**
     * "- 1 month" button actions
     *
     * @param view
     */
    private void onPreviousMonth(View view)
    {
        // Moves the shared calendar back one month in place and switches to month mode. The header
        // and both loads then follow from updateHeaderAndLoad.
        currentCalendar.add(Calendar.MONTH, -1);
        weekMode.set(false);
        updateHeaderAndLoad(currentCalendar, weekMode.get());
    }

    /**
     * "+ 1 month" button actions
     *
     * @param view
     */
    private void onNextMonth(View view)
    {
        // From week mode the first press only switches to month mode on the same month. From month
        // mode it advances one month.
        if (!weekMode.get())
            currentCalendar.add(Calendar.MONTH, 1);
        weekMode.set(false);
        updateHeaderAndLoad(currentCalendar, weekMode.get());
    }

    /**
     * log displayed schedules
     * for schedule's "seen" status
     *
     * @param displayedSchedulesRef schedules reference
     */
    private void logSeenSchedules(WeakReference displayedSchedulesRef)
    {
        try
        {
            // The reference is empty if the list it pointed to was already collected when this
            // thread ran; then nothing is logged.
            if (displayedSchedulesRef != null && displayedSchedulesRef.get() != null)
            {
                List seenSchedules = new ArrayList();
                // A copy is iterated, so a later change to the displayed list does not affect this
                // loop.
                seenSchedules.addAll(((List<MobileSchedule>) displayedSchedulesRef.get()));
                List seenSchedulesIds = new ArrayList<>();
                for (MobileSchedule ms : (List<MobileSchedule>) seenSchedules)
                {
                    // Only schedules that Utils.isTimeInThePast, called with -1, reports as not
                    // past are sent. The start date is used, or the date when there is no start.
                    if (!Utils.isTimeInThePast
                            (
                                    (ms.getStartDate() == null) ? ms.getDate() : ms.getStartDate(),
                                    -1))
                        seenSchedulesIds.add(ms.getScheduleId());
                }

                Log.d(this.TAG, "found seenSchedulesByLoggedUser " + seenSchedulesIds.size());

                // With nothing to send, no server call is made.
                if (seenSchedulesIds.isEmpty())
                    return;

                SeenLogCallback callback = new SeenLogCallback(this);

                StringBuilder path = new StringBuilder();
                path.append("updateScheduleLastSeenByEmployee");
                path.append("/");


                // The payload carries the ids, the current time and the logged employee code from
                // the field onCreate sets.
                LogScheduleLastSeen lsls = new LogScheduleLastSeen(seenSchedulesIds, new java.util.Date(), loggedEmployeeCode);
                // This uses the write timeout, and the returned response is not examined.
                exchangeWithServer(ConnectionParam.TimeoutType.WRITE, path.toString(), callback, lsls);

            }

        }
        catch (final Exception e)
        {
            // Any failure goes to Crashlytics with the logged code; the user is not told.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String msg = "seen schedules logging problem for " + loggedEmployeeCode;
            crashlytics.log
                    (
                            msg
                    );
            crashlytics.recordException(e);
        }
    }

    /////////////////////
    // background

    /**
     * error from the server
     *
     * @param rj
     */
    private void showErrorToast(ServerResponseJson rj)
    {
        // The text reads, for example, error:500 followed by the message. If appending the message
        // throws, as a null message does with concat, only the code is shown.
        String msg = "error:" + rj.getHttpCode();
        try
        {
            msg = msg.concat(" ").concat(rj.getMessage());
        }
        catch (Exception e)
        {
        }
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * server error report
     *
     * @param rj
     */
    private void logCalendarUrlError(ServerResponseJson rj)
    {
        // A null response is reported with code 0 and empty detail.
        logAndShowError
                (
                        "calendar url ",
                        (rj == null) ? 0 : rj.getHttpCode(),
                        (rj == null) ? "" : rj.getHtml()
                );
    }

    /**
     * call web service to fetch calendar link
     */
    private void fetchCalendarUrlFromServer()
    {

        // Runs on a worker thread, so every UI reaction goes through runOnUiThread.
        StringBuilder url = new StringBuilder();
        url.append("getUrlForCalendar");
        url.append("/");

        CalendarUrlCallback callback = new CalendarUrlCallback(this);
        // Blocking call with the read timeout and no request body; the callback supplies the
        // expected JSonResult<String> type.
        ServerResponseJson rj = exchangeWithServer(ConnectionParam.TimeoutType.READ, url.toString(), callback, null);

        // There are three outcomes. No response or a non-200 code reports an error. A 200 with
        // success caches the link and starts the download. A 200 without success shows a toast.
        if (rj == null || 200 != rj.getHttpCode())
        {
            runOnUiThread(() -> logCalendarUrlError(rj));
        }
        else if (rj.isSuccess())
        {
            // Cached here, so refreshCalendar downloads directly next time.
            calendarUrl = ((JSonResult<String>) rj.getPayLoad()).getData();
            Log.d(this.TAG, "link is " + calendarUrl);
            downloadIcsInBackground(calendarUrl);
        }
        else
        {
            Log.e(this.TAG, "calendar url retrieval :" + rj.getHtml());
            runOnUiThread(() -> showErrorToast(rj));
        }

    }

    /**
     * activate screen loading panel
     */
    private void showLoadingIndicator()
    {
        showLoadingDialog(getString(R.string.schedule_loading));
    }

    /**
     * display loaded schedules for the specified date of the given employee
     *
     * @param rj           server response
     * @param employeeCode to which employee the schedule must be linked
     */
    private void handleScheduleResponse(ServerResponseJson rj, String employeeCode)
    {
        // Runs on the UI thread after the staleness check in fetchSchedules. The dialog is
        // dismissed whatever the outcome.
        dismissLoadingDialog();
        if (rj != null && 200 == rj.getHttpCode())
        {
            if (rj.isSuccess())
            {
                final List data = ((JSonResult<List>) rj.getPayLoad()).getData();
                // A new list object replaces the field, so lists already given to adapters or to
                // the seen-log reference are not changed by later loads.
                schedules = new ArrayList();
                if (data != null)
                    schedules.addAll(data);
                // The list display is posted, while the grid is rebuilt at once from the same new
                // schedules. The seen log goes to a worker only when the code is the logged
                // user's.
                postScheduleDisplay(schedules, employeeCode);
                rebuildCalendarGrid();
                logSeenIfSelected(new WeakReference<>(schedules), employeeCode);
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.error_schedule_retrieval, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // A non-200 response goes to logAndShowError with its detail; a missing response only
            // shows the generic retrieval toast.
            if (rj != null)
                logAndShowError("schedule retrieval", rj.getHttpCode(), rj.getHtml());
            else
                Toast.makeText(getApplicationContext(), R.string.error_schedule_retrieval, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fetch schedules call to the server
     *
     * @param currentCalendar to specify the requested month
     * @param employeeCode    to which employee the schedule must be linked
     */
    private void fetchSchedules(Calendar currentCalendar, String employeeCode)
    {
        ScheduleListCallback callback = new ScheduleListCallback(this);
        // The path reads listSchedule/ followed by the range from appendDateRange, and the
        // employee code is sent as the request body.
        StringBuilder p = new StringBuilder();
        p.append("listSchedule");
        p.append("/");
        appendDateRange(p, currentCalendar, weekMode.get());
        Log.d(this.TAG, "schedule for " + p.toString());
        final ServerResponseJson rj = exchangeWithServer(ConnectionParam.TimeoutType.READ, p.toString(), callback, new EmployeeMinInfo(employeeCode));
        // The check is by reference: only the exact clone stored by the newest loadSchedules call
        // passes, so after fast month or employee changes only the last answer is shown.
        runOnUiThread(() ->
        {
            // A response to a load that a newer load has replaced is dropped.
            if (currentCalendar == latestScheduleRequest)
                handleScheduleResponse(rj, employeeCode);
        });
    }

    /**
     * subordinates states + ui display
     *
     * @param callback server response state
     */
    private void handleSubordinatesResponse(ResponseCallback callback)
    {

        // On success fetchAccessibleEmployees has already set subordinates. Otherwise the field
        // keeps its previous value, which is displayed again below.
        if (ResponseCallback.State.SUCCESS == callback.getState())
        {
            Log.d(this.TAG, "subordinates: " + (subordinates == null ? "null" : "" + subordinates.size()));

        }
        else if (ResponseCallback.State.FAILURE == callback.getState())
        {
            logAndShowError("subordinates retrieval", callback.getResponseJson().getHttpCode(), callback.getResponseJson().getHtml());
        }
        else
        {
            Log.e(this.TAG, callback.getResponseJson() == null ? "not reaching the server" : "code:" + callback.getResponseJson().getHttpCode() + " message:" + callback.getResponseJson().getHtml());
            Toast.makeText(getApplicationContext(), R.string.subordinates_retrieval_err, Toast.LENGTH_SHORT).show();

        }

        // The display always follows and, through it, the schedule load, so schedules still load
        // when the employee list request fails.
        displaySubordinates(subordinates);
    }

    /**
     * connection with the web service
     *
     * @param currentCalendar
     */
    private void fetchAccessibleEmployees(Calendar currentCalendar)
    {

        // Runs on a worker thread. The path is getListAccessibleEmployee/ plus the range, and the
        // user aggregation is the request body.
        EmployeeListCallback listCallback = new EmployeeListCallback(this);

        StringBuilder p = new StringBuilder();
        p.append("getListAccessibleEmployee");
        p.append("/");
        appendDateRange(p, currentCalendar, weekMode.get());

        UserAggregation userData = getUserAggregation();
        ResponseCallback rc = new ResponseCallback(userData);
        ServerResponseJson rj = exchangeWithServer(ConnectionParam.TimeoutType.READ, p.toString(), listCallback, userData);
        // ResponseCallback turns the raw response into the state that handleSubordinatesResponse
        // reads on the UI thread.
        rc.onResponse(rj);
        if (ResponseCallback.State.SUCCESS == rc.getState() && rc.getResponseJson() != null && rc.getResponseJson().getPayLoad() != null)
        {
            // The payload list is sorted in place, so it has to be modifiable. Null employees go
            // last, and the list is then wrapped unmodifiable before the UI thread reads it.
            subordinates = ((JSonResult<List>) rc.getResponseJson().getPayLoad()).getData();
            Collections.sort(subordinates, new EmployeeNameComparator(this));
            subordinates = Collections.unmodifiableList(subordinates);

        }
        runOnUiThread(() -> handleSubordinatesResponse(rc));
    }

    /**
     * ics download task run
     *
     * @param link
     */
    private void downloadIcs(String link)
    {
        // Runs on the executor from downloadIcsInBackground; enqueueing itself does not block on
        // the transfer.
        downloadIcsFile(link);
    }

    /**
     * log seen schedules
     *
     * @param reference of the currently displayed schedules, should not contain selected employee schedules
     *                  less than one day in advance
     * @param employeeCodeFromRetrieval
     */
    private void logSeenIfSelected(WeakReference reference, String employeeCodeFromRetrieval)
    {
        // check if the data displayed corresponds to
        // the logged user schedules
        if (employeeCodeFromRetrieval != null && employeeCodeFromRetrieval.equals(loggedEmployeeCode))
        {
            // logSeenSchedules makes a blocking server call, so it runs on its own executor rather
            // than on the UI thread.
            ExecutorService callbackService = Executors.newSingleThreadExecutor();
            callbackService.execute(() -> logSeenSchedules(reference));
            callbackService.shutdown();
        }
    }

    /**
     * employee selection refresh to new selection
     *
     * @param employeeIndex
     */
    private void selectEmployee(int employeeIndex)
    {
        AutoCompleteTextView acv = (AutoCompleteTextView) findViewById(R.id.schedule_list_subordinates);

        // employeeIndex must be valid for subordinates. displaySubordinates passes 0 or a found
        // index, and onEmployeeSelected passes the clicked position.
        EmployeePacket highlightedEp = subordinates.get(employeeIndex);

        String currentSelectedEmployee = highlightedEp.getEmployee().getCodeEmploye();

        setSelectedEmployeeCode(currentSelectedEmployee);

        // The code is stored before the load so later reloads and day clicks use the new employee.
        // The name is then written with filtering off so the dropdown does not reopen.
        loadSchedules(currentCalendar, currentSelectedEmployee);

        // highlight selection
        acv.setText(Utils.nameDisplay(highlightedEp.getEmployee()), false);
    }


    /**
     * downloaded file processing
     *
     * @param id
     */
    private void openDownloadedFile(long id)
    {

        Uri fileUri;
        // Extract Uri from the Downloaded file using DownloadId
        DownloadManager myDownloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query myQuery = new DownloadManager.Query();
        myQuery.setFilterById(id);
        Cursor myQueryCursor = myDownloadManager.query(myQuery);
        // The file opens only when the download reports success and has a local URI; any other
        // state just closes the cursor.
        if (myQueryCursor.moveToFirst())
        {
            int columnIndex = myQueryCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = myQueryCursor.getInt(columnIndex);
            columnIndex = myQueryCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
            String fileUriAsString = myQueryCursor.getString(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL && fileUriAsString != null)
            {
                Log.d(this.TAG, "file id:" + id + " uri:" + fileUriAsString);
                // From Android 6 the local path becomes a File that Utils.getUri turns into a URI.
                // Earlier versions use the stored URI string as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    fileUriAsString = Uri.parse(fileUriAsString).getPath();
                    File f = new File(fileUriAsString);
                    fileUri = Utils.getUri(f, this);
                }
                else
                {
                    fileUri = Uri.parse(fileUriAsString);
                    Log.d(this.TAG, "URI v1 :" + fileUri);
                }

                this.openCalendarFile(fileUri, "text/calendar");
            }
        }
        myQueryCursor.close();
    }

    /**
     * launch file downloaded view
     *
     * @param fileUri
     * @param mimeType
     */
    private void openCalendarFile(Uri fileUri, String mimeType)
    {

        Log.d(this.TAG, " file uri" + fileUri + "  attachment:" + mimeType);
        // A null URI, for example one Utils.getUri could not produce, shows a not-found toast.
        if (fileUri == null)
        {
            Toast.makeText(getBaseContext(), R.string.schedule_ics_download_not_found, Toast.LENGTH_SHORT).show();
        }
        else
        {
            try
            {
                // android 10 and above
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                {
                    // From Android 10 a document picker opens with the file as its starting
                    // location instead of a direct view intent.
                    openDocumentPicker(fileUri, mimeType);
                }
                else
                {
                    Intent viewDocumentIntent = new Intent(Intent.ACTION_VIEW);
                    viewDocumentIntent.setDataAndType(fileUri, mimeType);
                    // NEW_TASK plus the read grant let the chosen viewer app open the URI.
                    viewDocumentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewDocumentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(viewDocumentIntent);
                }
            }
            catch (android.content.ActivityNotFoundException e)
            {
                // When no app can take the intent, a toast is shown instead of crashing.
                Toast.makeText(this.getBaseContext(), R.string.schedule_ics_download_no_application, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * reset schedule view each time it appears if requested
     * by the details messaging mechanism
     */
    private void checkReloadFlag()
    {
        // another element has potentially changed and a reload is required
        if (reloadPending.getAndSet(false))
        {
            // getAndSet clears the flag in the same step, so although onStart and onResume both
            // check it, one request causes one reset: the logged user, today and week mode.
            setSelectedEmployeeCode(getLoggedEmployeeCode());
            currentCalendar = Calendar.getInstance(TimeZone.getDefault());
            weekMode = new AtomicBoolean(true);

        }
    }

    /**
     * loading data
     *
     * @param currentCalendar currently selected calendar
     */
    public void loadSchedules(Calendar currentCalendar, String employeeCode)
    {

        // Callable from any thread, so the dialog is shown through runOnUiThread.
        runOnUiThread(() -> showLoadingIndicator());

        ExecutorService callbackService = Executors.newSingleThreadExecutor();
        // A new executor is created per call. Each load works on its own copy of the date, and
        // only the response of the latest load sets the display.
        Calendar requestedCalendar = (Calendar) currentCalendar.clone();
        // Written before the task is queued so the UI-thread check in fetchSchedules sees this
        // clone; volatile makes the write visible across threads.
        latestScheduleRequest = requestedCalendar;
        callbackService.execute(() -> fetchSchedules(requestedCalendar, employeeCode));
        callbackService.shutdown();
        Log.d(this.TAG, "callback retrieval for date" + requestedCalendar.getTime());
    }


    /**
     * set employee currently with activated dayly schedule display (month calendar)
     *
     * @param employeeCode
     */
    protected void setSelectedEmployeeCode(String employeeCode)
    {
        this.selectedEmployeeCode = employeeCode;
    }

    protected void onSubordinatesToggle()
    {
        // Flips the static flag that rebuildCalendarGrid reads. Hiding the grid also reposts the
        // whole schedule list, since a day click may have narrowed it to one day.
        if (subordinatesVisible.get() == true)
        {
            subordinatesVisible.set(false);
            postScheduleDisplay(schedules, this.getSelectedEmployeeCode());

        }
        else
        {
            subordinatesVisible.set(true);
        }

        rebuildCalendarGrid();
    }

    /**
     * loading dialog finished
     */
    protected void dismissLoadingDialog()
    {
        dismissDialog(loadingDialog);
        // The text view reference is dropped together with the dialog.
        loadingText = null;
    }

    /**
     * activate loading indicator
     */
    protected void showLoadingDialog(String showedMessage)
    {

        synchronized (lock)
        {
            try
            {
                // A dialog already showing only gets the new message, so back-to-back loads share
                // one dialog. Otherwise a new non-cancellable one is built, and if that throws
                // there is no dialog.
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingText.setText(showedMessage);
                }
                else
                {
                    loadingDialog = createLoadingDialog(showedMessage, true);
                }
            }
            catch (final Exception e)
            {/* NOP */}
        }
    }

    /**
     * ics remote
     *
     * @param uri
     * @param mimeType
     */
    public void openDocumentPicker(Uri uri, String mimeType)
    {

        final String ACTIVITY_ICS_DOWNLOAD_CODE = "ACTIVITY_EXTERNAL_GENERIC_DOC_FILE_DISPLAY_CODE";

        // Registered under a fixed key on each call; the result only reaches onIcsDownloadResult,
        // which logs the code.
        ActivityResultLauncher<Intent> gsdr =
                this.getActivityResultRegistry().register(
                        ACTIVITY_ICS_DOWNLOAD_CODE, new ActivityResultContracts.StartActivityForResult(), result -> onIcsDownloadResult(result));
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setType(mimeType);
        // EXTRA_INITIAL_URI points the picker at the downloaded file's location.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

        gsdr.launch(intent);
    }

    /**
     * display schedules of the given day
     *
     * @param d
     */
    public void showDaySchedules(final Calendar d)
    {

        // The day index stays null until rebuildCalendarGrid has run with the grid visible; until
        // then the click does nothing.
        if (schedulesByDay == null)
            return;

        // A day without schedules gives null, which displaySchedules shows as the no-record view.
        List data = (List) schedulesByDay.get(dayKeyFormat.format(d.getTime()));

        postScheduleDisplay(data, this.getSelectedEmployeeCode());
    }


    /**
     * create alert dialog to wait for server response
     *
     * @return
     */
    protected AlertDialog createLoadingDialog(String loadingMessage, boolean dialogInterruptProhibited)
    {
        try
        {
            DialogBuilder builder = new DialogBuilder(this);

            LayoutInflater li = getLayoutInflater();
            int mainViewId = R.layout.dialog_loading_data;

            View dialogLayout = li.inflate(mainViewId, null);

            // loadingText is set as a side effect so showLoadingDialog can change the message of
            // the open dialog later.
            loadingText = dialogLayout.findViewById(R.id.dialog_loading_data_label);
            loadingText.setText(loadingMessage);

            builder.setView(dialogLayout);
            // The flag is inverted for setCancelable, so true keeps the user from cancelling the dialog.
            builder.setCancelable(!dialogInterruptProhibited);

            // builder.show() creates and displays the dialog at once; null comes back when any
            // step throws.
            return builder.show();

        }
        catch (Exception npex)
        {
            /* NOP */
        }
        return null;
    }

    ////////////////////////////////////////////////////////


    /**
     * selected employee code (can be the same as the logged user employee code
     * or a subordinate one)
     *
     * @return
     */
    protected String getSelectedEmployeeCode()
    {
        return selectedEmployeeCode;
    }

    /**
     * logged user employee code
     *
     * @return
     */
    protected String getLoggedEmployeeCode()
    {
        try
        {
            // The code is read lazily from the user aggregation. A missing user raises
            // NullPointerException, which is reported, logs the user out and returns null.
            if (this.loggedEmployeeCode == null)
            {
                this.loggedEmployeeCode = getUserAggregation().getUser().getEmployeeCode();
            }
            return loggedEmployeeCode;
        }
        catch (NullPointerException e)
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log
                    (
                            "getLoggedEmployeeCode is null"
                    );
            crashlytics.recordException(e);
            logoutUser();
        }
        return null;
    }

    // ///////////////////////////


    /**
     * always add week day names for a ruler feeling
     * do it on the current calendar if there is one
     * otherwise on the system current date
     */
    protected void rebuildCalendarGrid()
    {
        ViewGroup monthCalendarLayout = (ViewGroup) findViewById(R.id.schedule_view_calendar_container);
        // Cleared because the grid gets a new adapter below, or is hidden.
        selectedDayView = null;

        // When the grid is hidden, the day index is not rebuilt, so showDaySchedules keeps
        // whatever index an earlier build left.
        if (!subordinatesVisible.get())
        {
            monthCalendarLayout.setVisibility(View.GONE);
            return;
        }

        {
            monthCalendarLayout.setVisibility(View.VISIBLE);
            // Rebuilt from the current schedules on each call, with the same yyyyMMdd keys that
            // showDaySchedules looks up.
            schedulesByDay = new Hashtable();

            // One 15 by 15 pixel size is shared by every event marker and every spacer.
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(15, 15);

            ScheduleBinder viewBinder = new ScheduleBinder();

            for (MobileSchedule ms : schedules)
            {
                List sList = (List) schedulesByDay.get(dayKeyFormat.format(ms.getDate()));
                if (sList == null)
                {
                    sList = new ArrayList();
                    schedulesByDay.put(dayKeyFormat.format(ms.getDate()), sList);
                }
                sList.add(ms);
            }


            // resolve locale through context
            Locale defaultLocale = java.util.Locale.getDefault();
            try
            {
                java.util.Locale fromConfig = getResources().getConfiguration().locale;
                if (defaultLocale != null && fromConfig.equals(defaultLocale) == false)
                {
                    defaultLocale = fromConfig;
                }
            }
            catch (final Exception e)
            {
               /* NO SOP */
            }

            // short week day names sorted relative to the first week day
            List dayNames = new ArrayList<>();
            int firstDay = fillWeekdayNames(defaultLocale, dayNames);

            // adapters and grids creation
            GridView weekDaysHeaderGrid = (GridView) findViewById(R.id.schedule_view_calendar_header_grid);
            ArrayAdapter<String> wadapter =
                    new ArrayAdapter<>
                            (
                                    this,
                                    R.layout.schedule_view_calendar_header_day_item,
                                    R.id.schedule_view_calendar_header_day_item_label,
                                    dayNames
                            );
            weekDaysHeaderGrid.setAdapter(wadapter);

            GridView monthDaysGrid = (GridView) findViewById(R.id.schedule_view_calendar_day_grid);
            // Always 42 Day entries, one per cell, starting on the first weekday on or before the
            // 1st.
            List daysList = buildDays(firstDay, defaultLocale);


            Map bindings = new Hashtable();
            bindings.put(R.id.schedule_view_calendar_day_layout, new ViewBinder()
            {
                @Override
                public void bind(View view, Object element)
                {
                    bindDay(view, (Day) element);
                }

                /**
                 * Bind value to view.
                 * @param view
                 * @param day
                 */
                public void bindDay(View view, Day day)
                {
                    ViewGroup dayLayout = (ViewGroup) view;

                    TextView dayLabel = dayLayout.findViewById(R.id.schedule_view_calendar_day_label);
                    dayLabel.setText(dayOfMonthFormat.format(day.getDay()));
                    // today is highlighted, gray text if the day is not of the current month
                    if (day.isDayOfSelectedMonth() == true)
                    {
                        java.util.Calendar current = java.util.Calendar.getInstance(TimeZone.getDefault());
                        java.util.Calendar dayCalendar = java.util.Calendar.getInstance(TimeZone.getDefault());
                        dayCalendar.setTime(day.getDay());

                        // Today is found by day of year and year in the default time zone; only
                        // cells of the displayed month can turn red.
                        if (dayCalendar.get(java.util.Calendar.DAY_OF_YEAR) == current.get(java.util.Calendar.DAY_OF_YEAR)
                                && dayCalendar.get(java.util.Calendar.YEAR) == current.get(java.util.Calendar.YEAR))
                        {
                            dayLabel.setTextColor(getResources().getColor(R.color.dark_red));
                        }

                    }
                    else
                    {
                        dayLabel.setTextColor(getResources().getColor(R.color.grey));
                    }


                    ViewGroup dayEvents = (ViewGroup) dayLayout.findViewById(R.id.schedule_view_calendar_day_events);

                    // Clearing first means a bound cell shows only this day's markers.
                    dayEvents.removeAllViews();

                    // Days outside the displayed month, or without events, get a single spacer of
                    // the marker size instead.
                    if (day.getEvents() != null && day.isDayOfSelectedMonth() == true)
                    {
                        for (MobileSchedule ms : day.getEvents())
                        {
                            TextView tv = new TextView(view.getContext());
                            tv.setId(View.generateViewId());
                            tv.setLayoutParams(layoutParams);

                            // Schedules with the default color take their type's color. A custom
                            // color goes through Color.parseColor, and one that cannot be parsed
                            // falls back to the material error color.
                            if (ScheduleBinder.isDefaultColor(ms.getBackgroundColor()))
                            {
                                tv.setBackgroundColor(getResources().getColor(ScheduleBinder.getTypeColorRes(ms.getScheduleType())));
                            }
                            else
                            {
                                try
                                {
                                    String elementColor = ms.getBackgroundColor();

                                    Log.d(TAG, "schedule type personalized color:" + elementColor);

                                    viewBinder.applyBackground(tv, Color.parseColor(elementColor), 1);
                                }
                                catch (Exception nex)
                                {
                                    tv.setBackgroundColor(getResources().getColor(com.google.android.material.R.color.design_default_color_error));
                                }
                            }
                            dayEvents.addView(tv);
                        }
                    }
                    else
                    {
                        Space s = new Space(view.getContext());
                        s.setLayoutParams(layoutParams);
                        dayEvents.addView(s);

                    }
                }
            });

            FilterableSpinnerAdapter dadapter = new FilterableSpinnerAdapter(this, daysList, R.layout.schedule_view_calendar_day_item, bindings);

            monthDaysGrid.setAdapter(dadapter);


            monthDaysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id)
                {
                    try
                    {
                        java.util.Calendar dayCalendar = java.util.Calendar.getInstance(TimeZone.getDefault());
                        dayCalendar.setTime(((Day) parent.getAdapter().getItem(position)).getDay());

                        // Clicks on days outside the displayed month and year are ignored.
                        if (dayCalendar.get(java.util.Calendar.MONTH) == currentCalendar.get(java.util.Calendar.MONTH) && dayCalendar.get(java.util.Calendar.YEAR) == currentCalendar.get(java.util.Calendar.YEAR))
                        {
                            Log.d(TAG, " clicked on " + view.getClass());

                            if (selectedDayView != null)
                            {
                                ((View) selectedDayView.get()).setSelected(false);
                            }

                            view.setSelected(true);
                            // A weak reference, so the grid does not keep an old cell alive after
                            // it is replaced.
                            selectedDayView = new java.lang.ref.WeakReference<>(view);

                            showDaySchedules(dayCalendar);
                        }
                    }
                    catch (NullPointerException npex)
                    { /* NOP */}

                }
            });

        }
    }


    @Override
    protected int getTitleResId()
    {
        return R.string.activity_schedule_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // Starting true makes the first onResume after creation reload.
        skipNextResume = new AtomicBoolean(true);

        currentCalendar = Calendar.getInstance(TimeZone.getDefault());

        // The static grid flag outlives the activity, so a screen reopened with the grid on starts
        // in month mode.
        if (subordinatesVisible.get())
            weekMode = new AtomicBoolean(false);
        else
            weekMode = new AtomicBoolean(true);

        setupToolbarWithView(true, false, null);

        Log.d(this.TAG, "created schedule");

        // Assumes a logged user is present; the code is read directly here, without the guard in
        // getLoggedEmployeeCode.
        this.loggedEmployeeCode = getUserAggregation().getUser().getEmployeeCode();
        this.setSelectedEmployeeCode(loggedEmployeeCode);
        bindNavButtons();

        // pendingDownloads must exist before any download can be enqueued, and onReceive reads it
        // for every broadcast.
        this.pendingDownloads = new HashMap();
        this.downloadReceiver = new DownloadCompleteReceiver();

        IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // The completion broadcast is sent by the download provider, not by this app, so the
        // receiver is exported. From Android 13, runtime receiver registration takes an exported
        // or not-exported flag.
        int EXPORTED = Context.RECEIVER_EXPORTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(this.downloadReceiver, downloadCompleteIntentFilter, EXPORTED);
        }
        else
        {
            registerReceiver(this.downloadReceiver, downloadCompleteIntentFilter);
        }

    }

    /**
     * add properties
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_schedule, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Paired with the registration in onCreate.
        unregisterReceiver(this.downloadReceiver);
    }

    /**
     * deal with menu actions
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(this.TAG, " menu selection");
        int id = item.getItemId();

        // Refresh goes through the confirmation dialog, and the other item toggles the month grid.
        if (R.id.schedule_menu_calendar_refresh == id)
        {
            showInputDialog();
            return true;
        }

        if (R.id.schedule_month_view_subordinates == id)
        {
            onSubordinatesToggle();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * reloads the displayed data unless the screen is coming back
     * from the schedule details screen
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked first so a pending reset supplies the date, mode and employee used by the
        // reload.
        checkReloadFlag();
        // skip mapped by onActivityResult
        if (skipNextResume.get() == true)
        {
            updateHeaderAndLoad(currentCalendar, weekMode.get());
        }
        else
        {
            // Skipped once after returning from details, then re-armed for the next resume.
            skipNextResume.set(true);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(this.TAG, "started schedule");
        checkReloadFlag();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Re-armed on every stop, so only a details result delivered after this stop and before
        // the next resume suppresses that reload.
        skipNextResume.set(true);
    }


    /**
     * ics file and specific behaviour
     */
    class DownloadCompleteReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            //check if the broadcast message is for our enqueued download

            Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            Log.d(TAG, "download completed");
            // Ids not recorded here, including the 0 read when the extra is missing, are ignored.
            // A match is removed first so each download opens once.
            if (pendingDownloads.containsKey(downloadId))
            {
                pendingDownloads.remove(downloadId);
                openDownloadedFile(downloadId);
            }


        }

    }


    /**
     * Static flag that any code can set. checkReloadFlag clears it and resets the view to today,
     * week mode and the logged user.
     */
    public static AtomicBoolean reloadPending = new AtomicBoolean(false);

}
