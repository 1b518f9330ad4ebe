/*
 * Wraps the time zone used to interpret timestamp values; it is fixed at construction.
 */
package com.ellefen.util;

import java.util.TimeZone;

/**
 * The time zone that timestamp values are given in.
 */
public class TimeZoneInfo {
    private final TimeZone timeZone;

    public TimeZoneInfo(TimeZone timeZone) {
        this.timeZone= timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
