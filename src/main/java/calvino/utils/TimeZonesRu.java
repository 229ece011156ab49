package calvino.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import mingli.sync.preferences.MainPrefs;

/**
 * The Russian time zones with their standard offsets since the reforms of 2011-2016: none of them
 * keeps daylight saving time, whatever a device's stale time zone data says.
 */
public final class TimeZonesRu {

    private static final Map<String, Integer> RAW_OFFSET_HOURS = new HashMap<String, Integer>();

    static {
        add(2, "Europe/Kaliningrad");
        add(3, "Europe/Moscow", "Europe/Simferopol", "Europe/Kirov", "Europe/Volgograd");
        add(4, "Europe/Astrakhan", "Europe/Saratov", "Europe/Ulyanovsk", "Europe/Samara");
        add(5, "Asia/Yekaterinburg");
        add(6, "Asia/Omsk");
        add(7, "Asia/Novosibirsk", "Asia/Barnaul", "Asia/Tomsk", "Asia/Novokuznetsk", "Asia/Krasnoyarsk");
        add(8, "Asia/Irkutsk");
        add(9, "Asia/Chita", "Asia/Yakutsk", "Asia/Khandyga");
        add(10, "Asia/Vladivostok", "Asia/Ust-Nera");
        add(11, "Asia/Magadan", "Asia/Sakhalin", "Asia/Srednekolymsk");
        add(12, "Asia/Kamchatka", "Asia/Anadyr");
    }

    private TimeZonesRu() {
    }

    private static void add(int hours, String... ids) {
        for (String id : ids) {
            RAW_OFFSET_HOURS.put(id, hours);
        }
    }

    public static boolean isRussianTimezone(String id) {
        return RAW_OFFSET_HOURS.containsKey(id);
    }

    public static boolean isRussianTimezone(TimeZone timeZone) {
        return isRussianTimezone(timeZone.getID());
    }

    /**
     * @return whether the zone the user selected is Russian.
     */
    public static boolean isRussianTimezone() {
        return isRussianTimezone(MainPrefs.getTimeZoneFixed().getID());
    }

    /**
     * @return the zone's standard offset in milliseconds.
     */
    static int getRawOffset(String id) {
        return RAW_OFFSET_HOURS.get(id) * 3600000;
    }
}
