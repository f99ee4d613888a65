package com.renvivel.common.utility;

import android.text.format.DateUtils;
import android.util.Pair;

import com.renvivel.common.PfCommons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilities for processing date and time.
 */
public final class DateTimeUtils {

    public final static String DATE_PATTERN_BIRTHDAY = "yyyy-MM-dd";
    public final static String DATE_PATTERN_FB_BIRTHDAY = "MM/dd/yyyy";
    /**
     * The quoted 'Z' matches a literal letter and is not a time zone. Parse with isParseGMT set to
     * true so the text is read as UTC.
     */
    public final static String DATE_PATTERN_LIVE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * The two spaces on each side of the dash appear in the formatted output.
     */
    public final static String DATE_PATTERN_LIVE_REMIND = "MM/dd  -  HH:mm";
    public final static String DATE_PATTERN_DAY = "yyyyMMdd";
    public final static String DATE_PATTERN_DEBUG = "yyyy/MM/dd HH:mm:ss";
    public final static String DATE_PATTERN_EVENT = "yyyyMMdd";

    /**
     * These are long so that products such as days * MILLISECONDS_DAY are computed in long
     * arithmetic.
     */
    public final static long MILLISECONDS_MIN = 60000; // 60 * 1000
    public final static long MILLISECONDS_HOUR = 3600000; // 60 * 60 * 1000
    public final static long MILLISECONDS_DAY = 86400000; // 24 * 60 * 60 * 1000
    public final static long MILLISECONDS_WEEK = 604800000; // 7 * 24 * 60 * 60 * 1000

    private DateTimeUtils() {
        // Not to be instantiated.
    }

    /**
     * Converts a date String of original form to the form in terms of another pattern.
     *
     * @param dateString  the original date string.
     * @param srcPattern  the original pattern.
     * @param dstPattern the destination pattern.
     * @return a date string in terms of given pattern, or {@code null} if there's an error when converting.
     */
    public static String convertDateString(String dateString, String srcPattern, String dstPattern) {
        // Locale.US keeps digits and month names independent of the device locale. Both parsing
        // and formatting use the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(srcPattern, Locale.US);
        String result = null;
        try {
            // A null or unparsable input throws and is caught, so the method returns null. The
            // parser is lenient by default, so "2020-13-01" rolls into the next year.
            Date date = simpleDateFormat.parse(dateString);
            simpleDateFormat = new SimpleDateFormat(dstPattern, Locale.US);
            result = simpleDateFormat.format(date);
        } catch (Exception e) {
            Log.e("DateTimeUtils", "convertDateString", e);
        }
        return result;
    }

    /**
     * Parse a {@link Date} from a String with the given format in the default timezone.
     *
     * @param dateString the string to be parsed.
     * @param formatStr  the pattern used to parse the String.
     * @return the parsed {@link Date} value, or {@code null} if the input was illegal.
     */
    public static Date parseDate(String dateString, String formatStr) {
        return parseDate(dateString, formatStr, false);
    }

