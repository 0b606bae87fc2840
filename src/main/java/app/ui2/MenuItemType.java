/*
 * Enumerates the navigation menu's item kinds, each pairing a drawable resource id for its icon
 * with a string resource id for its title, which MenuEntry reads back through getIconDrawableId
 * and getTitleId.
 */
package app.ui2;

import net.lanmenex.R;

public enum MenuItemType {

    PunchElement(R.drawable.icon_punch_clock, R.string.menuItemClocking),
    TeamScheduleElement(R.drawable.icon_team_schedule, R.string.menuTeamSchedule),
    PersScheduleElement(R.drawable.icon_employee_schedule, R.string.menuMySchedule),
    MessageElement(R.drawable.icon_message, R.string.menuItemMessages),
    TimesheetElement(R.drawable.icon_timesheet, R.string.menuTimesheets),
    AvailabilityElement(R.drawable.icon_availability, R.string.menuAvailability),
    DayOffElement(R.drawable.icon_days_off, R.string.menuDayOff),
    VacationElement(R.drawable.icon_vacation, R.string.menuVacation),
    TimebankElement(R.drawable.icon_timebank, R.string.menuTimebank),
    EmailElement(R.drawable.icon_mail, R.string.menuEmailUpdate),
    PasswordElement(R.drawable.icon_security, R.string.menuPasswordUpdate),
    TimebankSummaryElement(R.drawable.ic_date_range_white_24dp, R.string.menuItemTimebankSummary),
    DocumentsElement(R.drawable.icon_documents, R.string.menuItemDocuments),
    PaystubElement(R.drawable.icon_paystubs, R.string.menuItemPaystubs),
    /**
     * Uses the same documents icon as DocumentsElement but has its own title string, so the two
     * entries differ only by their text.
     */
    CommitmentsElement(R.drawable.icon_documents, R.string.menuItemDocuments2),
    ExpensesElement(R.drawable.icon_disposable_hand_towels, R.string.menuExpenses);

    /**
     * Set once in the constructor and never changed afterwards; both values are generated R
     * resource ids.
     */
    private int iconDrawableId;
    private int titleId;

    MenuItemType(int iconDrawableId, int titleId) {
        this.iconDrawableId = iconDrawableId;
        this.titleId = titleId;
    }

    public int getIconDrawableId() {
        return this.iconDrawableId;
    }

    public int getTitleId() {
        return titleId;
    }
}
