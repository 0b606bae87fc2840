package net.lanmenex;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.lanmenex.common.bean.MobilePunchHistory;
import net.lanmenex.common.util.Utils;

/**
 * Picks today's current or upcoming open shift and the latest past open shift. pastShift is a
 * field that is not cleared between calls, so an earlier pick stays until a better candidate
 * replaces it.
 */
public class OpenShiftChooser {
    private final String           logTag = this.getClass().getName();
    private WeakReference<MobilePunchHistory> upcomingShift = null;
    private WeakReference<MobilePunchHistory> pastShift    = null;
    /**
     * 9 h = 32,400,000 ms. windowMillis/9 gives the 1 h (3,600,000 ms) look-ahead for shifts that
     * have not started yet.
     */
    private final int windowMillis = 9 * 3600 * 1000;



    /**
     * Utility class to ease the passage of multiple values
     */
    static class ShiftSelection {
        /**
         * Either field may stay null when no candidate qualifies.
         */
        private MobilePunchHistory currentShift = null;
        private MobilePunchHistory pastShift = null;

        /***********************************************************************************************
         * Getters/Setters
         **********************************************************************************************/
        public MobilePunchHistory getCurrentShift() {
            return currentShift;
        }
        public MobilePunchHistory getPastShift() {
            return pastShift;
        }
        public void setCurrentShift(MobilePunchHistory currentShift) {
            this.currentShift = currentShift;
        }
        public void setPastShift(MobilePunchHistory pastShift) {
            this.pastShift = pastShift;
        }
    }

