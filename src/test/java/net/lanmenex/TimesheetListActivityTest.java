/*
 * Drives the timesheet screens under Robolectric against one backend server per class, reset
 * before each test so every test starts from the same data. Helpers open the list from the main
 * menu and wait until its period label shows the pay period holding today. Other helpers open the
 * entry form and wait for its default job, and feed a picker screen's result back into the form by
 * hand. The tests check rows and details of the previous period, entries as the server's store
 * records them, and the refusals made before anything is sent.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Timesheets from the main menu (T1) and a new entry with its type, job and cost segment (T2),
 * against the backend replacement; then the checks made before an entry is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TimesheetListActivityTest {
    /** Pay periods of data.json: two weeks from Sunday 5 January 2025. */
    private static final LocalDate FIRST_PERIOD = LocalDate.of(2025, 1, 5);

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
        // Without this, the entry saved by one test would remain for the next, breaking exact
        // counts such as the single saved timesheet expected after the first save.
        server.reset();
    }

    private static LocalDate periodStart(LocalDate day) {
        // Rounds down to a fourteen-day boundary counted from FIRST_PERIOD. For example,
        // 2025-01-20 is 15 days on, floorDiv(15, 14) = 1, giving 2025-01-19. floorDiv keeps
        // earlier days in earlier periods: 2025-01-04 is −1 day, floorDiv gives −1, so 2024-12-22,
        // where plain division would give 0 and 2025-01-05.
        return FIRST_PERIOD.plusDays(Math.floorDiv(ChronoUnit.DAYS.between(FIRST_PERIOD, day), 14) * 14);
    }

    private static String periodText(Activity screen, LocalDate start) {
        // The label holds the first and last day as ISO dates (yyyy-MM-dd from
        // LocalDate.toString), the last being start + 13.
        return screen.getString(R.string.timesheet_filter_period, start.toString(), start.plusDays(13).toString());
    }

    private static TimesheetListActivity timesheetList() throws Exception {
        Intent fromMenu = PunchTaskActivityTest.openRow(PunchTaskActivityTest.mainMenu("alice", "Secret123"), R.string.menuTimesheets);
        TimesheetListActivity list = Robolectric.buildActivity(TimesheetListActivity.class, fromMenu).setup().get();
        TextView period = list.findViewById(R.id.timesheet_periodText);
        // Waiting for this label means the current period has loaded before a test moves to the
        // previous one.
        Host.waitFor(() -> period.getText().toString().equals(periodText(list, periodStart(LocalDate.now()))));
        return list;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so rows can be read without
        // laying out the ListView.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row of a list screen opened by the form, then its done item; the form gets the result. */
    private static void pick(Activity form, int field, int list, int position) throws Exception {
        form.findViewById(field).performClick();
        Intent request = Host.nextStarted(form);
        // The picker's class comes from the started intent, so this one helper serves the type,
        // job and segment fields alike.
        Activity picker = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
        ListView choices = picker.findViewById(list);
        choices.performItemClick(row(choices, position), position, position);
        // Menu item 1 returns the choice; the result code is checked before it is forwarded, since
        // the form only gets what is passed here.
        shadowOf(picker).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Screens built separately do not hand results to each other, so the result is delivered
        // by hand with the original request.
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static TimesheetModificationActivity form(Intent request) throws Exception {
        TimesheetModificationActivity form = Robolectric.buildActivity(TimesheetModificationActivity.class, request).setup().get();
        // "Cashier" is alice's default job; waiting for it means the form's data has loaded before
        // any picker is opened.
        Host.waitFor(() -> "Cashier".equals(((EditText) form.findViewById(R.id.editTimesheetJob2)).getText().toString()));
        return form;
    }

    private static String toast() {
        // Null when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void thePayPeriodThePreviousOneAndTheDetailsOfAnApprovedDay() throws Exception {
        TimesheetListActivity list = timesheetList();

        list.findViewById(R.id.timesheet_previousButton).performClick();
        LocalDate previous = periodStart(LocalDate.now()).minusDays(14);
        TextView period = list.findViewById(R.id.timesheet_periodText);
        Host.waitFor(() -> period.getText().toString().equals(periodText(list, previous)));
        ListView rows = list.findViewById(R.id.timesheet_list);
        // One row per day of the fourteen-day period.
        assertEquals(14, rows.getAdapter().getCount());
        // Row 0 is the period's last day, start + 13, which is a Saturday because periods start on
        // Sunday; the date check below uses that day's year.
        View saturday = row(rows, 0);
        assertEquals("Training - Training", text(saturday, R.id.timesheet_item_job));
        assertEquals(list.getString(R.string.approval_state_approved), text(saturday, R.id.timesheet_item_approved));

        rows.performItemClick(saturday, 0, 0);
        Intent details = Host.nextStarted(list);
        assertEquals(TimesheetDetailsActivity.class.getName(), details.getComponent().getClassName());
        TimesheetDetailsActivity screen = Robolectric.buildActivity(TimesheetDetailsActivity.class, details).setup().get();
        assertTrue(text(screen.getWindow().getDecorView(), R.id.eventDate).endsWith(previous.plusDays(13).getYear() + ""));
        assertTrue(PunchTaskActivityTest.withText(screen.getWindow().getDecorView(), "Training") != null);
    }

    @Test
    public void aNewPracticeEntryIsSavedAndListedAndADayOfTheScheduleIsChanged() throws Exception {
        TimesheetListActivity list = timesheetList();
        list.findViewById(R.id.timesheet_addButton).performClick();
        Intent request = Host.nextStarted(list);
        TimesheetModificationActivity form = form(request);

        // The row positions pick the type "Practice", the job "Training" and segment "P-200", as
        // the assertions after each pick confirm.
        pick(form, R.id.editTimesheetTempsType2, R.id.list_with_no_results_list, 1);
        assertEquals("Practice", ((EditText) form.findViewById(R.id.editTimesheetTempsType2)).getText().toString());
        pick(form, R.id.editTimesheetJob2, R.id.account_list, 2);
        assertEquals("Training", ((EditText) form.findViewById(R.id.editTimesheetJob2)).getText().toString());
        pick(form, R.id.segment1, R.id.filteredListView, 1);
        assertEquals("P-200", ((EditText) form.findViewById(R.id.segment1)).getText().toString());

        form.findViewById(R.id.editTimesheetSaveBtn).performClick();
        Host.waitFor(() -> form.getString(R.string.timesheet_created_pending).equals(toast()));
        List<JsonObject> saved = server.store().user("alice").getTimesheets();
        assertEquals(1, saved.size());
        // The store keeps codes rather than labels: "ENTRAINEMENT" for the Practice type and "J3"
        // for the Training job.
        assertEquals("ENTRAINEMENT", saved.get(0).get("type").getAsString());
        assertEquals("J3", saved.get(0).get("jobId").getAsString());
        assertEquals("P-200", saved.get(0).getAsJsonObject("employeeHoraireCostDistribution").get("segment1").getAsString());

        assertTrue(form.isFinishing());
        // Forwarding the form's result makes the list reload; the wait below ends once the new
        // "Training - Practice" row appears.
        shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ListView rows = list.findViewById(R.id.timesheet_list);
        Host.waitFor(() -> position(rows, "Training - Practice") >= 0);

        // Changing this scheduled day adds a second stored timesheet linked by a positive
        // scheduleId.
        int sunday = position(rows, "Stock clerk");
        rows.performItemClick(row(rows, sunday), sunday, sunday);
        TimesheetModificationActivity change = Robolectric.buildActivity(TimesheetModificationActivity.class, Host.nextStarted(list)).setup().get();
        Host.waitFor(() -> "Stock clerk".equals(((EditText) change.findViewById(R.id.editTimesheetJob2)).getText().toString()));
        // A project segment must be chosen or saving is refused, as the last test shows.
        pick(change, R.id.segment1, R.id.filteredListView, 0);
        ((EditText) change.findViewById(R.id.editTimesheetNote2)).setText("Came in early");
        change.findViewById(R.id.editTimesheetSaveBtn).performClick();
        // Two entries: the new one from above plus the changed scheduled day.
        Host.waitFor(() -> server.store().user("alice").getTimesheets().size() == 2);
        JsonObject changed = server.store().user("alice").getTimesheets().get(1);
        assertTrue(changed.get("scheduleId").getAsLong() > 0);
        assertEquals("Came in early", changed.get("timesheetNote").getAsString());
    }

    /** The row whose job text is this, or -1. */
    private static int position(ListView rows, String job) {
        // Builds each row in turn and returns the first whose job text matches.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (job.equals(text(row(rows, i), R.id.timesheet_item_job))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anEntryNeedsItsProjectAndReadableTimesAndEndsTheNextDayWhenItsEndIsBeforeItsStart() throws Exception {
        // Opened straight from a signed-in intent, not from the list, so no result is expected.
        TimesheetModificationActivity form = form(new Intent(PunchTaskActivityTest.signIn("alice", "Secret123"), TimesheetModificationActivity.class));
        View save = form.findViewById(R.id.editTimesheetSaveBtn);
        save.performClick();
        // With no project segment, saving stops at a toast naming the "Project" segment.
        assertEquals(form.getString(R.string.missing_segment_value, "Project"), toast());

        pick(form, R.id.segment1, R.id.filteredListView, 0);
        EditText start = form.findViewById(R.id.editTimesheetShiftStart2);
        EditText end = form.findViewById(R.id.editTimesheetShiftEnd2);
        String morning = start.getText().toString();
        // An unreadable start time must be refused before any request is made.
        start.setText("later");
        save.performClick();
        assertEquals(form.getString(R.string.invalid_start_date), toast());
        // The save endpoint was never reached.
        assertFalse(server.served(BackendServer.APP, "saveManualTimesheet"));

        // Swapping start and end puts the end before the start, so the entry runs into the next
        // day.
        start.setText(end.getText());
        end.setText(morning);
        save.performClick();
        Host.waitFor(() -> form.getString(R.string.timesheet_saved).equals(toast()));
        JsonObject saved = server.store().user("alice").getTimesheets().get(0);
        // A span wrapping past midnight counts 24 h minus the original 9 h: 15 h, or 900 minutes.
        assertEquals(15 * 60, saved.get("totalDurationInMin").getAsInt());
    }
}
