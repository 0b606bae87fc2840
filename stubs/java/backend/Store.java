// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the in-memory store, loaded from backend/data.json on the class path, plus the
// open sessions. Handlers and tests read it through the plain getters below.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Store {

    public static final String RESOURCE = "/backend/data.json";

    /** The UserAggregation flags sent at login (keys as the app reads them); missing ones are false. */
    public static final List<String> RIGHTS = List.of(
            "usePunch", "useAvailability", "useRequestVacation", "vacationsAreInMinutes", "useShiftExchange",
            "usePayStubs", "showBank", "showMessages", "canUseChat", "canLeaveChannel", "showDivisionSchedules",
            "canChangePunchPositionOnSchedule", "commitmentToSign", "canRequestBankType", "canAddExpenses",
            "canModifyCostDistribution", "canModifyTimesheets", "canViewTimesheets", "nashi");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject data;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<ExchangeRequest> exchangeRequests = new CopyOnWriteArrayList<>();
    /** Ids of what the server creates (requests, availabilities, memos), above those of data.json. */
    private final AtomicLong ids = new AtomicLong(10_000);

    private Store(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("users")) {
            User u = new Gson().fromJson(e, User.class);
            users.put(u.username.toLowerCase(Locale.ROOT), u);
        }
    }

    /** A fresh store from backend/data.json. */
    public static Store load() {
        try (InputStream in = Store.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " is not on the class path");
            }
            return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
    }

    /** The enterprise time zone id from data.json ("enterprise.timezone"), or null. */
    public String enterpriseTimezone() {
        JsonObject ent = data.getAsJsonObject("enterprise");
        return ent == null || !ent.has("timezone") ? null : ent.get("timezone").getAsString();
    }

    /** A copy of the enterprise of data.json ("enterprise"): time zone, pay periods, cost segments. */
    public JsonObject enterprise() {
        JsonObject ent = data.getAsJsonObject("enterprise");
        return ent == null ? new JsonObject() : ent.deepCopy();
    }

    /** A copy of the organisation's units of data.json ("units"): id, name, type. */
    public JsonArray units() {
        JsonArray units = data.getAsJsonArray("units");
        return units == null ? new JsonArray() : units.deepCopy();
    }

    /** The user with this name, case-insensitive, or null. */
    public User user(String username) {
        return username == null ? null : users.get(username.trim().toLowerCase(Locale.ROOT));
    }

    /** Every user of data.json, in its order. */
    public List<User> users() {
        return List.copyOf(users.values());
    }

    /** Opens a session for the user and returns its new random id. */
    public String openSession(User user) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02X", b));
        }
        sessions.put(id.toString(), user.username);
        return id.toString();
    }

    /** The user of an open session, or null for an unknown id. */
    public User sessionUser(String sessionId) {
        String name = sessionId == null ? null : sessions.get(sessionId);
        return name == null ? null : user(name);
    }

    /** The user whose employee code (employee.id) this is, or null. */
    public User userByEmployeeCode(String code) {
        for (User u : users.values()) {
            if (u.employee.id.equals(code)) {
                return u;
            }
        }
        return null;
    }

    /** The shift exchange requests sent (saveShiftExchangeRequest/), oldest first. */
    public List<ExchangeRequest> exchangeRequests() {
        return Collections.unmodifiableList(exchangeRequests);
    }

    public void addExchangeRequest(ExchangeRequest request) {
        exchangeRequests.add(request);
    }

    /** The user whose calendar link (getUrlForCalendar/) holds this token, or null. */
    public User userByCalendarToken(String token) {
        for (User u : users.values()) {
            if (token != null && token.equals(u.calendarToken)) {
                return u;
            }
        }
        return null;
    }

    /** A new id for something the server creates (a request, an availability, a memo). */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /** Closes every open session of the user. */
    public void closeSessions(User user) {
        sessions.values().removeIf(user.username::equals);
    }

    /** The password rule of data.json ("passwordRule"). */
    public PasswordRule passwordRule() {
        return new Gson().fromJson(data.get("passwordRule"), PasswordRule.class);
    }

    /**
     * Copies of the SurveyAggregations of data.json ("surveys") whose survey id is in the user's
     * surveyIds; one the user answered has a completed progress of the user.
     */
    public JsonArray surveys(User u) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("surveys")) {
            long id = e.getAsJsonObject().getAsJsonObject("survey").get("id").getAsLong();
            if (u.getSurveyIds().contains(id)) {
                JsonObject survey = e.getAsJsonObject().deepCopy();
                if (u.surveyAnswers.containsKey(id)) {
                    JsonObject progress = new JsonObject();
                    progress.addProperty("surveyId", id);
                    progress.addProperty("employeeId", u.employee.id);
                    progress.addProperty("fullName", u.employee.fname + " " + u.employee.lname);
                    progress.addProperty("completed", true);
                    progress.addProperty("active", true);
                    survey.getAsJsonArray("progresses").add(progress);
                }
                result.add(survey);
            }
        }
        return result;
    }

    /** The ExpenseTypes of data.json ("expenseTypes"), copies. */
    public JsonArray expenseTypes() {
        return data.getAsJsonArray("expenseTypes").deepCopy();
    }

    /** A copy of the evaluation of data.json ("evaluations": {evaluation, questions}) with this id, or null. */
    public JsonObject evaluation(long id) {
        for (JsonElement e : data.getAsJsonArray("evaluations")) {
            if (e.getAsJsonObject().getAsJsonObject("evaluation").get("id").getAsLong() == id) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    /** Open sessions: id to username. */
    public Map<String, String> sessions() {
        return Collections.unmodifiableMap(new HashMap<>(sessions));
    }

    /** The login answer's data: the user's UserAggregation with the keys the app reads. */
    public JsonObject aggregation(User u) {
        JsonObject agg = new JsonObject();
        for (String right : RIGHTS) {
            agg.addProperty(right, u.right(right));
        }
        // The badge of the main menu: also on while one of the user's commitments waits for a signature.
        agg.addProperty("commitmentToSign", u.right("commitmentToSign") || u.hasCommitmentToSign());
        agg.addProperty("enterpriseTimezone", enterpriseTimezone());
        agg.add("entity", null);
        agg.addProperty("evaluationIdToAnswer", 0);
        agg.addProperty("firstName", u.employee.fname);
        agg.addProperty("lastName", u.employee.lname);
        agg.addProperty("locale", "FRENCH".equals(u.employee.lang) ? "fr" : "en");
        agg.add("rootUnits", new Gson().toJsonTree(u.rootUnits == null ? List.of() : u.rootUnits));
        JsonObject user = new JsonObject();
        user.addProperty("employeeCode", u.employee.id);
        user.addProperty("userRole", u.role);
        agg.add("user", user);
        return agg;
    }

    /** One entry of "users" in data.json. */
    public static class User {
        private String username;
        private String password;
        private boolean disabled;
        private boolean temporaryPassword;
        private String role;
        private Employee employee;
        private volatile Map<String, Boolean> rights;
        private List<Unit> rootUnits;
        private volatile String deviceToken;
        private volatile boolean deviceAcceptsNotifications;
        /** "yyyy-MM-dd". */
        private volatile String passwordExpiration;
        private volatile boolean deleted;
        /** Base64 image, or null. */
        private volatile String avatar;
        private Set<String> consents = ConcurrentHashMap.newKeySet();
        /** Day of the week (MONDAY...) to that day's shift. */
        private Map<String, Shift> weekSchedule;
        private volatile List<Memo> memos;
        /** The plain memos the user sent (saveMemo/) and the applications to shifts made from memos. */
        private volatile List<Memo> sentMemos;
        private List<Long> surveyIds;
        private volatile int pendingEvaluations;
        /** The user's jobs, keys as the app's JobWithUnit reads them (jobId, jobDescription, unit, division, geoFence, defaultJob). */
        private JsonArray jobs;
        /** The user's timed tasks, keys as the app's EmployeeTimedTaskParams reads them. */
        private JsonArray tasks;
        /** The punches received, in the order they came. */
        private final transient List<Punch> punches = new CopyOnWriteArrayList<>();
        /** The timesheet entries saved by the user (keys as the app's Timesheet). */
        private final transient List<JsonObject> timesheets = new CopyOnWriteArrayList<>();
        /** EvaluationEmployee entries: the evaluations given to the user (id, evaluationId, completed...). */
        List<JsonObject> evaluationEmployees;
        /** Expense and ExpenseFile objects as the app reads them; change them under synchronized (user). */
        List<JsonObject> expenses;
        List<JsonObject> expenseFiles;
        /** DocumentDetails objects; the bytes are in backend/files/fileName. */
        private List<JsonObject> documents;
        /** Days of the month with a pay stub. */
        private List<Integer> payDays;
        /** Answers sent: survey id, or evaluationEmployee id, to the SurveyAnswers or EvaluationAnswers. */
        final Map<Long, JsonArray> surveyAnswers = new ConcurrentHashMap<>();
        final Map<Long, JsonArray> evaluationAnswers = new ConcurrentHashMap<>();
        private List<Commitment> commitments;
        /** scheduleId to the last time the app said the employee saw it (updateScheduleLastSeenByEmployee/). */
        private final Map<Integer, String> seenSchedules = new ConcurrentHashMap<>();
        /** The secret of the user's calendar link, made on the first getUrlForCalendar/. */
        private volatile String calendarToken;
        /** The year's vacation: {"days","minutes","dayMinutes"} (what the requests are taken from). */
        private JsonObject vacation;
        /**
         * The time banks: {"counterMinutes","sickMinutes","banks":[{"id","bankTypeId",
         * "bankTypeName","minutes","oneDayInMinutes","yearly"}]} (minutes before any request).
         */
        private JsonObject timebank;
        /**
         * Vacation and time-bank requests, periodic availabilities and special events, keys as the
         * app's ApprovableVacationRequest, ApprovableBankTypeRequest, PeriodicAvailabilitiesDetails
         * and SpecialEvent; the ones the app sends are added. Replaced, never changed in place.
         */
        private volatile List<JsonObject> vacationRequests;
        private volatile List<JsonObject> bankRequests;
        private volatile List<JsonObject> periodicAvailabilities;
        private volatile List<JsonObject> specialEvents;

        public String getUsername() { return username; }
        public String getPassword() { return password; }
        public boolean isDisabled() { return disabled; }
        public boolean isTemporaryPassword() { return temporaryPassword; }
        public String getRole() { return role; }
        public Employee getEmployee() { return employee; }
        public Map<String, Boolean> getRights() { return rights == null ? Map.of() : Collections.unmodifiableMap(rights); }
        public List<Unit> getRootUnits() { return rootUnits == null ? List.of() : Collections.unmodifiableList(rootUnits); }
        public String getDeviceToken() { return deviceToken; }
        public boolean isDeviceAcceptsNotifications() { return deviceAcceptsNotifications; }
        public String getPasswordExpiration() { return passwordExpiration; }
        public boolean isDeleted() { return deleted; }
        public String getAvatar() { return avatar; }
        public boolean hasConsent(String agreement) { return consents.contains(agreement); }
        public Map<String, Shift> getWeekSchedule() { return weekSchedule == null ? Map.of() : Collections.unmodifiableMap(weekSchedule); }
        public List<Memo> getMemos() { return memos == null ? List.of() : Collections.unmodifiableList(memos); }
        public List<Memo> getSentMemos() { return sentMemos == null ? List.of() : Collections.unmodifiableList(sentMemos); }
        public List<Long> getSurveyIds() { return surveyIds == null ? List.of() : Collections.unmodifiableList(surveyIds); }
        public int getPendingEvaluations() { return pendingEvaluations; }
        public JsonArray getJobs() { return jobs == null ? new JsonArray() : jobs.deepCopy(); }
        public JsonArray getTasks() { return tasks == null ? new JsonArray() : tasks.deepCopy(); }
        public List<Punch> getPunches() { return Collections.unmodifiableList(punches); }
        /** Copies of the saved timesheet entries. */
        public List<JsonObject> getTimesheets() {
            List<JsonObject> copies = new ArrayList<>();
            timesheets.forEach(t -> copies.add(t.deepCopy()));
            return copies;
        }
        public synchronized List<JsonObject> getExpenses() { return expenses == null ? List.of() : List.copyOf(expenses); }
        public synchronized List<JsonObject> getExpenseFiles() { return expenseFiles == null ? List.of() : List.copyOf(expenseFiles); }
        public List<JsonObject> getDocuments() { return documents == null ? List.of() : Collections.unmodifiableList(documents); }
        public List<Integer> getPayDays() { return payDays == null ? List.of() : Collections.unmodifiableList(payDays); }
        public JsonArray getSurveyAnswers(long surveyId) { return surveyAnswers.get(surveyId); }
        public JsonArray getEvaluationAnswers(long evaluationEmployeeId) { return evaluationAnswers.get(evaluationEmployeeId); }
        public List<Commitment> getCommitments() { return commitments == null ? List.of() : Collections.unmodifiableList(commitments); }
        public Map<Integer, String> getSeenSchedules() { return Collections.unmodifiableMap(seenSchedules); }
        public String getCalendarToken() { return calendarToken; }

        /** A manager as the app's User.isManager says: a role other than REP and DEMO. */
        public boolean isManager() {
            return role != null && !role.equals("REP") && !role.equals("DEMO");
        }

        /** Whether an active commitment of the user is not signed yet. */
        public boolean hasCommitmentToSign() {
            return getCommitments().stream().anyMatch(c -> c.isActive() && c.getSignedDt() == null);
        }

        /** The ids of the user's DIVISION units. */
        public Set<String> divisionIds() {
            Set<String> ids = new HashSet<>();
            for (Unit unit : getRootUnits()) {
                if ("DIVISION".equals(unit.getType())) {
                    ids.add(unit.getId());
                }
            }
            return ids;
        }

        /** Whether the two users share a division. */
        public boolean sharesDivisionWith(User other) {
            return !Collections.disjoint(divisionIds(), other.divisionIds());
        }

        public JsonObject getVacation() { return vacation == null ? new JsonObject() : vacation.deepCopy(); }
        public JsonObject getTimebank() { return timebank == null ? new JsonObject() : timebank.deepCopy(); }
        public List<JsonObject> getVacationRequests() { return copies(vacationRequests); }
        public List<JsonObject> getBankRequests() { return copies(bankRequests); }
        public List<JsonObject> getPeriodicAvailabilities() { return copies(periodicAvailabilities); }
        public List<JsonObject> getSpecialEvents() { return copies(specialEvents); }

        private static List<JsonObject> copies(List<JsonObject> list) {
            List<JsonObject> copies = new ArrayList<>();
            if (list != null) {
                list.forEach(e -> copies.add(e.deepCopy()));
            }
            return copies;
        }

        /** The list with the entry added, in place of the one whose key (in object holder, or the entry itself) has its value. */
        private static List<JsonObject> saved(List<JsonObject> list, JsonObject entry, String holder, String key) {
            List<JsonObject> result = new ArrayList<>();
            JsonElement id = (holder == null ? entry : entry.getAsJsonObject(holder)).get(key);
            if (list != null) {
                for (JsonObject e : list) {
                    if (!(holder == null ? e : e.getAsJsonObject(holder)).get(key).equals(id)) {
                        result.add(e);
                    }
                }
            }
            result.add(entry.deepCopy());
            return result;
        }

        public synchronized void addVacationRequest(JsonObject request) { vacationRequests = saved(vacationRequests, request, null, "id"); }
        public synchronized void addBankRequest(JsonObject request) { bankRequests = saved(bankRequests, request, null, "id"); }
        /** Keeps it, in place of the availability with the same availability.id. */
        public synchronized void savePeriodicAvailability(JsonObject details) { periodicAvailabilities = saved(periodicAvailabilities, details, "availability", "id"); }
        /** Keeps it, in place of the event with the same id. */
        public synchronized void saveSpecialEvent(JsonObject event) { specialEvents = saved(specialEvents, event, null, "id"); }

        /** Adds a memo addressed to this user. */
        public synchronized void addMemo(Memo memo) {
            List<Memo> list = memos == null ? new ArrayList<>() : new ArrayList<>(memos);
            list.add(memo);
            memos = new CopyOnWriteArrayList<>(list);
        }

        /** Keeps a memo the user sent. */
        public synchronized void addSentMemo(Memo memo) {
            List<Memo> list = sentMemos == null ? new ArrayList<>() : new ArrayList<>(sentMemos);
            list.add(memo);
            sentMemos = new CopyOnWriteArrayList<>(list);
        }

        /** Drops the memo with this id from the user's received and sent memos; whether one was there. */
        public synchronized boolean removeMemo(long id) {
            boolean removed = false;
            if (memos != null) {
                List<Memo> list = new ArrayList<>(memos);
                removed = list.removeIf(m -> m.getId() == id);
                memos = new CopyOnWriteArrayList<>(list);
            }
            if (sentMemos != null) {
                List<Memo> list = new ArrayList<>(sentMemos);
                removed |= list.removeIf(m -> m.getId() == id);
                sentMemos = new CopyOnWriteArrayList<>(list);
            }
            return removed;
        }

        /** Sets one of the user's rights (e.g. vacationsAreInMinutes), as the server's settings would. */
        public synchronized void setRight(String name, boolean value) {
            Map<String, Boolean> changed = rights == null ? new HashMap<>() : new HashMap<>(rights);
            changed.put(name, value);
            rights = changed;
        }

        public boolean right(String name) {
            return rights != null && Boolean.TRUE.equals(rights.get(name));
        }

        public void setPassword(String password) { this.password = password; }
        public void setDisabled(boolean disabled) { this.disabled = disabled; }
        public void setTemporaryPassword(boolean temporaryPassword) { this.temporaryPassword = temporaryPassword; }
        public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
        public void setDeviceAcceptsNotifications(boolean accepts) { this.deviceAcceptsNotifications = accepts; }
        public void setPasswordExpiration(String passwordExpiration) { this.passwordExpiration = passwordExpiration; }
        public void setDeleted(boolean deleted) { this.deleted = deleted; }
        public void setAvatar(String avatar) { this.avatar = avatar; }
        public void addConsent(String agreement) { consents.add(agreement); }
        public void markScheduleSeen(int scheduleId, String when) { seenSchedules.put(scheduleId, when); }
        /** Grants or withdraws a right (a key of RIGHTS) from the next login on. */
        public void setCalendarToken(String calendarToken) { this.calendarToken = calendarToken; }

        public void setPendingEvaluations(int pendingEvaluations) { this.pendingEvaluations = pendingEvaluations; }
        public void addPunch(Punch punch) { punches.add(punch); }

        /** Keeps the entry; one with a scheduleId above 0 replaces the entry of that schedule. */
        public synchronized void saveTimesheet(JsonObject timesheet) {
            long scheduleId = timesheet.get("scheduleId").getAsLong();
            if (scheduleId > 0) {
                timesheets.removeIf(t -> t.get("scheduleId").getAsLong() == scheduleId);
            }
            timesheets.add(timesheet.deepCopy());
        }
    }

    /**
     * A punch received: what the server keeps of the app's Punch (event, epoch-ms timestamp, job,
     * unit, schedule, timed task, note, position; lat and lon 0 when the app had none) and
     * whether it was inside the fences that apply.
     */
    public static class Punch {
        private final String event;
        private final long timestamp;
        private final String jobId;
        private final String unitId;
        private final String unitName;
        private final long scheduleId;
        private final Long taskParamsId;
        private final String taskName;
        private final String note;
        private final double lat;
        private final double lon;
        private final boolean authorized;

        public Punch(String event, long timestamp, String jobId, String unitId, String unitName, long scheduleId,
                     Long taskParamsId, String taskName, String note, double lat, double lon, boolean authorized) {
            this.event = event;
            this.timestamp = timestamp;
            this.jobId = jobId;
            this.unitId = unitId;
            this.unitName = unitName;
            this.scheduleId = scheduleId;
            this.taskParamsId = taskParamsId;
            this.taskName = taskName;
            this.note = note;
            this.lat = lat;
            this.lon = lon;
            this.authorized = authorized;
        }

        public String getEvent() { return event; }
        public long getTimestamp() { return timestamp; }
        public String getJobId() { return jobId; }
        public String getUnitId() { return unitId; }
        public String getUnitName() { return unitName; }
        public long getScheduleId() { return scheduleId; }
        public Long getTaskParamsId() { return taskParamsId; }
        public String getTaskName() { return taskName; }
        public String getNote() { return note; }
        public double getLat() { return lat; }
        public double getLon() { return lon; }
        public boolean isAuthorized() { return authorized; }

        /** The same punch with this authorization. */
        public Punch authorized(boolean value) {
            return new Punch(event, timestamp, jobId, unitId, unitName, scheduleId, taskParamsId, taskName, note, lat, lon, value);
        }
    }

    /**
     * One day of a user's weekly schedule: times "HH:mm" in the enterprise time zone (a time before
     * the start is on the next day), type a HoraireType name (TRAVAIL when missing), job and unit.
     */
    public static class Shift {
        private String start;
        private String end;
        private String type;
        private String job;
        private String unit;
        private String mealStart;
        private String mealEnd;

        public String getStart() { return start; }
        public String getEnd() { return end; }
        public String getType() { return type; }
        public String getJob() { return job; }
        public String getUnit() { return unit; }
        public String getMealStart() { return mealStart; }
        public String getMealEnd() { return mealEnd; }
    }

    /**
     * A memo addressed to a user: id, type (a MemoInformationType name), title, and whether it was
     * seen; for a memo another user's request made, also the sender's employee code (fromCode),
     * when it was made (created, the app's date form) and its typed content (keys as the app's
     * bean of that type reads them, e.g. MemoContentWorkShift for WORK_SHIFT_EXCHANGE).
     */
    public static class Memo {
        private long id;
        private String type;
        private String title;
        private volatile boolean seen;
        private String fromCode;
        private String created;
        private volatile JsonObject content;
        /** A plain memo's text; its parent (replyId) and thread root (threadId), 0 for a root. */
        private String text;
        private long replyId;
        private long threadId;
        /** The employee codes it was sent to (plain memos). */
        private List<String> recipients;
        /** The status the user gave it (SEEN, READ), or null while unseen; and when. */
        private volatile String status;
        private volatile String statusDate;

        public Memo() {
        }

        /** A plain memo (or a reply) with its text and recipients. */
        public Memo(long id, String type, String title, String fromCode, String created, String text,
                    long replyId, long threadId, List<String> recipients, JsonObject content) {
            this(id, type, title, fromCode, created, content);
            this.text = text;
            this.replyId = replyId;
            this.threadId = threadId;
            this.recipients = recipients == null ? null : List.copyOf(recipients);
        }

        public Memo(long id, String type, String title, String fromCode, String created, JsonObject content) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.fromCode = fromCode;
            this.created = created;
            this.content = content;
        }

        public long getId() { return id; }
        public String getType() { return type; }
        public String getTitle() { return title; }
        public boolean isSeen() { return seen; }
        public String getFromCode() { return fromCode; }
        public String getCreated() { return created; }
        public JsonObject getContent() { return content == null ? null : content.deepCopy(); }
        public void setSeen(boolean seen) { this.seen = seen; }
        public String getText() { return text; }
        public long getReplyId() { return replyId; }
        public long getThreadId() { return threadId; }
        public List<String> getRecipients() { return recipients == null ? List.of() : recipients; }
        public String getStatus() { return status; }
        public String getStatusDate() { return statusDate; }
        /** Seen from now on, with this status (READ is not taken back by a later SEEN). */
        public synchronized void setStatus(String status, String when) {
            if (!"READ".equals(this.status)) {
                this.status = status;
                this.statusDate = when;
            }
            this.seen = true;
        }
        /** Replaces the typed content (a decision on the shift it offers). */
        public void setContent(JsonObject content) { this.content = content == null ? null : content.deepCopy(); }
    }

    /**
     * A document the user must read and sign, keys as the app's CommitmentDetails reads them
     * (dates in the app's form); file is the name of its content under backend/ on the class path.
     */
    public static class Commitment {
        private long commitmentId;
        private String title;
        private String description;
        private String fileName;
        private String mimeType;
        private String file;
        private String displayedToUserDt;
        private String dueDt;
        private boolean active;
        private volatile String signedDt;
        private volatile String employeeNote;

        public long getCommitmentId() { return commitmentId; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }
        public String getFileName() { return fileName; }
        public String getMimeType() { return mimeType; }
        public String getFile() { return file; }
        public String getDisplayedToUserDt() { return displayedToUserDt; }
        public String getDueDt() { return dueDt; }
        public boolean isActive() { return active; }
        public String getSignedDt() { return signedDt; }
        public String getEmployeeNote() { return employeeNote; }

        public void sign(String when, String note) {
            this.employeeNote = note;
            this.signedDt = when;
        }
    }

    /** A shift exchange request (saveShiftExchangeRequest/): who asked, for which shift, to whom. */
    public record ExchangeRequest(String requesterCode, int scheduleId, String managerCode,
                                  List<String> addresseeCodes, String note, String created) {
    }

    /** The password rule, keys as the app's PwdRule reads them. */
    public static class PasswordRule {
        private int minSizePwd;
        private int minNbUpperCase;
        private int minNbLowerCase;
        private int minNumberDigit;
        private int minSpecialChar;

        public int getMinSizePwd() { return minSizePwd; }
        public int getMinNbUpperCase() { return minNbUpperCase; }
        public int getMinNbLowerCase() { return minNbLowerCase; }
        public int getMinNumberDigit() { return minNumberDigit; }
        public int getMinSpecialChar() { return minSpecialChar; }
    }

    /** Employee info, keys as the app's Employee bean reads them (id, fname, lname, email, lang, ...). */
    public static class Employee {
        private String id;
        private String fname;
        private String lname;
        private String email;
        private String lang;
        private String telCell;
        private String tel1;

        public String getId() { return id; }
        public String getFname() { return fname; }
        public String getLname() { return lname; }
        public String getEmail() { return email; }
        public String getLang() { return lang; }
        public String getTelCell() { return telCell; }
        public String getTel1() { return tel1; }
        public void setEmail(String email) { this.email = email; }
    }

    /** A unit of the organisation (id, name, type such as DIVISION). */
    public static class Unit {
        private String id;
        private String name;
        private String type;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getType() { return type; }
    }
}
