package com.mitarex.db.client;

import MitaRex.CtreeDb.Types.CTDBRET;

import java.util.Calendar;

/**
 * Converts packed date and time values into Calendar instances. Results come from
 * Calendar.getInstance with cleared fields, so they follow the JVM's default time zone and locale.
 */
public class DateTimeUtils {

    /**
     * Unpacks the specified value to its date and time components,
     * including milliseconds.
     * <p>
     * The integer part of the value is the date component, the fractional
     * part is the time of day as a fraction of a day.
     *
     * @param DateTime date and time
     * @return Calendar instance
     * @throws FDBException
     */
    public static Calendar unpackDateTimeMs(double DateTime) throws FDBException {
        double Date;
        double iPart;
        double fPart;

        // is the incoming value a bad date and time?
        if (DateTime == 0) {
            // Only an exact 0.0 is rejected here. Any other value goes on to unpackDate, which may
            // still throw for the date part.
            throw new FDBException(CTDBRET.INVDATETIME.getErrno(), "Invalid Timestamp");
        }

        // The cast truncates toward zero, so a negative value has a negative fraction. For
        // example, -1.25 gives iPart -1 and fPart -0.25, which becomes 0.25 below.
        iPart = (int) DateTime;             // truncate integer portion to integer
        fPart = DateTime - iPart;           // get fractional part
        Date = iPart;
        Date += 72987.0;                    // adjust to correct origin date
        Date += 1.0;

        if (fPart < 0) { // if time is negative, make it positive
            fPart = -1 * fPart;
        }

        // Example: a fraction of 0.5 gives 43200000 ms, which splits into 12:00:00.000.
        iPart = fPart * 86400000.0;       // number of milliseconds in a day
        int hour;
        int minute;
        int second;
        int millisec;
        if (iPart == 0) {
            hour = 0;
            minute = 0;
            second = 0;
            millisec = 0;
        } else {
            // Rounds half up to whole milliseconds. A fraction that rounds to 86400000 yields hour
            // 24, which the range check below rejects with INVHOUR.
            if ((iPart - (long) iPart) >= 0.5) {
                iPart = Math.ceil(iPart);
            } else {
                iPart = Math.floor(iPart);
            }

            fPart = iPart / 3600000.0;      // number of milliseconds in an hour
            if ((Math.ceil(fPart) - fPart) < 0.0) {
                hour = (int) Math.ceil(fPart);
            } else {
                hour = (int) Math.floor(fPart);
            }
            iPart = iPart - hour * 3600000;        // remainder of day

            fPart = iPart / 60000.0;        // number of milliseconds in a minute
            if ((Math.ceil(fPart) - fPart) < 0.0) {
                minute = (int) Math.ceil(fPart);
            } else {
                minute = (int) Math.floor(fPart);
            }
            iPart = iPart - minute * 60000;        // remainder of hour

            fPart = iPart / 1000.0;         // number of milliseconds in a second
            if ((Math.ceil(fPart) - fPart) < 0.0) {
                second = (int) Math.ceil(fPart);
            } else {
                second = (int) Math.floor(fPart);
            }
            iPart = iPart - second * 1000;        // remainder of minute

            millisec = (int) (iPart + 0.00001);             // add delta to offset round off error

            // is the incoming value a bad time?
            if (hour < 0 || hour > 23) {
                throw new FDBException(CTDBRET.INVHOUR.getErrno(), "Invalid Hour");
            }
            if (minute < 0 || minute > 59) {
                throw new FDBException(CTDBRET.INVMINUTE.getErrno(), "Invalid Minute");
            }
            if (second < 0 || second > 59) {
                throw new FDBException(CTDBRET.INVSECOND.getErrno(), "Invalid Second");
            }
            if (millisec < 0 || millisec > 999) {
                throw new FDBException(CTDBRET.INVMILLISECOND.getErrno(), "Invalid Millisecond");
            }

        }

        // Date is already integral here, so the long cast drops nothing. unpackDate clears the
        // time fields, so only the values set below apply.
        Calendar cal = DateTimeUtils.unpackDate((long) Date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisec);
        return cal;
    }

