// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the account actions (password, e-mail, avatar, account deletion, consent) and
// what the main menu and the schedule reminder worker ask for (schedules, unseen memos, chat
// token, surveys, evaluations). Answers are computed from the store and the request, keys as the
// app's beans read them (PwdRule, ContactInfo, MobileSchedule, MemoEmployeeStatus,
// SurveyAggregation).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class AccountActions {

    /** Messages of the failed answers that the app compares or shows. */
    public static final String UNKNOWN_USER = "UNKNOWN_USER";
    public static final String WRONG_PASSWORD = "WRONG_PASSWORD";
    public static final String NO_CONSENT = "NO_CONSENT";

    /** Key text of the password sent with saveEmail/, followed by the e-mail address. */
    public static final String EMAIL_KEY_PREFIX = "update-info-with-confirmation";

    /** Days a new password is valid. */
    public static final int PASSWORD_DAYS = 90;

    /** The date-time form the app reads, e.g. "2025-03-10 09:00 -0400". */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z");

    private AccountActions() {
    }

    /** The app's ContactInfo body and answer. */
    static class ContactInfoJson {
        String email;
        String pwd;
        String newValue;
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.APP, "forgottenPassword", false, AccountActions::forgottenPassword);
        backend.on(BackendServer.APP, "getPwdExpiration", false, AccountActions::getPwdExpiration);
        backend.on(BackendServer.APP, "savePassword/", true, AccountActions::savePassword);
        backend.on(BackendServer.APP, "getContactInformation/", true, AccountActions::getContactInformation);
        backend.on(BackendServer.APP, "saveEmail/", true, AccountActions::saveEmail);
        backend.on(BackendServer.APP, "deleteAppAccount/", true, AccountActions::deleteAppAccount);
        backend.on(BackendServer.APP, "getAvatar/", true, AccountActions::getAvatar);
        backend.on(BackendServer.APP, "saveAvatar/", true, AccountActions::saveAvatar);
        backend.on(BackendServer.APP, "listSchedule/", true, AccountActions::listSchedule);
        backend.on(BackendServer.APP, "getUnseenMemosInfo", true, AccountActions::getUnseenMemosInfo);
        backend.on(BackendServer.APP, "getChatToken", true, AccountActions::getChatToken);
        backend.on(BackendServer.APP, "getEmployeeSurveysOnDevice/", true, AccountActions::getEmployeeSurveysOnDevice);
        backend.on(BackendServer.APP, "getEvaluationPresenceOnDevice/", true, AccountActions::getEvaluationPresenceOnDevice);
        backend.on(BackendServer.APP, "getConsent/", true, AccountActions::getConsent);
        backend.on(BackendServer.APP, "saveConsent/", true, AccountActions::saveConsent);
    }

    /** The enterprise time zone of data.json, else the JVM's. */
    static ZoneId zone(Store store) {
        String id = store.enterpriseTimezone();
        return id == null ? ZoneId.systemDefault() : ZoneId.of(id);
    }

    /** UserInfo JSON {"user",...}: success for a known user (not deleted), UNKNOWN_USER otherwise. */
    static Reply forgottenPassword(Call call) {
        LoginActions.UserInfoJson info = call.json(LoginActions.UserInfoJson.class);
        Store.User user = info == null ? null : call.store().user(info.user);
        if (user == null || user.isDeleted()) {
            return Reply.fail(UNKNOWN_USER, "no such user");
        }
        return Reply.ok("OK");
    }

    /**
     * PwdRule of the user named by the body {"username":u} (the form sent right after a
     * temporary-password login), else of the session's user (no session: 401):
     * {"expirationDate":"yyyy-MM-dd","minSizePwd",...}.
     */
    static Reply getPwdExpiration(Call call) {
        JsonElement body = call.json();
        String name = body.isJsonObject() && body.getAsJsonObject().has("username")
                ? body.getAsJsonObject().get("username").getAsString() : null;
        Store.User user = name != null ? call.store().user(name) : call.store().sessionUser(call.sessionId());
        if (user == null && name == null) {
            return Reply.empty(401);
        }
        if (user == null || user.isDeleted()) {
            return Reply.fail(UNKNOWN_USER, "no such user");
        }
        JsonObject rule = new JsonObject();
        rule.addProperty("expirationDate", user.getPasswordExpiration());
        new Gson().toJsonTree(call.store().passwordRule()).getAsJsonObject().entrySet()
                .forEach(e -> rule.add(e.getKey(), e.getValue()));
        return Reply.ok(rule);
    }

    /**
     * ContactInfo {"pwd":enc(old),"newValue":enc(new)} (Passwords.LOGIN_KEY), for the session's
     * user (savePassword/<user>/ must name that user). The old password must be right and the new
     * one must follow the rule; then it is stored, the temporary flag cleared and the expiration
     * set PASSWORD_DAYS ahead. data "OK".
     */
    static Reply savePassword(Call call) {
        Store.User user = call.user();
        if (!call.params().isEmpty() && !call.params().get(0).equalsIgnoreCase(user.getUsername())) {
            return Reply.fail("this session cannot change the password of " + call.params().get(0), null);
        }
        ContactInfoJson info = call.json(ContactInfoJson.class);
        String old = info == null ? null : Passwords.decryptOrNull(info.pwd, Passwords.LOGIN_KEY);
        String next = info == null ? null : Passwords.decryptOrNull(info.newValue, Passwords.LOGIN_KEY);
        if (old == null || !old.equals(user.getPassword())) {
            return Reply.fail("the current password is wrong", WRONG_PASSWORD);
        }
        String broken = ruleBroken(call.store().passwordRule(), old, next);
        if (broken != null) {
            return Reply.fail(broken, "PASSWORD_RULE");
        }
        user.setPassword(next);
        user.setTemporaryPassword(false);
        user.setPasswordExpiration(LocalDate.now(zone(call.store())).plusDays(PASSWORD_DAYS).toString());
        return Reply.ok("OK");
    }

    /** Why the new password is refused, or null when it follows the rule. */
    private static String ruleBroken(Store.PasswordRule rule, String old, String next) {
        if (next == null || next.isBlank()) {
            return "the new password is empty";
        }
        if (next.equals(old)) {
            return "the new password must differ from the current one";
        }
        List<String> needs = new ArrayList<>();
        if (next.length() < rule.getMinSizePwd()) {
            needs.add(rule.getMinSizePwd() + " characters");
        }
        if (next.replaceAll("[^A-Z]", "").length() < rule.getMinNbUpperCase()) {
            needs.add(rule.getMinNbUpperCase() + " upper case letter(s)");
        }
        if (next.replaceAll("[^a-z]", "").length() < rule.getMinNbLowerCase()) {
            needs.add(rule.getMinNbLowerCase() + " lower case letter(s)");
        }
        if (next.replaceAll("[^0-9]", "").length() < rule.getMinNumberDigit()) {
            needs.add(rule.getMinNumberDigit() + " digit(s)");
        }
        if (next.replaceAll("[^;_#@?!.-]", "").length() < rule.getMinSpecialChar()) {
            needs.add(rule.getMinSpecialChar() + " special character(s) among ;_#@?!.-");
        }
        return needs.isEmpty() ? null : "the new password needs at least " + String.join(", ", needs);
    }

    /** ContactInfo {"email"} of the session's user. */
    static Reply getContactInformation(Call call) {
        ContactInfoJson info = new ContactInfoJson();
        info.email = call.user().getEmployee().getEmail();
        return Reply.ok(info);
    }

    /**
     * ContactInfo {"email","pwd"} with pwd encrypted under EMAIL_KEY_PREFIX + email: a right
     * password stores the e-mail (data "OK"), a wrong one fails with WRONG_PASSWORD.
     */
    static Reply saveEmail(Call call) {
        ContactInfoJson info = call.json(ContactInfoJson.class);
        if (info == null || info.email == null || info.email.isBlank()) {
            return Reply.fail("an e-mail address is needed", null);
        }
        String password = Passwords.decryptOrNull(info.pwd, EMAIL_KEY_PREFIX + info.email);
        if (password == null || !password.equals(call.user().getPassword())) {
            return Reply.fail(WRONG_PASSWORD, "the password is wrong");
        }
        call.user().getEmployee().setEmail(info.email);
        return Reply.ok("OK");
    }

    /**
     * UserInfo body: the session's user is marked deleted, its password dropped (a later login
     * fails as bad credentials) and its sessions closed. data "OK".
     */
    static Reply deleteAppAccount(Call call) {
        Store.User user = call.user();
        user.setDeleted(true);
        user.setPassword(null);
        call.store().closeSessions(user);
        return Reply.ok("OK");
    }

    /** {"img64": the session user's avatar or null}. */
    static Reply getAvatar(Call call) {
        JsonObject avatar = new JsonObject();
        avatar.addProperty("img64", call.user().getAvatar());
        return Reply.ok(avatar);
    }

    /** Raw {"img64"}: stored without its line breaks (the app's URL_SAFE Base64 wraps lines). data "OK". */
    static Reply saveAvatar(Call call) {
        JsonElement body = call.json();
        JsonElement img = body.isJsonObject() ? body.getAsJsonObject().get("img64") : null;
        if (img == null || img.isJsonNull()) {
            return Reply.fail("no image", null);
        }
        call.user().setAvatar(img.getAsString().replaceAll("\\s", ""));
        return Reply.ok("OK");
    }

    /**
     * listSchedule/<yyyyMMdd>/<yyyyMMdd>/ with EmployeeMinInfo {"employeeCode","refDt"}: the
     * MobileSchedules of that employee (the session's user when no code is sent) from the first
     * to the last date, both included.
     */
    static Reply listSchedule(Call call) {
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(call.params().get(0), DateTimeFormatter.BASIC_ISO_DATE);
            to = LocalDate.parse(call.params().get(1), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (IndexOutOfBoundsException | DateTimeParseException e) {
            return Reply.fail("a range listSchedule/yyyyMMdd/yyyyMMdd/ is needed", call.action());
        }
        JsonElement body = call.json();
        JsonElement code = body.isJsonObject() ? body.getAsJsonObject().get("employeeCode") : null;
        Store.User user = code == null || code.isJsonNull()
                ? call.user() : call.store().userByEmployeeCode(code.getAsString());
        return Reply.ok(user == null ? new JsonArray() : schedules(call.store(), user, from, to));
    }

    /**
     * The user's MobileSchedules from its weekly pattern, one a day that has a shift, from..to
     * included. Times are in the enterprise time zone. scheduleId = epoch day * 1000 + a number
     * of the employee (0-999), so the day is scheduleId / 1000.
     */
    public static JsonArray schedules(Store store, Store.User user, LocalDate from, LocalDate to) {
        ZoneId zone = zone(store);
        Store.Employee employee = user.getEmployee();
        JsonArray list = new JsonArray();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            Store.Shift shift = user.getWeekSchedule().get(day.getDayOfWeek().name());
            if (shift == null) {
                continue;
            }
            LocalTime start = LocalTime.parse(shift.getStart());
            JsonObject s = new JsonObject();
            int employeeNumber = Math.floorMod(employee.getId().hashCode(), 1000);
            s.addProperty("scheduleId", (int) day.toEpochDay() * 1000 + employeeNumber);
            s.addProperty("employeeId", employee.getId());
            s.addProperty("employeeFirstName", employee.getFname());
            s.addProperty("employeeLastName", employee.getLname());
            s.addProperty("date", day.toString());
            s.addProperty("startDate", at(day, start, shift.getStart(), zone));
            s.addProperty("endDate", at(day, start, shift.getEnd(), zone));
            s.addProperty("type", shift.getType() == null ? "TRAVAIL" : shift.getType());
            s.addProperty("jobDescription", shift.getJob());
            s.addProperty("unitDescription", shift.getUnit());
            s.addProperty("meal1StartDt", at(day, start, shift.getMealStart(), zone));
            s.addProperty("meal1EndDt", at(day, start, shift.getMealEnd(), zone));
            s.addProperty("bg", "#ffffff");
            list.add(s);
        }
        return list;
    }

    /**
     * "HH:mm" on the day (the next day when before the shift's start) in the app's
     * form; null stays null.
     */
    private static String at(LocalDate day, LocalTime start, String time, ZoneId zone) {
        if (time == null) {
            return null;
        }
        LocalTime t = LocalTime.parse(time);
        return (t.isBefore(start) ? day.plusDays(1) : day).atTime(t).atZone(zone).format(DATE_TIME);
    }

    /**
     * [MemoEmployeeStatus] {"id":0,"memoId","employeeCode","statusType":null,"statusDate":null,
     * "type"}, one for each memo of the session's user not seen yet (the app counts them).
     */
    static Reply getUnseenMemosInfo(Call call) {
        JsonArray unseen = new JsonArray();
        for (Store.Memo memo : call.user().getMemos()) {
            if (!memo.isSeen()) {
                JsonObject status = new JsonObject();
                status.addProperty("id", 0);
                status.addProperty("memoId", memo.getId());
                status.addProperty("employeeCode", call.user().getEmployee().getId());
                status.add("statusType", null);
                status.add("statusDate", null);
                status.addProperty("type", memo.getType());
                unseen.add(status);
            }
        }
        return Reply.ok(unseen);
    }

    /**
     * data = a chat access token (String) for a user with canUseChat: JWT-shaped (base64url
     * header.payload.signature, unsigned) with grants.identity = the employee code, the identity
     * the chat uses, friendlyName and a jti "chat-<username>-<uuid>".
     */
    static Reply getChatToken(Call call) {
        Store.User user = call.user();
        if (!user.right("canUseChat")) {
            return Reply.fail("chat is not enabled for this user", null);
        }
        JsonObject header = new JsonObject();
        header.addProperty("alg", "none");
        header.addProperty("typ", "JWT");
        JsonObject grants = new JsonObject();
        grants.addProperty("identity", user.getEmployee().getId());
        JsonObject payload = new JsonObject();
        payload.addProperty("jti", "chat-" + user.getUsername() + "-" + UUID.randomUUID());
        payload.add("grants", grants);
        payload.addProperty("friendlyName", user.getEmployee().getFname() + " " + user.getEmployee().getLname());
        return Reply.ok(base64Url(header.toString()) + "." + base64Url(payload.toString()) + "."
                + base64Url(UUID.randomUUID().toString()));
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** [SurveyAggregation] given to the session's user (Store.surveys). */
    static Reply getEmployeeSurveysOnDevice(Call call) {
        return Reply.ok(call.store().surveys(call.user()));
    }

    /** EmployeeMinInfo body: success with description = the session user's pending evaluations as a number. */
    static Reply getEvaluationPresenceOnDevice(Call call) {
        Reply reply = Reply.ok(null);
        reply.description = String.valueOf(call.user().getPendingEvaluations());
        return reply;
    }

    /** The agreement type sent as a JSON string ("MESSAGE_CONSENT"), or null. */
    private static String agreement(Call call) {
        JsonElement body = call.json();
        return body.isJsonPrimitive() ? body.getAsString() : null;
    }

    /** Body "MESSAGE_CONSENT": success only when the session's user gave that consent before. */
    static Reply getConsent(Call call) {
        String agreement = agreement(call);
        if (agreement == null || !call.user().hasConsent(agreement)) {
            return Reply.fail(NO_CONSENT, "no consent on record");
        }
        return Reply.ok(agreement);
    }

    /** Body "MESSAGE_CONSENT": recorded for the session's user. data = the agreement type. */
    static Reply saveConsent(Call call) {
        String agreement = agreement(call);
        if (agreement == null) {
            return Reply.fail("no agreement type", null);
        }
        call.user().addConsent(agreement);
        return Reply.ok(agreement);
    }
}
