/*
 * Drives the vacation screens from the main menu against a backend server reset before each test.
 * Package-private static helpers open a screen from the main menu's availability block, pick dates
 * and times through their dialogs, and tick maria in the approver dialog. Each test fills
 * RequestVacationActivity, then checks what the server stored: requests, maria's memos, the
 * endpoint reached and the balance shown. Results and reloads are passed by hand, because
 * activities built separately under Robolectric do not hand results to each other.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.RequestActions;
import backend.Store;

import net.lanmenex.common.util.Utils;

/**
 * Vacation (R1) from the main menu: the balance and requests, a new request sent to the manager
 * maria, its details; then the checks a request goes through (dates, hours, balance).
 */
@RunWith(RobolectricTestRunner.class)
public class VacationStatusActivityTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshData() {
        // Each test starts from the data's single request and a balance of 10 days, which the
        // tests below assert.
        server.reset();
    }

    /** Signs alice in and taps the row of the main menu's availability block at this position. */
    static <T extends Activity> T fromMainMenu(int position, Class<T> screen) throws InterruptedException {
        // Position counts children of the availability block; the tests here use 2, which opens
        // the vacation list.
        D23MainMenuActivity menu = D23MainMenuActivityTest.openMainMenu("alice", "Secret123");
        ((ViewGroup) menu.findViewById(R.id.d23_MainAvailabilityMenu)).getChildAt(position).performClick();
        // The screen is built from the intent the menu started, so it receives the same extras as
        // in the app.
        return Robolectric.buildActivity(screen, SignedIn.started(menu, screen)).setup().get();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** Taps the date field and picks this day in the date picker it opens. */
    static void pickDate(Activity screen, int field, LocalDate day) {
        screen.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from zero, hence getMonthValue() − 1: March (3) is passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the dialog's button posted, so the field holds the new
        // value before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the time field and sets this time in the time picker it opens. */
    static void pickTime(Activity screen, int field, int hour, int minute) {
        screen.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on a 24-hour clock, as 13 and 17 in the tests show.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The approver dialog with this list, once the managers came. */
    static AlertDialog approverDialog(int list) throws InterruptedException {
        // The dialog appears only once the managers have arrived, so it is polled until a showing
        // AlertDialog holds this list, which also tells it apart from date or time pickers.
        return Host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(list) != null ? (AlertDialog) dialog : null;
        });
    }

    /** Ticks maria among the managers in the approver dialog and presses OK. */
    static void approveByMaria(int list) throws InterruptedException {
        AlertDialog dialog = approverDialog(list);
        ListView approvers = dialog.findViewById(list);
        // Populating creates the row views so that getChildAt returns them.
        shadowOf(approvers).populateItems();
        int row = 0;
        // Finds the first row whose text contains "Maria", whatever its position in the list.
        while (!((TextView) approvers.getChildAt(row)).getText().toString().contains("Maria")) {
            row++;
        }
        // Ticking comes before OK; pressing OK with nothing ticked is refused, as the last test
        // shows.
        approvers.performItemClick(approvers.getChildAt(row), row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row from the adapter so its text can be read without layout.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static VacationStatusActivity shown(VacationStatusActivity status, int rows) throws InterruptedException {
        ListView list = status.findViewById(R.id.vacations_list);
        // Waits until the adapter is set and holds exactly this many rows, so the data has loaded.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return status;
    }

    @Test
    public void aRequestForTomorrowGoesToMariaAndIsListedWaiting() throws Exception {
        // One row: the request already in the data.
        VacationStatusActivity status = shown(fromMainMenu(2, VacationStatusActivity.class), 1);
        assertEquals(status.getString(R.string.vacations_balance, "10"), ((TextView) status.findViewById(R.id.vacation_balance)).getText().toString());

        status.findViewById(R.id.vacations_request_create).performClick();
        Intent request = Host.nextStarted(status);
        RequestVacationActivity form = Robolectric.buildActivity(RequestVacationActivity.class, request).setup().get();
        // The form shows the same 10 days as the list.
        assertEquals(form.getString(R.string.element_request_dd, "10"), ((TextView) form.findViewById(R.id.text_used_element_value)).getText().toString());
        ((EditText) form.findViewById(R.id.input_vacation_reason_align)).setText("Family visit");
        form.findViewById(R.id.btn_submit_vacation_request).performClick();
        // No dates are picked, so the form's defaults apply: one day, tomorrow.
        approveByMaria(R.id.list_approvers);

        Host.waitFor(() -> form.getString(R.string.result_success_request_vacation).equals(toast()));
        // After success the form starts the main menu; this checks that intent.
        SignedIn.started(form, D23MainMenuActivity.class);
        List<JsonObject> sent = server.store().user("alice").getVacationRequests();
        // The existing request plus the new one, which is appended last and waits for approval.
        assertEquals(2, sent.size());
        assertEquals(RequestActions.WAITING, sent.get(1).get("approvalState").getAsString());
        // The request reaches maria as a memo of type REQUEST_VACATION from alice's employee code.
        Store.Memo memo = server.store().user("maria").getMemos().get(0);
        assertEquals("REQUEST_VACATION", memo.getType());
        assertEquals("E1001", memo.getFromCode());

        // back on the list, as Android brings it back: the new request first, waiting, one day less
        shadowOf(status).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Rebuilt from the list's own intent so it reloads; two rows now, and the waiting day
        // already lowers the balance from 10 to 9.
        VacationStatusActivity again = shown(Robolectric.buildActivity(VacationStatusActivity.class, status.getIntent()).setup().get(), 2);
        assertEquals(again.getString(R.string.vacations_balance, "9"), ((TextView) again.findViewById(R.id.vacation_balance)).getText().toString());
        ListView list = again.findViewById(R.id.vacations_list);
        // Row 0 is the newest request.
        assertEquals(again.getString(R.string.approval_state_waiting), rowText(list, 0, R.id.req_vac_date_Status));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        VacationReqDetailsActivity details = Robolectric.buildActivity(VacationReqDetailsActivity.class, Host.nextStarted(again)).setup().get();
        View body = details.findViewById(R.id.vacation_details_body_linear_layout);
        assertTrue(PunchTaskActivityTest.withText(body, details.getString(R.string.approval_state_waiting)) != null);
        assertTrue(PunchTaskActivityTest.withText(body, "Family visit") != null);
    }

    @Test
    public void byTheHourTheLastDayShowsItsOwnHoursAndTheDaysBetweenAreWhole() throws Exception {
        // With this right the balance is kept in minutes and requests are sent as timed ones.
        server.store().user("alice").setRight("vacationsAreInMinutes", true);
        VacationStatusActivity status = shown(fromMainMenu(2, VacationStatusActivity.class), 1);
        status.findViewById(R.id.vacations_request_create).performClick();
        RequestVacationActivity form = Robolectric.buildActivity(RequestVacationActivity.class, Host.nextStarted(status)).setup().get();
        View lastDayFrom = form.findViewById(R.id.input_vacation_start_hour_align2);
        // The last day's hours stay hidden while the request covers one day.
        assertEquals(View.GONE, lastDayFrom.getVisibility());

        // today 13:00-17:00, tomorrow whole, the day after 08:00-12:00
        pickDate(form, R.id.input_vacation_end_date_align, LocalDate.now().plusDays(2));
        // An end two days later makes the request span days, so the last day's hours appear.
        assertEquals(View.VISIBLE, lastDayFrom.getVisibility());
        ((CompoundButton) form.findViewById(R.id.switch_vacation_times)).setChecked(false);
        ((CompoundButton) ((ViewGroup) form.findViewById(R.id.layout_switch_container_2)).getChildAt(0)).setChecked(false);
        // Both switches were turned off above so the first and last days take hours instead of
        // being whole.
        pickTime(form, R.id.input_vacation_start_hour_align, 13, 0);
        pickTime(form, R.id.input_vacation_end_hour_align, 17, 0);
        pickTime(form, R.id.input_vacation_start_hour_align2, 8, 0);
        pickTime(form, R.id.input_vacation_end_hour_align2, 12, 0);
        ((EditText) form.findViewById(R.id.input_vacation_reason_align)).setText("Moving");
        form.findViewById(R.id.btn_submit_vacation_request).performClick();
        approveByMaria(R.id.list_approvers);

        Host.waitFor(() -> form.getString(R.string.result_success_request_vacation).equals(toast()));
        // A request by the hour goes to the timed endpoint.
        assertTrue(server.served(BackendServer.APP, "sendTimedVacationRequest/REQUEST_VACATION/"));
        // One stored request for each of the three days, on top of the existing one; maria gets a
        // memo for each day.
        assertEquals(4, server.store().user("alice").getVacationRequests().size());
        assertEquals(3, server.store().user("maria").getMemos().size());
        // 7200 minutes, less 5 approved days and 4 + 8 + 4 hours
        VacationStatusActivity again = Robolectric.buildActivity(VacationStatusActivity.class, status.getIntent()).setup().get();
        TextView balance = again.findViewById(R.id.vacation_balance);
        // 7200 − 5 × 480 − 16 × 60 = 7200 − 2400 − 960 = 3840 minutes, shown as hours and minutes.
        Host.waitFor(() -> again.getString(R.string.vacations_balance_min, Utils.getHHmmStringFromMinutes(7200 - 5 * 480 - 16 * 60))
                .contentEquals(balance.getText()));
    }

    @Test
    public void aStartTodayAnEndBeforeTheStartNoApproverOrMoreDaysThanLeftAreRefused() throws Exception {
        VacationStatusActivity status = shown(fromMainMenu(2, VacationStatusActivity.class), 1);
        status.findViewById(R.id.vacations_request_create).performClick();
        RequestVacationActivity form = Robolectric.buildActivity(RequestVacationActivity.class, Host.nextStarted(status)).setup().get();
        ((EditText) form.findViewById(R.id.input_vacation_reason_align)).setText("Long trip");
        LocalDate today = LocalDate.now();

        // A start of today is refused as past; requests must start after today.
        pickDate(form, R.id.input_vacation_start_date_align, today);
        form.findViewById(R.id.btn_submit_vacation_request).performClick();
        assertEquals(form.getString(R.string.warn_past_date), toast());

        pickDate(form, R.id.input_vacation_start_date_align, today.plusDays(20));
        // An end ten days before the start is refused before any approver is asked.
        pickDate(form, R.id.input_vacation_end_date_align, today.plusDays(10));
        form.findViewById(R.id.btn_submit_vacation_request).performClick();
        assertEquals(form.getString(R.string.warn_end_before_start_date), toast());

        // 11 days, 10 left: the server refuses
        pickDate(form, R.id.input_vacation_end_date_align, today.plusDays(30));
        form.findViewById(R.id.btn_submit_vacation_request).performClick();
        AlertDialog approvers = approverDialog(R.id.list_approvers);
        // OK with no approver ticked is refused and the dialog stays open, so approveByMaria finds
        // the same dialog.
        approvers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(form.getString(R.string.warn_approver_not_selected), toast());
        assertTrue(approvers.isShowing());
        approveByMaria(R.id.list_approvers);
        // The toast joins the app's error text and the server's refusal code with one space;
        // nothing new is stored.
        Host.waitFor(() -> (form.getString(R.string.err_server_request_vacation) + " " + RequestActions.NOT_ENOUGH_VACATION).equals(toast()));
        assertEquals(1, server.store().user("alice").getVacationRequests().size());

        // Up: back to the list (its parent in the manifest; Robolectric does not move up the
        // task itself), which need not reload
        shadowOf(form).clickMenuItem(android.R.id.home);
        // Up sets RESULT_FIRST_USER, and the parent intent names the vacation list.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
        assertEquals(VacationStatusActivity.class.getName(), form.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
