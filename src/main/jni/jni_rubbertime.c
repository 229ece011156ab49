/*
 * jni_rubbertime: the unequal ("rubber") hours of velsatro.utils.RubberTime.
 *
 * The day from sunrise to sunset and the night from sunset to the next sunrise are each parted into
 * twelve equal hours, sunrise being the middle of the Rabbit double hour (06:00) and sunset the
 * middle of the Rooster (18:00). The result holds 24 times of day, in milliseconds of the zone's
 * standard time: element k is the nominal hour k - 1, so element 0 is 23:00 of the evening before,
 * element 1 midnight, element 2 01:00, ... element 23 22:00. Sunrise and sunset come from the
 * sun's position on the UTC date of the timestamp at the given latitude and longitude (degrees,
 * east positive); the caller adds daylight saving time itself.
 */
#include <jni.h>
#include <math.h>

#define HOURS 24
#define MINUTE_MS 60000.0
#define DAY_MS 86400000.0
#define DEG (M_PI / 180.0)

/* Minutes after 00:00 UTC of sunrise and sunset on the day of the year (NOAA's approximation). */
static void sun_times(int day_of_year, double latitude, double longitude, double *sunrise, double *sunset)
{
    double gamma = 2.0 * M_PI / 365.0 * (day_of_year - 1);
    double equation_of_time = 229.18 * (0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma)
            - 0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma));
    double declination = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) - 0.006758 * cos(2 * gamma)
            + 0.000907 * sin(2 * gamma) - 0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma);
    double cos_hour_angle = (cos(90.833 * DEG) - sin(latitude * DEG) * sin(declination))
            / (cos(latitude * DEG) * cos(declination));
    /* Where the sun doesn't rise or set, the day is all night or all day. */
    double hour_angle = acos(fmax(-1.0, fmin(1.0, cos_hour_angle))) / DEG;
    double noon = 720.0 - 4.0 * longitude - equation_of_time;
    *sunrise = noon - 4.0 * hour_angle;
    *sunset = noon + 4.0 * hour_angle;
}

static long long day_of_year_utc(long long timestamp)
{
    long long days = timestamp / 86400000LL - (timestamp < 0 && timestamp % 86400000LL ? 1 : 0);
    /* civil date from days since 1970-01-01 (Howard Hinnant's algorithm) */
    long long z = days + 719468, era = (z >= 0 ? z : z - 146096) / 146097;
    long long doe = z - era * 146097;
    long long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    long long year = yoe + era * 400, doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long long mp = (5 * doy + 2) / 153, month = mp < 10 ? mp + 3 : mp - 9;
    int leap;
    static const int before_month[] = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    year += month <= 2;
    leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    return before_month[month - 1] + (leap && month > 2) + (doy - (153 * mp + 2) / 5) + 1;
}

JNIEXPORT jlongArray JNICALL
Java_velsatro_utils_RubberTime_jni_1calculate_1hours(JNIEnv *env, jclass clazz, jdouble latitude,
        jdouble longitude, jlong timestamp, jlong time_zone, jboolean is_dst)
{
    jlong hours[HOURS];
    double sunrise, sunset, day_hour, night_hour;
    int k;
    (void) clazz; (void) is_dst;
    sun_times((int) day_of_year_utc(timestamp), latitude, longitude, &sunrise, &sunset);
    day_hour = (sunset - sunrise) / 12.0;
    night_hour = (1440.0 - (sunset - sunrise)) / 12.0;
    for (k = 0; k < HOURS; k++) {
        int nominal = k - 1;
        double minutes;
        if (nominal >= 6 && nominal <= 18) {
            minutes = sunrise + (nominal - 6) * day_hour;
        } else if (nominal > 18) {
            minutes = sunset + (nominal - 18) * night_hour;
        } else {
            minutes = sunset - 1440.0 + (nominal + 6) * night_hour;
        }
        hours[k] = (jlong) fmod(fmod(minutes * MINUTE_MS + (double) time_zone, DAY_MS) + DAY_MS, DAY_MS);
    }
    jlongArray result = (*env)->NewLongArray(env, HOURS);
    if (result != NULL) {
        (*env)->SetLongArrayRegion(env, result, 0, HOURS, hours);
    }
    return result;
}
