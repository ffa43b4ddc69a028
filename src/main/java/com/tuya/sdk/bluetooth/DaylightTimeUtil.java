package com.tuya.sdk.bluetooth;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * When daylight saving time begins and ends in a year of a time zone.
 */
public class DaylightTimeUtil {

    private static final long HOUR = 3600 * 1000L;

    /** The instants (ms) of the year's change into and out of daylight saving time; null where there is none. */
    public static class DaylightTime {
        public Long beginDaylightTime;
        public Long endDaylightTime;
    }

    public static DaylightTime getDaylightTimeRange(int year, TimeZone tz) {
        DaylightTime range = new DaylightTime();
        // A zone without daylight time leaves both instants null.
        if (!tz.useDaylightTime()) {
            return range;
        }
        Calendar calendar = Calendar.getInstance(tz);
        // clear zeroes the hour, minute, second and millisecond, so the range starts at midnight
        // on January 1 in tz.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        long time = calendar.getTimeInMillis();
        calendar.set(year + 1, Calendar.JANUARY, 1);
        long end = calendar.getTimeInMillis();
        boolean daylight = tz.inDaylightTime(new Date(time));
        // Steps an hour at a time. Each change is found within its hour, then narrowed to the
        // millisecond.
        for (; time < end; time += HOUR) {
            boolean next = tz.inDaylightTime(new Date(time + HOUR));
            if (next != daylight) {
                long change = firstChange(tz, time, time + HOUR, next);
                // If a year has more than one change of the same kind, the last one found is kept.
                if (next) {
                    range.beginDaylightTime = change;
                } else {
                    range.endDaylightTime = change;
                }
                daylight = next;
            }
        }
        return range;
    }

    /** The first millisecond in (from, to] whose daylight state is the given one. */
    private static long firstChange(TimeZone tz, long from, long to, boolean daylight) {
        // from stays in the old state and to in the new until they are 1 ms apart, about 22
        // halvings for an hour.
        while (to - from > 1) {
            long middle = (from + to) >>> 1;
            if (tz.inDaylightTime(new Date(middle)) == daylight) {
                to = middle;
            } else {
                from = middle;
            }
        }
        return to;
    }
}
