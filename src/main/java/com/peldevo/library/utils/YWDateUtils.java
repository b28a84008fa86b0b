/*
 * Converts between Date values, day offsets and fixed-pattern strings, with every pattern bound to
 * Locale.US so month names come out in English. Each instance keeps the moment it was built,
 * initDate, as day zero: getValueAsStr and getValueAsDate add position times 24 hours to it, and
 * getMarkerFromDate maps a yyyy-MM-dd string back to such a position. Most day arithmetic first
 * sets both sides to local midnight through Calendar, then rounds the millisecond gap to whole
 * days. Most parsing helpers catch ParseException, print the stack trace and return null, or 0 for
 * day counts, so callers must check results. The UTC helpers use a UTC GregorianCalendar instead
 * of the default zone.
 */
package com.peldevo.library.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class YWDateUtils {

    /**
     * 86,400,000 ms; every offset here treats a day as exactly this long, so position 3 adds
     * 259,200,000 ms whatever daylight saving does.
     */
    static final private long msInADay = 24 * 60 * 60 * 1000;

    /**
     * The formatters are shared instance state reused by every method; all use the JVM default
     * time zone except dfUTCDate, which the constructor switches to UTC.
     */
    private SimpleDateFormat dfTSDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private SimpleDateFormat dfHHMMDate = new SimpleDateFormat("HH:mm", Locale.US);
    private SimpleDateFormat dfHHMMSSDate = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private SimpleDateFormat dfFullDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private SimpleDateFormat dfUTCDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private SimpleDateFormat dfMonthDay = new SimpleDateFormat("MMMM dd", Locale.US);
    private SimpleDateFormat dfDay = new SimpleDateFormat("dd", Locale.US);
    private SimpleDateFormat dfAbrMonth = new SimpleDateFormat("MMM", Locale.US);
    private SimpleDateFormat dfLongMonth = new SimpleDateFormat("MMMM", Locale.US);

    /**
     * Day zero for positions, captured with its time of day when the object is built, so derived
     * dates keep that clock time.
     */
    private Date initDate = new Date();

    /**
     * Optional overrides: a date stored under a position replaces the computed initDate offset,
     * but only in getValueAsStr.
     */
    protected HashMap<Integer, Date> dateHash = new HashMap<>();

    public YWDateUtils(){
        dfUTCDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public String getValueAsStr(int position, int template, boolean usingUniqueDayList){

        String value = "";
        // A date stored for this position takes precedence over the derived one; either way the
        // result is a yyyy-MM-dd string in the default zone.
        if(dateHash.containsKey(new Integer(position))) {

            value += dfFullDate.format(dateHash.get(new Integer(position)));

        } else {
            // msInADay is long, so the product is computed in long arithmetic; position -1 gives
            // the day before initDate.
            long advancement = msInADay * position;

            long timeResult = initDate.getTime() + advancement;
            Date advancementDate = new Date(timeResult);

            value += dfFullDate.format(advancementDate);
        }

        return value;
    }

    /**
     * Same offset rule as getValueAsStr but without the dateHash lookup, returning the Date with
     * initDate's time of day.
     */
    public Date getValueAsDate(int position){

        long advancement = msInADay * position;

        long timeResult = initDate.getTime() + advancement;
        Date advancementDate = new Date(timeResult);

        return advancementDate;
    }

    /**
     * Reformats a yyyy-MM-dd string as the full English month name plus a two-digit day; returns
     * null when parsing fails.
     */
    public String getMonthNameDay(String dateString){

        Date newSelectedDate = null;
        try {
            newSelectedDate = dfFullDate.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(newSelectedDate == null) return null;
        return dfMonthDay.format(newSelectedDate);
    }

    public String getDateStr(Date advancementDate){

        return dfFullDate.format(advancementDate);
    }

    public String getTSStr(Date advancementDate){
        return dfTSDate.format(advancementDate);
    }

    public String getAbrMonthNameStr(Date advancementDate){
        return dfAbrMonth.format(advancementDate);
    }

    public String getLongMonthNameStr(Date advancementDate){
        return dfLongMonth.format(advancementDate);
    }

    public String getDayStr(Date advancementDate){
        return dfDay.format(advancementDate);
    }

    /**
     * Reads the day of month, 1 to 31, in the default time zone.
     */
    public int getDay(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The days are added in the default time zone, where getDay reads the day.
     */
    public int getNthDateDay(Date displayDate, long n){

        Calendar cal = Calendar.getInstance();
        cal.setTime(displayDate);
        // Calendar.add rolls across month and year ends, so adding 3 days to the 30th of a 31-day
        // month gives day 2; n is cast to int first.
        cal.add(Calendar.DAY_OF_MONTH, (int) n);
        Date newDisplayDate = cal.getTime();

        return getDay(newDisplayDate);
    }
    /* Get today's date, plus n days */
    public Date getNthDayDateFromToday(long n){

        Date today = new Date();
        long advancement = msInADay * n;
        // Starts from the current day's midnight in UTC, not local midnight, then adds n whole
        // 24-hour days; n = 2 adds 172,800,000 ms.
        long timeResult = getDateUTCMiliSecsSinceEpoch(today) + advancement;
        return new Date(timeResult);
    }

    /**
     * Unlike getNthDayDateFromToday, this adds calendar days in the default zone and keeps the
     * current time of day before formatting.
     */
    public String getNthDayDateFromTodayAsStr(long n){
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.DAY_OF_MONTH, (int) n);
        Date advancementDate = cal.getTime();
        return dfFullDate.format(advancementDate);
    }

    public String getNthDateMonthName(Date displayDate, long n){
        Calendar cal = Calendar.getInstance();
        cal.setTime(displayDate);
        cal.add(Calendar.DAY_OF_MONTH, (int) n);
        Date advancementDate = cal.getTime();
        return getAbrMonthNameStr(advancementDate);
    }

    public String getNthDateMonthNameFull(Date displayDate, long n){
        Calendar cal = Calendar.getInstance();
        cal.setTime(displayDate);
        cal.add(Calendar.DAY_OF_MONTH, (int) n);
        Date advancementDate = cal.getTime();
        return getLongMonthNameStr(advancementDate);
    }

    /**
     * Returns the length of the month that displayDate plus n days lands in, for example 28 or 29
     * for February depending on the year.
     */
    public int getNthDateDaysInMonth(Date displayDate, long n){

        Calendar cal = Calendar.getInstance();
        cal.setTime(displayDate);
        cal.add(Calendar.DAY_OF_MONTH, (int) n);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }


    // Returns the start of the given date's day, in milliseconds
    public long getMsFromDate(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR 0 together with AM_PM 0 means hour zero before noon, that is local midnight;
        // setting HOUR alone would leave an afternoon date at noon.
        cal.set(Calendar.HOUR,0);
        cal.set(Calendar.AM_PM,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        return cal.getTimeInMillis();
    }

    // Number of days from initDate to the given date string
    public int getMarkerFromDate(String date){

        Calendar cal = Calendar.getInstance();
        cal.setTime(initDate);
        cal.set(Calendar.HOUR,0);
        cal.set(Calendar.AM_PM,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);

        // Stays 0 when the string cannot be parsed, which looks the same as a date on initDate's
        // own day.
        long diff = 0;
        try{
            Calendar now = Calendar.getInstance();
            now.setTime(dfFullDate.parse(date));

            now.set(Calendar.HOUR,0);
            now.set(Calendar.AM_PM,0);
            now.set(Calendar.MINUTE,0);
            now.set(Calendar.SECOND,0);
            now.set(Calendar.MILLISECOND,0);

            // The difference is positive when the string's day falls after initDate's day and
            // negative when it falls before.
            long nowms = now.getTimeInMillis();
            long startms = cal.getTimeInMillis();
            // Rounded to the nearest whole day, so a day shortened or lengthened by daylight
            // saving, such as 23 h or 25 h, still counts as 1 day.
            diff = Math.round((nowms - startms) / (double) msInADay);
        }
        catch(ParseException pe) {
            pe.printStackTrace();
        }
        return (int)diff;
    }

    /**
     * Magnitude of getDiffInDays, so the order of the arguments does not matter.
     */
    public long getDiffInDaysAbs(Date first, Date last){
        return Math.abs(getDiffInDays(first, last));
    }

    public long getDiffInDaysAbs(String firstDate, String lastDate){
        Date origDate, nowDate;
        try{
            origDate = dfFullDate.parse(firstDate);
            nowDate = dfFullDate.parse(lastDate);
        }
        catch (Exception e){
            // A parse failure of either string is logged and yields 0, the same as two equal
            // dates.
            YWLog.e(this.toString(), "Date parsing error.");
            return 0;
        }
        // dfFullDate parses to local midnight, so no time fields need clearing here; rounding
        // absorbs a 23 or 25 hour span.
        return Math.abs(Math.round((origDate.getTime() - nowDate.getTime()) / (double) msInADay));
    }


    /**
     * Whole local days from last to first: the result is positive when first falls on a later day,
     * so first one day after last gives 1.
     */
    public int getDiffInDays(Date first, Date last){

        Calendar cal_f = Calendar.getInstance();
        cal_f.setTime(first);
        cal_f.set(Calendar.HOUR,0);
        cal_f.set(Calendar.AM_PM,0);
        cal_f.set(Calendar.MINUTE,0);
        cal_f.set(Calendar.SECOND,0);
        cal_f.set(Calendar.MILLISECOND,0);

        Calendar cal_l = Calendar.getInstance();
        cal_l.setTime(last);
        cal_l.set(Calendar.HOUR,0);
        cal_l.set(Calendar.AM_PM,0);
        cal_l.set(Calendar.MINUTE,0);
        cal_l.set(Calendar.SECOND,0);
        cal_l.set(Calendar.MILLISECOND,0);

        long origms = cal_f.getTimeInMillis();
        long todayms = cal_l.getTimeInMillis();
        // Both calendars sit at local midnight, so only daylight saving can move the gap off a
        // multiple of 86,400,000; rounding removes that.
        long diff = Math.round((origms - todayms) / (double) msInADay);
        return (int)diff;
    }

    /**
     * Returns the previous yyyy-MM-dd by stepping 24 hours back from local midnight; null if
     * dateStr does not parse.
     */
    public String getDayBeforeStr(String dateStr){
        String result = null;
        try{
            Calendar cal = Calendar.getInstance();
            cal.setTime(dfFullDate.parse(dateStr));
            cal.set(Calendar.HOUR,0);
            cal.set(Calendar.AM_PM,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);
            long ms = cal.getTimeInMillis();
            result = dfFullDate.format(new Date(ms - msInADay));
        }
        catch(ParseException pe) { pe.printStackTrace(); }

        return result;
    }

    /**
     * Counterpart of getDayBeforeStr, stepping 24 hours forward from local midnight; null on a
     * parse failure.
     */
    public String getDayAfterStr(String dateStr){

        String result = null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dfFullDate.parse(dateStr));
            cal.set(Calendar.HOUR,0);
            cal.set(Calendar.AM_PM,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);
            long ms = cal.getTimeInMillis();
            result = dfFullDate.format(new Date(ms + msInADay));
        }
        catch(ParseException pe) { pe.printStackTrace(); }
        return result;
    }

    /**
     * Local-midnight Date for a yyyy-MM-dd string, or null when it does not parse.
     */
    public Date parseDate(String dateStr){

        Date thisDate = null;
        try {
            thisDate = dfFullDate.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return thisDate;
    }

    /**
     * Reads the same pattern as UTC midnight, so the instant differs from parseDate's by the
     * default zone's offset.
     */
    public Date parseUTCDate(String dateStr){

        Date thisDate = null;
        try {
            thisDate = dfUTCDate.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return thisDate;
    }

    /**
     * Reads yyyy-MM-dd HH:mm:ss in the default zone; null on failure.
     */
    public Date parseTS(String tsStr){
        Date thisDate = null;
        try {
            thisDate = dfTSDate.parse(tsStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return thisDate;
    }

    /**
     * Seconds since the epoch at midnight of the date's UTC day, cast to int, which holds values
     * up to 2,147,483,647.
     */
    public int getDateUTCSecsSinceEpoch(Date date){
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC")); // What is "now" in UTC?
        gc.setTime(date); // What is "YOUR DATE" in UTC?

        gc.set(Calendar.HOUR,0);
        gc.set(Calendar.AM_PM,0);
        gc.set(Calendar.MINUTE,0);
        gc.set(Calendar.SECOND,0);
        gc.set(Calendar.MILLISECOND,0);

        long secsSinceEpoch = (gc.getTimeInMillis() / 1000);
        return (int) secsSinceEpoch;
    }

    /**
     * Millisecond form of getDateUTCSecsSinceEpoch without the int cast; getNthDayDateFromToday
     * builds on it.
     */
    public long getDateUTCMiliSecsSinceEpoch(Date date){
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC")); // What is "now" in UTC?
        gc.setTime(date); // What is "YOUR DATE" in UTC?

        gc.set(Calendar.HOUR,0);
        gc.set(Calendar.AM_PM,0);
        gc.set(Calendar.MINUTE,0);
        gc.set(Calendar.SECOND,0);
        gc.set(Calendar.MILLISECOND,0);

        return gc.getTimeInMillis();
    }

    /**
     * Keeps the time of day; the calendar's zone does not change getTimeInMillis, which is the
     * instant of date itself, truncated to whole seconds.
     */
    public int getTSUTCSecsSinceEpoch(Date date){
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC")); // What is "now" in UTC?
        gc.setTime(date); // What is "YOUR DATE" in UTC?
        long secsSinceEpoch = (gc.getTimeInMillis() / 1000);
        return (int) secsSinceEpoch;
    }
    public String getDateNowStr(){
        return dfFullDate.format(new Date());
    }

    public String getTSNowStr(){
        return dfTSDate.format(new Date());
    }

    /**
     * 24-hour clock with seconds, in the default zone; getTimeAbbrStr drops the seconds.
     */
    public String getTime(Date date){

        return dfHHMMSSDate.format(date);
    }

    public String getTimeAbbrStr(Date date){

        return dfHHMMDate.format(date);
    }

    /**
     * Equal dates are not after each other, so a tie returns second here and first in
     * getEarlierDate; a null first argument throws NullPointerException.
     */
    public Date getLaterDate(Date first, Date second){
        if(first.after(second))
            return first;
        return second;
    }

    public Date getEarlierDate(Date first, Date second){
        if(first.after(second))
            return second;
        return first;
    }

    /**
     * Returns Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, not the day of month.
     */
    public int getCalendarDayFromDate(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_WEEK);
    }
}
