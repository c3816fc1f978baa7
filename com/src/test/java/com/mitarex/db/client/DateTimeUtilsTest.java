/*
 * Checks the static DateTimeUtils unpackers against java.time values. of() turns a Calendar's
 * fields into a LocalDateTime, and rejects() expects an FDBException that carries a given CTDBRET
 * errno. The tests cover day numbers, times of day in seconds or milliseconds, and fractional day
 * counts.
 */
package com.mitarex.db.client;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.Types.CTDBRET;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DateTimeUtilsTest {

    private static LocalDateTime of(Calendar cal) {
        // Calendar.MONTH is zero-based, hence + 1; milliseconds become nanoseconds by * 1_000_000.
        return LocalDateTime.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND) * 1_000_000);
    }

    private static void rejects(CTDBRET code, Executable unpack) {
        assertEquals(code.getErrno(), assertThrows(FDBException.class, unpack).getErrorCode());
    }

    @Test
    void datesCountDaysFromFirstOfMarch1700() throws FDBException {
        LocalDate dayOne = LocalDate.of(1700, 3, 1);
        // Day n is 1 March 1700 plus n - 1 days, so day -1 is 27 February 1700; day 0 is skipped
        // because it is rejected with INVDATE.
        for (long day = -1000; day <= 150_000; day++)
            if (day != 0)
                assertEquals(dayOne.plusDays(day - 1).atStartOfDay(), of(DateTimeUtils.unpackDate(day)), "day " + day);
        rejects(CTDBRET.INVDATE, () -> DateTimeUtils.unpackDate(0));
    }

    @Test
    void timesAreSecondsOrMillisecondsAfterMidnight() throws FDBException {
        // 45296 = 12*3600 + 34*60 + 56, so 12:34:56; the Ms form reads 45296789 as the same time
        // plus 789 ms.
        assertEquals(LocalDateTime.of(1970, 1, 1, 12, 34, 56), of(DateTimeUtils.unpackTime(45296)));
        assertEquals(LocalDateTime.of(1970, 1, 1, 12, 34, 56, 789_000_000), of(DateTimeUtils.unpackTimeMs(45296789)));
        // One day's worth of seconds (86400) is rejected as hour 24; negative values are rejected
        // with the minute, second or millisecond code shown.
        rejects(CTDBRET.INVHOUR, () -> DateTimeUtils.unpackTime(86400));
        rejects(CTDBRET.INVMINUTE, () -> DateTimeUtils.unpackTime(-60));
        rejects(CTDBRET.INVSECOND, () -> DateTimeUtils.unpackTime(-1));
        rejects(CTDBRET.INVHOUR, () -> DateTimeUtils.unpackTimeMs(86_400_000));
        rejects(CTDBRET.INVMILLISECOND, () -> DateTimeUtils.unpackTimeMs(-1));
    }

    @Test
    void dateTimesAreDaysFrom1899WithTheTimeAsAFractionOfADay() throws FDBException {
        assertEquals(LocalDateTime.of(1899, 12, 30, 0, 0), of(DateTimeUtils.unpackDateTime(0)));
        // 45000 days after 30 December 1899 is 15 March 2023, and .75 of a day is 18:00.
        assertEquals(LocalDateTime.of(2023, 3, 15, 18, 0), of(DateTimeUtils.unpackDateTime(45000.75)));
        // a negative value's fraction counts forward from its day
        assertEquals(LocalDateTime.of(1899, 12, 29, 6, 0), of(DateTimeUtils.unpackDateTime(-1.25)));
        // The fraction is 45296789 ms out of 86,400,000, which is 12:34:56.789.
        double lunch = 45000 + 45296789 / 86_400_000.0;
        assertEquals(LocalDateTime.of(2023, 3, 15, 12, 34, 56, 789_000_000), of(DateTimeUtils.unpackDateTimeMs(lunch)));
        // The seconds-only unpacker rounds 56.789 s up to 57.
        assertEquals(LocalDateTime.of(2023, 3, 15, 12, 34, 57), of(DateTimeUtils.unpackDateTime(lunch)));
        // Zero is valid for unpackDateTime (30 December 1899) but rejected by the Ms variant.
        rejects(CTDBRET.INVDATETIME, () -> DateTimeUtils.unpackDateTimeMs(0));
        rejects(CTDBRET.INVDATE, () -> DateTimeUtils.unpackDateTime(-72988));
        // a fraction that rounds up to a whole day is hour 24
        rejects(CTDBRET.INVHOUR, () -> DateTimeUtils.unpackDateTime(1.999999999));
        rejects(CTDBRET.INVHOUR, () -> DateTimeUtils.unpackDateTimeMs(1.99999999999));
    }
}
