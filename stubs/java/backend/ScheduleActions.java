// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the schedule actions (a manager's employees, the division's schedules, the
// last-seen log, the calendar link and its .ics file), the shift exchange (managers, addressees,
// the request, which becomes a memo of each addressee) and the commitments (list, document bytes,
// signature). Answers are computed from the store and the request, keys as the app's beans read
// them (EmployeePacket, Employee, MobileSchedule, MemoContentWorkShift, CommitmentDetails).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ScheduleActions {

    /** Messages of the failed answers. */
    public static final String NO_SUCH_SCHEDULE = "NO_SUCH_SCHEDULE";
    public static final String NOT_YOUR_SCHEDULE = "NOT_YOUR_SCHEDULE";
    public static final String SHIFT_STARTED = "SHIFT_STARTED";
    public static final String NOT_A_MANAGER = "NOT_A_MANAGER";
    public static final String NO_ADDRESSEE = "NO_ADDRESSEE";
    public static final String NO_NOTE = "NO_NOTE";
    public static final String NO_SUCH_COMMITMENT = "NO_SUCH_COMMITMENT";

    /** The memo type a shift exchange request becomes (MemoInformationType). */
    public static final String WORK_SHIFT_EXCHANGE = "WORK_SHIFT_EXCHANGE";

    /** Days before and after today that the calendar file holds. */
    public static final int CALENDAR_DAYS_BEFORE = 7;
    public static final int CALENDAR_DAYS_AFTER = 60;

    /** The date-time form the app reads and writes, e.g. "2025-03-10 09:00 -0400". */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z");
    private static final DateTimeFormatter ICS_UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private ScheduleActions() {
    }

    /** The app's WorkShiftExchangeRequest body. */
    static class ExchangeRequestJson {
        Integer scheduleId;
        JsonObject manager;
        List<JsonObject> addressees;
        String noteFromRequester;
    }

    /** The app's LogScheduleLastSeen body. */
    static class LastSeenJson {
        String lastSeenDate;
        List<Integer> scheduleIds;
        String employeeId;
    }

    /** A schedule of the store and the user it belongs to. */
    record Found(Store.User owner, JsonObject schedule) {
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.APP, "getListAccessibleEmployee/", true, ScheduleActions::getListAccessibleEmployee);
        backend.on(BackendServer.APP, "getSchedulesByDivision/", true, ScheduleActions::getSchedulesByDivision);
        backend.on(BackendServer.APP, "updateScheduleLastSeenByEmployee/", true, ScheduleActions::updateScheduleLastSeenByEmployee);
        backend.on(BackendServer.APP, "getUrlForCalendar/", true, ScheduleActions::getUrlForCalendar);
        backend.on(BackendServer.APP, "calendar/", false, ScheduleActions::calendar);
        backend.on(BackendServer.APP, "listManagersForJob/", true, ScheduleActions::listManagersForJob);
        backend.on(BackendServer.APP, "getEmployeesForWorkShiftExchange/", true, ScheduleActions::getEmployeesForWorkShiftExchange);
        backend.on(BackendServer.APP, "saveShiftExchangeRequest/", true, ScheduleActions::saveShiftExchangeRequest);
        backend.on(BackendServer.APP, "getEmployeeCommitmentsDetails/", true, ScheduleActions::getEmployeeCommitmentsDetails);
        backend.on(BackendServer.APP, "getEmployeeCommitmentContent/", true, ScheduleActions::getEmployeeCommitmentContent);
        backend.on(BackendServer.APP, "saveCommitmentSigning/", true, ScheduleActions::saveCommitmentSigning);
    }

    /** The two dates of action/<yyyyMMdd>/<yyyyMMdd>/, or null. */
    private static LocalDate[] range(Call call) {
        try {
            return new LocalDate[] {
                    LocalDate.parse(call.params().get(0), DateTimeFormatter.BASIC_ISO_DATE),
                    LocalDate.parse(call.params().get(1), DateTimeFormatter.BASIC_ISO_DATE) };
        } catch (IndexOutOfBoundsException | DateTimeParseException e) {
            return null;
        }
    }

    private static Reply noRange(Call call) {
        return Reply.fail("a range <action>/yyyyMMdd/yyyyMMdd/ is needed", call.action());
    }

    private static JsonObject employee(Store.User user) {
        return new Gson().toJsonTree(user.getEmployee()).getAsJsonObject();
    }

    /** Users that still have an account (not deleted, not disabled). */
    private static boolean active(Store.User user) {
        return !user.isDeleted() && !user.isDisabled();
    }

    /**
     * getListAccessibleEmployee/<from>/<to>/ (body: the UserAggregation): for a manager,
     * [EmployeePacket {"employe","prefAppel":null}] of itself and of every user sharing one of its
     * divisions; for anyone else [] (the app then hides the picker).
     */
    static Reply getListAccessibleEmployee(Call call) {
        if (range(call) == null) {
            return noRange(call);
        }
        Store.User me = call.user();
        JsonArray packets = new JsonArray();
        if (!me.isManager()) {
            return Reply.ok(packets);
        }
        for (Store.User u : call.store().users()) {
            if (u == me || (!u.isDeleted() && u.sharesDivisionWith(me))) {
                JsonObject packet = new JsonObject();
                packet.add("employe", employee(u));
                packet.add("prefAppel", null);
                packets.add(packet);
            }
        }
        return Reply.ok(packets);
    }

    /**
     * getSchedulesByDivision/<from>/<to>/: the MobileSchedules of the session's user and of every
     * user sharing one of its divisions, from..to included.
     */
    static Reply getSchedulesByDivision(Call call) {
        LocalDate[] range = range(call);
        if (range == null) {
            return noRange(call);
        }
        Store.User me = call.user();
        JsonArray all = new JsonArray();
        for (Store.User u : call.store().users()) {
            if (u == me || (!u.isDeleted() && u.sharesDivisionWith(me))) {
                all.addAll(AccountActions.schedules(call.store(), u, range[0], range[1]));
            }
        }
        return Reply.ok(all);
    }

    /**
     * LogScheduleLastSeen {"lastSeenDate","scheduleIds","employeeId"} of the session's user: each
     * id of one of its schedules is recorded as seen at lastSeenDate. data = the number recorded.
     */
    static Reply updateScheduleLastSeenByEmployee(Call call) {
        LastSeenJson seen = call.json(LastSeenJson.class);
        Store.User me = call.user();
        if (seen == null || seen.scheduleIds == null || !me.getEmployee().getId().equals(seen.employeeId)) {
            return Reply.fail("the last-seen log must name the session's employee", null);
        }
        int recorded = 0;
        for (Integer id : seen.scheduleIds) {
            Found found = id == null ? null : schedule(call.store(), id);
            if (found != null && found.owner() == me) {
                me.markScheduleSeen(id, seen.lastSeenDate);
                recorded++;
            }
        }
        return Reply.ok(recorded);
    }

    /** data = the URL of the session user's calendar file, <app>/calendar/<secret>.ics (no session needed). */
    static Reply getUrlForCalendar(Call call) {
        Store.User me = call.user();
        synchronized (me) {
            if (me.getCalendarToken() == null) {
                me.setCalendarToken(UUID.randomUUID().toString());
            }
        }
        return Reply.ok(call.server().appUrl() + "calendar/" + me.getCalendarToken() + ".ics");
    }

    /**
     * calendar/<secret>.ics: an iCalendar file (text/calendar) with one event per shift of the
     * user of that secret, CALENDAR_DAYS_BEFORE days ago to CALENDAR_DAYS_AFTER days ahead; 404 for
     * an unknown secret.
     */
    static Reply calendar(Call call) {
        String name = call.params().isEmpty() ? "" : call.params().get(0);
        Store.User user = name.endsWith(".ics")
                ? call.store().userByCalendarToken(name.substring(0, name.length() - ".ics".length())) : null;
        if (user == null) {
            return Reply.empty(404);
        }
        LocalDate today = LocalDate.now(AccountActions.zone(call.store()));
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Lanmenex//Backend replacement//EN\r\n");
        String stamp = ICS_UTC.format(ZonedDateTime.now(ZoneOffset.UTC));
        for (JsonElement e : AccountActions.schedules(call.store(), user,
                today.minusDays(CALENDAR_DAYS_BEFORE), today.plusDays(CALENDAR_DAYS_AFTER))) {
            JsonObject s = e.getAsJsonObject();
            ics.append("BEGIN:VEVENT\r\n")
                    .append("UID:").append(s.get("scheduleId").getAsInt()).append("@lanmenex\r\n")
                    .append("DTSTAMP:").append(stamp).append("\r\n")
                    .append("DTSTART:").append(utc(s.get("startDate").getAsString())).append("\r\n")
                    .append("DTEND:").append(utc(s.get("endDate").getAsString())).append("\r\n")
                    .append("SUMMARY:").append(text(s, "jobDescription")).append("\r\n")
                    .append("LOCATION:").append(text(s, "unitDescription")).append("\r\n")
                    .append("END:VEVENT\r\n");
        }
        ics.append("END:VCALENDAR\r\n");
        return Reply.raw(ics.toString().getBytes(StandardCharsets.UTF_8), "text/calendar; charset=UTF-8");
    }

    private static String utc(String appDate) {
        return ICS_UTC.format(OffsetDateTime.parse(appDate, DATE_TIME).atZoneSameInstant(ZoneOffset.UTC));
    }

    private static String text(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    /**
     * The schedule with this id and its owner, or null. The id is the epoch day * 1000 plus the
     * employee's number (AccountActions.schedules), so only that day is looked at.
     */
    static Found schedule(Store store, int scheduleId) {
        LocalDate day = LocalDate.ofEpochDay(scheduleId / 1000);
        for (Store.User u : store.users()) {
            for (JsonElement e : AccountActions.schedules(store, u, day, day)) {
                if (e.getAsJsonObject().get("scheduleId").getAsInt() == scheduleId) {
                    return new Found(u, e.getAsJsonObject());
                }
            }
        }
        return null;
    }

    /** The schedule named by the first path parameter, or null. */
    private static Found scheduleOfPath(Call call) {
        try {
            return schedule(call.store(), Integer.parseInt(call.params().get(0)));
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return null;
        }
    }

    /** The managers (active users with a manager role) sharing a division with the schedule's owner. */
    private static List<Store.User> managersOf(Store store, Store.User owner) {
        List<Store.User> managers = new ArrayList<>();
        for (Store.User u : store.users()) {
            if (u != owner && u.isManager() && active(u) && u.sharesDivisionWith(owner)) {
                managers.add(u);
            }
        }
        return managers;
    }

    /** listManagersForJob/<scheduleId>/<memo type>/: [Employee] of the managers of that shift. */
    static Reply listManagersForJob(Call call) {
        Found found = scheduleOfPath(call);
        if (found == null) {
            return Reply.fail(NO_SUCH_SCHEDULE, call.action());
        }
        JsonArray managers = new JsonArray();
        for (Store.User m : managersOf(call.store(), found.owner())) {
            managers.add(employee(m));
        }
        return Reply.ok(managers);
    }

    /** The users who may take the shift: active, sharing a division with its owner, not the owner nor the manager. */
    private static List<Store.User> candidates(Store store, Store.User owner, Store.User manager) {
        List<Store.User> candidates = new ArrayList<>();
        for (Store.User u : store.users()) {
            if (u != owner && u != manager && active(u) && u.sharesDivisionWith(owner)) {
                candidates.add(u);
            }
        }
        return candidates;
    }

    /** The manager of the shift's owner that this Employee JSON names, or null. */
    private static Store.User managerNamed(Store store, Store.User owner, JsonObject employee) {
        String code = employee == null || employee.get("id") == null || employee.get("id").isJsonNull()
                ? null : employee.get("id").getAsString();
        Store.User manager = code == null ? null : store.userByEmployeeCode(code);
        return manager != null && managersOf(store, owner).contains(manager) ? manager : null;
    }

    /**
     * getEmployeesForWorkShiftExchange/<scheduleId>/ with the chosen manager (Employee): [Employee]
     * of the users who may take that shift.
     */
    static Reply getEmployeesForWorkShiftExchange(Call call) {
        Found found = scheduleOfPath(call);
        if (found == null) {
            return Reply.fail(NO_SUCH_SCHEDULE, call.action());
        }
        JsonElement body = call.json();
        Store.User manager = managerNamed(call.store(), found.owner(), body.isJsonObject() ? body.getAsJsonObject() : null);
        if (manager == null) {
            return Reply.fail(NOT_A_MANAGER, "the chosen employee does not manage this shift");
        }
        JsonArray employees = new JsonArray();
        for (Store.User u : candidates(call.store(), found.owner(), manager)) {
            employees.add(employee(u));
        }
        return Reply.ok(employees);
    }

    /**
     * WorkShiftExchangeRequest {"scheduleId","manager","addressees","noteFromRequester"} for a
     * shift of the session's user that has not started: stored, and sent as one
     * WORK_SHIFT_EXCHANGE memo (MemoContentWorkShift, waiting approval) to every addressee, each
     * of whom must be able to take the shift. data "OK".
     */
    static Reply saveShiftExchangeRequest(Call call) {
        ExchangeRequestJson request = call.json(ExchangeRequestJson.class);
        Store store = call.store();
        Store.User me = call.user();
        Found found = request == null || request.scheduleId == null ? null : schedule(store, request.scheduleId);
        if (found == null) {
            return Reply.fail(NO_SUCH_SCHEDULE, null);
        }
        if (found.owner() != me) {
            return Reply.fail(NOT_YOUR_SCHEDULE, "only the employee of a shift can offer it");
        }
        JsonObject shift = found.schedule();
        OffsetDateTime start = OffsetDateTime.parse(shift.get("startDate").getAsString(), DATE_TIME);
        if (!start.isAfter(OffsetDateTime.now())) {
            return Reply.fail(SHIFT_STARTED, "the shift has started");
        }
        Store.User manager = managerNamed(store, me, request.manager);
        if (manager == null) {
            return Reply.fail(NOT_A_MANAGER, "the chosen employee does not manage this shift");
        }
        List<Store.User> candidates = candidates(store, me, manager);
        List<Store.User> addressees = new ArrayList<>();
        for (JsonObject a : request.addressees == null ? List.<JsonObject>of() : request.addressees) {
            Store.User u = a.get("id") == null || a.get("id").isJsonNull() ? null : store.userByEmployeeCode(a.get("id").getAsString());
            if (u == null || !candidates.contains(u)) {
                return Reply.fail(NO_ADDRESSEE, "an addressee cannot take this shift");
            }
            if (!addressees.contains(u)) {
                addressees.add(u);
            }
        }
        if (addressees.isEmpty()) {
            return Reply.fail(NO_ADDRESSEE, "at least one addressee is needed");
        }
        if (request.noteFromRequester == null || request.noteFromRequester.isBlank()) {
            return Reply.fail(NO_NOTE, "a note is needed");
        }
        String now = ZonedDateTime.now(AccountActions.zone(store)).format(DATE_TIME);
        List<String> codes = addressees.stream().map(u -> u.getEmployee().getId()).toList();
        store.addExchangeRequest(new Store.ExchangeRequest(me.getEmployee().getId(), request.scheduleId,
                manager.getEmployee().getId(), codes, request.noteFromRequester, now));

        JsonObject content = new JsonObject();
        content.add("applicantEmployeeCode", null);
        content.addProperty("providerEmployeeCode", me.getEmployee().getId());
        content.addProperty("requesterEmployeeCode", me.getEmployee().getId());
        content.addProperty("requesterName", me.getEmployee().getLname() + " " + me.getEmployee().getFname());
        content.addProperty("scheduleId", request.scheduleId);
        content.add("unitId", null);
        content.add("unitLabel", shift.get("unitDescription"));
        content.add("jobId", null);
        content.add("jobLabel", shift.get("jobDescription"));
        content.add("eventDate", shift.get("date"));
        content.add("startHour", shift.get("startDate"));
        content.add("endHour", shift.get("endDate"));
        content.addProperty("note", request.noteFromRequester);
        content.addProperty("approvalState", "WAITING_APPROVAL");
        content.addProperty("currentWeekSchedulesInMin", 0);
        content.addProperty("currentWeekApprovedTimesheetsInMin", 0);
        JsonArray schedules = new JsonArray();
        schedules.add(shift);
        content.add("schedules", schedules);
        String title = "Shift exchange: " + shift.get("date").getAsString() + " "
                + text(shift, "jobDescription") + " (" + me.getEmployee().getFname() + " " + me.getEmployee().getLname() + ")";
        long memoId = store.nextId();
        for (Store.User u : addressees) {
            u.addMemo(new Store.Memo(memoId, WORK_SHIFT_EXCHANGE, title, me.getEmployee().getId(), now, content.deepCopy()));
        }
        return Reply.ok("OK");
    }

    /** A commitment as the app's CommitmentDetails reads it. */
    private static JsonObject commitmentJson(Store.Commitment c) {
        JsonObject o = new JsonObject();
        o.addProperty("commitmentId", c.getCommitmentId());
        o.addProperty("displayedToUserDt", c.getDisplayedToUserDt());
        o.addProperty("signedDt", c.getSignedDt());
        o.addProperty("dueDt", c.getDueDt());
        o.addProperty("employeeNote", c.getEmployeeNote());
        o.addProperty("fileName", c.getFileName());
        o.addProperty("title", c.getTitle());
        o.addProperty("description", c.getDescription());
        o.addProperty("active", c.isActive());
        o.addProperty("mimeType", c.getMimeType());
        return o;
    }

    /** The session user's active commitment with this id, or null. */
    private static Store.Commitment commitment(Store.User user, long id) {
        for (Store.Commitment c : user.getCommitments()) {
            if (c.isActive() && c.getCommitmentId() == id) {
                return c;
            }
        }
        return null;
    }

    /** [CommitmentDetails] of the session user's active commitments. */
    static Reply getEmployeeCommitmentsDetails(Call call) {
        JsonArray list = new JsonArray();
        for (Store.Commitment c : call.user().getCommitments()) {
            if (c.isActive()) {
                list.add(commitmentJson(c));
            }
        }
        return Reply.ok(list);
    }

    /**
     * Form commitmentId=<id>: the bytes of that commitment's document (its mimeType); an unknown
     * id gives HTTP 404 with an HTML message, which the app shows without its tags.
     */
    static Reply getEmployeeCommitmentContent(Call call) throws IOException {
        Store.Commitment c;
        try {
            c = commitment(call.user(), Long.parseLong(call.form().getOrDefault("commitmentId", "")));
        } catch (NumberFormatException e) {
            c = null;
        }
        byte[] bytes = null;
        if (c != null && c.getFile() != null) {
            try (InputStream in = ScheduleActions.class.getResourceAsStream("/backend/" + c.getFile())) {
                bytes = in == null ? null : in.readAllBytes();
            }
        }
        if (bytes == null) {
            return Reply.raw("<html><body><p>No such document.</p></body></html>".getBytes(StandardCharsets.UTF_8),
                    "text/html; charset=UTF-8").withStatus(404);
        }
        return Reply.raw(bytes, c.getMimeType() == null ? "application/octet-stream" : c.getMimeType());
    }

    /**
     * CommitmentDetails {"commitmentId","employeeNote",...} of an active commitment of the session
     * user not signed yet: signed now with that note. data "OK".
     */
    static Reply saveCommitmentSigning(Call call) {
        JsonElement body = call.json();
        JsonElement id = body.isJsonObject() ? body.getAsJsonObject().get("commitmentId") : null;
        Store.Commitment c = id == null || id.isJsonNull() ? null : commitment(call.user(), id.getAsLong());
        if (c == null) {
            return Reply.fail(NO_SUCH_COMMITMENT, null);
        }
        synchronized (c) {
            if (c.getSignedDt() != null) {
                return Reply.fail("the commitment is already signed", c.getSignedDt());
            }
            JsonElement note = body.getAsJsonObject().get("employeeNote");
            c.sign(ZonedDateTime.now(AccountActions.zone(call.store())).format(DATE_TIME),
                    note == null || note.isJsonNull() ? null : note.getAsString());
        }
        return Reply.ok("OK");
    }
}
