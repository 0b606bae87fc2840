/*
 * Tests the time bank screens against the local backend. One test reads the summary, sends a
 * three-hour request to maria through the form and finds it again in the status list and its
 * details. The other test submits invalid entries to the same form and checks each refusal toast,
 * including a date range the server rejects. The form helper waits for the banks to load before
 * any input is given. The date picking, approver choice and toast reading are shared with
 * VacationStatusActivityTest.
 */
package net.lanmenex;

import static net.lanmenex.VacationStatusActivityTest.approveByMaria;
import static net.lanmenex.VacationStatusActivityTest.pickDate;
import static net.lanmenex.VacationStatusActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationBarView;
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

import backend.BackendServer;
import backend.RequestActions;

/**
 * Time banks (R2): the summary from the home menu, the custom bank requests from the main menu, a
 * new request of some hours sent to maria and its details; then the checks of a request (duration,
 * date, balance, range).
 */
@RunWith(RobolectricTestRunner.class)
public class TimeBankActivityTest {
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
        // Each test starts from the same data. The positions and counts below rest on alice having
        // exactly one bank request at the start.
        server.reset();
    }

    private static String text(View screen, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The request form once its banks came: the first one (Overtime) chosen. */
    private static RequestTimeCustomTimebankActivity form(Intent request) throws InterruptedException {
        RequestTimeCustomTimebankActivity form = Robolectric.buildActivity(RequestTimeCustomTimebankActivity.class, request).setup().get();
        // The bank choice text stays empty until the banks arrive, so reading "Overtime" means the
        // form is ready to use.
        Host.waitFor(() -> "Overtime".equals(text(form.getWindow().getDecorView(), R.id.timebank_bank_choice)));
        return form;
    }

    private static void submitHours(RequestTimeCustomTimebankActivity form, String duration) {
        ((CheckBox) form.findViewById(R.id.timebank_full_day)).setChecked(false);
        ((EditText) form.findViewById(R.id.timebank_duration)).setText(duration);
        form.findViewById(R.id.timebank_submit).performClick();
    }

    @Test
    public void threeHoursOfOvertimeGoToMariaAndAreListedWaiting() throws Exception {
        D23MainMenuActivity menu = D23MainMenuActivityTest.openMainMenu("alice", "Secret123");
        // Row 2 of the home menu opens the time bank summary.
        TimeBankActivity summary = SignedIn.homeRow(SignedIn.homeMenu(menu), 2, TimeBankActivity.class);
        View banks = summary.getWindow().getDecorView();
        Host.waitFor(() -> summary.getString(R.string.time_bank_text, "12:30").equals(text(banks, R.id.combinedTimeBank)));
        // Checks only the start, because the text may list more banks after the first: 13:00 left
        // of Overtime, with a 07:30 day.
        assertTrue(text(banks, R.id.timeBankCustomLevTimesText).startsWith(summary.getString(R.string.custom_timebank_text, "13:00", "Overtime", "07:30")));

        ((ViewGroup) menu.findViewById(R.id.d23_MainAvailabilityMenu)).getChildAt(3).performClick();
        Intent fromMenu = SignedIn.started(menu, TimebankCustomStatusActivity.class);
        TimebankCustomStatusActivity list = Robolectric.buildActivity(TimebankCustomStatusActivity.class, fromMenu).setup().get();
        ListView rows = list.findViewById(R.id.list);
        // The adapter is set only after the requests have loaded.
        Host.waitFor(() -> rows.getAdapter() != null);
        list.findViewById(R.id.newReq).performClick();
        RequestTimeCustomTimebankActivity form = form(Host.nextStarted(list));
        assertEquals(form.getString(R.string.timebank_request_balance, "13:00"), text(form.getWindow().getDecorView(), R.id.timebank_balance));
        pickDate(form, R.id.timebank_date, LocalDate.now().plusDays(1));
        ((EditText) form.findViewById(R.id.timebank_note)).setText("Doctor");
        submitHours(form, "03:00");
        approveByMaria(R.id.timebank_approver_list);

        Host.waitFor(() -> form.getString(R.string.timebank_request_sent).equals(toast()));
        // Sending a request starts the main menu again; this drains that Intent.
        SignedIn.started(form, D23MainMenuActivity.class);
        List<JsonObject> sent = server.store().user("alice").getBankRequests();
        // Index 1 is the new request, after the existing one. Three hours gives 3 × 60 = 180
        // minutes.
        assertEquals(180, sent.get(1).get("valueInMinutes").getAsLong());
        assertEquals(RequestActions.WAITING, sent.get(1).get("approvalState").getAsString());
        // Maria's first memo is the approval request that the send created for her.
        assertEquals("REQUEST_BANK_TYPE", server.store().user("maria").getMemos().get(0).getType());

        // the list again: the new request last (by date), waiting; its details
        TimebankCustomStatusActivity again = Robolectric.buildActivity(TimebankCustomStatusActivity.class, fromMenu).setup().get();
        ListView newRows = again.findViewById(R.id.list);
        Host.waitFor(() -> newRows.getAdapter() != null && newRows.getAdapter().getCount() == 2);
        // Position 1, the second row, is the new request, because the list is ordered by date.
        View row = newRows.getAdapter().getView(1, null, newRows);
        assertEquals("03:00", text(row, R.id.numberOfHours));
        assertEquals(again.getString(R.string.approval_state_waiting), text(row, R.id.state));
        newRows.performItemClick(row, 1, 1);
        TimebankReqDetailActivity details = Robolectric.buildActivity(TimebankReqDetailActivity.class, Host.nextStarted(again)).setup().get();
        View body = details.findViewById(R.id.request_details_layout);
        assertNotNull(PunchTaskActivityTest.withText(body, "Overtime"));
        assertNotNull(PunchTaskActivityTest.withText(body, "Doctor"));
    }

    @Test
    public void aBadOrLongDurationAPastDayAndARangeLongerThanTheBankAreRefused() throws Exception {
        D23MainMenuActivity menu = D23MainMenuActivityTest.openMainMenu("alice", "Secret123");
        TimeBankActivity summary = SignedIn.homeRow(SignedIn.homeMenu(menu), 2, TimeBankActivity.class);
        summary.findViewById(R.id.timeBankCustomTimeBankAddView).performClick();
        RequestTimeCustomTimebankActivity form = form(Host.nextStarted(summary));
        LocalDate today = LocalDate.now();

        // "7:3" is not in hh:mm form, so the form refuses it as an invalid duration.
        submitHours(form, "7:3");
        assertEquals(form.getString(R.string.timebank_request_invalid_duration), toast());
        // 09:00 is more than one day allows, and the message quotes that value back.
        submitHours(form, "09:00");
        assertEquals(form.getString(R.string.timebank_request_exceeds_day, "09:00"), toast());
        submitHours(form, "00:00");
        assertEquals(form.getString(R.string.timebank_request_zero_duration), toast());
        // The date stays on yesterday for the submit below, so that submit is refused for its date
        // and not for its 02:00.
        pickDate(form, R.id.timebank_date, today.minusDays(1));
        submitHours(form, "02:00");
        assertEquals(form.getString(R.string.timebank_request_past_date), toast());

        // whole days from tomorrow to in three days: 3 x 7:30 is more than the 13:00 left
        ((NavigationBarView) form.findViewById(R.id.timebank_navigation)).setSelectedItemId(R.id.timebank_nav_range);
        assertEquals(View.VISIBLE, form.findViewById(R.id.timebank_range_form).getVisibility());
        pickDate(form, R.id.timebank_from_date, today.plusDays(1));
        pickDate(form, R.id.timebank_to_date, today.plusDays(1));
        form.findViewById(R.id.timebank_submit).performClick();
        // A range whose two ends are the same day is refused with the past-date message.
        assertEquals(form.getString(R.string.timebank_request_past_date), toast());
        // Tomorrow through three days ahead covers three whole days: 3 × 07:30 = 22:30, which is
        // more than the 13:00 balance.
        pickDate(form, R.id.timebank_to_date, today.plusDays(3));
        form.findViewById(R.id.timebank_submit).performClick();
        approveByMaria(R.id.timebank_approver_list);
        // The client allows the request, but the server refuses it. The toast then joins the
        // generic failure text and the server's NOT_ENOUGH_BANK code.
        Host.waitFor(() -> (form.getString(R.string.error_operation_failed) + " " + RequestActions.NOT_ENOUGH_BANK).equals(toast()));
        // Only the request from the reset data remains, so none of the refused requests was
        // stored.
        assertEquals(1, server.store().user("alice").getBankRequests().size());
    }
}
