package com.dorbefen.locationmanager.scheduler;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

/**
 * One schedule entry: days of the week, then a time range, as "1-7 09:00-17:00" or
 * "2,4,6 08:00-12:30". Days are Calendar.DAY_OF_WEEK numbers (1 is Sunday).
 */
public class Schedule {
    public Calendar start;
    public Calendar end;

    private final String entry;
    private final Set<Integer> days = new HashSet<Integer>();
    private final int[] startTime;
    private final int[] endTime;

    public Schedule(String entry) throws JSONException {
        this.entry = entry.trim();
        String[] parts = this.entry.split("\\s+");
        try {
            for (String day : parts[0].split(",")) {
                String[] range = day.split("-");
                int first = Integer.parseInt(range[0]);
                int last = Integer.parseInt(range[range.length - 1]);
                for (int d = first; d <= last; d++) {
                    days.add(d);
                }
            }
            String[] times = parts[1].split("-");
            startTime = parseTime(times[0]);
            endTime = parseTime(times[1]);
        } catch (RuntimeException e) {
            // ScheduleService skips an entry that throws JSONException
            throw new JSONException(this.entry);
        }
        setDate(Calendar.getInstance(Locale.US));
    }

    private static int[] parseTime(String time) {
        String[] hourMinute = time.split(":");
        return new int[]{Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1])};
    }

    private static Calendar at(Calendar date, int[] time) {
        Calendar calendar = (Calendar) date.clone();
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Puts start and end on the date of the given calendar.
     */
    public void setDate(Calendar date) {
        start = at(date, startTime);
        end = at(date, endTime);
    }

    public boolean hasDay(int dayOfWeek) {
        return days.contains(dayOfWeek);
    }

    @Override
    public String toString() {
        return entry;
    }

    // Hidden-string helper of the scheduler: hands its argument back as it is.
    static String decode(String string) {
        return string;
    }
}
