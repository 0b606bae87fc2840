// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the request actions. Vacation (status, requests by whole days or by hours), time
// banks (summary, custom bank requests), availabilities (periodic weeks and special events) and the
// managers who approve them. Answers are computed from the store and the request, keys as the
// app's beans read them (VacationStatus, ApprovableVacationRequest, TimeBanks, BankTypeEmployee,
// ApprovableBankTypeRequest, AvailabilityAggregation, PeriodicAvailabilitiesDetails, SpecialEvent,
// Employee). A request that is kept is waiting for approval, is in the next list answer, counts
// against the balances, and becomes a memo for the manager chosen as approver.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RequestActions {

    public static final String WAITING = "WAITING_APPROVAL";
    public static final String APPROVED = "APPROVED";
    public static final String REJECTED = "REJECTED";

    /** Messages of the failed answers (the app shows them after its own text). */
    public static final String NOT_ENOUGH_VACATION = "Not enough vacation left";
    public static final String NOT_ENOUGH_BANK = "Not enough time in the bank";
    public static final String UNKNOWN_APPROVER = "Unknown approver";
    public static final String END_BEFORE_START = "The end is before the start";
    public static final String PAST_DATE = "The date is past";
    public static final String BAD_DURATION = "The duration must be above zero and at most a day";
    public static final String BAD_RANGE = "Unreadable or empty time range";
    public static final String ALREADY_DECIDED = "Already approved or refused";

    /** A day of a bank that gives no day length, in minutes (as the app counts it). */
    public static final long DEFAULT_DAY_MINUTES = 480;

    /** The memo types a request is made for (listManagers/ names one). */
    private static final Set<String> MEMO_TYPES = Set.of("REQUEST_VACATION", "REQUEST_BANK_TYPE",
            "AVAILABILITIES_PERIODIC", "AVAILABILITIES_SE", "WORK_SHIFT", "WORK_SHIFT_EXCHANGE");
    private static final Set<String> DAY_TYPES = Set.of("SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY",
            "FRIDAY", "SATURDAY");
    /** Roles that approve nothing; any other role is a manager's (as the app's User.isManager). */
    private static final Set<String> NOT_MANAGERS = Set.of("REP", "DEMO");

    /** The app's date form (midnight written 24:00 of that day), e.g. "2025-05-01 24:00 -0400". */
    private static final DateTimeFormatter APP_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd kk:mm Z");
    private static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd kk:mm");

    private RequestActions() {
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.APP, "listManagers/", true, RequestActions::listManagers);
        backend.on(BackendServer.APP, "getVacationStatus/", true, RequestActions::getVacationStatus);
        backend.on(BackendServer.APP, "sendVacationRequest/", true, RequestActions::sendVacationRequest);
        backend.on(BackendServer.APP, "sendTimedVacationRequest/", true, RequestActions::sendTimedVacationRequest);
        backend.on(BackendServer.APP, "getTimebank/", true, RequestActions::getTimebank);
        backend.on(BackendServer.APP, "getCustomTimebankReqStatus/", true, RequestActions::getCustomTimebankReqStatus);
        backend.on(BackendServer.APP, "sendBankTypeRequest/", true, RequestActions::sendBankTypeRequest);
        backend.on(BackendServer.APP, "listAvailabilities/", true, RequestActions::listAvailabilities);
        backend.on(BackendServer.APP, "saveAvailabilitiesPeriodic/", true, RequestActions::saveAvailabilitiesPeriodic);
        backend.on(BackendServer.APP, "saveAvailabilitiesEvent/", true, RequestActions::saveAvailabilitiesEvent);
    }

    // ---------------------------------------------------------------- managers

    /**
     * Raw {"memoType":TYPE}: [Employee] of the users with a manager's role (neither REP nor DEMO),
     * enabled, other than the caller. The app takes "id" as the approver's recipientId.
     */
    static Reply listManagers(Call call) {
        JsonElement body = call.json();
        String type = body.isJsonObject() ? string(body.getAsJsonObject(), "memoType") : null;
        if (type == null || !MEMO_TYPES.contains(type)) {
            return Reply.fail("Unknown memo type", type);
        }
        JsonArray managers = new JsonArray();
        for (Store.User u : call.store().users()) {
            if (isApprover(u, call.user())) {
                managers.add(employee(u.getEmployee()));
            }
        }
        return Reply.ok(managers);
    }

    private static boolean isApprover(Store.User u, Store.User requester) {
        return u != null && u != requester && u.getRole() != null && !NOT_MANAGERS.contains(u.getRole())
                && !u.isDisabled() && !u.isDeleted();
    }

    /** The approver named by the request's recipientId, or null when that is no manager. */
    private static Store.User approver(Call call, JsonObject request) {
        String code = string(request, "recipientId");
        Store.User u = code == null ? null : call.store().userByEmployeeCode(code);
        return isApprover(u, call.user()) ? u : null;
    }

    private static JsonObject employee(Store.Employee e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.getId());
        o.addProperty("fname", e.getFname());
        o.addProperty("lname", e.getLname());
        o.addProperty("email", e.getEmail());
        o.addProperty("tel1", e.getTel1());
        o.add("tel2", null);
        o.addProperty("telCell", e.getTelCell());
        o.add("bdate", null);
        o.addProperty("lang", e.getLang());
        o.add("noteDispo", null);
        o.add("CommunicationType", null);
        return o;
    }

    /** The request as a memo for its approver, from the requester. */
    private static void memo(Call call, Store.User approver, String type, String what, JsonObject request) {
        Store.Employee from = call.user().getEmployee();
        approver.addMemo(new Store.Memo(call.store().nextId(), type,
                what + " from " + from.getFname() + " " + from.getLname(), from.getId(),
                ZonedDateTime.now(zone(call)).format(APP_DATE_TIME), request.deepCopy()));
    }

    // ---------------------------------------------------------------- vacation

    /** VacationStatus of the session's user (see vacationStatus). */
    static Reply getVacationStatus(Call call) {
        return Reply.ok(vacationStatus(call.user(), zone(call), today(call)));
    }

    /**
     * {"start","end" (this year),"daysLeft","vimBalanceMinutes","requestedVacations"}: the year's
     * days and minutes less those of the requests waiting or approved. A whole-day request (both
     * ends at midnight) takes its days, both ends included, and dayMinutes a day; a request with
     * hours takes only its minutes.
     */
    static JsonObject vacationStatus(Store.User user, ZoneId zone, LocalDate today) {
        JsonObject vacation = user.getVacation();
        long dayMinutes = vacation.has("dayMinutes") ? vacation.get("dayMinutes").getAsLong() : DEFAULT_DAY_MINUTES;
        long days = vacation.has("days") ? vacation.get("days").getAsLong() : 0;
        long minutes = vacation.has("minutes") ? vacation.get("minutes").getAsLong() : 0;
        JsonArray requests = new JsonArray();
        for (JsonObject r : user.getVacationRequests()) {
            if (counts(r, "approvalState")) {
                days -= wholeDays(r, zone);
                minutes -= vacationMinutes(r, zone, dayMinutes);
            }
            requests.add(r);
        }
        JsonObject status = new JsonObject();
        status.addProperty("start", today.withDayOfYear(1).toString());
        status.addProperty("end", today.withDayOfYear(1).plusYears(1).minusDays(1).toString());
        status.addProperty("daysLeft", days);
        status.addProperty("vimBalanceMinutes", minutes);
        status.add("requestedVacations", requests);
        return status;
    }

    private static boolean counts(JsonObject request, String stateKey) {
        String state = string(request, stateKey);
        return WAITING.equals(state) || APPROVED.equals(state);
    }

    private static boolean wholeDay(JsonObject r, ZoneId zone) {
        return when(r.get("startDate"), zone).toLocalTime().equals(LocalTime.MIDNIGHT)
                && when(r.get("endDate"), zone).toLocalTime().equals(LocalTime.MIDNIGHT);
    }

    /** Days of a whole-day request, both ends included; 0 for one with hours. */
    static long wholeDays(JsonObject r, ZoneId zone) {
        if (!wholeDay(r, zone)) {
            return 0;
        }
        return ChronoUnit.DAYS.between(when(r.get("startDate"), zone).toLocalDate(), when(r.get("endDate"), zone).toLocalDate()) + 1;
    }

    static long vacationMinutes(JsonObject r, ZoneId zone, long dayMinutes) {
        if (wholeDay(r, zone)) {
            return wholeDays(r, zone) * dayMinutes;
        }
        return ChronoUnit.MINUTES.between(when(r.get("startDate"), zone), when(r.get("endDate"), zone));
    }

    /** One ApprovableVacationRequest of whole days (the days form). */
    static Reply sendVacationRequest(Call call) {
        JsonElement body = call.json();
        if (!body.isJsonObject()) {
            return Reply.fail("No request", null);
        }
        return saveVacation(call, List.of(body.getAsJsonObject()));
    }

    /** [ApprovableVacationRequest] with hours (the minutes form): first day, days between, last day. */
    static Reply sendTimedVacationRequest(Call call) {
        JsonElement body = call.json();
        List<JsonObject> requests = new ArrayList<>();
        if (body.isJsonArray()) {
            body.getAsJsonArray().forEach(e -> requests.add(e.getAsJsonObject()));
        }
        if (requests.isEmpty()) {
            return Reply.fail("No request", null);
        }
        return saveVacation(call, requests);
    }

    /**
     * Each request needs a manager as recipientId, both dates, an end not before its start and a
     * start not before today (device time zone); together they must fit in the balance (minutes for
     * a user counted in minutes, else days). Then each is kept, waiting, with a new id, and
     * becomes a memo for its approver. data = what was kept.
     */
    private static Reply saveVacation(Call call, List<JsonObject> requests) {
        Store.User user = call.user();
        ZoneId zone = zone(call);
        LocalDate today = today(call);
        long needDays = 0;
        long needMinutes = 0;
        long dayMinutes = user.getVacation().has("dayMinutes") ? user.getVacation().get("dayMinutes").getAsLong() : DEFAULT_DAY_MINUTES;
        for (JsonObject r : requests) {
            if (approver(call, r) == null) {
                return Reply.fail(UNKNOWN_APPROVER, string(r, "recipientId"));
            }
            ZonedDateTime start = when(r.get("startDate"), zone);
            ZonedDateTime end = when(r.get("endDate"), zone);
            if (start == null || end == null) {
                return Reply.fail("The dates are missing", null);
            }
            if (end.isBefore(start)) {
                return Reply.fail(END_BEFORE_START, null);
            }
            if (start.toLocalDate().isBefore(today)) {
                return Reply.fail(PAST_DATE, start.toLocalDate().toString());
            }
            needDays += wholeDays(r, zone);
            needMinutes += vacationMinutes(r, zone, dayMinutes);
        }
        JsonObject status = vacationStatus(user, zone, today);
        if (user.right("vacationsAreInMinutes") ? needMinutes > status.get("vimBalanceMinutes").getAsLong()
                : needDays > status.get("daysLeft").getAsLong()) {
            return Reply.fail(NOT_ENOUGH_VACATION, user.right("vacationsAreInMinutes")
                    ? status.get("vimBalanceMinutes").getAsLong() + " minutes left" : status.get("daysLeft").getAsLong() + " days left");
        }
        JsonArray kept = new JsonArray();
        for (JsonObject r : requests) {
            JsonObject request = r.deepCopy();
            request.addProperty("id", call.store().nextId());
            request.addProperty("employeeCode", user.getEmployee().getId());
            request.addProperty("approvalState", WAITING);
            user.addVacationRequest(request);
            memo(call, approver(call, r), "REQUEST_VACATION", "Vacation request", request);
            kept.add(request);
        }
        return Reply.ok(kept.size() == 1 ? kept.get(0) : kept);
    }

    // ---------------------------------------------------------------- time banks

    /**
     * TimeBanks {"counter","sicks","vacations","bankTypeEmployees"}: the combined bank and the sick
     * minutes of data.json for this year, the vacation status, and each custom bank with what is
     * left once the requests waiting or approved are taken out.
     */
    static Reply getTimebank(Call call) {
        Store.User user = call.user();
        ZoneId zone = zone(call);
        LocalDate today = today(call);
        JsonObject timebank = user.getTimebank();
        JsonObject banks = new JsonObject();
        banks.addProperty("counter", timebank.has("counterMinutes") ? timebank.get("counterMinutes").getAsInt() : 0);
        JsonArray sicks = new JsonArray();
        if (timebank.has("sickMinutes")) {
            JsonObject sick = new JsonObject();
            sick.addProperty("start", today.withDayOfYear(1).toString());
            sick.addProperty("end", today.withDayOfYear(1).plusYears(1).minusDays(1).toString());
            sick.addProperty("minutesLeft", timebank.get("sickMinutes").getAsInt());
            sicks.add(sick);
        }
        banks.add("sicks", sicks);
        JsonArray vacations = new JsonArray();
        if (!user.getVacation().entrySet().isEmpty()) {
            vacations.add(vacationStatus(user, zone, today));
        }
        banks.add("vacations", vacations);
        JsonArray employeeBanks = new JsonArray();
        for (JsonObject bank : banks(user)) {
            employeeBanks.add(bankTypeEmployee(user, bank, zone, today));
        }
        banks.add("bankTypeEmployees", employeeBanks);
        return Reply.ok(banks);
    }

    private static List<JsonObject> banks(Store.User user) {
        List<JsonObject> banks = new ArrayList<>();
        JsonArray list = user.getTimebank().getAsJsonArray("banks");
        if (list != null) {
            list.forEach(e -> banks.add(e.getAsJsonObject()));
        }
        return banks;
    }

    private static JsonObject bank(Store.User user, long bankTypeId) {
        for (JsonObject bank : banks(user)) {
            if (bank.get("bankTypeId").getAsLong() == bankTypeId) {
                return bank;
            }
        }
        return null;
    }

    /** The bank's day: its oneDayInMinutes, or DEFAULT_DAY_MINUTES below 1 (as the app). */
    private static long dayLength(JsonObject bank) {
        long day = bank.get("oneDayInMinutes").getAsLong();
        return day < 1 ? DEFAULT_DAY_MINUTES : day;
    }

    /** BankTypeEmployee: timeInBankInMinutes = the bank's minutes less its requests waiting or approved. */
    static JsonObject bankTypeEmployee(Store.User user, JsonObject bank, ZoneId zone, LocalDate today) {
        long left = bank.get("minutes").getAsLong();
        for (JsonObject r : user.getBankRequests()) {
            if (counts(r, "approvalState") && r.get("bankTypeId").getAsLong() == bank.get("bankTypeId").getAsLong()) {
                left -= bankMinutes(r, bank, zone);
            }
        }
        boolean yearly = bank.has("yearly") && bank.get("yearly").getAsBoolean();
        JsonObject o = new JsonObject();
        o.add("id", bank.get("id"));
        o.add("bankTypeId", bank.get("bankTypeId"));
        o.add("bankTypeName", bank.get("bankTypeName"));
        o.addProperty("employeeId", user.getEmployee().getId());
        o.addProperty("timeInBankInMinutes", left);
        o.add("oneDayInMinutes", bank.get("oneDayInMinutes"));
        o.addProperty("periodStartDt", yearly ? today.withDayOfYear(1).toString() : null);
        o.addProperty("periodEndDt", yearly ? today.withDayOfYear(1).plusYears(1).minusDays(1).toString() : null);
        o.addProperty("active", true);
        return o;
    }

    /** Minutes a request takes: one day its valueInMinutes; a range its first and last day plus a day for each between. */
    static long bankMinutes(JsonObject r, JsonObject bank, ZoneId zone) {
        if (!r.has("multipleDays") || !r.get("multipleDays").getAsBoolean()) {
            return r.get("valueInMinutes").getAsLong();
        }
        long between = ChronoUnit.DAYS.between(when(r.get("fromDate"), zone).toLocalDate(), when(r.get("toDate"), zone).toLocalDate()) - 1;
        return r.get("fromValueInMinutes").getAsLong() + r.get("toValueInMinutes").getAsLong() + Math.max(0, between) * dayLength(bank);
    }

    /** The bank as the app's BankType ("bank" of a request). */
    private static JsonObject bankType(JsonObject bank) {
        JsonObject o = new JsonObject();
        o.add("id", bank.get("bankTypeId"));
        o.add("name", bank.get("bankTypeName"));
        for (String key : new String[] {"createdDt", "addToBankCode", "removeFromBankCode", "setBankCode", "ownerUserCode", "ownerFullName"}) {
            o.add(key, null);
        }
        o.addProperty("active", true);
        o.addProperty("willBeUsedToCalculateStatutoryHolidays", false);
        return o;
    }

    /** [ApprovableBankTypeRequest] of the user, each with its bank and a refDate (a range's first day). */
    static Reply getCustomTimebankReqStatus(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject r : call.user().getBankRequests()) {
            JsonObject bank = bank(call.user(), r.get("bankTypeId").getAsLong());
            if (bank != null && (!r.has("bank") || r.get("bank").isJsonNull())) {
                r.add("bank", bankType(bank));
            }
            if (!r.has("refDate") || r.get("refDate").isJsonNull()) {
                r.add("refDate", r.get("fromDate"));
            }
            list.add(r);
        }
        return Reply.ok(list);
    }

    /**
     * One ApprovableBankTypeRequest for one of the user's banks, to a manager. One day: a date not
     * before today and valueInMinutes from 1 to the bank's day. A range: a first day not before
     * today, a last day after it, and each end from 1 minute to a day. What it takes must fit in
     * what is left in the bank. Then it is kept, waiting, with its bank and refDate, and becomes a
     * memo for the approver.
     */
    static Reply sendBankTypeRequest(Call call) {
        JsonElement body = call.json();
        if (!body.isJsonObject()) {
            return Reply.fail("No request", null);
        }
        JsonObject r = body.getAsJsonObject();
        Store.User user = call.user();
        ZoneId zone = zone(call);
        LocalDate today = today(call);
        JsonObject bank = r.has("bankTypeId") ? bank(user, r.get("bankTypeId").getAsLong()) : null;
        if (bank == null) {
            return Reply.fail("Unknown bank", null);
        }
        Store.User approver = approver(call, r);
        if (approver == null) {
            return Reply.fail(UNKNOWN_APPROVER, string(r, "recipientId"));
        }
        long day = dayLength(bank);
        boolean range = r.has("multipleDays") && r.get("multipleDays").getAsBoolean();
        ZonedDateTime first = when(r.get(range ? "fromDate" : "refDate"), zone);
        if (first == null) {
            return Reply.fail("The date is missing", null);
        }
        if (first.toLocalDate().isBefore(today)) {
            return Reply.fail(PAST_DATE, first.toLocalDate().toString());
        }
        if (range) {
            ZonedDateTime last = when(r.get("toDate"), zone);
            if (last == null || !last.toLocalDate().isAfter(first.toLocalDate())) {
                return Reply.fail(END_BEFORE_START, null);
            }
            if (!inDay(r, "fromValueInMinutes", day) || !inDay(r, "toValueInMinutes", day)) {
                return Reply.fail(BAD_DURATION, null);
            }
        } else if (!inDay(r, "valueInMinutes", day)) {
            return Reply.fail(BAD_DURATION, null);
        }
        long left = bankTypeEmployee(user, bank, zone, today).get("timeInBankInMinutes").getAsLong();
        if (bankMinutes(r, bank, zone) > left) {
            return Reply.fail(NOT_ENOUGH_BANK, left + " minutes left");
        }
        JsonObject request = r.deepCopy();
        request.addProperty("id", call.store().nextId());
        request.addProperty("employeeCode", user.getEmployee().getId());
        request.addProperty("approvalState", WAITING);
        request.add("bank", bankType(bank));
        if (range) {
            request.add("refDate", r.get("fromDate"));
        }
        user.addBankRequest(request);
        memo(call, approver, "REQUEST_BANK_TYPE", "Time bank request", request);
        return Reply.ok(request);
    }

    private static boolean inDay(JsonObject r, String key, long day) {
        long minutes = r.has(key) ? r.get(key).getAsLong() : 0;
        return minutes >= 1 && minutes <= day;
    }

    // ---------------------------------------------------------------- availabilities

    /** AvailabilityAggregation {"periodicAvailabilities","specialEvents"} of the user. */
    static Reply listAvailabilities(Call call) {
        JsonObject aggregation = new JsonObject();
        JsonArray periodic = new JsonArray();
        call.user().getPeriodicAvailabilities().forEach(periodic::add);
        JsonArray events = new JsonArray();
        call.user().getSpecialEvents().forEach(events::add);
        aggregation.add("periodicAvailabilities", periodic);
        aggregation.add("specialEvents", events);
        return Reply.ok(aggregation);
    }

    /**
     * PeriodicAvailabilitiesDetails to a manager: an availability with its active date, and day
     * ranges each with a dayType and "HH:mm" startTime before endTime (an end "23:59" or "00:00"
     * is the end of the day). A new one (id below 1) gets an id; a known one still waiting is
     * replaced; a decided one is refused. Kept waiting, it becomes a memo for the approver.
     */
    static Reply saveAvailabilitiesPeriodic(Call call) {
        JsonElement body = call.json();
        JsonObject pad = body.isJsonObject() ? body.getAsJsonObject().deepCopy() : null;
        if (pad == null || !pad.has("availability") || !pad.get("availability").isJsonObject()
                || when(pad.getAsJsonObject("availability").get("activeStartingDate"), zone(call)) == null) {
            return Reply.fail("No availability", null);
        }
        Store.User user = call.user();
        Store.User approver = approver(call, pad);
        if (approver == null) {
            return Reply.fail(UNKNOWN_APPROVER, string(pad, "recipientId"));
        }
        JsonObject availability = pad.getAsJsonObject("availability");
        long id = availability.has("id") ? availability.get("id").getAsLong() : 0;
        if (id >= 1) {
            JsonObject known = null;
            for (JsonObject p : user.getPeriodicAvailabilities()) {
                if (p.getAsJsonObject("availability").get("id").getAsLong() == id) {
                    known = p.getAsJsonObject("availability");
                }
            }
            if (known == null) {
                return Reply.fail("Unknown availability", String.valueOf(id));
            }
            if (!WAITING.equals(string(known, "state"))) {
                return Reply.fail(ALREADY_DECIDED, null);
            }
        } else {
            id = call.store().nextId();
        }
        JsonArray details = pad.has("availabilityDetail") && pad.get("availabilityDetail").isJsonArray()
                ? pad.getAsJsonArray("availabilityDetail") : new JsonArray();
        for (JsonElement e : details) {
            JsonObject d = e.getAsJsonObject();
            int start = minutes(string(d, "startTime"), false);
            int end = minutes(string(d, "endTime"), true);
            if (!DAY_TYPES.contains(string(d, "dayType")) || start < 0 || end <= start) {
                return Reply.fail(BAD_RANGE, string(d, "dayType") + " " + string(d, "startTime") + "-" + string(d, "endTime"));
            }
            if (!d.has("Id") || d.get("Id").getAsLong() < 1) {
                d.addProperty("Id", call.store().nextId());
            }
            d.addProperty("availabilityId", id);
        }
        availability.addProperty("id", id);
        availability.addProperty("employeeCode", user.getEmployee().getId());
        availability.addProperty("state", WAITING);
        if (string(availability, "requesterTimeZone") == null) {
            availability.addProperty("requesterTimeZone", zone(call).getId());
        }
        pad.add("availabilityDetail", details);
        user.savePeriodicAvailability(pad);
        memo(call, approver, "AVAILABILITIES_PERIODIC", "Availability", pad);
        return Reply.ok(pad);
    }

    /** Minutes of an "HH:mm" time; an end at "23:59" or "00:00" is 1440; -1 when unreadable. */
    private static int minutes(String time, boolean end) {
        try {
            LocalTime t = LocalTime.parse(time);
            if (end && (t.equals(LocalTime.MIDNIGHT) || t.equals(LocalTime.of(23, 59)))) {
                return 24 * 60;
            }
            return t.getHour() * 60 + t.getMinute();
        } catch (DateTimeException | NullPointerException e) {
            return -1;
        }
    }

    /**
     * SpecialEvent to a manager: a day not before today, a start and an end with the end not
     * before the start, and a note. New (id below 1) or still waiting; kept waiting, it becomes a
     * memo for the approver.
     */
    static Reply saveAvailabilitiesEvent(Call call) {
        JsonElement body = call.json();
        JsonObject event = body.isJsonObject() ? body.getAsJsonObject().deepCopy() : null;
        if (event == null) {
            return Reply.fail("No event", null);
        }
        Store.User user = call.user();
        ZoneId zone = zone(call);
        Store.User approver = approver(call, event);
        if (approver == null) {
            return Reply.fail(UNKNOWN_APPROVER, string(event, "recipientId"));
        }
        ZonedDateTime day = when(event.get("date"), zone);
        ZonedDateTime start = when(event.get("startHour"), zone);
        ZonedDateTime end = when(event.get("endHour"), zone);
        if (day == null || start == null || end == null) {
            return Reply.fail("The day or the times are missing", null);
        }
        if (day.toLocalDate().isBefore(today(call))) {
            return Reply.fail(PAST_DATE, day.toLocalDate().toString());
        }
        if (end.isBefore(start)) {
            return Reply.fail(END_BEFORE_START, null);
        }
        if (string(event, "note") == null || string(event, "note").isBlank()) {
            return Reply.fail("A note is needed", null);
        }
        long id = event.has("id") ? event.get("id").getAsLong() : 0;
        if (id >= 1) {
            JsonObject known = null;
            for (JsonObject e : user.getSpecialEvents()) {
                if (e.get("id").getAsLong() == id) {
                    known = e;
                }
            }
            if (known == null) {
                return Reply.fail("Unknown event", String.valueOf(id));
            }
            if (!WAITING.equals(string(known, "state"))) {
                return Reply.fail(ALREADY_DECIDED, null);
            }
        } else {
            event.addProperty("id", call.store().nextId());
        }
        event.addProperty("employeeCode", user.getEmployee().getId());
        event.addProperty("state", WAITING);
        if (string(event, "requesterTimeZone") == null) {
            event.addProperty("requesterTimeZone", zone.getId());
        }
        user.saveSpecialEvent(event);
        memo(call, approver, "AVAILABILITIES_SE", "Day off request", event);
        return Reply.ok(event);
    }

    // ---------------------------------------------------------------- dates

    /** The device's time zone (the "tz" header the app sends), else the enterprise's. */
    static ZoneId zone(Call call) {
        String tz = call.header("tz");
        try {
            return tz == null || tz.isEmpty() ? AccountActions.zone(call.store()) : ZoneId.of(tz);
        } catch (DateTimeException e) {
            return AccountActions.zone(call.store());
        }
    }

    static LocalDate today(Call call) {
        return LocalDate.now(zone(call));
    }

    /**
     * A date as the app writes it ("yyyy-MM-dd kk:mm Z") or as data.json may (without the zone,
     * or the day alone, read in the device's zone, as the app reads them), in the device's zone;
     * null when missing or unreadable.
     */
    static ZonedDateTime when(JsonElement value, ZoneId zone) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        String text = value.getAsString().trim();
        try {
            return ZonedDateTime.parse(text, APP_DATE_TIME).withZoneSameInstant(zone);
        } catch (DateTimeParseException e) {
            // not in the app's form
        }
        try {
            return LocalDateTime.parse(text, LOCAL_DATE_TIME).atZone(zone);
        } catch (DateTimeParseException e) {
            // no time
        }
        try {
            return LocalDate.parse(text).atStartOfDay(zone);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The key's text, or null when the object or the key is missing or null. */
    static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
