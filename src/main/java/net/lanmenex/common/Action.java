/*
 * Holds the string action identifiers passed to the server exchange, as MemosActivity does with
 * GET_MEMOS and exchangeWithServer. The class has no behaviour. Each constant is a public static
 * final String, so the Java compiler copies its value into every class that uses it. Code compiled
 * against an older value keeps that value until it is recompiled.
 */
package net.lanmenex.common;

/**
 * Constants destined for server actions
 */
public class Action  {

    /**
     * A value often differs from what its constant name suggests: GET_USER holds retrieveUser and
     * POST_AVATAR holds saveAvatar, so look up the value rather than deriving it from the name.
     */
    public static final String GET_USER = "retrieveUser";
    public static final String GET_AVATAR = "getAvatar";
    public static final String POST_AVATAR = "saveAvatar";
    /**
     * Renaming a constant only affects client source, while editing a value changes the string
     * handed to the exchange.
     */
    public static final String LOGIN = "loginAction";
    public static final String GET_PUNCH_LOG_WITH_TASK = "listLatestPunchSchedule";
    public static final String GET_TIMESHEETS = "getTimesheetPerPayPeriodForDevice";
    public static final String POST_PUNCH_ON_TASK = "saveTimedTaskFromPortal";
    public static final String POST_PUNCH = "savePunch";
    public static final String GET_SCHEDULE = "listSchedule";
    public static final String GET_TEAM_SCHEDULE = "getSchedulesByDivision";
    public static final String GET_JOBS_WITH_UNITS = "listJobsWithUnits";
    /**
     * GET_MEMOS is the action MemosActivity.fetchMemos passes with a READ timeout;
     * GET_CONTENT_MEMOS is a separate value.
     */
    public static final String GET_MEMOS = "getAllMemos";
    public static final String GET_CONTENT_MEMOS = "getMemoContentList";
    public static final String POST_MANUAL_TIMESHEET = "saveManualTimesheet";
    public static final String POST_PWD_FORGOTTEN = "forgottenPassword";
    public static final String DELETE_ACCOUNT = "deleteAppAccount";
    public static final String DELETE_EXPENSES = "deleteExpense";
    public static final String GET_PLAIN_MEMO_ADDRESSEES = "getAvailablePlainMemoRecipients";
    public static final String POST_PLAIN_MESSAGE = "saveMemo";
    public static final String GET_CHATROOM_TOKEN = "getChatToken";
    public static final String GET_CHAT_MEMBERS = "getChatMembers";
    public static final String POST_TOKEN = "saveDeviceToken";
    public static final String GET_UNITS = "listUnits";
    public static final String POST_SEEN_MEMOS_INFO = "saveMemoStatus";
    public static final String GET_UNSEEN_MEMOS_INFO = "getUnseenMemosInfo";
    /**
     * The name prefix does not set the verb in the value: this POST_ constant holds deleteMemos,
     * and DELETE_EXPENSES above holds deleteExpense.
     */
    public static final String POST_MEMO_TO_DELETE = "deleteMemos";
    public static final String GET_EMPLOYEE_EVALUATION = "getEmployeeEvaluationOnDevice";
    public static final String GET_EMPLOYEE_SURVEYS = "getEmployeeSurveysOnDevice";
    public static final String GET_SUBORDINATES = "getListAccessibleEmployee";
    public static final String POST_EVALUATION_ANSWERS = "saveEvaluationAnswersForEvaluationEmployeePortal";
    public static final String POST_SURVEY_ANSWERS = "saveSurveyAnswersFromEmployeeOnDevice";
    public static final String GET_PRESENCE_EMPLOYEE_EVALUATION = "getEvaluationPresenceOnDevice";
    public static final String POST_LOG_SEEN_SCHEDULES = "updateScheduleLastSeenByEmployee";
    public static final String GET_ACTIVE_SCHEDULE = "getEmployeeActiveScheduleByDate";
    /**
     * GET_MANAGERS and GET_MANAGERS_FOR_JOB hold different values. Every value in this class is
     * distinct, and a new one should stay distinct, since two equal strings could not be told
     * apart once passed on.
     */
    public static final String GET_MANAGERS = "listManagers";
    public static final String GET_COMMITMENT_DATA = "getEmployeeCommitmentContent";
    public static final String POST_COMMITMENT_SIGNING = "saveCommitmentSigning";
    public static final String GET_COMMITMENTS = "getEmployeeCommitmentsDetails";
    public static final String GET_EMPLOYEES_FOR_SHIFT_EXCHANGE = "getEmployeesForWorkShiftExchange";
    public static final String POST_APPLY_FOR_SHIFT_EXCHANGE = "applyForShiftExchange";
    public static final String POST_APPLY_FOR_WORKSHIFT = "applyForWorkShift";
    public static final String GET_AVAILABILITIES = "listAvailabilities";
    public static final String POST_AVAILABILITIES_PERIODIC = "saveAvailabilitiesPeriodic";
    public static final String POST_AVAILABILITIES_EVENT = "saveAvailabilitiesEvent";
    public static final String POST_EMAIL_UPDATE = "saveEmail";
    public static final String POST_PWD_UPDATE = "savePassword";
    /**
     * GET_PWD_REQUIREMENTS holds getPwdExpiration; callers depend on the value, not on the wording
     * of the name.
     */
    public static final String GET_PWD_REQUIREMENTS = "getPwdExpiration";
    public static final String POST_VACATION_REQUEST = "sendVacationRequest";
    public static final String POST_TIMED_VACATION_REQUEST = "sendTimedVacationRequest";
    public static final String GET_VACATION_STATUS = "getVacationStatus";
    /**
     * Manager decisions come in pairs with separate values, approval then rejection, as here and
     * for shift exchanges, custom banks and work shifts below.
     */
    public static final String POST_MANAGER_VACATION_APPROVAL = "acceptVacationRequest";
    public static final String POST_MANAGER_VACATION_REJECTION = "refuseVacationRequest";
    public static final String POST_MANAGER_DISPO_REACTION = "reactOnDispoRequest";
    public static final String GET_CONTACT_INFO = "getContactInformation";
    public static final String GET_INFO_TIMESHEET_CREATION = "getInfoForAutoTimesheet";
    public static final String POST_SHIFT_EXCHANGE_REQUEST = "saveShiftExchangeRequest";
    public static final String POST_MANAGER_SHIFT_EXCHANGE_APPROVAL = "approveShiftExchange";
    public static final String POST_MANAGER_SHIFT_EXCHANGE_REJECTION = "refuseShiftExchange";
    public static final String GET_MANAGERS_FOR_JOB = "listManagersForJob";
    public static final String POST_TIMEBANK_REQUEST = "sendBankTypeRequest";
    public static final String POST_MANAGER_CUSTOM_BANK_APPROVAL = "acceptBankTypeRequest";
    public static final String POST_MANAGER_CUSTOM_BANK_REJECTION = "refuseBankTypeRequest";
    public static final String GET_CUSTOM_TIMEBANK_STATUS= "getCustomTimebankReqStatus";
    public static final String POST_MANAGER_WORKSHIFT_APPROVAL = "acceptAnApplicationToAWorkShiftRequest";
    public static final String POST_MANAGER_WORKSHIFT_REJECTION = "refuseAnApplicationToAWorkShiftRequest";
    public static final String GET_PAY_STUBS = "getListPayStub";
    /**
     * GET_PAY_STUB_DETAILS and GET_PAY_STUB_CONTENT differ only by the Content suffix in their
     * values, so check which one a caller needs before swapping them.
     */
    public static final String GET_PAY_STUB_DETAILS = "getPayStubPDF";
    public static final String GET_PAY_STUB_CONTENT = "getPayStubPDFContent";
    public static final String GET_DOCUMENTS = "getEmployeeDocumentList";
    public static final String GET_DOCUMENT_DATA = "getEmployeeDocumentContent";
    public static final String POST_CONSENT= "saveConsent";
    public static final String GET_CONSENT = "getConsent";
    public static final String POST_EXPENSES = "saveExpenses";
    public static final String GET_EXPENSES = "getExpenses";
    public static final String GET_EXPENSES_FILES = "getExpenseFiles";
    public static final String GET_TIMEBANK ="getTimebank";
    /**
     * Like every constant here it is a compile-time constant, so it can also serve as a case label
     * in a switch over action strings.
     */
    public static final String GET_CALENDRAR_LINK = "getUrlForCalendar";

}
