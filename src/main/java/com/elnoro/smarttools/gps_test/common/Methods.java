package com.elnoro.smarttools.gps_test.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date and time texts for the GPS info page. */
public class Methods {

    private static String format(String pattern, Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /** The local day name and date, e.g. {"Monday", "16 Dec 2026"}. */
    public String[] getCurrentDayInfo() {
        Date now = new Date();
        return new String[]{format("EEEE", now, TimeZone.getDefault()), format("d MMM yyyy", now, TimeZone.getDefault())};
    }

    /** GMT time, local time, GMT date, local date. */
    public String[] getCurrentTimeInfo() {
        Date now = new Date();
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        return new String[]{format("HH:mm:ss", now, gmt), format("HH:mm:ss", now, TimeZone.getDefault()),
                format("dd.MM.yyyy", now, gmt), format("dd.MM.yyyy", now, TimeZone.getDefault())};
    }

    /** A sunrise or sunset in local time, e.g. "7:42 AM". */
    public String getSunRiseSetTime(Date date) {
        return format("h:mm a", date, TimeZone.getDefault());
    }
}