    /**
     * Select for the current day :
     * - the current or next upcoming shift
     * - the last past shift
     * <p>
     * One of these shifts may not exist, and could be NULL.
     *
     * @param allPunchHistories all punch history entries
     * @param allScheduleIds    entries ID that cannot be used to set the current and past shift.
     *                          Basically, ID of entries that have already been selected
     *                          (in an earlier or later time)
     * @param selection         DTO used to store the result values
     */
    public void selectShifts(List<MobilePunchHistory> allPunchHistories, List<Integer> allScheduleIds, ShiftSelection selection) {

        // On a null list the selection is left untouched and keeps its previous values.
        if (allPunchHistories == null) return;

        // build the contexts
        List<MobilePunchHistory> punchHistoriesBelongingToCurrentDay = new ArrayList<>();

        Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        Calendar midnightCalendar = Calendar.getInstance(TimeZone.getDefault());
        // This is the start of tomorrow in the default zone. For example, at 15:20 on the 4th it
        // becomes 00:00:00.000 on the 5th.
        midnightCalendar.add(Calendar.DATE, 1);
        midnightCalendar.set(Calendar.HOUR_OF_DAY, 0);
        midnightCalendar.set(Calendar.MINUTE, 0);
        midnightCalendar.set(Calendar.SECOND, 0);
        midnightCalendar.set(Calendar.MILLISECOND, 0);

        Log.d(logTag, "today    calendar" + currentCalendar.getTime());
        Log.d(logTag, "midnight calendar" + midnightCalendar.getTime());

        // build a list of shifts that were supposed to end today or
        // had their scheduled shift started since some time now
        for (MobilePunchHistory currentMobilePunchHistory : allPunchHistories) {
            // Entries whose schedule id is already used elsewhere are never candidates.
            if (allScheduleIds != null && allScheduleIds.contains(currentMobilePunchHistory.getScheduleId())) continue;
            if (currentMobilePunchHistory.getEndDate() != null) continue; // ending date exists => punch is closed
            // An unplanned punch is kept only when started and not closed, whatever its day.
            if (currentMobilePunchHistory.getScheduleStartDate() == null && currentMobilePunchHistory.getScheduleEndDate() == null) {
                // unique punch
                if (currentMobilePunchHistory.getStartDate() != null && currentMobilePunchHistory.getEndDate() == null) {
                    // punch without planning, not closed, taken whatever its day
                    Utils.sameDates(currentCalendar, currentMobilePunchHistory.getStartDate());
                    punchHistoriesBelongingToCurrentDay.add(currentMobilePunchHistory);
                }
            } else {
                // An entry with only one schedule date set is dropped here.
                if(currentMobilePunchHistory.getScheduleStartDate() != null && currentMobilePunchHistory.getScheduleEndDate() != null) {
                    // it is not a unique punch for now
                    Date shiftEnd = currentMobilePunchHistory.getScheduleEndDate();
                    Date shiftStart = currentMobilePunchHistory.getScheduleStartDate();
                    if (Utils.sameDates(currentCalendar, shiftEnd)) {
                        // punch terminates today, take it
                        punchHistoriesBelongingToCurrentDay.add(currentMobilePunchHistory);
                    } else if (Utils.sameDates(currentCalendar, shiftStart)) {
                        // punch starts today
                        punchHistoriesBelongingToCurrentDay.add(currentMobilePunchHistory);
                    } else if (shiftEnd.getTime() - midnightCalendar.getTimeInMillis() > 0 && shiftEnd.getTime() - midnightCalendar.getTimeInMillis() <= 3600000) {
                        // shift ends within the first hour after the coming midnight
                        punchHistoriesBelongingToCurrentDay.add(currentMobilePunchHistory);
                    }
                }
            }
        }

        // iterate the shifts that were supposed to end today and
        // determine the upcoming and past one
        MobilePunchHistory upcomingPunch = null;
        for (MobilePunchHistory currentMobilePunchHistory : punchHistoriesBelongingToCurrentDay) {
            try {
                // First we verify that the candidate is a past shift
                boolean isPast = currentMobilePunchHistory.getScheduleStartDate() != null || currentMobilePunchHistory.getScheduleEndDate() != null ? currentMobilePunchHistory.getScheduleEndDate().before(currentCalendar.getTime()) : false;
                if(isPast) {
                    Date compDate = currentMobilePunchHistory.getScheduleEndDate();
                    if (currentMobilePunchHistory.getStartDate() != null && currentMobilePunchHistory.getEndDate() == null) { // it consists really a past shift
                        // we check if the past shift is on the same day as the selected/current day, to be able to add it
                        boolean matchEndDayCurrentDay = Utils.sameDates(currentCalendar, compDate);
                        boolean matchStartDayCurrentDay = Utils.sameDates(currentCalendar, currentMobilePunchHistory.getScheduleStartDate());

                        // Both schedule start and end must fall today, so a shift crossing
                        // midnight is never chosen as past.
                        if (matchEndDayCurrentDay && matchStartDayCurrentDay) {
                            // this is quite a past shift, we may select it for now as the past shift (currently the most probable shift)
                            if (pastShift == null || pastShift.get() == null) {
                                // a previous shift did not already exist
                                // we add the shift, independently whether it corresponds to a unique entry or not
                                pastShift = new WeakReference<>(currentMobilePunchHistory);
                            }
                            // we have now to compare the past shift stored above, with this new previous shift
                            else {
                                // both shifts have been started
                                if( ((pastShift.get().getStartDate() != null) && (currentMobilePunchHistory.getStartDate() != null))){
                                    // this current shift ends later than the stored one
                                    if (pastShift.get().getScheduleEndDate().getTime() - currentMobilePunchHistory.getScheduleEndDate().getTime() < 0) {
                                        pastShift = new WeakReference<>(currentMobilePunchHistory);
                                    }
                                }
                                // only the stored shift has been started, keep it
                                else if(((pastShift.get().getStartDate() != null) && (currentMobilePunchHistory.getStartDate() == null))){
                                    // do nothing
                                }
                                // only this current shift has been started, select it
                                else if(((pastShift.get().getStartDate() == null) && (currentMobilePunchHistory.getStartDate() != null ))){
                                    pastShift = new WeakReference<>(currentMobilePunchHistory);
                                }
                                else {
                                    // select the shift with the latest end date
                                    if (pastShift.get().getScheduleEndDate().getTime() - currentMobilePunchHistory.getScheduleEndDate().getTime() < 0) {
                                        pastShift = new WeakReference<>(currentMobilePunchHistory);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // here we define that the "upcomingPunch" is entered today but not ended yet
                    boolean entersToday = false;
                    Date refDate = null;
                    // Scheduled entries that reach this point have both dates (see the filter
                    // above), so refDate is the schedule start.
                    if(currentMobilePunchHistory.getScheduleStartDate() != null || currentMobilePunchHistory.getScheduleEndDate() != null) {
                        refDate = currentMobilePunchHistory.getScheduleStartDate();
                        entersToday = true;
                    }
                    else if ((currentMobilePunchHistory.getStartDate() != null) && (currentMobilePunchHistory.getEndDate() == null)
                            && (Utils.sameDates(currentCalendar, currentMobilePunchHistory.getStartDate()))
                            && (currentMobilePunchHistory.getStartDate().before(currentCalendar.getTime()))) {
                        // we have a punch that has started today but not yet ended.
                        entersToday = true;
                        refDate = currentMobilePunchHistory.getStartDate();
                    }
                    if (entersToday) {
                        // time difference between the current date and the reference date (can be positive or negative)
                        long diffBtwStartDateAndNow = currentCalendar.getTimeInMillis() - refDate.getTime();
                        if(upcomingPunch == null ){
                            if(diffBtwStartDateAndNow < 0){ // shift starts after the current date
                                // accepted if it starts within one hour
                                if(Math.abs(diffBtwStartDateAndNow) <= windowMillis/9){
                                    upcomingPunch = currentMobilePunchHistory;
                                }
                            }
                            else { // shift started before the current date
                                // accepted if it started at most 9h ago
                                if(diffBtwStartDateAndNow <= windowMillis){
                                    upcomingPunch = currentMobilePunchHistory;
                                }
                            }
                        }
                        // started at most 9h ago and earlier than the shift selected so far
                        else if( diffBtwStartDateAndNow <= windowMillis && (upcomingPunch.getScheduleStartDate() == null ? upcomingPunch.getStartDate() : upcomingPunch.getScheduleStartDate()).after(currentMobilePunchHistory.getScheduleStartDate() == null ? currentMobilePunchHistory.getStartDate() : currentMobilePunchHistory.getScheduleStartDate())){
                            upcomingPunch = currentMobilePunchHistory;
                        }
                    }
                }
            }catch(NullPointerException np){
                // incomplete shift dates, the shift is skipped
                Log.e(logTag, "Null pointer occured for shift "+ currentMobilePunchHistory.getScheduleId() + " while verifying if it is an recent or upcoming shift" + np);
            }
        }

        // at this stage either : possible selection of upcoming exists, or last past exists, or both, or neither
        if (upcomingPunch == null) upcomingShift = null;
        else upcomingShift = new WeakReference<>(upcomingPunch);
        Log.d(logTag, "contains past shift " + ((pastShift == null || pastShift.get() == null )? "false" : "true"));
        Log.d(logTag, "contains current or upcoming shift " + (( upcomingShift == null || upcomingShift.get() == null)? "false" : "true"));

        // The selection receives null when no shift was picked.
        selection.setCurrentShift(upcomingShift == null ? null : upcomingShift.get());
        selection.setPastShift(pastShift == null ? null : pastShift.get());
    }

}
