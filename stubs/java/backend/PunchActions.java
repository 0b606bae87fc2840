// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the punch and timesheet actions: jobs and units, the latest punches and shifts,
// day punches and task punches with the geofence rule, timesheets by pay period, what a manual
// entry needs and its save. Answers are computed from the store and the request, keys as the
// app's beans read them (JobWithUnit, Unit, TasksAndPunchesAggregation, MobilePunchHistory,
// PunchResult, TimesheetAggregation, InfoForAutoTimesheet, EmployePoste, Timesheet).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public final class PunchActions {

    /** Messages of the failed answers. */
    public static final String WRONG_ACTION = "WRONG_ACTION";
    public static final String EMPLOYEE_MISMATCH = "EMPLOYEE_MISMATCH";
    public static final String UNKNOWN_JOB = "UNKNOWN_JOB";
    public static final String UNKNOWN_TASK = "UNKNOWN_TASK";
    public static final String INVALID_TIMESHEET = "INVALID_TIMESHEET";

    /** Punched periods with a punch in this window are the "latest" ones. */
    static final long LATEST_MILLIS = 48L * 3600 * 1000;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z");

    /** The MobilePunchHistory keys set by punches, in the order of the app's bean. */
    private static final List<String> PUNCHED = List.of("startDate", "endDate", "meal1StartDt", "meal1EndDt",
            "meal2StartDt", "meal2EndDt", "break1Start", "break1End", "break2Start", "break2End", "taskStart", "taskEnd");

    private PunchActions() {
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.APP, "listJobsWithUnits/", true, PunchActions::listJobsWithUnits);
        backend.on(BackendServer.APP, "listUnits/", true, PunchActions::listUnits);
        backend.on(BackendServer.APP, "listLatestPunchSchedule/", true, PunchActions::listLatestPunchSchedule);
        backend.on(BackendServer.APP, "savePunch/", true, call -> savePunch(call, false));
        backend.on(BackendServer.APP, "saveTimedTaskFromPortal/", true, call -> savePunch(call, true));
        backend.on(BackendServer.APP, "getTimesheetPerPayPeriodForDevice/", true, PunchActions::getTimesheetPerPayPeriodForDevice);
        backend.on(BackendServer.APP, "getInfoForAutoTimesheet/", true, PunchActions::getInfoForAutoTimesheet);
        backend.on(BackendServer.APP, "saveManualTimesheet/", true, PunchActions::saveManualTimesheet);
    }

    /** [JobWithUnit] of the session's user. */
    static Reply listJobsWithUnits(Call call) {
        return Reply.ok(call.user().getJobs());
    }

    /** [Unit] of the organisation (the app keeps the DIVISION ones). */
    static Reply listUnits(Call call) {
        return Reply.ok(call.store().units());
    }

    /**
     * {"punchHistoryList":[MobilePunchHistory],"taskList":[EmployeeTimedTaskParams]}: the user's
     * shifts from yesterday to tomorrow with what was punched on them, the periods punched without
     * a shift and the task runs that had a punch in the last 48 h, and the user's timed tasks.
     */
    static Reply listLatestPunchSchedule(Call call) {
        Store.User user = call.user();
        Replay replay = new Replay(call.store(), user, user.getPunches());
        LocalDate today = LocalDate.now(replay.zone);
        long since = System.currentTimeMillis() - LATEST_MILLIS;
        JsonArray list = new JsonArray();
        for (Period p : replay.periods) {
            boolean nearShift = p.scheduled && !p.day.isBefore(today.minusDays(1)) && !p.day.isAfter(today.plusDays(1));
            if (nearShift || p.latest >= since) {
                list.add(p.entry);
            }
        }
        JsonObject data = new JsonObject();
        data.add("punchHistoryList", list);
        data.add("taskList", user.getTasks());
        return Reply.ok(data);
    }

    /**
     * A Punch (day events on savePunch/, TASK_START and TASK_END with employeeTimedTaskParamsId on
     * saveTimedTaskFromPortal/) of the session's employee, with a known job or task. It is kept
     * and answered with PunchResult {"authorized","date","outOfSequence"}: authorized is false
     * when active fences apply (the shift's job, else the punched job) and the position (lat/lon,
     * 0/0 for none) is in none of them; task punches are always authorized. outOfSequence is the
     * event when it does not follow the period it lands in (an arrival while a period is open, an
     * end without its start). Unauthorized and out-of-sequence punches are kept all the same and
     * answered with success: the app keeps sending a punch until one is.
     */
    static Reply savePunch(Call call, boolean taskAction) {
        JsonElement body = call.json();
        if (!body.isJsonObject()) {
            return Reply.fail("no punch", null);
        }
        JsonObject p = body.getAsJsonObject();
        Store.User user = call.user();
        String event = RequestActions.string(p, "event");
        if (event == null || event.isEmpty()) {
            return Reply.fail("no event", null);
        }
        boolean taskEvent = "TASK_START".equals(event) || "TASK_END".equals(event);
        if (taskEvent != taskAction) {
            return Reply.fail(WRONG_ACTION, taskEvent ? "task punches go to saveTimedTaskFromPortal/" : "day punches go to savePunch/");
        }
        String code = RequestActions.string(p, "employeeCode");
        if (code != null && !code.equals(user.getEmployee().getId())) {
            return Reply.fail(EMPLOYEE_MISMATCH, "the punch is for employee " + code);
        }
        long timestamp = number(p, "timestamp", 0);
        if (timestamp <= 0) {
            return Reply.fail("no timestamp", null);
        }
        String jobId = RequestActions.string(p, "jobId");
        if (jobId != null && find(user.getJobs(), "jobId", jobId) == null) {
            return Reply.fail(UNKNOWN_JOB, jobId);
        }
        Long taskId = p.has("employeeTimedTaskParamsId") && !p.get("employeeTimedTaskParamsId").isJsonNull()
                ? p.get("employeeTimedTaskParamsId").getAsLong() : null;
        JsonObject task = taskId == null ? null : find(user.getTasks(), "id", String.valueOf(taskId));
        if (taskAction && task == null) {
            return Reply.fail(UNKNOWN_TASK, String.valueOf(taskId));
        }
        String taskName = RequestActions.string(p, "TaskName");
        if (taskName == null && task != null) {
            taskName = RequestActions.string(object(task, "timedTask"), "description");
        }
        JsonObject unit = object(p, "Unit");
        Store.Punch punch = new Store.Punch(event, timestamp, jobId, RequestActions.string(p, "unitId"), RequestActions.string(unit, "name"),
                number(p, "scheduleId", 0), taskId, taskName, RequestActions.string(p, "note"),
                p.has("lat") ? p.get("lat").getAsDouble() : 0, p.has("lon") ? p.get("lon").getAsDouble() : 0, true);
        JsonObject result = new JsonObject();
        synchronized (user) {
            List<Store.Punch> all = new ArrayList<>(user.getPunches());
            all.add(punch);
            Replay replay = new Replay(call.store(), user, all);
            boolean authorized = taskEvent || inside(replay.placed.get(punch).fences, punch.getLat(), punch.getLon());
            user.addPunch(punch.authorized(authorized));
            result.addProperty("authorized", authorized);
            result.addProperty("date", Instant.ofEpochMilli(timestamp).atZone(replay.zone).format(DATE_TIME));
            result.addProperty("outOfSequence", replay.outOfSequence.contains(punch) ? event : null);
        }
        return Reply.ok(result);
    }

    /** No active fence, or a position within the radius of one (a 0/0 position is none). */
    static boolean inside(JsonArray fences, double lat, double lon) {
        boolean anyActive = false;
        for (JsonElement e : fences) {
            JsonObject fence = e.getAsJsonObject();
            if (!fence.has("active") || fence.get("active").getAsBoolean()) {
                anyActive = true;
                if ((lat != 0 || lon != 0) && metres(lat, lon, fence.get("lat").getAsDouble(),
                        fence.get("long").getAsDouble()) <= fence.get("radiusInMeter").getAsDouble()) {
                    return true;
                }
            }
        }
        return !anyActive;
    }

    /** Great-circle distance (haversine, mean earth radius). */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /**
     * getTimesheetPerPayPeriodForDevice/ with {"refDt":"yyyy-MM-dd"} (today when missing):
     * TimesheetAggregation of the pay period holding that day, its entries up to today.
     */
    static Reply getTimesheetPerPayPeriodForDevice(Call call) {
        Store store = call.store();
        LocalDate ref = RequestActions.today(call);
        JsonElement body = call.json();
        String refDt = body.isJsonObject() ? RequestActions.string(body.getAsJsonObject(), "refDt") : null;
        if (refDt != null) {
            try {
                ref = LocalDate.parse(refDt);
            } catch (DateTimeParseException e) {
                return Reply.fail("refDt must be yyyy-MM-dd", refDt);
            }
        }
        LocalDate start = periodStart(store, ref);
        JsonObject data = new JsonObject();
        data.add("payPeriod", payPeriod(store, start));
        data.add("timesheets", timesheets(store, call.user(), start, start.plusDays(periodDays(store) - 1), RequestActions.today(call)));
        data.add("employeeTimeTaskParamsAggregations", new JsonArray());
        data.add("employeeTimedTasks", new JsonArray());
        return Reply.ok(data);
    }

    /**
     * InfoForAutoTimesheet: allowedDates (the current pay period up to today), the enterprise's
     * cost segments, its cost distribution options and the user's jobs as EmployePoste.
     */
    static Reply getInfoForAutoTimesheet(Call call) {
        Store store = call.store();
        Store.User user = call.user();
        LocalDate today = RequestActions.today(call);
        JsonArray dates = new JsonArray();
        for (LocalDate day = periodStart(store, today); !day.isAfter(today); day = day.plusDays(1)) {
            dates.add(day.toString());
        }
        JsonObject ent = store.enterprise();
        JsonObject enterprise = new JsonObject();
        enterprise.addProperty("id", 1);
        enterprise.add("name", ent.get("name"));
        enterprise.addProperty("nbSegmentUsed", number(ent, "nbSegmentUsed", 0));
        for (int n = 1; n <= 6; n++) {
            enterprise.addProperty("segment" + n + "Label", RequestActions.string(ent, "segment" + n + "Label"));
        }
        enterprise.addProperty("usesJobSegment", ent.has("usesJobSegment") && ent.get("usesJobSegment").getAsBoolean());
        JsonArray jobs = new JsonArray();
        for (JsonElement e : user.getJobs()) {
            JsonObject job = e.getAsJsonObject();
            JsonObject poste = new JsonObject();
            poste.addProperty("employeeId", user.getEmployee().getId());
            poste.add("unitId", object(job, "unit").get("id"));
            poste.add("jobId", job.get("jobId"));
            poste.add("jobLabel", job.get("jobDescription"));
            poste.add("defaultJob", job.get("defaultJob"));
            JsonObject division = object(job, "division");
            poste.addProperty("exportDivision", division == null ? "99" : RequestActions.string(division, "id"));
            jobs.add(poste);
        }
        JsonObject data = new JsonObject();
        data.add("allowedDates", dates);
        data.add("enterprise", enterprise);
        data.add("enterpriseCostDistributionConfigs", ent.has("costDistributionConfigs") ? ent.get("costDistributionConfigs") : new JsonArray());
        data.add("jobs", jobs);
        return Reply.ok(data);
    }

    /**
     * A Timesheet of type TRAVAIL or ENTRAINEMENT for one of the user's jobs (jobId and unitId),
     * ending after it starts, on a day of the current pay period up to today; with a scheduleId
     * it changes that shift's entry of the current period. A segment value must be one of the
     * options of that segment when it has some. Kept with the job's name and division and its
     * total (shift minus unpaid meals and over-breaks); data = the entry kept.
     */
    static Reply saveManualTimesheet(Call call) {
        JsonElement body = call.json();
        if (!body.isJsonObject()) {
            return Reply.fail(INVALID_TIMESHEET, "no timesheet");
        }
        Store store = call.store();
        Store.User user = call.user();
        ZoneId zone = AccountActions.zone(store);
        JsonObject t = body.getAsJsonObject().deepCopy();
        JsonObject job = find(user.getJobs(), "jobId", RequestActions.string(t, "jobId"));
        if (job == null || !Objects.equals(RequestActions.string(object(job, "unit"), "id"), RequestActions.string(t, "unitId"))) {
            return Reply.fail(UNKNOWN_JOB, RequestActions.string(t, "jobId"));
        }
        String type = RequestActions.string(t, "type");
        if (!"TRAVAIL".equals(type) && !"ENTRAINEMENT".equals(type)) {
            return Reply.fail(INVALID_TIMESHEET, "only work or practice can be entered");
        }
        String eventDate = RequestActions.string(t, "eventDate");
        Instant start = instant(RequestActions.string(t, "shiftStart"));
        Instant end = instant(RequestActions.string(t, "shiftEnd"));
        if (eventDate == null || eventDate.length() < 10 || start == null || end == null || !end.isAfter(start)) {
            return Reply.fail(INVALID_TIMESHEET, "a day and a shift that ends after it starts are needed");
        }
        LocalDate day = LocalDate.parse(eventDate.substring(0, 10));
        LocalDate today = RequestActions.today(call);
        long scheduleId = number(t, "scheduleId", 0);
        if (day.isBefore(periodStart(store, today)) || day.isAfter(today)) {
            return Reply.fail(INVALID_TIMESHEET, day + " is not open for entries");
        }
        if (scheduleId > 0 && !hasShift(AccountActions.schedules(store, user, day, day), scheduleId)) {
            return Reply.fail(INVALID_TIMESHEET, "no shift " + scheduleId + " on " + day);
        }
        String wrongSegment = wrongSegment(store.enterprise(), object(t, "employeeHoraireCostDistribution"));
        if (wrongSegment != null) {
            return Reply.fail(INVALID_TIMESHEET, wrongSegment);
        }
        int minutes = (int) ChronoUnit.MINUTES.between(start, end);
        for (String[] pause : new String[][]{{"meal1DurationInMin", "meal1Paid"}, {"meal2DurationInMin", "meal2Paid"},
                {"overBreak1DurationInMin", null}, {"overBreak2DurationInMin", null}}) {
            boolean paid = pause[1] != null && t.has(pause[1]) && t.get(pause[1]).getAsBoolean();
            minutes -= paid ? 0 : (int) number(t, pause[0], 0);
        }
        JsonObject division = object(job, "division");
        t.addProperty("approved", false);
        t.addProperty("eventDate", day.toString());
        t.addProperty("shiftStart", start.atZone(zone).format(DATE_TIME));
        t.addProperty("shiftEnd", end.atZone(zone).format(DATE_TIME));
        t.addProperty("scheduleId", Math.max(scheduleId, 0));
        t.add("job", job.get("jobDescription"));
        t.addProperty("divisionId", RequestActions.string(division, "id"));
        t.addProperty("divisionName", RequestActions.string(division, "name"));
        t.addProperty("totalDurationInMin", minutes);
        user.saveTimesheet(t);
        return Reply.ok(t);
    }

    /** Why a segment value is refused (not among the options of its segment), or null. */
    private static String wrongSegment(JsonObject enterprise, JsonObject distribution) {
        if (distribution == null || !enterprise.has("costDistributionConfigs")) {
            return null;
        }
        for (int n = 1; n <= 6; n++) {
            String value = RequestActions.string(distribution, "segment" + n);
            List<String> options = new ArrayList<>();
            for (JsonElement e : enterprise.getAsJsonArray("costDistributionConfigs")) {
                if (("SEGMENT" + n).equals(RequestActions.string(e.getAsJsonObject(), "costDistributionType"))) {
                    options.add(RequestActions.string(e.getAsJsonObject(), "value"));
                }
            }
            if (value != null && !value.isEmpty() && !options.isEmpty() && !options.contains(value)) {
                return "segment " + n + " cannot be " + value;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- pay periods and timesheets

    private static int periodDays(Store store) {
        return (int) number(store.enterprise(), "payPeriodDays", 14);
    }

    /** First day of the pay period holding the day (periods of payPeriodDays from payPeriodStart). */
    static LocalDate periodStart(Store store, LocalDate day) {
        LocalDate anchor = LocalDate.parse(RequestActions.string(store.enterprise(), "payPeriodStart"));
        int days = periodDays(store);
        return anchor.plusDays(Math.floorDiv(ChronoUnit.DAYS.between(anchor, day), days) * days);
    }

    /** PayPeriod {"period" (its rank among the periods starting that year),"year","startDate","endDate"}. */
    private static JsonObject payPeriod(Store store, LocalDate start) {
        int days = periodDays(store);
        LocalDate first = periodStart(store, LocalDate.of(start.getYear(), 1, 1));
        if (first.getYear() < start.getYear()) {
            first = first.plusDays(days);
        }
        JsonObject period = new JsonObject();
        period.addProperty("period", ChronoUnit.DAYS.between(first, start) / days + 1);
        period.addProperty("year", start.getYear());
        period.addProperty("startDate", start.toString());
        period.addProperty("endDate", start.plusDays(days - 1).toString());
        return period;
    }

    /**
     * The entries of the days from start to end (at most today): one for each shift (the saved
     * change of it when there is one), then the saved entries without a shift. Entries of a period
     * before the current one are approved.
     */
    private static JsonArray timesheets(Store store, Store.User user, LocalDate start, LocalDate end, LocalDate today) {
        boolean approved = end.isBefore(periodStart(store, today));
        List<JsonObject> saved = user.getTimesheets();
        JsonArray list = new JsonArray();
        LocalDate last = end.isAfter(today) ? today : end;
        for (JsonElement e : last.isBefore(start) ? new JsonArray() : AccountActions.schedules(store, user, start, last)) {
            JsonObject shift = e.getAsJsonObject();
            JsonObject change = saved.stream().filter(t -> number(t, "scheduleId", 0) == number(shift, "scheduleId", 0))
                    .findFirst().orElse(null);
            list.add(change != null ? change : timesheet(user, shift, approved));
        }
        for (JsonObject t : saved) {
            LocalDate day = LocalDate.parse(RequestActions.string(t, "eventDate"));
            if (number(t, "scheduleId", 0) <= 0 && !day.isBefore(start) && !day.isAfter(end)) {
                list.add(t);
            }
        }
        return list;
    }

    /** The Timesheet of a shift (MobileSchedule): its times, job and meal. */
    private static JsonObject timesheet(Store.User user, JsonObject shift, boolean approved) {
        JsonObject job = find(user.getJobs(), "jobDescription", RequestActions.string(shift, "jobDescription"));
        JsonObject division = object(job, "division");
        Instant start = instant(RequestActions.string(shift, "startDate"));
        Instant end = instant(RequestActions.string(shift, "endDate"));
        Instant mealStart = instant(RequestActions.string(shift, "meal1StartDt"));
        Instant mealEnd = instant(RequestActions.string(shift, "meal1EndDt"));
        int meal = mealStart == null || mealEnd == null ? 0 : (int) ChronoUnit.MINUTES.between(mealStart, mealEnd);
        JsonObject t = new JsonObject();
        t.addProperty("approved", approved);
        t.addProperty("divisionId", RequestActions.string(division, "id"));
        t.addProperty("divisionName", RequestActions.string(division, "name"));
        t.add("employeeHoraireCostDistribution", null);
        t.add("eventDate", shift.get("date"));
        t.add("job", shift.get("jobDescription"));
        t.addProperty("jobId", RequestActions.string(job, "jobId"));
        t.addProperty("meal1Paid", false);
        t.addProperty("meal1DurationInMin", meal);
        t.addProperty("meal2DurationInMin", 0);
        t.addProperty("meal2Paid", false);
        for (String key : List.of("overBreak1DurationInMin", "overBreak2DurationInMin", "punchedBreak1DurationInMin", "punchedBreak2DurationInMin")) {
            t.addProperty(key, 0);
        }
        t.add("scheduleId", shift.get("scheduleId"));
        t.add("shiftEnd", shift.get("endDate"));
        t.add("shiftStart", shift.get("startDate"));
        t.add("timesheetNote", null);
        t.addProperty("totalDurationInMin", (int) ChronoUnit.MINUTES.between(start, end) - meal);
        t.add("type", shift.get("type"));
        t.addProperty("unitId", RequestActions.string(object(job, "unit"), "id"));
        return t;
    }

    private static boolean hasShift(JsonArray shifts, long scheduleId) {
        for (JsonElement e : shifts) {
            if (number(e.getAsJsonObject(), "scheduleId", 0) == scheduleId) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- punches on shifts

    /** One MobilePunchHistory being built: a shift of the user, or a period punched without one. */
    private static final class Period {
        final JsonObject entry = new JsonObject();
        JsonArray fences = new JsonArray();
        boolean scheduled;
        LocalDate day;
        String jobId;
        long scheduleId;
        long scheduledEnd = Long.MAX_VALUE;
        Long taskParamsId;
        long start;
        long latest;

        boolean has(String key) {
            return entry.has(key) && !entry.get(key).isJsonNull();
        }
    }

    /**
     * The user's punches replayed in time order onto the shifts around them. An arrival starts
     * the shift it names (scheduleId), else the same day's shift of its job not started yet, else
     * a period without a shift. Other day events go to the open period (started, not ended) in
     * the free slot (a second meal or pause after the first one ended); a task start opens a task
     * run that its end closes. A punch with no place opens a period of its own.
     */
    private static final class Replay {
        final ZoneId zone;
        final List<Period> periods = new ArrayList<>();
        final Map<Store.Punch, Period> placed = new IdentityHashMap<>();
        final Set<Store.Punch> outOfSequence = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Store.User user;

        Replay(Store store, Store.User user, List<Store.Punch> punches) {
            this.zone = AccountActions.zone(store);
            this.user = user;
            List<Store.Punch> sorted = new ArrayList<>(punches);
            sorted.sort(Comparator.comparingLong(Store.Punch::getTimestamp));
            LocalDate today = LocalDate.now(zone);
            LocalDate from = sorted.isEmpty() || today.isBefore(day(sorted.get(0).getTimestamp())) ? today : day(sorted.get(0).getTimestamp());
            for (JsonElement e : AccountActions.schedules(store, user, from.minusDays(1), today.plusDays(1))) {
                periods.add(shift(e.getAsJsonObject()));
            }
            for (Store.Punch punch : sorted) {
                place(punch);
            }
        }

        private LocalDate day(long millis) {
            return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        }

        private Period shift(JsonObject shift) {
            JsonObject job = find(user.getJobs(), "jobDescription", RequestActions.string(shift, "jobDescription"));
            Period p = new Period();
            p.scheduled = true;
            p.day = LocalDate.parse(RequestActions.string(shift, "date"));
            p.jobId = RequestActions.string(job, "jobId");
            p.scheduleId = number(shift, "scheduleId", 0);
            p.scheduledEnd = instant(RequestActions.string(shift, "endDate")).toEpochMilli();
            p.fences = fences(job);
            describe(p, shift.get("scheduleId").getAsLong(), job, RequestActions.string(shift, "unitDescription"));
            p.entry.add("scheduleStartDate", shift.get("startDate"));
            p.entry.add("scheduleEndDate", shift.get("endDate"));
            p.entry.add("type", shift.get("type"));
            p.entry.add("jobDescription", shift.get("jobDescription"));
            return p;
        }

        private Period unscheduled(Store.Punch punch, long scheduleId) {
            JsonObject job = find(user.getJobs(), "jobId", punch.getJobId());
            Period p = new Period();
            p.day = day(punch.getTimestamp());
            p.jobId = punch.getJobId();
            p.fences = fences(job);
            describe(p, scheduleId, job, job == null ? punch.getUnitName() : null);
            if (job == null) {
                p.entry.addProperty("unitId", punch.getUnitId());
            }
            periods.add(p);
            return p;
        }

        /** The MobilePunchHistory keys, nothing punched yet. */
        private void describe(Period p, long scheduleId, JsonObject job, String unitDescription) {
            JsonObject unit = object(job, "unit");
            p.entry.addProperty("scheduleId", scheduleId);
            p.entry.addProperty("date", p.day.toString());
            p.entry.add("scheduleStartDate", null);
            p.entry.add("scheduleEndDate", null);
            p.entry.add("type", null);
            p.entry.addProperty("jobDescription", RequestActions.string(job, "jobDescription"));
            p.entry.addProperty("jobId", RequestActions.string(job, "jobId"));
            p.entry.addProperty("unitId", RequestActions.string(unit, "id"));
            PUNCHED.forEach(key -> p.entry.add(key, null));
            p.entry.addProperty("unitDescription", unit != null ? RequestActions.string(unit, "name") : unitDescription);
            p.entry.add("taskName", null);
            p.entry.add("geoFence", p.fences);
        }

        private Period latest(Predicate<Period> test) {
            return periods.stream().filter(test).max(Comparator.comparingLong(p -> p.start)).orElse(null);
        }

        private void place(Store.Punch punch) {
            String event = punch.getEvent();
            long ts = punch.getTimestamp();
            Period target;
            String key;
            if (event.startsWith("TASK_")) {
                key = "TASK_START".equals(event) ? "taskStart" : "taskEnd";
                target = "TASK_END".equals(event) ? latest(p -> p.taskParamsId != null
                        && p.taskParamsId.equals(punch.getTaskParamsId()) && p.has("taskStart") && !p.has("taskEnd")) : null;
                if (target == null) {
                    if ("TASK_END".equals(event)) {
                        outOfSequence.add(punch);
                    }
                    JsonObject task = find(user.getTasks(), "id", String.valueOf(punch.getTaskParamsId()));
                    target = unscheduled(punch, task == null ? 0 : number(task, "scheduleId", 0));
                    target.taskParamsId = punch.getTaskParamsId();
                    target.entry.addProperty("taskName", punch.getTaskName());
                }
            } else {
                Period open = latest(p -> p.has("startDate") && !p.has("endDate"));
                if ("ARRIVAL".equals(event)) {
                    if (open != null) {
                        outOfSequence.add(punch);
                    }
                    key = "startDate";
                    target = periods.stream().filter(p -> p.scheduled && !p.has("startDate")
                            && (punch.getScheduleId() > 0 ? p.scheduleId == punch.getScheduleId()
                            : p.day.equals(day(ts)) && Objects.equals(p.jobId, punch.getJobId()) && ts <= p.scheduledEnd))
                            .findFirst().orElse(null);
                    if (target == null) {
                        target = unscheduled(punch, 0);
                    }
                    target.start = ts;
                } else {
                    key = open == null ? null : slot(open, event);
                    target = open;
                    if (key == null) {
                        outOfSequence.add(punch);
                        target = unscheduled(punch, 0);
                        key = slot(target, event);
                    }
                }
            }
            target.entry.addProperty(key, Instant.ofEpochMilli(ts).atZone(zone).format(DATE_TIME));
            target.latest = Math.max(target.latest, ts);
            placed.put(punch, target);
        }

        /** The free key of a period for a day event other than an arrival, or null. */
        private static String slot(Period p, String event) {
            switch (event) {
                case "DEPARTURE":
                    return p.has("endDate") ? null : "endDate";
                case "MEAL_START":
                    return !p.has("meal1StartDt") ? "meal1StartDt" : p.has("meal1EndDt") && !p.has("meal2StartDt") ? "meal2StartDt" : null;
                case "MEAL_END":
                    return p.has("meal1StartDt") && !p.has("meal1EndDt") ? "meal1EndDt"
                            : p.has("meal2StartDt") && !p.has("meal2EndDt") ? "meal2EndDt" : !p.has("meal1EndDt") && !p.has("startDate") ? "meal1EndDt" : null;
                case "PAUSE_START":
                    return !p.has("break1Start") ? "break1Start" : p.has("break1End") && !p.has("break2Start") ? "break2Start" : null;
                case "PAUSE_END":
                    return p.has("break1Start") && !p.has("break1End") ? "break1End"
                            : p.has("break2Start") && !p.has("break2End") ? "break2End" : !p.has("break1End") && !p.has("startDate") ? "break1End" : null;
                default:
                    return null;
            }
        }
    }

    /** The job's geofences (copies), or none. */
    private static JsonArray fences(JsonObject job) {
        return job != null && job.has("geoFence") && job.get("geoFence").isJsonArray() ? job.getAsJsonArray("geoFence").deepCopy() : new JsonArray();
    }

    // ---------------------------------------------------------------- JSON

    /** The first object of the array whose key has this value (as text), or null. */
    private static JsonObject find(JsonArray array, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : array) {
            if (e.isJsonObject() && value.equals(RequestActions.string(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static long number(JsonObject o, String key, long otherwise) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? otherwise : o.get(key).getAsLong();
    }

    private static JsonObject object(JsonObject o, String key) {
        return o == null || !o.has(key) || !o.get(key).isJsonObject() ? null : o.getAsJsonObject(key);
    }

    /** "yyyy-MM-dd HH:mm Z", also the app's hour 24 for midnight; null when absent or unreadable. */
    private static Instant instant(String text) {
        if (text == null) {
            return null;
        }
        try {
            return ZonedDateTime.parse(text.replace(" 24:", " 00:"), DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
