/*
 * Exercises the special-event list and its detail screens with Robolectric against a backend
 * server shared by the class and reset before each test. The first test opens the one decided
 * event read-only. It then fills in and saves a new event, picks an approver and checks the store,
 * the approver's memo and the reloaded list. The second test walks through the detail screen's
 * checks on one event, reading each refusal from the latest toast, and ends with the server
 * refusing a past day so that nothing is stored.
 */
package net.lanmenex;

import static net.lanmenex.VacationStatusActivityTest.approveByMaria;
import static net.lanmenex.VacationStatusActivityTest.approverDialog;
import static net.lanmenex.VacationStatusActivityTest.fromMainMenu;
import static net.lanmenex.VacationStatusActivityTest.pickDate;
import static net.lanmenex.VacationStatusActivityTest.pickTime;
import static net.lanmenex.VacationStatusActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.RequestActions;

import net.lanmenex.common.util.Utils;

/**
 * Days off (A2) from the main menu: a decided day shown read-only, a new morning off sent to maria
 * and listed waiting; then the checks of an event (note, times, end of day, past day, approver).
 */
@RunWith(RobolectricTestRunner.class)
public class DispoSpecialEventListActivityTest {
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
        // The reset keeps the row counts and store indexes the tests rely on: one event before
        // each test starts.
        server.reset();
    }

    /**
     * Polls, running the main looper, until the adapter holds exactly count rows, because the rows
     * arrive from the backend off the main thread.
     */
    private static ListView rows(DispoSpecialEventListActivity list, int count) throws InterruptedException {
        ListView rows = list.findViewById(R.id.expandableList);
        Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        return rows;
    }

    private static DispoSpecialEventDetailActivity newEvent(DispoSpecialEventListActivity list) throws InterruptedException {
        // The new-event button fires an intent that Robolectric records without starting the
        // screen, so the detail activity is built from it here.
        list.findViewById(R.id.newSpecialEventButton).performClick();
        return Robolectric.buildActivity(DispoSpecialEventDetailActivity.class, Host.nextStarted(list)).setup().get();
    }

    @Test
    public void aMorningOffTomorrowGoesToMariaAndADecidedDayIsReadOnly() throws Exception {
        DispoSpecialEventListActivity list = fromMainMenu(1, DispoSpecialEventListActivity.class);
        ListView rows = rows(list, 1);
        // The decided event opens the unmodifiable detail screen, not the editable one.
        rows.getAdapter().getView(0, null, rows).performClick();
        DispoSpecialEventUnmodifiableDetailActivity decided = Robolectric.buildActivity(DispoSpecialEventUnmodifiableDetailActivity.class,
                Host.nextStarted(list)).setup().get();
        View footer = decided.findViewById(R.id.footer);
        // withText searches the footer for a view with the given text; a null result would mean
        // that the state or the text is missing.
        assertNotNull(PunchTaskActivityTest.withText(footer, decided.getString(R.string.approval_state_approved)));
        assertNotNull(PunchTaskActivityTest.withText(footer, "Enjoy"));

        DispoSpecialEventDetailActivity event = newEvent(list);
        // Tomorrow keeps this event clear of the past-day refusal that the second test provokes.
        pickDate(event, R.id.dayField, LocalDate.now().plusDays(1));
        pickTime(event, R.id.startTimeField, 8, 0);
        pickTime(event, R.id.endTimeField, 12, 30);
        ((EditText) event.findViewById(R.id.noteField)).setText("Appointment");
        event.findViewById(R.id.saveButton).performClick();
        approveByMaria(R.id.approverList);
        // The detail screen starting the list again marks the end of the save, so the store checks
        // that follow see the new event.
        SignedIn.started(event, DispoSpecialEventListActivity.class);

        // Index 1 is read because the reset store holds one event for alice, so the saved one
        // comes second.
        JsonObject sent = server.store().user("alice").getSpecialEvents().get(1);
        assertEquals(RequestActions.WAITING, sent.get("state").getAsString());
        // Only the time part between spaces is checked, so the test does not depend on the rest of
        // the stored string.
        assertTrue(sent.get("startHour").getAsString().contains(" 08:00 "));
        assertTrue(sent.get("endHour").getAsString().contains(" 12:30 "));
        assertEquals("AVAILABILITIES_SE", server.store().user("maria").getMemos().get(0).getType());
        DispoSpecialEventListActivity again = Robolectric.buildActivity(DispoSpecialEventListActivity.class, list.getIntent()).setup().get();
        ListView newRows = rows(again, 2);
        View first = newRows.getAdapter().getView(0, null, newRows);
        // Row 0 is the new waiting event, ahead of the decided one.
        assertEquals("Appointment", ((TextView) first.findViewById(R.id.special_event_row_note)).getText().toString());
        assertEquals(again.getString(R.string.approval_state_waiting), ((TextView) first.findViewById(R.id.special_event_row_status)).getText().toString());
        first.performClick();
        // A waiting event opens the editable detail screen, unlike the decided one.
        assertEquals(DispoSpecialEventDetailActivity.class.getName(), Host.nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void noNoteAStartAfterTheEndNoApproverOrAPastDayAreRefusedAndMidnightEndsTheDay() throws Exception {
        DispoSpecialEventListActivity list = fromMainMenu(1, DispoSpecialEventListActivity.class);
        rows(list, 1);
        DispoSpecialEventDetailActivity event = newEvent(list);

        // The first save with nothing filled in reports the missing note first.
        event.findViewById(R.id.saveButton).performClick();
        assertEquals(event.getString(R.string.event_with_no_note), toast());
        ((EditText) event.findViewById(R.id.noteField)).setText("Errand");
        pickTime(event, R.id.startTimeField, 14, 0);
        // 14:00 to 09:00 on the same day puts the end before the start.
        pickTime(event, R.id.endTimeField, 9, 0);
        event.findViewById(R.id.saveButton).performClick();
        assertEquals(event.getString(R.string.indispoEndDateMustBeAfterStartDate), toast());

        // an end picked at 00:00 is the end of the day
        pickTime(event, R.id.endTimeField, 0, 0);
        // The expected text uses the app's own time format, so the check holds for 12-hour and
        // 24-hour settings alike; 00:00 picked as the end shows as 23:59.
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        assertEquals(new SimpleDateFormat(Utils.getDefaultTimeFormat(event)).format(endOfDay.getTime()),
                ((EditText) event.findViewById(R.id.endTimeField)).getText().toString());

        // Yesterday passes the screen's own checks; only the server refuses it.
        pickDate(event, R.id.dayField, LocalDate.now().minusDays(1));
        event.findViewById(R.id.saveButton).performClick();
        // Confirming the approver dialog with nobody picked is refused on the screen.
        approverDialog(R.id.approverList).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(event.getString(R.string.no_approver_selected), toast());
        approveByMaria(R.id.approverList);
        // The server's answer comes back off the main thread, hence the wait. The toast joins the
        // generic server-error text and the PAST_DATE code with one space.
        Host.waitFor(() -> (event.getString(R.string.erreurReponseServeur) + " " + RequestActions.PAST_DATE).equals(toast()));
        // The count is still one, so the refused save stored nothing.
        assertEquals(1, server.store().user("alice").getSpecialEvents().size());
    }
}
