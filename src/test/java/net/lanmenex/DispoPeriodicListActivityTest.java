/*
 * Drives the periodic-availability list and detail screens through Robolectric against a backend
 * server that is started once for the class, stopped after it and reset before each test, so every
 * test begins from the same stored data. Each test opens the list from the main menu, waits for
 * its rows to load and builds the detail screen from the intent the list fired. It then changes
 * the half-hour grid and saves through the day-summary and approver dialogs. Results are checked
 * in the backend store: the ranges of the saved availability, the approver's memo and the
 * request's state.
 */
package net.lanmenex;

import static net.lanmenex.VacationStatusActivityTest.approveByMaria;
import static net.lanmenex.VacationStatusActivityTest.approverDialog;
import static net.lanmenex.VacationStatusActivityTest.fromMainMenu;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.TreeSet;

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
 * Periodic availabilities (A1) from the main menu: the list, a decided week shown read-only, a new
 * week made on the half-hour grid and its switches sent to maria; then the ranges the grid sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DispoPeriodicListActivityTest {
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
        // Without the reset, a week saved by one test would add a row to the next test's list, and
        // savedRanges could read the wrong entry.
        server.reset();
    }

    /**
     * Runs the main looper and polls until the adapter exists and holds exactly count rows,
     * because the rows come from the backend off the main thread. Host.waitFor fails the test if
     * that count never arrives.
     */
    private static ListView rows(DispoPeriodicListActivity list, int count) throws InterruptedException {
        ListView rows = list.findViewById(R.id.periodicAvailabilityList);
        Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        return rows;
    }

    /** Taps the half-hour slot of the day shown, e.g. 44 for 22:00. */
    private static void tapSlot(DispoPeriodicDetailActivity week, int slot) {
        GridView grid = week.findViewById(R.id.grid_hours);
        // The item view comes straight from the adapter, so the click does not need a laid-out
        // grid and still runs the screen's own item-click listener. Position and id are both the
        // slot, so slot n starts n half-hours after midnight: 47 is 23:30.
        grid.performItemClick(grid.getAdapter().getView(slot, null, grid), slot, slot);
    }

    /** Saves, confirms the day summary and picks maria: the screen then opens the list again. */
    private static void save(DispoPeriodicDetailActivity week) throws InterruptedException {
        week.findViewById(R.id.btn_save_availability).performClick();
        approverDialog(R.id.daysummary_list).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        approveByMaria(R.id.managers_picker_layout);
        // Waiting for the list to start again marks the end of the save, so checks on the store
        // made after this call see the new data.
        SignedIn.started(week, DispoPeriodicListActivity.class);
    }

    /** The ranges of the availability saved last, as "DAY HH:mm-HH:mm". */
    private static Set<String> savedRanges() {
        // Index 1 is read because the reset store holds one periodic availability for alice, so
        // the week a test saves comes second.
        JsonObject saved = server.store().user("alice").getPeriodicAvailabilities().get(1);
        // A TreeSet drops the order the app sends the details in, so the assertions compare only
        // content.
        Set<String> ranges = new TreeSet<>();
        for (JsonElement e : saved.getAsJsonArray("availabilityDetail")) {
            JsonObject d = e.getAsJsonObject();
            // For example, a detail with dayType MONDAY, startTime 22:00 and endTime 22:30 becomes
            // MONDAY 22:00-22:30.
            ranges.add(d.get("dayType").getAsString() + " " + d.get("startTime").getAsString() + "-" + d.get("endTime").getAsString());
        }
        return ranges;
    }

    @Test
    public void aNewWeekOfDaysAndAMondayEveningGoesToMariaAndIsListedWaiting() throws Exception {
        // fromMainMenu is given menu row 0 and the screen class it must lead to; the reset store
        // gives this list one approved week.
        DispoPeriodicListActivity list = fromMainMenu(0, DispoPeriodicListActivity.class);
        ListView rows = rows(list, 1);
        View approved = rows.getAdapter().getView(0, null, rows);
        // The expected label is read from the app's string resources, so the check holds in
        // whatever locale the test runs.
        assertEquals(list.getString(R.string.approval_state_approved), ((TextView) approved.findViewById(R.id.availability_row_status)).getText().toString());

        // a decided week opens read-only
        approved.findViewById(R.id.availabilityRow).performClick();
        // Robolectric only records the intent the list fired, so the detail screen is built and
        // set up from that intent by hand.
        DispoPeriodicDetailActivity decided = Robolectric.buildActivity(DispoPeriodicDetailActivity.class, Host.nextStarted(list)).setup().get();
        // A decided week hides the save button; this is what read-only means here.
        assertEquals(View.GONE, decided.findViewById(R.id.btn_save_availability).getVisibility());

        list.findViewById(R.id.availabilityAddPeriodic).performClick();
        DispoPeriodicDetailActivity week = Robolectric.buildActivity(DispoPeriodicDetailActivity.class, Host.nextStarted(list)).setup().get();
        ((CompoundButton) week.findViewById(R.id.layout_selectWholeDay_CheckBox)).setChecked(true);
        // The whole-day switch fills Monday to Friday with 08:00-17:00, as the expected set shows.
        // Slot 44 then adds 22:00-22:30 on Monday.
        tapSlot(week, 44);
        save(week);

        // The evening slot stays a separate range and is not merged into the day block, because
        // 17:00 to 22:00 is not selected.
        assertEquals(Set.of("MONDAY 08:00-17:00", "MONDAY 22:00-22:30", "TUESDAY 08:00-17:00", "WEDNESDAY 08:00-17:00",
                "THURSDAY 08:00-17:00", "FRIDAY 08:00-17:00"), savedRanges());
        // The approver receives a memo typed for periodic availabilities.
        assertEquals("AVAILABILITIES_PERIODIC", server.store().user("maria").getMemos().get(0).getType());
        // Rebuilding the list from its own intent loads the rows afresh from the backend; the
        // waiting week is listed first.
        DispoPeriodicListActivity again = Robolectric.buildActivity(DispoPeriodicListActivity.class, list.getIntent()).setup().get();
        ListView newRows = rows(again, 2);
        assertEquals(again.getString(R.string.approval_state_waiting),
                ((TextView) newRows.getAdapter().getView(0, null, newRows).findViewById(R.id.availability_row_status)).getText().toString());
        // Both the row label and the stored state are checked, so a mismatch between what the list
        // shows and what the server holds fails the test.
        assertEquals(RequestActions.WAITING, server.store().user("alice").getPeriodicAvailabilities().get(1)
                .getAsJsonObject("availability").get("state").getAsString());
    }

    @Test
    public void theNightSwitchASwitchTurnedOffASaturdaySlotAndTheLastSlotOfMonday() throws Exception {
        DispoPeriodicListActivity list = fromMainMenu(0, DispoPeriodicListActivity.class);
        rows(list, 1);
        list.findViewById(R.id.availabilityAddPeriodic).performClick();
        DispoPeriodicDetailActivity week = Robolectric.buildActivity(DispoPeriodicDetailActivity.class, Host.nextStarted(list)).setup().get();

        ((CompoundButton) week.findViewById(R.id.layout_selectNightCheckBox)).setChecked(true);
        CompoundButton evening = week.findViewById(R.id.layout_selectEveningCheckBox);
        // Turning evening on and then off must leave no evening range, and the expected set holds
        // none.
        evening.setChecked(true);
        evening.setChecked(false);
        // Slot 47 is the last half-hour, 23:30. The expected MONDAY 23:30-23:59 shows that the app
        // ends it at 23:59.
        tapSlot(week, 47);
        // Saturday: the last header of a week that starts on Sunday (en-US)
        ((ViewGroup) week.findViewById(R.id.daysofWeekLayout)).getChildAt(6).performClick();
        // With Saturday shown, slot 20 gives SATURDAY 10:00-10:30, while the night switch still
        // covers only Monday to Friday.
        tapSlot(week, 20);
        save(week);

        // The night switch gives 00:00-07:00 on each weekday.
        assertEquals(Set.of("MONDAY 00:00-07:00", "MONDAY 23:30-23:59", "TUESDAY 00:00-07:00", "WEDNESDAY 00:00-07:00",
                "THURSDAY 00:00-07:00", "FRIDAY 00:00-07:00", "SATURDAY 10:00-10:30"), savedRanges());
    }

    @Test
    public void aWaitingWeekWithTheFirstNightSlotIsSavedAgainAsItWas() throws Exception {
        DispoPeriodicListActivity list = fromMainMenu(0, DispoPeriodicListActivity.class);
        rows(list, 1);
        list.findViewById(R.id.availabilityAddPeriodic).performClick();
        DispoPeriodicDetailActivity week = Robolectric.buildActivity(DispoPeriodicDetailActivity.class, Host.nextStarted(list)).setup().get();
        // Slot 0, the first half-hour after midnight, is the only selection in this week.
        tapSlot(week, 0);
        save(week);

        DispoPeriodicListActivity again = Robolectric.buildActivity(DispoPeriodicListActivity.class, list.getIntent()).setup().get();
        ListView newRows = rows(again, 2);
        // Row 0 is the waiting week just saved, and clicking it opens it for editing.
        newRows.getAdapter().getView(0, null, newRows).findViewById(R.id.availabilityRow).performClick();
        save(Robolectric.buildActivity(DispoPeriodicDetailActivity.class, Host.nextStarted(again)).setup().get());
        // The single range must survive a load and an unchanged save, including its start at
        // 00:00.
        assertEquals(Set.of("SUNDAY 00:00-00:30"), savedRanges());
    }
}
