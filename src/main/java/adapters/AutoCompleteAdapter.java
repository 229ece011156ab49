package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import filters.AutoCompleteFilter;
import main.models.CityData;
import main.utils.DrawableUtils;
import mingli.library.R;

/**
 * The cities that match the name typed into the preferences' city field, each row with its
 * coordinates, country and region.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater mInflater;
    private final List<CityData> mCityDataList = new ArrayList<>();
    private final AutoCompleteFilter mFilter;

    public AutoCompleteAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mFilter = new AutoCompleteFilter(this);
    }

    public List<CityData> getCityDataList() {
        return mCityDataList;
    }

    /**
     * Copies the list, so that the filter's own list stays as it published it.
     */
    public void setCityDataList(List<CityData> cityDataList) {
        mCityDataList.clear();
        mCityDataList.addAll(cityDataList);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public int getCount() {
        return mCityDataList.size();
    }

    /**
     * @return the city's name, which the field shows once the city is picked.
     */
    @Override
    public String getItem(int position) {
        return mCityDataList.get(position).getName();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.layout_autocomplete_listitem, parent, false);
        CityData city = mCityDataList.get(position);
        ((TextView) view.findViewById(R.id.txt_auto_city)).setText(DrawableUtils.highlightCharacters(city.getName(), mFilter.getCity()));
        ((TextView) view.findViewById(R.id.txt_auto_coordinates)).setText(city.formatCoordinates());
        ((TextView) view.findViewById(R.id.txt_auto_country_region)).setText(city.formatCountryAndRegion());
        return view;
    }
}
