/*
 * Gathers fixed string keys in one place so code refers to each key by a constant instead of
 * repeating a literal; the class holds only constants and cannot be instantiated, since its sole
 * constructor is private.
 */
package ru.elsatec.atp2017.content;

public final class SharedKeys {

    public static final String KEY_TITLE = "title";
    public static final String KEY_DESC = "desc";
    
    public static final String KEY_PLUS = "plus";
    public static final String KEY_MINUS = "minus";
    
    public static final String KEY_STARS = "stars";
    public static final String KEY_STARS1 = "stars1";
    public static final String KEY_STARS2 = "stars2";
    public static final String KEY_HOUR_STARS = "hour_stars";
    
    public static final String KEY_DIZHI            = "zv";
    public static final String KEY_TIANGAN      = "nc";
    public static final String KEY_CHANGE       = "change";
    public static final String KEY_VOID         = "void";
    public static final String KEY_CHI              = "chi";
    public static final String KEY_TOP              = "top";
    public static final String KEY_BOTTOM       = "bottom";
    public static final String KEY_UNUSED       = "unused";

    public static final String KEY_EFFECT       = "effect";
    public static final String KEY_ZAN_CHU      = "zan_chu";
    public static final String KEY_COLLISIONS   = "collisions";
    /**
     * These three keys each name a pair of periods (day with month, day with year, hour with day)
     * and are separate from KEY_COLLISIONS itself.
     */
    public static final String KEY_COLLISION_DAY_MONTH = "day_month";
    public static final String KEY_COLLISION_DAY_YEAR = "day_year";
    public static final String KEY_COLLISION_HOUR_DAY = "hour_day";
    public static final String KEY_MISFORTUNES  = "misfortunes";

    public static final String KEY_DIVINE       = "divine";
    public static final String KEY_DEAL         = "deal";
    public static final String KEY_NAIJIN       = "naijin";
    public static final String KEY_DAGUA        = "dagua";
    
    public static final String KEY_HOUR         = "hour";
    public static final String KEY_DAY          = "day";
    public static final String KEY_MONTH      = "month";
    public static final String KEY_YEAR         = "year";
    /**
     * Lists the four period keys in order from hour to year, so code can step through the periods
     * by index. Its entries are the very string objects of the four constants above, so they
     * compare equal under both equals and ==.
     */
    public static final String[] ARR_OBJECT_KEYS = {KEY_HOUR, KEY_DAY, KEY_MONTH, KEY_YEAR};
    
    public static final String KEY_DAGUA_ELEMENT     = "dagua_element";
    public static final String KEY_DAGUA_PERIOD      = "dagua_period";
    
    public static final String KEY_ASSASSIN     = "assassin";
    public static final String KEY_GHOST            = "ghost";
    public static final String KEY_BIRD         = "bird";
    public static final String KEY_WALK         = "walk";
    /**
     * Unlike the other keys, the yang and yin values are signed numeric strings rather than words;
     * nothing here parses them, so they compare only as strings.
     */
    public static final String KEY_WALK_YANG        = "1";
    public static final String KEY_WALK_YIN = "-1";
    
    public static final String KEY_GATE         = "gate";
    public static final String KEY_MOON_DAY     = "moon_day";
    
    public static final String KEY_MOON         = "moon";
    public static final String KEY_EARTH            = "earth";
    
    public static final String KEY_DIRECTION        = "direction";
    public static final String KEY_STAR         = "star";
    public static final String KEY_STAY         = "stay";
    
    public static final String KEY_EMPTY        = "empty";
    
    private SharedKeys() {}
}
