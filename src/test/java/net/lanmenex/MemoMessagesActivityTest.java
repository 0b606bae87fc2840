/*
 * Exercises the memo box and the screens it opens against one test backend, whose store each test
 * seeds directly and which is reset before each test. A test signs a user in with memoBox, opens a
 * memo type with openType and waits for a list row with row. It then acts on that row and checks
 * the store or the backend's served paths, ending with Host.settle. The vacation and request
 * helpers put the same JSON both in alice's own lists and, as memo content, in maria's box. A
 * decision taken from maria's row can then be read back on alice's side.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import backend.MemoActions;
import backend.RequestActions;
import backend.Store;

/**
 * Memos (ME1-ME3) from the main menu's Messages row: the memo box by type with unseen counts, a
 * typed list marked seen and a memo deleted; a thread answered behind the consent check and a new
 * memo; a manager deciding on a request from its memo row, and a shift taken from a memo. Then the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoMessagesActivityTest {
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
        server.reset();
    }

    /**
     * Signs the user in and opens the memo box from the main menu: alice by the Messages row, the
     * others by the message tab.
     */
    private static MemoMessagesActivity memoBox(String user, String password) throws InterruptedException {
        // Only alice goes through the second child of the main menu's row group (the Messages
        // row). Every other user goes through the bottom bar's message tab.
        D23MainMenuActivity menu = D23MainMenuActivityTest.openMainMenu(user, password);
        if (!user.equals("alice")) {
            menu.findViewById(R.id.bottom_nav_message).performClick();
        } else {
            ((ViewGroup) menu.findViewById(R.id.d23_MainMenu)).getChildAt(1).performClick();
        }
        return Robolectric.buildActivity(MemoMessagesActivity.class, SignedIn.started(menu, MemoMessagesActivity.class)).setup().get();
    }

    /** The row of a list whose TextView (id) shows this text, once it is there. */
    private static View row(ListView list, int id, String text) throws InterruptedException {
        // The supplier yields null while the list has no adapter or no matching row yet, and
        // yields the row itself once one matches.
        return Host.waitFor(() -> {
            if (list.getAdapter() == null) {
                return null;
            }
            // Robolectric does not lay out a ListView on its own. populateItems makes it create
            // its child views, and only those views are searched.
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = list.getChildAt(i).findViewById(id);
                if (tv != null && text.equals(tv.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
    }

    /** Taps the type row with this title; the list it shows. */
    private static ListView openType(MemoMessagesActivity box, int title, int list) throws InterruptedException {
        ListView types = box.findViewById(R.id.listTypes);
        // The type row is found by its title string. Its index among the children serves as both
        // position and id for performItemClick, which drives the box's item listener as a tap
        // would.
        View typeRow = row(types, R.id.MemoTypeTitle, box.getString(title));
        int position = types.indexOfChild(typeRow);
        types.performItemClick(typeRow, position, position);
        // Vacation, shift, exchange, bank and day-off types show their memos in listAvailability;
        // plain memos use listPlain.
        return box.findViewById(list);
    }

    /** A waiting vacation request of alice for next week, and its memo in maria's box; the memo id. */
    static long vacationForMaria() {
        Store store = server.store();
        JsonObject request = new JsonObject();
        request.addProperty("id", store.nextId());
        request.addProperty("employeeCode", "E1001");
        // The request starts 7 days ahead and ends 8 days ahead. The overlap test crosses it with
        // a colleague's approved days 8 and 9.
        request.addProperty("startDate", LocalDate.now().plusDays(7).toString());
        request.addProperty("endDate", LocalDate.now().plusDays(8).toString());
        request.addProperty("scheduleId", 0);
        // WAITING keeps the request open to a decision; the last test shows that a second decision
        // on a decided request is refused.
        request.addProperty("approvalState", RequestActions.WAITING);
        request.addProperty("noteFromRequester", "Wedding");
        request.addProperty("recipientId", "E2001");
        // The same JsonObject goes into alice's vacation list and becomes the memo's content.
        store.user("alice").addVacationRequest(request);
        long memoId = store.nextId();
        // Memo dates use the pattern yyyy-MM-dd HH:mm Z: a local time followed by a numeric offset
        // such as -0500.
        store.user("maria").addMemo(new Store.Memo(memoId, "REQUEST_VACATION", "Vacation request from Alice Martin", "E1001",
                ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z")), request));
        return memoId;
    }

    /**
     * Tests read index 1, where the request added by vacationForMaria stands in alice's list.
     */
    private static String aliceVacationState(int index) {
        return server.store().user("alice").getVacationRequests().get(index).get("approvalState").getAsString();
    }

    private static AlertDialog latestDialog() throws InterruptedException {
        // Only an AlertDialog that is still showing is returned, so a dismissed or non-alert
        // dialog left as the latest one is passed over.
        return Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        });
    }

    @Test
    public void me1TheBoxCountsUnseenByTypeMarksAListSeenAndDeletes() throws Exception {
        // One unseen vacation memo is seeded, which gives the vacation type row a count of 1.
        vacationForMaria();
        MemoMessagesActivity box = memoBox("maria", "Manager12");
        View vacations = row(box.findViewById(R.id.listTypes), R.id.MemoTypeTitle, box.getString(R.string.memo_info_vacation_title));
        assertEquals("1", ((TextView) vacations.findViewById(R.id.title_unseen_count)).getText().toString());

        ListView list = openType(box, R.string.memo_info_vacation_title, R.id.listAvailability);
        View request = row(list, R.id.memo_vh_note, "Wedding");
        // Opening the typed list marks its memos seen on the server. This is checked both through
        // isSeen and through the status string SEEN.
        Host.waitFor(() -> server.store().user("maria").getMemos().get(0).isSeen());
        assertEquals("SEEN", server.store().user("maria").getMemos().get(0).getStatus());

        // The row's background is tapped before its delete action. The deletion must then reach
        // the backend as deleteMemos/ and empty maria's box.
        request.findViewById(R.id.memo_item_background).performClick();
        request.findViewById(R.id.memo_action_delete).performClick();
        Host.waitFor(() -> server.store().user("maria").getMemos().isEmpty());
        assertTrue(server.served(BackendServer.APP, "deleteMemos/"));
        Host.settle(server);
    }

    @Test
    public void me2AThreadIsAnsweredOnceConsentIsGiven() throws Exception {
        MemoMessagesActivity box = memoBox("alice", "Secret123");
        ListView plain = openType(box, R.string.memo_info_plain_title, R.id.listPlain);
        // The staff meeting memo is opened from its first line. Opening it sets the status READ,
        // which differs from the SEEN that listing sets.
        row(plain, R.id.title, "Staff meeting on Friday").findViewById(R.id.firstLine).performClick();
        MemoReplyMessageActivity thread = Robolectric.buildActivity(MemoReplyMessageActivity.class,
                SignedIn.started(box, MemoReplyMessageActivity.class)).setup().get();
        Host.waitFor(() -> "READ".equals(server.store().user("alice").getMemos().get(0).getStatus()));

        // This control opens the reply dialog, whose text field is memo_reply_message.
        thread.findViewById(R.id.memo_conversation_delete_message).performClick();
        AlertDialog reply = latestDialog();
        ((EditText) reply.findViewById(R.id.memo_reply_message)).setText("I will be there");
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // no consent on record: the app asks for it, then sends
        AlertDialog consent = (AlertDialog) Host.waitFor(() -> ShadowDialog.getLatestDialog() != reply && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The answer lands in mona's box, unseen. It is titled "Re: " plus the original title and
        // carries thread id 101 and alice's code E1001 as sender.
        Store.Memo answer = Host.waitFor(() -> server.store().user("mona").getMemos().stream().findFirst().orElse(null));
        assertEquals("Re: Staff meeting on Friday", answer.getTitle());
        assertEquals(101, answer.getThreadId());
        assertEquals("E1001", answer.getFromCode());
        assertFalse(answer.isSeen());
        // Giving consent also records it on alice's account, which is why the new-memo test adds
        // it beforehand to skip the dialog.
        Host.waitFor(() -> server.store().user("alice").hasConsent("MESSAGE_CONSENT"));
        Host.settle(server);
    }

    @Test
    public void me2ANewMemoReachesItsRecipientAndTheBoxRefreshes() throws Exception {
        // With consent already on record, sending asks for none.
        server.store().user("alice").addConsent("MESSAGE_CONSENT");
        MemoMessagesActivity box = memoBox("alice", "Secret123");
        ListView plain = openType(box, R.string.memo_info_plain_title, R.id.listPlain);
        row(plain, R.id.title, "Staff meeting on Friday");
        box.findViewById(R.id.memo_main_add_button).performClick();
        Intent started = SignedIn.started(box, MemoNewMessageActivity.class);
        MemoNewMessageActivity memo = Robolectric.buildActivity(MemoNewMessageActivity.class, started).setup().get();
        // The recipients come from the backend. The chooser is opened only after that request was
        // served and the backend has settled.
        Host.waitFor(() -> server.served(BackendServer.APP, "getAvailablePlainMemoRecipients"));
        Host.settle(server);

        memo.findViewById(R.id.memo_new_recipients).performClick();
        AlertDialog chooser = latestDialog();
        ListView names = chooser.getListView();
        shadowOf(names).populateItems();
        // The loop finds the index of "Tina Roy" among the chooser's populated rows.
        int tina = 0;
        while (!((TextView) names.getChildAt(tina)).getText().toString().equals("Tina Roy")) {
            tina++;
        }
        names.performItemClick(names.getChildAt(tina), tina, tina);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) memo.findViewById(R.id.memo_new_title)).setText("Shelves \"A\"");
        ((EditText) memo.findViewById(R.id.memo_new_body)).setText("Please restock aisle 4");
        memo.findViewById(R.id.memo_new_send).performClick();

        Host.waitFor(memo::isFinishing);
        // tina's box holds the new memo, unseen, at index 1.
        Store.Memo received = server.store().user("tina").getMemos().get(1);
        assertEquals("Shelves \"A\"", received.getTitle());
        assertFalse(received.isSeen());
        // The box is handed the new-memo screen's result code and intent by hand. Only after that
        // does the plain list show the new title.
        shadowOf(box).receiveResult(started, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
        // the quotes come back escaped in the list's JSON
        row(plain, R.id.title, "Shelves \"A\"");
        Host.settle(server);
    }

    @Test
    public void me3MariaApprovesAVacationFromItsRowAndAlicesListShowsIt() throws Exception {
        vacationForMaria();
        MemoMessagesActivity box = memoBox("maria", "Manager12");
        View request = row(openType(box, R.string.memo_info_vacation_title, R.id.listAvailability), R.id.memo_vh_note, "Wedding");
        // The approval is made on the row itself, without opening the memo. Success shows the
        // replied-ok toast, read through VacationStatusActivityTest.toast.
        request.findViewById(R.id.memo_vh_approve_button).performClick();

        Host.waitFor(() -> box.getString(R.string.lanmenex_memo_replied_ok).equals(VacationStatusActivityTest.toast()));
        assertEquals(RequestActions.APPROVED, aliceVacationState(1));
        Host.settle(server);
    }

    @Test
    public void me3AVacationMemoWhoseRequestIsGoneSaysSo() throws Exception {
        // This vacation memo has null content, so its row shows the request-deleted text in the
        // note field.
        server.store().user("maria").addMemo(new Store.Memo(server.store().nextId(), "REQUEST_VACATION", "Vacation request from Alice Martin", "E1001", now(), null));
        MemoMessagesActivity box = memoBox("maria", "Manager12");
        View request = row(openType(box, R.string.memo_info_vacation_title, R.id.listAvailability), R.id.memo_vh_note, box.getString(R.string.memo_vacation_request_deleted));
        assertEquals(View.VISIBLE, request.findViewById(R.id.memo_vh_note).getVisibility());
        Host.settle(server);
    }

    /**
     * Current time in the memo date pattern, used for the memos seeded below.
     */
    private static String now() {
        return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z"));
    }

    /** Tomorrow's evening shift, waiting, as a MemoContentWorkShift: open (nobody provides it yet) when provider is null. */
    private static JsonObject shiftTomorrow(String provider, String note) {
        String day = LocalDate.now().plusDays(1).toString();
        String zone = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("Z"));
        JsonObject shift = new JsonObject();
        // add with null stores JsonNull, so the key is present but holds no applicant until
        // applies sets one.
        shift.add("applicantEmployeeCode", null);
        shift.addProperty("providerEmployeeCode", provider);
        // An open offer (provider null) is requested by E1007, named Mona. An exchange is
        // requested by its own provider, named Martin Alice.
        shift.addProperty("requesterEmployeeCode", provider == null ? "E1007" : provider);
        shift.addProperty("requesterName", provider == null ? "Mona" : "Martin Alice");
        shift.addProperty("scheduleId", 0);
        shift.addProperty("jobLabel", "Cashier");
        shift.addProperty("unitLabel", "Store 10");
        // Each time is tomorrow's date, a local time and the current offset: 18:00 to 22:00 makes
        // a 4-hour shift, and the event date is that day's midnight.
        shift.addProperty("eventDate", day + " 00:00 " + zone);
        shift.addProperty("startHour", day + " 18:00 " + zone);
        shift.addProperty("endHour", day + " 22:00 " + zone);
        shift.addProperty("note", note);
        shift.addProperty("approvalState", RequestActions.WAITING);
        shift.addProperty("currentWeekSchedulesInMin", 0);
        shift.addProperty("currentWeekApprovedTimesheetsInMin", 0);
        return shift;
    }

    /** mona offers tomorrow's evening shift to alice: the memo id. */
    private static long openShiftForAlice() {
        long id = server.store().nextId();
        // Alice's box gets an open-shift memo from E1007 with the note "Inventory night", which is
        // what its row is found by.
        server.store().user("alice").addMemo(new Store.Memo(id, MemoActions.WORK_SHIFT, "Open shift", "E1007", now(), shiftTomorrow(null, "Inventory night")));
        return id;
    }

    /** An application to the shift of an offer memo, as applyForWorkShift/ or applyForShiftExchange/ leaves it in the decider's box. */
    private static void applies(String applicant, String decider, String type, long offer, JsonObject shift) {
        // The shift JSON passed in is changed in place. The applicant is set, and the provider
        // becomes the decider's own employee id, which is also the single id in the list handed to
        // the memo.
        shift.addProperty("applicantEmployeeCode", applicant);
        shift.addProperty("providerEmployeeCode", server.store().user(decider).getEmployee().getId());
        // The offer's memo id is passed along so that the application refers to the offer it
        // answers. Its body is null and the shift is its content.
        server.store().user(decider).addMemo(new Store.Memo(server.store().nextId(), type, "Application", applicant, now(), null,
                offer, 0, java.util.List.of(shift.get("providerEmployeeCode").getAsString()), shift));
    }

    /** The state of the shift a memo in this user's box carries. */
    private static String shiftState(String user, long memo) {
        // The memo is found by id and approvalState is read from its shift content; get() throws
        // if the id is not in the box.
        return server.store().user(user).getMemos().stream().filter(m -> m.getId() == memo).findFirst().get()
                .getContent().get("approvalState").getAsString();
    }

    /** The decider opens the shift row (note) of this type and approves on the shift screen, which first loads the applicant's day. */
    private static void approveOnShiftScreen(String user, int type, String note) throws Exception {
        MemoMessagesActivity box = memoBox(user, "Manager12");
        // Exchange rows use other view ids than work-shift rows, both for the note and for the
        // item that is tapped.
        boolean exchange = type == R.string.memo_info_shift_exchange_title;
        row(openType(box, type, R.id.listAvailability), exchange ? R.id.workshift_note_txt : R.id.memo_ws_note, note)
                .findViewById(exchange ? R.id.memo_shift_exchange_item : R.id.memo_workshift_item).performClick();
        WorkShiftDetailsActivity details = Robolectric.buildActivity(WorkShiftDetailsActivity.class,
                SignedIn.started(box, WorkShiftDetailsActivity.class)).setup().get();
        // The approve click waits until the applicant's schedule for the day has been asked for
        // and the backend has settled, so it acts on a loaded screen.
        Host.waitFor(() -> server.served(BackendServer.APP, "getEmployeeActiveScheduleByDate/"));
        Host.settle(server);
        details.findViewById(R.id.bt_approve).performClick();
        Host.waitFor(details::isFinishing);
        // getBooleanExtra falls back to false when the extra is missing, so the result must carry
        // refresh-needed set to true.
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("refresh-needed", false));
    }

    @Test
    public void me3AliceTakesAShiftOfferedInAMemo() throws Exception {
        openShiftForAlice();
        MemoMessagesActivity box = memoBox("alice", "Secret123");
        View offer = row(openType(box, R.string.memo_info_workshift_title, R.id.listAvailability), R.id.memo_ws_note, "Inventory night");
        // The reply button on an open shift applies for it. The application then appears as a
        // WORK_SHIFT memo in mona's box, with E1001 as applicant and E1007 as provider.
        offer.findViewById(R.id.memo_vh_reply_button).performClick();

        Host.waitFor(() -> box.getString(R.string.lanmenex_memo_replied_ok).equals(VacationStatusActivityTest.toast()));
        Store.Memo application = server.store().user("mona").getMemos().get(0);
        assertEquals(MemoActions.WORK_SHIFT, application.getType());
        assertEquals("E1001", application.getContent().get("applicantEmployeeCode").getAsString());
        assertEquals("E1007", application.getContent().get("providerEmployeeCode").getAsString());
        Host.settle(server);
    }

    @Test
    public void me3MonaAcceptsAlicesApplicationOnTheShiftScreen() throws Exception {
        long offer = openShiftForAlice();
        // A fresh shift JSON for the same open shift becomes the application in mona's box, linked
        // to the offer id.
        applies("E1001", "mona", MemoActions.WORK_SHIFT, offer, shiftTomorrow(null, "Inventory night"));

        approveOnShiftScreen("mona", R.string.memo_info_workshift_title, "Inventory night");
        assertTrue(server.served(BackendServer.APP, "acceptAnApplicationToAWorkShiftRequest/"));
        // Accepting through acceptAnApplicationToAWorkShiftRequest/ marks the shift in alice's
        // offer memo approved.
        assertEquals(RequestActions.APPROVED, shiftState("alice", offer));
        Host.settle(server);
    }

    @Test
    public void me3TinaTakesAlicesShiftExchangeAndMonaApprovesIt() throws Exception {
        // alice offered tomorrow's shift to tina, mona deciding (as saveShiftExchangeRequest/ leaves it)
        server.store().user("tina").setTemporaryPassword(false);
        server.store().addExchangeRequest(new Store.ExchangeRequest("E1001", 0, "E1007", java.util.List.of("E1003"), "Family event", now()));
        long offer = server.store().nextId();
        server.store().user("tina").addMemo(new Store.Memo(offer, MemoActions.WORK_SHIFT_EXCHANGE, "Shift exchange", "E1001", now(),
                shiftTomorrow("E1001", "Family event")));
        MemoMessagesActivity box = memoBox("tina", "Temp1234");
        // The exchange row is found by its job label. Taking it sends an application to mona's
        // box, which the wait below watches for.
        row(openType(box, R.string.memo_info_shift_exchange_title, R.id.listAvailability), R.id.workshift_jobTitle, "Cashier")
                .findViewById(R.id.workshift_action_take).performClick();
        Host.waitFor(() -> !server.store().user("mona").getMemos().isEmpty());
        Host.settle(server);

        // Approving an exchange goes through approveShiftExchange/ and marks the shift in tina's
        // offer memo approved.
        approveOnShiftScreen("mona", R.string.memo_info_shift_exchange_title, "Family event");
        assertTrue(server.served(BackendServer.APP, "approveShiftExchange/"));
        assertEquals(RequestActions.APPROVED, shiftState("tina", offer));
        Host.settle(server);
    }

    /** A waiting request of alice (kept by keep), and its memo of this type in maria's box. */
    private static void requestForMaria(String type, JsonObject request, java.util.function.Consumer<JsonObject> keep) {
        // The request gets its requester code E1001 and recipient E2001 before keep stores it in
        // alice's list. The same object then becomes the memo content in maria's box.
        request.addProperty("employeeCode", "E1001");
        request.addProperty("recipientId", "E2001");
        keep.accept(request);
        server.store().user("maria").addMemo(new Store.Memo(server.store().nextId(), type, "Request from Alice Martin", "E1001", now(), request));
    }

    /** The value of key in alice's request with this id among these. */
    private static String stateOf(java.util.List<JsonObject> requests, int id, String key) {
        // Ids are compared as ints; get() throws when none of the requests has that id.
        return requests.stream().filter(r -> r.get("id").getAsInt() == id).findFirst().get().get(key).getAsString();
    }

    @Test
    public void me3MariaApprovesATimeBankRequestAndRejectsADayOffFromTheirRows() throws Exception {
        String day = LocalDate.now().plusDays(10).toString();
        JsonObject bank = new JsonObject();
        bank.addProperty("id", 921);
        bank.addProperty("approvalState", RequestActions.WAITING);
        bank.addProperty("requesterFullName", "Martin Alice");
        bank.addProperty("requesterNote", "Moving day");
        bank.addProperty("bankTypeId", 7);
        bank.addProperty("multipleDays", false);
        bank.addProperty("completeDay", false);
        // 120 minutes is 2 hours on a single, partial day, since multipleDays and completeDay are
        // both false.
        bank.addProperty("valueInMinutes", 120);
        bank.addProperty("refDate", day);
        bank.addProperty("scheduleId", 0);
        requestForMaria("REQUEST_BANK_TYPE", bank, server.store().user("alice")::addBankRequest);
        JsonObject off = new JsonObject();
        off.addProperty("id", 941);
        off.addProperty("date", day);
        off.addProperty("interval", 0);
        off.addProperty("note", "School play");
        off.addProperty("available", false);
        // The day-off hours carry no offset; the requester's zone is sent separately in
        // requesterTimeZone.
        off.addProperty("startHour", day + " 08:00");
        off.addProperty("endHour", day + " 12:00");
        off.addProperty("state", RequestActions.WAITING);
        off.addProperty("requesterTimeZone", "America/Toronto");
        requestForMaria("AVAILABILITIES_SE", off, server.store().user("alice")::saveSpecialEvent);

        MemoMessagesActivity box = memoBox("maria", "Manager12");
        row(openType(box, R.string.memo_info_bank_type_title, R.id.listAvailability), R.id.memo_bt_note, "Moving day")
                .findViewById(R.id.memo_bt_approve_button).performClick();
        Host.waitFor(() -> RequestActions.APPROVED.equals(stateOf(server.store().user("alice").getBankRequests(), 921, "approvalState")));
        Host.settle(server);

        // memoBox is called again for the second decision, so the day-off row is read from a newly
        // opened box.
        box = memoBox("maria", "Manager12");
        row(openType(box, R.string.memo_info_special_title, R.id.listAvailability), R.id.spe_Note_txt, "School play")
                .findViewById(R.id.dispo_status_reject).performClick();
        Host.waitFor(() -> RequestActions.REJECTED.equals(stateOf(server.store().user("alice").getSpecialEvents(), 941, "state")));
        // The reject path names both the memo type AVAILABILITIES_SE and the decision.
        assertTrue(server.served(BackendServer.APP, "reactOnDispoRequest/AVAILABILITIES_SE/REJECTED/"));
        Host.settle(server);
    }

    @Test
    public void anApprovalOverlappingAColleaguesVacationAsksFirstThenForces() throws Exception {
        JsonObject tinaAway = new JsonObject();
        tinaAway.addProperty("id", 777);
        // tina's approved days 8 and 9 overlap alice's days 7 and 8 on day 8.
        tinaAway.addProperty("startDate", LocalDate.now().plusDays(8).toString());
        tinaAway.addProperty("endDate", LocalDate.now().plusDays(9).toString());
        tinaAway.addProperty("approvalState", RequestActions.APPROVED);
        server.store().user("tina").addVacationRequest(tinaAway);
        vacationForMaria();
        MemoMessagesActivity box = memoBox("maria", "Manager12");
        View request = row(openType(box, R.string.memo_info_vacation_title, R.id.listAvailability), R.id.memo_vh_note, "Wedding");
        request.findViewById(R.id.memo_vh_approve_button).performClick();

        // The approve tap does not decide yet. A dialog names the colleague who is away, and
        // alice's request stays WAITING until its positive button forces the approval.
        AlertDialog decision = latestDialog();
        assertTrue(((TextView) decision.findViewById(R.id.dropdownmemo_token)).getText().toString().startsWith("Tina Roy is on vacation"));
        assertEquals(RequestActions.WAITING, aliceVacationState(1));
        decision.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> RequestActions.APPROVED.equals(aliceVacationState(1)));
        Host.settle(server);
    }

    @Test
    public void aReplyIsCountedUnseenButListedUnderItsThreadRoot() throws Exception {
        // A reply from E1007 whose thread value 101 is the thread id of the staff meeting memo, as
        // the reply test showed.
        server.store().user("alice").addMemo(new Store.Memo(server.store().nextId(), MemoActions.PLAIN, "Re: Staff meeting on Friday",
                "E1007", "2025-03-03 10:00 -0500", "Bring the sales figures", 101, 101, java.util.List.of("E1001"), null));
        MemoMessagesActivity box = memoBox("alice", "Secret123");
        View plainType = row(box.findViewById(R.id.listTypes), R.id.MemoTypeTitle, box.getString(R.string.memo_info_plain_title));
        // The reply counts as unseen, which brings the plain type's count to 2.
        assertEquals("2", ((TextView) plainType.findViewById(R.id.title_unseen_count)).getText().toString());

        ListView plain = openType(box, R.string.memo_info_plain_title, R.id.listPlain);
        row(plain, R.id.title, "Staff meeting on Friday").findViewById(R.id.firstLine).performClick();
        assertEquals(2, plain.getAdapter().getCount());
        MemoReplyMessageActivity thread = Robolectric.buildActivity(MemoReplyMessageActivity.class,
                SignedIn.started(box, MemoReplyMessageActivity.class)).setup().get();
        ViewGroup entries = thread.findViewById(R.id.memo_reply_list);
        assertEquals(2, entries.getChildCount());
        // The thread screen lists the root and the reply; the reply's body appears in the second
        // entry's memo_time view.
        assertEquals("Bring the sales figures", ((TextView) entries.getChildAt(1).findViewById(R.id.memo_time)).getText().toString());
        Host.settle(server);
    }

    @Test
    public void aDecidedRequestIsNotDecidedAgain() throws Exception {
        vacationForMaria();
        MemoMessagesActivity box = memoBox("maria", "Manager12");
        View request = row(openType(box, R.string.memo_info_vacation_title, R.id.listAvailability), R.id.memo_vh_note, "Wedding");
        request.findViewById(R.id.memo_vh_reject_button).performClick();
        Host.waitFor(() -> RequestActions.REJECTED.equals(aliceVacationState(1)));
        // the same memo decided again (the row as it stood): refused, the state stays
        request.findViewById(R.id.memo_vh_approve_button).performClick();
        Host.waitFor(() -> VacationStatusActivityTest.toast() != null && VacationStatusActivityTest.toast().endsWith(RequestActions.ALREADY_DECIDED));
        assertEquals(RequestActions.REJECTED, aliceVacationState(1));
        Host.settle(server);
    }
}
