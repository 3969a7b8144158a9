package com.mivorio.dev24957.app175583;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Short age of a date as a timeline shows it: "42s", "5m", "3h", "2d" for the last week, then the
 * day ("12 Mar"), with the year when it is not the current one ("12 Mar 2015"). A date after now
 * counts as "0s".
 */
final class RelativeTime {

    private RelativeTime() {
    }

    static String format(Date date, Date now) {
        long seconds = Math.max(0, (now.getTime() - date.getTime()) / 1000);
        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 60 * 60) {
            return (seconds / 60) + "m";
        } else if (seconds < 24 * 60 * 60) {
            return (seconds / (60 * 60)) + "h";
        } else if (seconds < 7 * 24 * 60 * 60) {
            return (seconds / (24 * 60 * 60)) + "d";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar current = Calendar.getInstance();
        current.setTime(now);
        String pattern = (then.get(Calendar.YEAR) == current.get(Calendar.YEAR)) ? "d MMM" : "d MMM yyyy";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
