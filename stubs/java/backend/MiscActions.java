// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): expenses (list, files, save, delete), documents and pay stubs (lists and raw
// downloads), survey and evaluation answers. Answers are computed from the store and the request,
// keys as the app's beans read them (ExpenseAggregation, ExpenseFile, DocumentDetails, PayStub,
// EvaluationEmployeeAggregation). getEmployeeSurveysOnDevice/ and getEvaluationPresenceOnDevice/
// are in AccountActions and follow the answers stored here.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class MiscActions {

    /** Messages of the failed answers (the app shows them after its own text, or the description). */
    public static final String UNKNOWN_EXPENSE = "UNKNOWN_EXPENSE";
    public static final String EXPENSE_LOCKED = "EXPENSE_LOCKED";
    public static final String UNKNOWN_EXPENSE_TYPE = "UNKNOWN_EXPENSE_TYPE";
    public static final String NOT_PENDING = "NOT_PENDING";
    public static final String UNANSWERED = "UNANSWERED";

    /** Where the files' bytes are, on the class path. */
    static final String FILES = "/backend/files/";
    static final String PAYSTUB_FILE = "paystub.pdf";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STUB_ID = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z");

    private MiscActions() {
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.APP, "getExpenses/", true, MiscActions::getExpenses);
        backend.on(BackendServer.APP, "getExpenseFiles/", true, MiscActions::getExpenseFiles);
        backend.on(BackendServer.APP, "saveExpenses/", true, MiscActions::saveExpenses);
        backend.on(BackendServer.APP, "deleteExpense/", true, MiscActions::deleteExpense);
        backend.on(BackendServer.APP, "getEmployeeDocumentList/", true, MiscActions::getEmployeeDocumentList);
        backend.on(BackendServer.APP, "getEmployeeDocumentContent/", true, MiscActions::getEmployeeDocumentContent);
        backend.on(BackendServer.APP, "getListPayStub/", true, MiscActions::getListPayStub);
        backend.on(BackendServer.APP, "getPayStubPDFContent/", true, MiscActions::getPayStubPDFContent);
        backend.on(BackendServer.APP, "saveSurveyAnswersFromEmployeeOnDevice/", true, MiscActions::saveSurveyAnswers);
        backend.on(BackendServer.APP, "getEmployeeEvaluationOnDevice/", true, MiscActions::getEmployeeEvaluationOnDevice);
        backend.on(BackendServer.APP, "saveEvaluationAnswersForEvaluationEmployeePortal/", true,
                MiscActions::saveEvaluationAnswers);
    }

    static byte[] file(String name) throws IOException {
        try (InputStream in = MiscActions.class.getResourceAsStream(FILES + name)) {
            if (in == null) {
                throw new IOException("no file " + FILES + name + " on the class path");
            }
            return in.readAllBytes();
        }
    }

    /** The 404 page of a raw download, which the app shows as a toast once its tags are stripped. */
    private static Reply notFound(String what) {
        return Reply.raw(("<html><body><p>" + what + " not found</p></body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html; charset=UTF-8").withStatus(404);
    }

    private static long id(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonObject findById(List<JsonObject> list, long id) {
        for (JsonObject o : list) {
            if (id(o, "id") == id) {
                return o;
            }
        }
        return null;
    }

    // ----- expenses

    private static void initExpenses(Store.User user) {
        if (user.expenses == null) {
            user.expenses = new ArrayList<>();
        }
        if (user.expenseFiles == null) {
            user.expenseFiles = new ArrayList<>();
        }
    }

    /** {"expenses":[Expense],"expenseFiles":[],"expenseTypes":[ExpenseType]} of the session's user. */
    static Reply getExpenses(Call call) {
        Store.User user = call.user();
        JsonObject aggregation = new JsonObject();
        JsonArray expenses = new JsonArray();
        synchronized (user) {
            initExpenses(user);
            user.expenses.forEach(e -> expenses.add(e.deepCopy()));
        }
        aggregation.add("expenses", expenses);
        aggregation.add("expenseFiles", new JsonArray());
        aggregation.add("expenseTypes", call.store().expenseTypes());
        return Reply.ok(aggregation);
    }

    /** getExpenseFiles/{expenseId}/: the expense's ExpenseFiles with their base64 content. */
    static Reply getExpenseFiles(Call call) throws IOException {
        Store.User user = call.user();
        long expenseId = call.params().isEmpty() ? 0 : Long.parseLong(call.params().get(0));
        JsonArray files = new JsonArray();
        synchronized (user) {
            initExpenses(user);
            if (findById(user.expenses, expenseId) == null) {
                return Reply.fail(UNKNOWN_EXPENSE, "no expense " + expenseId);
            }
            for (JsonObject f : user.expenseFiles) {
                if (id(f, "expenseId") == expenseId) {
                    JsonObject copy = f.deepCopy();
                    if (!copy.has("base64FileData") || copy.get("base64FileData").isJsonNull()) {
                        byte[] bytes = file(copy.get("relativeFileLocation").getAsString());
                        copy.addProperty("base64FileData", Base64.getEncoder().encodeToString(bytes));
                        copy.addProperty("sizeInByte", bytes.length);
                    }
                    files.add(copy);
                }
            }
        }
        return Reply.ok(files);
    }

    /**
     * ExpenseWrapper {expense, expenseFiles}. Id 0: a new expense of the session's user; else the
     * user's expense of that id, which must be neither approved nor locked. The amount is
     * nbUnit x the type's valuePerUnit, cut to cents. The expense's files become those sent (none
     * for null); new ones (id 0 or less) get ids. data = the saved Expense.
     */
    static Reply saveExpenses(Call call) {
        Store.User user = call.user();
        JsonObject wrapper = call.json().getAsJsonObject();
        JsonObject sent = wrapper.getAsJsonObject("expense");
        JsonObject type = null;
        for (JsonElement t : call.store().expenseTypes()) {
            if (id(t.getAsJsonObject(), "id") == id(sent, "expenseTypeId")) {
                type = t.getAsJsonObject();
            }
        }
        if (type == null) {
            return Reply.fail(UNKNOWN_EXPENSE_TYPE, "no expense type " + id(sent, "expenseTypeId"));
        }
        synchronized (call.store()) {
            synchronized (user) {
                initExpenses(user);
                JsonObject expense;
                if (id(sent, "id") == 0) {
                    expense = sent.deepCopy();
                    expense.addProperty("id", nextId(call.store(), "expenses"));
                    expense.addProperty("approved", false);
                    expense.addProperty("locked", false);
                    user.expenses.add(expense);
                } else {
                    expense = findById(user.expenses, id(sent, "id"));
                    if (expense == null) {
                        return Reply.fail(UNKNOWN_EXPENSE, "no expense " + id(sent, "id"));
                    }
                    if (flag(expense, "approved") || flag(expense, "locked")) {
                        return Reply.fail(EXPENSE_LOCKED, "the expense is approved or locked");
                    }
                    for (String key : List.of("eventDt", "description", "note", "expenseTypeId", "nbUnit")) {
                        expense.add(key, sent.get(key));
                    }
                }
                long expenseId = id(expense, "id");
                expense.addProperty("employeeId", user.getEmployee().getId());
                expense.addProperty("amount", expense.get("nbUnit").getAsBigDecimal()
                        .multiply(type.get("valuePerUnit").getAsBigDecimal())
                        .setScale(2, java.math.RoundingMode.FLOOR).doubleValue());

                user.expenseFiles.removeIf(f -> id(f, "expenseId") == expenseId);
                JsonElement files = wrapper.get("expenseFiles");
                if (files != null && files.isJsonArray()) {
                    for (JsonElement e : files.getAsJsonArray()) {
                        JsonObject f = e.getAsJsonObject().deepCopy();
                        if (id(f, "id") <= 0) {
                            f.addProperty("id", nextId(call.store(), "expenseFiles"));
                        }
                        f.addProperty("expenseId", expenseId);
                        f.addProperty("employeeId", user.getEmployee().getId());
                        f.addProperty("sizeInByte", Base64.getDecoder().decode(f.get("base64FileData").getAsString()).length);
                        user.expenseFiles.add(f);
                    }
                }
                return Reply.ok(expense.deepCopy());
            }
        }
    }

    /** The next id after every user's expenses (or expenseFiles); called under synchronized (store). */
    private static long nextId(Store store, String list) {
        long max = 0;
        for (Store.User u : store.users()) {
            synchronized (u) {
                List<JsonObject> items = "expenses".equals(list) ? u.expenses : u.expenseFiles;
                if (items != null) {
                    for (JsonObject o : items) {
                        max = Math.max(max, id(o, "id"));
                    }
                }
            }
        }
        return max + 1;
    }

    /** Expense: the user's expense of that id, neither approved nor locked, and its files are removed. data = the id. */
    static Reply deleteExpense(Call call) {
        Store.User user = call.user();
        long expenseId = id(call.json().getAsJsonObject(), "id");
        synchronized (user) {
            initExpenses(user);
            JsonObject expense = findById(user.expenses, expenseId);
            if (expense == null) {
                return Reply.fail(UNKNOWN_EXPENSE, "no expense " + expenseId);
            }
            if (flag(expense, "approved") || flag(expense, "locked")) {
                return Reply.fail(EXPENSE_LOCKED, "the expense is approved or locked");
            }
            user.expenses.remove(expense);
            user.expenseFiles.removeIf(f -> id(f, "expenseId") == expenseId);
        }
        return Reply.ok(expenseId);
    }

    // ----- documents and pay stubs

    /** [DocumentDetails] of the session's user. */
    static Reply getEmployeeDocumentList(Call call) {
        return Reply.ok(call.user().getDocuments());
    }

    /** Form documentId=<id>: the raw bytes of that document of the user, or a 404 page. */
    static Reply getEmployeeDocumentContent(Call call) throws IOException {
        String wanted = call.form().get("documentId");
        for (JsonObject d : call.user().getDocuments()) {
            if (String.valueOf(id(d, "documentId")).equals(wanted)) {
                return Reply.raw(file(d.get("fileName").getAsString()), d.get("mimeType").getAsString());
            }
        }
        return notFound("document " + wanted);
    }

    /** The user's pay days of that year up to today (enterprise time zone), oldest first. */
    private static List<LocalDate> payStubDates(Call call, int year) {
        LocalDate today = LocalDate.now(AccountActions.zone(call.store()));
        List<LocalDate> dates = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            for (int day : call.user().getPayDays()) {
                LocalDate date = LocalDate.of(year, month, 1);
                if (day <= date.lengthOfMonth() && !date.withDayOfMonth(day).isAfter(today)) {
                    dates.add(date.withDayOfMonth(day));
                }
            }
        }
        return dates;
    }

    private static String payStubId(Store.User user, LocalDate date) {
        return user.getEmployee().getId() + "-" + STUB_ID.format(date);
    }

    /** getListPayStub/{year}/: [{"id","employeeId","dt"}] of the user's pay days of that year up to today. */
    static Reply getListPayStub(Call call) {
        int year;
        try {
            year = Integer.parseInt(call.params().get(0));
        } catch (RuntimeException e) {
            return Reply.fail("no year", call.action());
        }
        JsonArray stubs = new JsonArray();
        for (LocalDate date : payStubDates(call, year)) {
            JsonObject stub = new JsonObject();
            stub.addProperty("id", payStubId(call.user(), date));
            stub.addProperty("employeeId", call.user().getEmployee().getId());
            stub.addProperty("dt", DAY.format(date));
            stubs.add(stub);
        }
        return Reply.ok(stubs);
    }

    /** getPayStubPDFContent/{id}/: the PDF of one of the user's pay stubs, or a 404 page. */
    static Reply getPayStubPDFContent(Call call) throws IOException {
        String id = call.params().isEmpty() ? "" : call.params().get(0);
        String prefix = call.user().getEmployee().getId() + "-";
        try {
            LocalDate date = LocalDate.parse(id.substring(prefix.length()), STUB_ID);
            if (id.startsWith(prefix) && payStubDates(call, date.getYear()).contains(date)) {
                return Reply.raw(file(PAYSTUB_FILE), "application/pdf");
            }
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            // not one of the user's stubs
        }
        return notFound("pay stub " + id);
    }

    // ----- surveys and evaluations

    /**
     * Every question's answers, each with the id of a question of the set and a value; the
     * answers get the employee and the time received. Null when a question has none.
     */
    private static JsonArray collectAnswers(JsonArray questions, String questionKey, String employeeId) {
        JsonArray all = new JsonArray();
        List<Long> ids = new ArrayList<>();
        questions.forEach(q -> ids.add(id(q.getAsJsonObject().getAsJsonObject("question"), "id")));
        String now = DATE_TIME.format(ZonedDateTime.now());
        for (JsonElement q : questions) {
            JsonElement answers = q.getAsJsonObject().get("answers");
            if (answers == null || !answers.isJsonArray() || answers.getAsJsonArray().isEmpty()) {
                return null;
            }
            for (JsonElement a : answers.getAsJsonArray()) {
                JsonObject answer = a.getAsJsonObject().deepCopy();
                if (!ids.contains(id(answer, questionKey)) || !answer.has("value") || answer.get("value").isJsonNull()) {
                    return null;
                }
                answer.addProperty("employeeId", employeeId);
                answer.addProperty("receivedDt", now);
                all.add(answer);
            }
        }
        return all;
    }

    /**
     * SurveyAggregation with answers: the survey must be given to the user and not answered yet,
     * and every question answered. The answers are kept; the survey then has a completed progress
     * (Store.surveys). Failures: the app shows the description.
     */
    static Reply saveSurveyAnswers(Call call) {
        Store.User user = call.user();
        JsonObject aggregation = call.json().getAsJsonObject();
        long surveyId = id(aggregation.getAsJsonObject("survey"), "id");
        if (!user.getSurveyIds().contains(surveyId) || user.surveyAnswers.containsKey(surveyId)) {
            return Reply.fail(NOT_PENDING, "This survey is not waiting for your answers.");
        }
        JsonArray questions = null;
        for (JsonElement survey : call.store().surveys(user)) {
            if (id(survey.getAsJsonObject().getAsJsonObject("survey"), "id") == surveyId) {
                questions = survey.getAsJsonObject().getAsJsonArray("questions");
            }
        }
        JsonArray answers = collectAnswers(withAnswers(questions, aggregation.getAsJsonArray("questions")),
                "surveyQuestionId", user.getEmployee().getId());
        if (answers == null) {
            return Reply.fail(UNANSWERED, "Every question needs an answer.");
        }
        if (user.surveyAnswers.putIfAbsent(surveyId, answers) != null) {
            return Reply.fail(NOT_PENDING, "This survey is not waiting for your answers.");
        }
        return Reply.ok("OK");
    }

    /** The stored questions, each with the answers sent for the question of the same id (none when missing). */
    private static JsonArray withAnswers(JsonArray stored, JsonArray sent) {
        JsonArray result = new JsonArray();
        for (JsonElement q : stored) {
            JsonObject copy = q.getAsJsonObject().deepCopy();
            copy.add("answers", new JsonArray());
            long questionId = id(copy.getAsJsonObject("question"), "id");
            if (sent != null) {
                for (JsonElement s : sent) {
                    if (id(s.getAsJsonObject().getAsJsonObject("question"), "id") == questionId
                            && s.getAsJsonObject().get("answers").isJsonArray()) {
                        copy.add("answers", s.getAsJsonObject().get("answers"));
                    }
                }
            }
            result.add(copy);
        }
        return result;
    }

    /** The first evaluation given to the user and not completed, or null. */
    private static JsonObject pendingEvaluation(Store.User user) {
        if (user.evaluationEmployees != null) {
            for (JsonObject e : user.evaluationEmployees) {
                if (!flag(e, "completed")) {
                    return e;
                }
            }
        }
        return null;
    }

    /** EvaluationEmployeeAggregation of the user's first pending evaluation; success false when there is none. */
    static Reply getEmployeeEvaluationOnDevice(Call call) {
        Store.User user = call.user();
        JsonObject given;
        synchronized (user) {
            given = pendingEvaluation(user);
            given = given == null ? null : given.deepCopy();
        }
        if (given == null) {
            return Reply.fail(NOT_PENDING, "No evaluation is waiting for your answers.");
        }
        JsonObject aggregation = call.store().evaluation(id(given, "evaluationId"));
        given.addProperty("employeeId", user.getEmployee().getId());
        aggregation.addProperty("employeeFirstName", user.getEmployee().getFname());
        aggregation.addProperty("employeeLastName", user.getEmployee().getLname());
        aggregation.add("evaluationEmployee", given);
        return Reply.ok(aggregation);
    }

    /**
     * EvaluationEmployeeAggregation with answers: its evaluationEmployee must be given to the user
     * and not completed, every question answered (each answer naming a question of the
     * evaluation). The answers are kept, the evaluation completed and the user's pending count
     * goes down. Failures: the app shows the description.
     */
    static Reply saveEvaluationAnswers(Call call) {
        Store.User user = call.user();
        JsonObject aggregation = call.json().getAsJsonObject();
        long givenId = id(aggregation.getAsJsonObject("evaluationEmployee"), "id");
        synchronized (user) {
            JsonObject given = user.evaluationEmployees == null ? null : findById(user.evaluationEmployees, givenId);
            if (given == null || flag(given, "completed")) {
                return Reply.fail(NOT_PENDING, "This evaluation is not waiting for your answers.");
            }
            JsonArray questions = call.store().evaluation(id(given, "evaluationId")).getAsJsonArray("questions");
            JsonArray answers = collectAnswers(withAnswers(questions, aggregation.getAsJsonArray("questions")),
                    "evaluationQuestionId", user.getEmployee().getId());
            if (answers == null) {
                return Reply.fail(UNANSWERED, "Every question needs an answer.");
            }
            answers.forEach(a -> a.getAsJsonObject().addProperty("evaluationEmployeeId", givenId));
            user.evaluationAnswers.put(givenId, answers);
            given.addProperty("completed", true);
            user.setPendingEvaluations(Math.max(0, user.getPendingEvaluations() - 1));
        }
        return Reply.ok("OK");
    }
}
