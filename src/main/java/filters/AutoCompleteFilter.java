/*
 * Android Filter that turns the typed text into at most ten matching cities for an
 * AutoCompleteAdapter. performFiltering runs off the UI thread. It fetches from
 * AutoCompleteDatabase only when the cached list does not already cover the query, then
 * prefix-matches locally. publishResults runs on the UI thread, replaces the adapter's list and
 * keeps a reference to it so getCityData can index into what the user sees.
 */
package filters;

import adapters.AutoCompleteAdapter;

import android.util.Log;
import android.widget.Filter;

import databases.AutoCompleteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.models.CityData;

public class AutoCompleteFilter extends Filter {

    private static final String TAG = AutoCompleteFilter.class.getCanonicalName();

    private static final int MAX_LIST = 10;

    /**
     * Cache of the last database result, reused between filtering passes.
     */
    private List<CityData> mCityDataList = new ArrayList<>();
    /**
     * Last non-empty list published; it is null until the first one, so getCityData needs a prior
     * non-empty result.
     */
    private List<CityData> mCityDataListPopulate;

    private final AutoCompleteAdapter mAdapter;
    private final Locale mLocale;
    
    private String mCity;

    public AutoCompleteFilter(final AutoCompleteAdapter adapter) {
        Log.d(TAG, "AutoCompleteFilter");
        mAdapter = adapter;
        mLocale = Locale.getDefault();
    }

    @Override
    protected FilterResults performFiltering(final CharSequence charSequence) {
        Log.d(TAG, "performFiltering");
        if (charSequence == null) {
            return null;
        }

        // Each pass has its own results, which the previous pass may still be publishing.
        final FilterResults filterResults = new FilterResults();
        final String query = charSequence.toString();
        mCity = charSequence.toString();

        // Input shorter than two characters yields an empty result, and its count of 0 makes
        // publishResults invalidate the adapter.
        if (query.length() != 0 && query.length() != 1) {

            // Refetches when the cache is empty or its first name differs from the query, ignoring
            // case. With "Moscow" cached first, typing "moscow" reuses the cache.
            if (query.length() >= 2 && ( mCityDataList.size() == 0 || mCityDataList.size() != 0 && !query.equalsIgnoreCase(mCityDataList.get(0).getName()))) {
                mCityDataList = AutoCompleteDatabase.getInstance().getCities(query);
            }

            final List<CityData> ret = new ArrayList<>();
            int                  i   = 0;
            for (final CityData c : mCityDataList) {
                // The comparison uses the locale captured at construction.
                if (c.getName().toLowerCase(mLocale).startsWith(query.toLowerCase(mLocale))) {
                    ret.add(c);
                    i++;
                    if (i == MAX_LIST) {
                        break;
                    }
                }
            }

            filterResults.values = ret;
            filterResults.count = ret.size();

        } else {
            filterResults.values = "";
            filterResults.count = 0;
        }

        return filterResults;
    }

    @Override
    protected void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
        Log.d(TAG, "publishResults");

        // Cleared first, so a null or empty result leaves the adapter showing nothing.
        mAdapter.getCityDataList().clear();

        if (filterResults != null) {
            if (filterResults.count > 0) {
                mAdapter.setCityDataList((ArrayList<CityData>) filterResults.values);
                mCityDataListPopulate = (ArrayList<CityData>) filterResults.values;
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetInvalidated();
            }
        }
    }

    public CityData getCityData(final int position) {
        Log.d(TAG, "getCityData");
        return mCityDataListPopulate.get(position);
    }

    public String getCity() {
        Log.d(TAG, "getCity");
        return mCity;
    }
}
