// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the memo actions. Memos are held per employee (Store.User memos, the
// received ones, and sentMemos); a plain memo or answer reaches its recipients' boxes unseen; a
// decision on a request changes the request in its requester's lists (RequestActions' store), a
// decision on a shift the memos that carry it. Keys as the app's beans read them (MemoAggregation,
// MemoInformation, MemoEmployeeStatus, MemoEmployee, MemoContentHolder, ApprovalStateDecision).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MemoActions {

    public static final String PLAIN = "PLAIN";
    public static final String WORK_SHIFT = "WORK_SHIFT";
    public static final String WORK_SHIFT_EXCHANGE = "WORK_SHIFT_EXCHANGE";

    /** Messages of the failed answers. */
    public static final String NO_SUCH_MEMO = "No such memo in your box";
    public static final String NOT_YOURS_TO_DECIDE = "This request is not addressed to you";
    public static final String NO_RECIPIENT = "At least one recipient is needed";
    public static final String BAD_RECIPIENT = "A recipient cannot receive your memos";
    public static final String EMPTY_MEMO = "A title and a text are needed";
    public static final String ALREADY_APPLIED = "Already applied";

    private static final DateTimeFormatter APP_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z");
    private static final Set<String> STATES = Set.of(RequestActions.APPROVED, RequestActions.REJECTED);

    private MemoActions() {
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.APP, "getAllMemos", true, MemoActions::getAllMemos);
        backend.on(BackendServer.APP, "getMemoContentList/", true, MemoActions::getMemoContentList);
        backend.on(BackendServer.APP, "saveMemoStatus/", true, MemoActions::saveMemoStatus);
        backend.on(BackendServer.APP, "deleteMemos/", true, MemoActions::deleteMemos);
        backend.on(BackendServer.APP, "getAvailablePlainMemoRecipients", true, MemoActions::getAvailablePlainMemoRecipients);
        backend.on(BackendServer.APP, "saveMemo/", true, MemoActions::saveMemo);
        backend.on(BackendServer.APP, "applyForWorkShift/", true, call -> apply(call, WORK_SHIFT));
        backend.on(BackendServer.APP, "applyForShiftExchange/", true, call -> apply(call, WORK_SHIFT_EXCHANGE));
        backend.on(BackendServer.APP, "acceptAnApplicationToAWorkShiftRequest/", true, call -> decideShift(call, WORK_SHIFT, RequestActions.APPROVED));
        backend.on(BackendServer.APP, "refuseAnApplicationToAWorkShiftRequest/", true, call -> decideShift(call, WORK_SHIFT, RequestActions.REJECTED));
        backend.on(BackendServer.APP, "approveShiftExchange/", true, call -> decideShift(call, WORK_SHIFT_EXCHANGE, RequestActions.APPROVED));
        backend.on(BackendServer.APP, "refuseShiftExchange/", true, call -> decideShift(call, WORK_SHIFT_EXCHANGE, RequestActions.REJECTED));
        backend.on(BackendServer.APP, "acceptVacationRequest/", true, call -> decideVacation(call, RequestActions.APPROVED));
        backend.on(BackendServer.APP, "refuseVacationRequest/", true, call -> decideVacation(call, RequestActions.REJECTED));
        backend.on(BackendServer.APP, "acceptBankTypeRequest/", true, call -> decideRequest(call, "REQUEST_BANK_TYPE", RequestActions.APPROVED));
        backend.on(BackendServer.APP, "refuseBankTypeRequest/", true, call -> decideRequest(call, "REQUEST_BANK_TYPE", RequestActions.REJECTED));
        backend.on(BackendServer.APP, "reactOnDispoRequest/", true, MemoActions::reactOnDispoRequest);
        backend.on(BackendServer.APP, "getEmployeeActiveScheduleByDate/", true, MemoActions::getEmployeeActiveScheduleByDate);
    }

    private static String now(Call call) {
        return ZonedDateTime.now(AccountActions.zone(call.store())).format(APP_DATE_TIME);
    }

    private static String name(Store.User u) {
        return u.getEmployee().getFname() + " " + u.getEmployee().getLname();
    }

    // ---------------------------------------------------------------- the box

    /** {"sent":[MemoAggregation],"received":[MemoAggregation]} of the session's user. */
    static Reply getAllMemos(Call call) {
        Store.User me = call.user();
        JsonArray received = new JsonArray();
        String code = me.getEmployee().getId();
        me.getMemos().forEach(m -> received.add(aggregation(call.store(), m, code)));
        JsonArray sent = new JsonArray();
        me.getSentMemos().forEach(m -> sent.add(aggregation(call.store(), m, null)));
        JsonObject packet = new JsonObject();
        packet.add("sent", sent);
        packet.add("received", received);
        return Reply.ok(packet);
    }

    /**
     * A memo as the app's MemoAggregation: its information, the statuses its recipients gave it
     * (read from each recipient's own copy), its recipients; a memo without a recipient list
     * (one a request made) has the receiver given as its recipient.
     */
    private static JsonObject aggregation(Store store, Store.Memo m, String receiver) {
        Store.User from = m.getFromCode() == null ? null : store.userByEmployeeCode(m.getFromCode());
        JsonObject info = new JsonObject();
        info.addProperty("id", m.getId());
        info.addProperty("replyId", m.getReplyId());
        info.addProperty("threadId", m.getThreadId());
        info.addProperty("tagId", 0);
        info.addProperty("fromCode", m.getFromCode());
        info.addProperty("type", m.getType());
        info.add("exp", null);
        info.addProperty("active", true);
        info.addProperty("created", m.getCreated());
        info.addProperty("title", m.getTitle());
        info.addProperty("content", m.getText());
        info.addProperty("fromName", from == null ? null : name(from));
        info.addProperty("visibleOnPunch", false);
        JsonArray statuses = new JsonArray();
        JsonArray recipients = new JsonArray();
        for (String code : m.getRecipients().isEmpty() && receiver != null ? List.of(receiver) : m.getRecipients()) {
            Store.User to = store.userByEmployeeCode(code);
            JsonObject recipient = new JsonObject();
            recipient.addProperty("memoId", m.getId());
            recipient.addProperty("employeeCode", code);
            recipient.addProperty("employeeFullName", to == null ? null : name(to));
            Store.Memo copy = to == null ? null : received(to, m.getId());
            recipient.addProperty("deleted", to == null || to.isDeleted());
            recipients.add(recipient);
            if (copy != null && copy.getStatus() != null) {
                statuses.add(status(copy, code));
            }
        }
        JsonObject agg = new JsonObject();
        agg.add("info", info);
        agg.add("status", statuses);
        agg.add("recipients", recipients);
        agg.add("related", new JsonArray());
        agg.addProperty("hasAttachment", false);
        return agg;
    }

    private static JsonObject status(Store.Memo m, String code) {
        JsonObject s = new JsonObject();
        s.addProperty("id", 0);
        s.addProperty("memoId", m.getId());
        s.addProperty("employeeCode", code);
        s.addProperty("statusType", m.getStatus());
        s.addProperty("statusDate", m.getStatusDate());
        s.addProperty("type", m.getType());
        return s;
    }

    /** The memo with this id in the user's received memos, or null. */
    static Store.Memo received(Store.User u, long id) {
        for (Store.Memo m : u.getMemos()) {
            if (m.getId() == id) {
                return m;
            }
        }
        return null;
    }

    /** The memo with this id among the user's received and sent memos, or null. */
    private static Store.Memo anyMemo(Store.User u, long id) {
        Store.Memo m = received(u, id);
        if (m == null) {
            for (Store.Memo s : u.getSentMemos()) {
                if (s.getId() == id) {
                    return s;
                }
            }
        }
        return m;
    }

    /**
     * getMemoContentList/{TYPE}/ with {"memoInfoIds":[id]}: [MemoContentHolder] of the session's
     * memos of that type among the ids, content as it stands now (a request as its requester's
     * list holds it).
     */
    static Reply getMemoContentList(Call call) {
        String type = call.params().isEmpty() ? null : call.params().get(0);
        JsonElement body = call.json();
        JsonArray ids = body.isJsonObject() && body.getAsJsonObject().get("memoInfoIds") != null
                && body.getAsJsonObject().get("memoInfoIds").isJsonArray() ? body.getAsJsonObject().getAsJsonArray("memoInfoIds") : null;
        if (type == null || ids == null) {
            return Reply.fail("memo type and memoInfoIds are needed", null);
        }
        JsonArray holders = new JsonArray();
        for (JsonElement id : ids) {
            Store.Memo m = received(call.user(), id.getAsLong());
            if (m != null && type.equals(m.getType()) && m.getContent() != null) {
                JsonObject holder = new JsonObject();
                holder.addProperty("memoRefId", m.getId());
                holder.add("memoAggregation", null);
                holder.add("content", current(call.store(), m));
                holder.addProperty("forceApprovalByManager", false);
                holders.add(holder);
            }
        }
        return Reply.ok(holders);
    }

    /** A request memo's content as its requester's list now holds it; else the memo's own. */
    private static JsonObject current(Store store, Store.Memo m) {
        JsonObject content = m.getContent();
        Store.User requester = m.getFromCode() == null ? null : store.userByEmployeeCode(m.getFromCode());
        JsonObject request = requester == null ? null : request(requester, m.getType(), content);
        return request == null ? content : request;
    }

    /** The requester's request that the memo content names (by id; availability.id for a periodic one), or null. */
    private static JsonObject request(Store.User requester, String type, JsonObject content) {
        List<JsonObject> list;
        JsonElement id;
        switch (type) {
            case "REQUEST_VACATION" -> { list = requester.getVacationRequests(); id = content.get("id"); }
            case "REQUEST_BANK_TYPE" -> { list = requester.getBankRequests(); id = content.get("id"); }
            case "AVAILABILITIES_SE" -> { list = requester.getSpecialEvents(); id = content.get("id"); }
            case "AVAILABILITIES_PERIODIC" -> {
                JsonObject availability = content.getAsJsonObject("availability");
                id = availability == null ? null : availability.get("id");
                for (JsonObject e : requester.getPeriodicAvailabilities()) {
                    if (id != null && id.equals(e.getAsJsonObject("availability").get("id"))) {
                        return e;
                    }
                }
                return null;
            }
            default -> { return null; }
        }
        for (JsonObject e : list) {
            if (id != null && id.equals(e.get("id"))) {
                return e;
            }
        }
        return null;
    }

    /**
     * [MemoEmployeeStatus] SEEN or READ: kept on the session's own copies of those memos (so that
     * getAllMemos and getUnseenMemosInfo count them seen). data = how many were kept.
     */
    static Reply saveMemoStatus(Call call) {
        JsonElement body = call.json();
        if (!body.isJsonArray()) {
            return Reply.fail("a list of statuses is needed", null);
        }
        int kept = 0;
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            String type = RequestActions.string(s, "statusType");
            Store.Memo m = s.get("memoId") == null ? null : received(call.user(), s.get("memoId").getAsLong());
            if (m != null && ("SEEN".equals(type) || "SEEN_PUNCH".equals(type) || "READ".equals(type))) {
                m.setStatus(type, RequestActions.string(s, "statusDate") == null ? now(call) : RequestActions.string(s, "statusDate"));
                kept++;
            }
        }
        return Reply.ok(kept);
    }

    /**
     * [MemoEmployeeStatus] DELETED (the employee code may be missing: the session's user is
     * meant): those memos leave the session's box, received or sent. data = how many left.
     */
    static Reply deleteMemos(Call call) {
        JsonElement body = call.json();
        if (!body.isJsonArray()) {
            return Reply.fail("a list of statuses is needed", null);
        }
        int removed = 0;
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            if ("DELETED".equals(RequestActions.string(s, "statusType")) && s.get("memoId") != null
                    && call.user().removeMemo(s.get("memoId").getAsLong())) {
                removed++;
            }
        }
        return removed == 0 ? Reply.fail(NO_SUCH_MEMO, null) : Reply.ok(removed);
    }

    // ---------------------------------------------------------------- plain memos

    /** Who may get the user's plain memos: active users sharing one of its divisions, not itself. */
    private static List<Store.User> recipientsFor(Store store, Store.User me) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : store.users()) {
            if (u != me && !u.isDisabled() && !u.isDeleted() && u.sharesDivisionWith(me)) {
                list.add(u);
            }
        }
        return list;
    }

    /** [MemoEmployee] {"memoId":0,"employeeCode","employeeFullName","deleted":false} (recipientsFor). */
    static Reply getAvailablePlainMemoRecipients(Call call) {
        JsonArray list = new JsonArray();
        for (Store.User u : recipientsFor(call.store(), call.user())) {
            JsonObject e = new JsonObject();
            e.addProperty("memoId", 0);
            e.addProperty("employeeCode", u.getEmployee().getId());
            e.addProperty("employeeFullName", name(u));
            e.addProperty("deleted", false);
            list.add(e);
        }
        return Reply.ok(list);
    }

    /**
     * A MemoAggregation, PLAIN, from the session's user: a new memo (threadId 0) to offered
     * recipients, or an answer (replyId = a memo of the user's box, threadId = that memo's thread
     * root) to that memo's sender. Given an id and created, kept in the sender's sent memos and
     * in each recipient's box, unseen. data = the new id.
     */
    static Reply saveMemo(Call call) {
        JsonElement body = call.json();
        JsonObject info = body.isJsonObject() ? body.getAsJsonObject().getAsJsonObject("info") : null;
        if (info == null || !PLAIN.equals(RequestActions.string(info, "type"))) {
            return Reply.fail("a plain memo is needed", null);
        }
        Store store = call.store();
        Store.User me = call.user();
        String title = RequestActions.string(info, "title");
        String text = RequestActions.string(info, "content");
        if (title == null || title.isBlank() || text == null || text.isBlank()) {
            return Reply.fail(EMPTY_MEMO, null);
        }
        long replyId = info.get("replyId") == null ? 0 : info.get("replyId").getAsLong();
        long threadId = 0;
        List<Store.User> allowed = recipientsFor(store, me);
        if (replyId > 0) {
            Store.Memo parent = anyMemo(me, replyId);
            if (parent == null) {
                return Reply.fail(NO_SUCH_MEMO, String.valueOf(replyId));
            }
            threadId = parent.getThreadId() > 0 ? parent.getThreadId() : parent.getId();
            Store.User sender = store.userByEmployeeCode(parent.getFromCode());
            if (sender != null && sender != me) {
                allowed.add(sender);
            }
        }
        List<Store.User> to = new ArrayList<>();
        JsonArray recipients = body.getAsJsonObject().getAsJsonArray("recipients");
        for (JsonElement e : recipients == null ? new JsonArray() : recipients) {
            Store.User u = store.userByEmployeeCode(RequestActions.string(e.getAsJsonObject(), "employeeCode"));
            if (u == null || !allowed.contains(u)) {
                return Reply.fail(BAD_RECIPIENT, RequestActions.string(e.getAsJsonObject(), "employeeCode"));
            }
            if (!to.contains(u)) {
                to.add(u);
            }
        }
        if (to.isEmpty()) {
            return Reply.fail(NO_RECIPIENT, null);
        }
        long id = store.nextId();
        List<String> codes = to.stream().map(u -> u.getEmployee().getId()).toList();
        String created = now(call);
        for (Store.User u : to) {
            u.addMemo(new Store.Memo(id, PLAIN, title, me.getEmployee().getId(), created, text, replyId, threadId, codes, null));
        }
        me.addSentMemo(new Store.Memo(id, PLAIN, title, me.getEmployee().getId(), created, text, replyId, threadId, codes, null));
        return Reply.ok(id);
    }

    // ---------------------------------------------------------------- shifts

    /**
     * applyForWorkShift/{memoId}/ or applyForShiftExchange/{memoId}/: the session's user takes
     * the shift a memo of its box offers (someone else's, still waiting, not started). The
     * application goes to the one who decides (the manager who posted an open shift; the manager
     * named in the exchange request) as a memo of the same type with applicantEmployeeCode set and
     * providerEmployeeCode the decider (the app lets only a shift's provider decide on it);
     * the user keeps a sent memo answering the offer (replyId). data = the new memo id.
     */
    static Reply apply(Call call, String type) {
        Store store = call.store();
        Store.User me = call.user();
        Store.Memo offer = memoOfPath(call, type);
        if (offer == null) {
            return Reply.fail(NO_SUCH_MEMO, null);
        }
        JsonObject shift = offer.getContent();
        if (me.getEmployee().getId().equals(RequestActions.string(shift, "providerEmployeeCode")) || RequestActions.string(shift, "applicantEmployeeCode") != null) {
            return Reply.fail("This shift is not offered to you", null);
        }
        if (!RequestActions.WAITING.equals(RequestActions.string(shift, "approvalState"))) {
            return Reply.fail(RequestActions.ALREADY_DECIDED, null);
        }
        if (!started(shift).isAfter(OffsetDateTime.now())) {
            return Reply.fail(ScheduleActions.SHIFT_STARTED, null);
        }
        for (Store.Memo sent : me.getSentMemos()) {
            if (sent.getReplyId() == offer.getId() && type.equals(sent.getType())) {
                return Reply.fail(ALREADY_APPLIED, null);
            }
        }
        Store.User decider = WORK_SHIFT.equals(type) ? store.userByEmployeeCode(offer.getFromCode()) : exchangeManager(store, shift);
        if (decider == null) {
            return Reply.fail("Nobody decides on this shift", null);
        }
        shift.addProperty("applicantEmployeeCode", me.getEmployee().getId());
        // the decider's copy is the decider's own shift to give: its row opens the shift screen
        shift.addProperty("providerEmployeeCode", decider.getEmployee().getId());
        long id = store.nextId();
        String created = now(call);
        String title = "Application from " + name(me) + ": " + offer.getTitle();
        List<String> codes = List.of(decider.getEmployee().getId());
        decider.addMemo(new Store.Memo(id, type, title, me.getEmployee().getId(), created, null, offer.getId(), 0, codes, shift));
        me.addSentMemo(new Store.Memo(id, type, title, me.getEmployee().getId(), created, null, offer.getId(), 0, codes, shift));
        return Reply.ok(id);
    }

    /** The start of the shift of a MemoContentWorkShift (startHour, else its eventDate). */
    private static OffsetDateTime started(JsonObject shift) {
        String start = RequestActions.string(shift, "startHour") != null ? RequestActions.string(shift, "startHour") : RequestActions.string(shift, "eventDate");
        try {
            return OffsetDateTime.parse(start, APP_DATE_TIME);
        } catch (RuntimeException e) {
            return LocalDate.parse(start.substring(0, 10)).atStartOfDay(java.time.ZoneOffset.UTC).toOffsetDateTime();
        }
    }

    /** The manager named in the exchange request of this shift (scheduleId, requester), or null. */
    private static Store.User exchangeManager(Store store, JsonObject shift) {
        for (Store.ExchangeRequest r : store.exchangeRequests()) {
            if (shift.get("scheduleId") != null && r.scheduleId() == shift.get("scheduleId").getAsInt()
                    && r.requesterCode().equals(RequestActions.string(shift, "providerEmployeeCode"))) {
                return store.userByEmployeeCode(r.managerCode());
            }
        }
        return null;
    }

    private static Store.Memo memoOfPath(Call call, String type) {
        try {
            Store.Memo m = received(call.user(), Long.parseLong(call.params().get(0)));
            return m != null && type.equals(m.getType()) && m.getContent() != null ? m : null;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * MemoContentHolder of an application (memoRefId = the application memo in the session's box,
     * the decider's): the application, the applicant's sent copy and the offer in every box take
     * the state. An application already decided is refused.
     */
    static Reply decideShift(Call call, String type, String state) {
        JsonElement body = call.json();
        long ref = body.isJsonObject() && body.getAsJsonObject().get("memoRefId") != null ? body.getAsJsonObject().get("memoRefId").getAsLong() : 0;
        Store.Memo application = received(call.user(), ref);
        if (application == null || !type.equals(application.getType()) || application.getContent() == null
                || RequestActions.string(application.getContent(), "applicantEmployeeCode") == null) {
            return Reply.fail(NOT_YOURS_TO_DECIDE, null);
        }
        if (!RequestActions.WAITING.equals(RequestActions.string(application.getContent(), "approvalState"))) {
            return Reply.fail(RequestActions.ALREADY_DECIDED, null);
        }
        for (Store.User u : call.store().users()) {
            for (List<Store.Memo> box : List.of(u.getMemos(), u.getSentMemos())) {
                for (Store.Memo m : box) {
                    if (m.getId() == application.getId() || (m.getId() == application.getReplyId() && type.equals(m.getType()))) {
                        JsonObject content = m.getContent();
                        content.addProperty("approvalState", state);
                        m.setContent(content);
                    }
                }
            }
        }
        return Reply.ok(null);
    }

    /**
     * getEmployeeActiveScheduleByDate/ with EmployeeMinInfo {"employeeCode","refDt"}: the
     * MobileSchedules of that employee on that day (the day of refDt as written).
     */
    static Reply getEmployeeActiveScheduleByDate(Call call) {
        JsonElement body = call.json();
        JsonObject info = body.isJsonObject() ? body.getAsJsonObject() : null;
        Store.User u = info == null ? null : call.store().userByEmployeeCode(RequestActions.string(info, "employeeCode"));
        String when = RequestActions.string(info, "refDt");
        if (u == null || when == null) {
            return Reply.fail("employeeCode and refDt are needed", null);
        }
        LocalDate day = LocalDate.parse(when.substring(0, 10));
        return Reply.ok(AccountActions.schedules(call.store(), u, day, day));
    }

    // ---------------------------------------------------------------- requests

    /**
     * The request a MemoContentHolder's memo (memoRefId, in the session's box, of this type) is
     * about, or null when the session's user is not its approver.
     */
    private record Decision(Store.User requester, JsonObject request) {
    }

    private static Decision decision(Call call, String type) {
        JsonElement body = call.json();
        long ref = body.isJsonObject() && body.getAsJsonObject().get("memoRefId") != null ? body.getAsJsonObject().get("memoRefId").getAsLong() : 0;
        Store.Memo m = received(call.user(), ref);
        if (m == null || !type.equals(m.getType()) || m.getContent() == null) {
            return null;
        }
        Store.User requester = call.store().userByEmployeeCode(m.getFromCode());
        JsonObject request = requester == null ? null : request(requester, type, m.getContent());
        return request == null ? null : new Decision(requester, request);
    }

    /** The request kept with this state (and the approver's note the app sent, if any). */
    private static Reply decide(Decision d, String type, String state, JsonObject sent) {
        JsonObject target = "AVAILABILITIES_PERIODIC".equals(type) ? d.request().getAsJsonObject("availability") : d.request();
        String key = type.startsWith("AVAILABILITIES") ? "state" : "approvalState";
        if (!RequestActions.WAITING.equals(RequestActions.string(target, key))) {
            return Reply.fail(RequestActions.ALREADY_DECIDED, null);
        }
        target.addProperty(key, state);
        String note = RequestActions.string(sent, type.startsWith("AVAILABILITIES") ? "noteFromApprover" : "approverNote");
        if (note != null) {
            d.request().addProperty(type.startsWith("AVAILABILITIES") ? "noteFromApprover" : "approverNote", note);
        }
        switch (type) {
            case "REQUEST_VACATION" -> d.requester().addVacationRequest(d.request());
            case "REQUEST_BANK_TYPE" -> d.requester().addBankRequest(d.request());
            case "AVAILABILITIES_SE" -> d.requester().saveSpecialEvent(d.request());
            default -> d.requester().savePeriodicAvailability(d.request());
        }
        return Reply.ok(null);
    }

    private static JsonObject sentContent(Call call) {
        JsonElement body = call.json();
        JsonElement content = body.isJsonObject() ? body.getAsJsonObject().get("content") : null;
        return content != null && content.isJsonObject() ? content.getAsJsonObject() : null;
    }

    /** acceptBankTypeRequest/, refuseBankTypeRequest/: data null. */
    static Reply decideRequest(Call call, String type, String state) {
        Decision d = decision(call, type);
        return d == null ? Reply.fail(NOT_YOURS_TO_DECIDE, null) : decide(d, type, state, sentContent(call));
    }

    /**
     * acceptVacationRequest/, refuseVacationRequest/: an approval that overlaps an approved
     * vacation of someone sharing the requester's division is not made unless
     * forceApprovalByManager; data is then {"requestDecisionTaking": who is away when}. Else
     * data null.
     */
    static Reply decideVacation(Call call, String state) {
        Decision d = decision(call, "REQUEST_VACATION");
        if (d == null) {
            return Reply.fail(NOT_YOURS_TO_DECIDE, null);
        }
        JsonObject body = call.json().getAsJsonObject();
        boolean force = body.get("forceApprovalByManager") != null && body.get("forceApprovalByManager").getAsBoolean();
        if (RequestActions.APPROVED.equals(state) && !force) {
            String start = RequestActions.string(d.request(), "startDate").substring(0, 10);
            String end = RequestActions.string(d.request(), "endDate").substring(0, 10);
            for (Store.User u : call.store().users()) {
                if (u == d.requester() || !u.sharesDivisionWith(d.requester())) {
                    continue;
                }
                for (JsonObject other : u.getVacationRequests()) {
                    String from = RequestActions.string(other, "startDate").substring(0, 10);
                    String to = RequestActions.string(other, "endDate").substring(0, 10);
                    if (RequestActions.APPROVED.equals(RequestActions.string(other, "approvalState")) && from.compareTo(end) <= 0 && to.compareTo(start) >= 0) {
                        JsonObject decision = new JsonObject();
                        decision.addProperty("requestDecisionTaking", name(u) + " is on vacation from " + from + " to " + to);
                        return Reply.ok(decision);
                    }
                }
            }
        }
        return decide(d, "REQUEST_VACATION", state, sentContent(call));
    }

    /** reactOnDispoRequest/{AVAILABILITIES_PERIODIC|AVAILABILITIES_SE}/{APPROVED|REJECTED}/: data null. */
    static Reply reactOnDispoRequest(Call call) {
        List<String> p = call.params();
        if (p.size() < 2 || !p.get(0).startsWith("AVAILABILITIES") || !STATES.contains(p.get(1))) {
            return Reply.fail("Unknown type or state", String.join("/", p));
        }
        return decideRequest(call, p.get(0), p.get(1));
    }
}
