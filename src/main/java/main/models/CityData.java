/*
 * Holds one city row from the autocomplete query and offers two display strings. The constructor
 * copies every column out of the cursor's current row. Column names match the aliases in
 * AutoCompleteDatabase's query, and any missing column makes getColumnIndexOrThrow throw.
 */
package main.models;

import android.database.Cursor;

import velsatro.app.Application;

import mingli.library.R;

public class CityData {

    private Double          mLatitude;
    private Double          mLongitude;
    private String          mTimezone;
    private String          mName;
    private String          mCountry;
    private String          mRegion;
    public  String data;

    private static final String KEY_LATITUDE    = "latitude";
    private static final String KEY_LONGITUDE   = "longitude";
    private static final String KEY_TIMEZONE    = "timezone";
    private static final String KEY_CITYNAME    = "city";
    private static final String KEY_COUNTRYNAME = "country";
    private static final String KEY_REGIONNAME  = "region";

    /**
     * Read only by getString and getDouble, which the constructor calls; the getters return the
     * copied fields.
     */
    private final Cursor        mCursor;

    public CityData(final Cursor cursor) {
        mCursor     = cursor;
        mName       = getString(KEY_CITYNAME);
        mLatitude   = getDouble(KEY_LATITUDE);
        mLongitude  = getDouble(KEY_LONGITUDE);
        mTimezone   = getString(KEY_TIMEZONE);
        mCountry    = getString(KEY_COUNTRYNAME);
        mRegion     = getString(KEY_REGIONNAME);
    }

    /**
     * Returns null when the column holds SQL NULL, as country does when the left join finds no
     * match.
     */
    private String getString(final String s) {
        return mCursor.getString(mCursor.getColumnIndexOrThrow(s));
    }

    private Double getDouble(final String s) {
        return mCursor.getDouble(mCursor.getColumnIndexOrThrow(s));
    }

    /**
     * When both are null this gives the no-data resource string; country alone gives the country,
     * and both give "country, region". A region without a country falls through and returns an
     * empty string.
     */
    public String formatCountryAndRegion() {
        String result = "";
        if (getCountry() == null && getRegion() == null) {
            result = Application.instance().getApplicationContext().getResources().getString(R.string.autocomplete_no_data);
        } else if (getCountry() != null && getRegion() == null) {
            result = getCountry();
        } else if (getCountry() != null && getRegion() != null) {
            result = String.format("%s, %s", getCountry(), getRegion());
        }
        return result;
    }

    public String formatCoordinates() {
        // Uses two decimals in the default locale, so 55.7558 prints as 55.76 or 55,76 depending
        // on that locale.
        return String.format(" (Ш. %.2f\u00B0 Д. %.2f\u00B0)", getLatitude(), getLongitude());
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(final Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(final Double longitude) {
        mLongitude = longitude;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public void setTimezone(final String timezone) {
        mTimezone = timezone;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(final String country) {
        mCountry = country;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(final String region) {
        mRegion = region;
    }
}