    /**
     * Parse a {@link Date} from a String with each of the listed formats
     * until one of them matches.
     * Set GMT as timezone if you have a String in GMT represents pattern.
     *
     * @param dateString  the string to be parsed.
     * @param isParseGMT  true if set GMT as the timezone of parsed date, false otherwise.
     * @param patterns the patterns used to parse the String.
     * @return the parsed {@link Date} value, or {@code null} if the user-supplied input was illegal.
     */
    public static Date parseDate(String dateString, boolean isParseGMT, String... patterns) {
        // The first pattern that parses wins, so list the stricter patterns first. Each failed
        // attempt logs an error, and an empty pattern list returns null.
        for (String src : patterns) {
            Date date = parseDate(dateString, src, isParseGMT);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Parse a {@link Date} from a String with the given format.
     * Set GMT as timezone if you have a String in GMT represents pattern.
     *
     * @param dateString  the string to be parsed.
     * @param formatStr   the pattern used to parse the String.
     * @param isParseGMT  true if set GMT as the timezone of parsed date, false otherwise.
     * @return the parsed {@link Date} value, or {@code null} if the user-supplied input was illegal.
     */
    public static Date parseDate(String dateString, String formatStr, boolean isParseGMT) {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr, Locale.US);
        if (isParseGMT) {
            // Use this for strings written in UTC whose pattern carries no zone, such as
            // DATE_PATTERN_LIVE.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (Exception e) {
            Log.e("DateTimeUtils", "parseDate", e);
        }
        return date;
    }

    /**
     * Format a {@link Date} according to the given format.
     *
     * @param date      the date to be formatted into a date string.
     * @param formatStr the pattern which the date string will be formatted with.
     * @return the formatted date string.
     */
    public static String formatDate(Date date, String formatStr) {
        DateFormat dateFormat = new SimpleDateFormat(formatStr, Locale.US);
        return dateFormat.format(date);
    }

    /**
     * Formats the date part of a date in the long style.
     */
    public static String formatDateLong(Date date) {
        // Unlike the pattern-based methods, these style formatters use the default locale.
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    /**
     * Formats the date part of a date in the medium style.
     */
    public static String formatDateMedium(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Formats the date part of a date in the short style.
     */
    public static String formatDateShort(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Formats the time part of a date in the long style.
     */
    public static String formatTimeLong(Date date) {
        return DateFormat.getTimeInstance(DateFormat.LONG).format(date);
    }

    /**
     * Formats the time part of a date in the medium style.
     */
    public static String formatTimeMedium(Date date) {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Formats the time part of a date in the short style.
     */
    public static String formatTimeShort(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Formats the date with {@link #DATE_PATTERN_DEBUG}.
     */
    public static String format(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_DEBUG, Locale.US);
        return sdf.format(date);
    }

    /**
     * Format the given date (timestamp) with abbreviated month and without year.
     */
    public static String formatDateAbbrevNoYear(Date date) {
        // Depends on PfCommons having an application context. Output follows the device locale.
        return DateUtils.formatDateTime(PfCommons.getApplicationContext(), date.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * @deprecated Use {@link #format(Date)} instead.
     */
    @Deprecated
    public static String formatDebugDate(Date date) {
        return format(date);
    }

    public static boolean isToday(Date date) {
        // Compares calendar days in the default time zone. A null date throws.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String today = format.format(new Date());
        String dateString = format.format(date);
        return today.equals(dateString);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        boolean sameDay = false;

        // Returns false if either date is null.
        if (null != date1 && null != date2) {
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTime(date1);
            calendar2.setTime(date2);

            int year1 = calendar1.get(Calendar.YEAR);
            int year2 = calendar2.get(Calendar.YEAR);

            int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
            int day2 = calendar2.get(Calendar.DAY_OF_YEAR);

            sameDay = (year1 == year2 && day1 == day2);
        }

        return sameDay;
    }

    /**
     * Check if the date1 and date2 is in the same week.
     *
     * @param date1 the first date to be compared.
     * @param date2 the second date to be compared.
     * @return true if these two dates in the same week, false otherwise.
     */
    public static boolean isSameWeek(Date date1, Date date2) {
        boolean sameWeek = false;
        if (null != date1 && null != date2) {
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTime(date1);
            calendar2.setTime(date2);

            // Which day starts a week comes from the default locale of Calendar.getInstance().
            // Each date is moved back to the first day of its week before comparing.
            calendar1.add(Calendar.DAY_OF_YEAR,
                    -((calendar1.get(Calendar.DAY_OF_WEEK) - calendar1.getFirstDayOfWeek() + 7) % 7));
            calendar2.add(Calendar.DAY_OF_YEAR,
                    -((calendar2.get(Calendar.DAY_OF_WEEK) - calendar2.getFirstDayOfWeek() + 7) % 7));

            int year1 = calendar1.get(Calendar.YEAR);
            int year2 = calendar2.get(Calendar.YEAR);

            int weekStart1 = calendar1.get(Calendar.DAY_OF_YEAR);
            int weekStart2 = calendar2.get(Calendar.DAY_OF_YEAR);

            sameWeek = (year1 == year2 && weekStart1 == weekStart2);
        }
        return sameWeek;
    }

    /**
     * Check if the date1 and date2 is in the same month.
     *
     * @param date1 the first date to be compared.
     * @param date2 the second date to be compared.
     * @return true if these two dates in the same month, false otherwise.
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        boolean sameMonth = false;
        if (null != date1 && null != date2) {
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTime(date1);
            calendar2.setTime(date2);

            int year1 = calendar1.get(Calendar.YEAR);
            int year2 = calendar2.get(Calendar.YEAR);

            int month1 = calendar1.get(Calendar.MONTH);
            int month2 = calendar2.get(Calendar.MONTH);

            sameMonth = (year1 == year2 && month1 == month2);
        }
        return sameMonth;
    }

    /**
     * Check if the date1 and date2 is in the same season.
     *
     * @param date1 the first date to be compared.
     * @param date2 the second date to be compared.
     * @return true if these two dates in the same season, false otherwise.
     */
    public static boolean isSameSeason(Date date1, Date date2) {
        boolean sameSeason = false;
        if (null != date1 && null != date2) {
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTime(date1);
            calendar2.setTime(date2);

            int year1 = calendar1.get(Calendar.YEAR);
            int year2 = calendar2.get(Calendar.YEAR);

            // MONTH is zero-based, so integer division by 3 gives quarters 0 to 3. January to
            // March is 0 and October to December is 3.
            int season1 = calendar1.get(Calendar.MONTH) / 3;
            int season2 = calendar2.get(Calendar.MONTH) / 3;

            sameSeason = (year1 == year2 && season1 == season2);
        }
        return sameSeason;
    }

    /**
     * Check if the date1 and date2 is in the same half year.
     *
     * @param date1 the first date to be compared.
     * @param date2 the second date to be compared.
     * @return true if these two dates in the same half year, false otherwise.
     */
    public static boolean isSameHalfYear(Date date1, Date date2) {
        boolean sameHalfYear = false;
        if (null != date1 && null != date2) {
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTime(date1);
            calendar2.setTime(date2);

            int year1 = calendar1.get(Calendar.YEAR);
            int year2 = calendar2.get(Calendar.YEAR);

            // January to June gives 0 and July to December gives 1.
            int half1 = calendar1.get(Calendar.MONTH) / 6;
            int half2 = calendar2.get(Calendar.MONTH) / 6;

            sameHalfYear = (year1 == year2 && half1 == half2);
        }
        return sameHalfYear;
    }

    public static long getDateDiff(Date date1, Date date2) {
        // The result is in milliseconds and is positive when date2 is later than date1.
        return date2.getTime() - date1.getTime();
    }

    public static boolean isInPeriod(Date date1, Date date2, long range) {
        long diff = getDateDiff(date1, date2);
        // The bound is strict. If date2 is before date1 the difference is negative, so it always
        // counts as in the period.
        return (diff < range);
    }

    public static int getAge(Date birthDate) {
        return getAge(birthDate, new Date(System.currentTimeMillis()));
    }

    /**
     * Return the age of the given birthDate at today.
     * <p/>
     * If birthDate is after today, -1 is returned.
     */
    public static int getAge(Date birthDate, Date today) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(birthDate);

        // A birthDate later than today returns -1.
        if (cal1.after(cal)) {
            // The birthDate is after today. Invalid.
            return -1;
        }

        int yearDiff = cal.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
        if (cal.get(Calendar.MONTH) < cal1.get(Calendar.MONTH)
                || (cal.get(Calendar.MONTH) == cal1.get(Calendar.MONTH)
                && cal.get(Calendar.DAY_OF_MONTH) < cal1.get(Calendar.DAY_OF_MONTH))) {
            yearDiff--;
        }
        return yearDiff;
    }


    public static Date getDateOnly(Date date) {
        // The deprecated Date constructor takes the year minus 1900, which matches getYear(). The
        // result is local midnight in the default time zone.
        return new Date(date.getYear(), date.getMonth(), date.getDate());
    }

    /**
     * Calculate the time span in one date to another date.
     *
     * @param date1 the start date.
     * @param date2 the end date.
     * @return a {@link Pair}, where first item is the time span in days, second item is the time span in remaining hours,
     * rounding up.
     */
    public static Pair<Integer, Integer> spanInDaysAndHours(Date date1, Date date2) {
        // The sign of date1 - date2 is kept in direction and applied only to days. Hours are
        // always non-negative.
        long ms = date1.getTime() - date2.getTime();
        int direction = 1;
        if (ms < 0) {
            direction = -1;
            ms = -ms;
        }

        int days = 0;
        if (ms >= MILLISECONDS_DAY) {
            // For 26.5 hours, days is 1 and 2.5 hours remain. Those give hours 2, and the leftover
            // rounds it up to 3, so the result is (1, 3).
            days = (int) (ms / MILLISECONDS_DAY);
            ms = ms - days * MILLISECONDS_DAY;
        }

        int hours = 0;
        if (ms > MILLISECONDS_HOUR) {
            hours = (int) (ms / MILLISECONDS_HOUR);
            ms = ms - hours * MILLISECONDS_HOUR;
        }

        // Any leftover part of an hour counts as a whole hour.
        if (ms > 0) {
            hours++;
        }
        return new Pair<>(direction * days, hours);
    }

    /**
     * Calculate the time span in one date to another date. Note that decreasing days toward right end of number line
     * will give you negative number.
     *
     * @param date1 the first date.
     * @param date2 the second date.
     * @return the time span in days, rounding up (if there is remaining hours).
     */
    public static int spanInDays(Date date1, Date date2) {
        long ms = date1.getTime() - date2.getTime();
        int direction = 1;
        if (ms < 0) {
            direction = -1;
            ms = -ms;
        }

        int days = 0;
        if (ms > MILLISECONDS_DAY) {
            // For 36 hours, days is 1 and 12 hours remain, which rounds up to 2. With the dates
            // swapped, the result is -2.
            days = (int) (ms / MILLISECONDS_DAY);
            ms = ms - days * MILLISECONDS_DAY;
        }

        if (ms > 0) {
            days++;
        }
        return direction * days;
    }

    /**
     * @param date      This is a date.
     * @param days      How many days in the future. (e.g. 1 = tomorrow.)
     * @param hourOfDay The hour of day in the future; minutes and seconds are cleared.
     * @return The date in the future, days in advance.
     */
    public static Date getFutureDate(Date date, int days, int hourOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Adding days rolls over month and year boundaries.
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        return cal.getTime();
    }
}