    /**
     * Unpacks the specified value to its date and time components.
     * <p>
     * The integer part of the value is the date component, the fractional
     * part is the time of day as a fraction of a day.
     *
     * @param dateTime date and time
     * @return Calendar instance
     * @throws FDBException
     */
    public static Calendar unpackDateTime(double dateTime) throws FDBException {
        // Same layout as unpackDateTimeMs, resolved to whole seconds. Unlike unpackDateTimeMs, 0.0
        // is not rejected here.
        double date;
        double iPart;
        double fPart;

        iPart = (int) dateTime;             // truncate integer portion to integer
        fPart = dateTime - iPart;           // get fractional part
        date = iPart;
        date += 72987.0;                    // adjust to correct origin date
        date += 1.0;

        if (fPart < 0) { // if time is negative, make it positive
            fPart = -1 * fPart;
        }

        // Example: a fraction of 0.75 gives 64800 seconds, which splits into 18:00:00.
        iPart = fPart * 86400.0;       // number of seconds in a day
        int hour;
        int minute;
        int second;
        if (iPart == 0) {
            hour = 0;
            minute = 0;
            second = 0;
        } else {
            // Rounds half up to whole seconds. A fraction that rounds to 86400 yields hour 24 and
            // is rejected with INVHOUR.
            if ((iPart - (long) iPart) >= 0.5) {
                iPart = Math.ceil(iPart);
            } else {
                iPart = Math.floor(iPart);
            }

            fPart = iPart / 3600.0;      // number of seconds in an hour
            if ((Math.ceil(fPart) - fPart) < 0.0) {
                hour = (int) Math.ceil(fPart);
            } else {
                hour = (int) Math.floor(fPart);
            }
            iPart = iPart - hour * 3600;        // remainder of day

            fPart = iPart / 60.0;        // number of seconds in a minute
            if ((Math.ceil(fPart) - fPart) < 0.0) {
                minute = (int) Math.ceil(fPart);
            } else {
                minute = (int) Math.floor(fPart);
            }
            iPart = iPart - minute * 60;        // remainder of hour

            second = (int) (iPart + 0.00001);             // add delta to offset round off error

            // is the incoming value a bad time?
            if (hour < 0 || hour > 23) {
                throw new FDBException(CTDBRET.INVHOUR.getErrno(), "Invalid Hour");
            }
            if (minute < 0 || minute > 59) {
                throw new FDBException(CTDBRET.INVMINUTE.getErrno(), "Invalid Minute");
            }
            if (second < 0 || second > 59) {
                throw new FDBException(CTDBRET.INVSECOND.getErrno(), "Invalid Second");
            }
        }

        // Milliseconds stay 0 because unpackDate clears the Calendar.
        Calendar cal = DateTimeUtils.unpackDate((long) date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return cal;
    }

    /**
     * Unpacks the specified integer date value to its date components.
     *
     * @param dateIn packed date
     * @return Calendar instance
     * @throws FDBException
     */
    public static Calendar unpackDate(long dateIn) throws FDBException {
        // All steps use long arithmetic with truncating division. DPYR/YRADJ and DPMN/MNADJ
        // express the fractional day counts 365.25 and 30.6 in whole numbers.
        long datein = dateIn;
        long thedate, adjadj, newbase;
        int pyear, pmonth, pday;
        long LNFDAC,		/* upper adjustment threshold */
                HNFDBC,		/* lower adjustment threshold */
                WDY,		/* Year Adjustment base */
                DPYR,		/* Days per Year */
                DPMN,		/* Days per Month */
                YRADJ,		/* Year Adjustment */
                MNADJ;		/* Month Adjustment */
        // Indexed by month number 1 to 12, with slot 0 unused. February holds 28 and is only read
        // when the computed day is 0.
        int[] dpm = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        LNFDAC = 146098L;
        DPYR = 36525L;
        HNFDBC = 73048L;
        WDY = 621049L;
        YRADJ = 100L;
        MNADJ = 10L;
        DPMN = 306L;

       /* check incoming value to ensure a good date */
        if (datein == 0) {
            // Zero is the only value rejected; negative values are processed.
            throw new FDBException(CTDBRET.INVDATE.getErrno(), "Invalid Date");
        }

        /* get julian adjustment */
        if (datein >= LNFDAC) {
            // Example: 146098 gives thedate 1 and adjadj 0, so datein becomes 146099. Values
            // strictly between HNFDBC and LNFDAC are left unchanged.
            thedate = ((datein - LNFDAC) / (DPYR - 1L)) + 1L;
            adjadj = thedate / 4L;
            datein += (thedate - adjadj);
        } else if (datein <= HNFDBC) {
            thedate = ((HNFDBC - datein) / (DPYR - 1L)) + 1L;
            datein -= thedate;
        }

        /* get year value and adjust date */
        thedate = datein + WDY;
        // pyear * DPYR is computed in long because DPYR is long.
        pyear = (int) (((thedate * YRADJ) / DPYR));
        thedate -= (pyear * DPYR) / YRADJ;

        /* calculate month */
        pmonth = (int) ((thedate * MNADJ) / DPMN);
        if (pmonth < 4) {
            // For a month index below 4, the day and month are recomputed against the base of year
            // pyear - 1.
            newbase = WDY - (((pyear - 1) * DPYR) / YRADJ);
            thedate = datein + newbase;
            pmonth = (int) ((thedate * MNADJ) / DPMN);
            pday = (int) (thedate - ((pmonth * DPMN) / MNADJ));
            pmonth -= 13;
        } else {
            pday = (int) (thedate - ((pmonth * DPMN) / MNADJ));
            pmonth--;
        }

        /* adjust for Dec. 31 */
        if (pmonth < 1) {
            // A month of 0 or less wraps into the previous year.
            pmonth += 12;
            pyear--;
        }

        /* adjust for last day of the month */
        if (pday == 0) {
            pmonth--;
            pday = dpm[pmonth];
        }

        /* adjust for 28 Feb */
        if (pday == 29 && pmonth == 2 && !isLeapYear(pyear)) {
            // Day 29 of February is clamped to 28 when isLeapYear is false.
            pday = 28;
        }

        Calendar cal = Calendar.getInstance();
        // clear() drops the current time that getInstance filled in, so the time fields are zero.
        cal.clear();
        // Calendar months are zero-based, hence pmonth - 1.
        cal.set(pyear, pmonth - 1, pday);
        return cal;
    }

    /**
     * Unpacks the specified time value to its time components, including
     * milliseconds.
     *
     * @param time time
     * @return Calendar instance
     * @throws FDBException
     */
    public static Calendar unpackTimeMs(long time) throws FDBException {
        // break out components
        int hour = (int) (time / 3600000);
        // time is in milliseconds. Example: 45296789 gives 12:34:56.789. A negative value, or one
        // of 86400000 or more, fails one of the range checks.
        time -= (hour * 3600000);
        int minute = (int) (time / 60000);
        time -= (minute * 60000);
        int second = (int) (time / 1000);
        time -= (second * 1000);
        int millisecond = (int) time;

        // check for bad values
        if (hour < 0 || hour > 23) {
            throw new FDBException(CTDBRET.INVHOUR.getErrno(), "Invalid Hour");
        }
        if (minute < 0 || minute > 59) {
            throw new FDBException(CTDBRET.INVMINUTE.getErrno(), "Invalid Minute");
        }
        if (second < 0 || second > 59) {
            throw new FDBException(CTDBRET.INVSECOND.getErrno(), "Invalid Second");
        }
        if (millisecond < 0 || millisecond > 999) {
            throw new FDBException(CTDBRET.INVMILLISECOND.getErrno(), "Invalid Millisecond");
        }

        Calendar cal = Calendar.getInstance();
        // Only time fields are set, so the date fields keep their cleared defaults of 1 January
        // 1970.
        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal;
    }

    /**
     * Unpacks the specified time value to its time components.
     *
     * @param time time
     * @return Calendar instance
     * @throws FDBException
     */
    public static Calendar unpackTime(long time) throws FDBException {
        // break out components
        int hour = (int) (time / 3600);
        // time is in seconds. Example: 45296 gives 12:34:56. Out-of-range input fails one of the
        // checks below.
        time -= (hour * 3600);
        int minute = (int) (time / 60);
        time -= (minute * 60);
        int second = (int) time;

        // check for bad values
        if (hour < 0 || hour > 23) {
            throw new FDBException(CTDBRET.INVHOUR.getErrno(), "Invalid Hour");
        }
        if (minute < 0 || minute > 59) {
            throw new FDBException(CTDBRET.INVMINUTE.getErrno(), "Invalid Minute");
        }
        if (second < 0 || second > 59) {
            throw new FDBException(CTDBRET.INVSECOND.getErrno(), "Invalid Second");
        }

        Calendar cal = Calendar.getInstance();
        // The date fields keep their cleared defaults, and milliseconds stay 0.
        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return cal;
    }

    /**
     * Returns true if the year specified is a leap year.
     *
     * @param year year
     * @return boolean
     */
    public static boolean isLeapYear(int year) {
        // Negative years are never leap years here.
        if (year < 0) {
            return false;
        }

        // Gregorian rule: 400 is a leap year, 300 is not, and 304 is.
        if ((year % 400) == 0) {
            return true;
        } else if ((year % 100) == 0) {
            return false;
        } else if ((year % 4) == 0) {
            return true;
        }

        return false;

    }

}
