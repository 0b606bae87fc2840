package app.chat;

/**
 * Kinds of push message. NotificationService matches the data field "dataType" against these
 * names with valueOf, so the constant names are the values the server sends.
 */
public enum MessageType {
    /** a chat message (data holds twi_message_type) */
    CHAT_MESSAGE,
    /** general message: the fallback for an empty or unknown type */
    EMPREZ_MESSAGE_GEN,
    /** personal notification, shown with a big text style */
    PERSONAL_NOTIFICATION,
    /** notification whose body lists every data entry */
    FULL_DATA_NOTIFICATION,
    /** the schedule changed: opens the schedule and refreshes the reminders */
    SCHEDULE_NOTIFICATION,
    /** a memo: opens the memo box */
    EMPREZ_MEMO_NOTIFICATION,
    /** a new memo: opens the memo box */
    NEW_MEMO_NOTIFICATION,
    /** a work shift offer: opens the memo box */
    WORKSHIFT_NOTIFICATION,
    /** a document is available: opens the documents */
    DOCUMENT_AVAILABILITY_NOTIFICATION,
    /** a document waits for a signature: opens the commitments */
    DOCUMENT_TO_SIGN_NOTIFICATION
}
