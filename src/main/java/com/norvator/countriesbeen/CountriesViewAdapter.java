package com.norvator.countriesbeen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List rows of countries, sub-units or places, one CountryView per ListData. Checkbox changes go to
 * the listener.
 */
public class CountriesViewAdapter extends BaseAdapter {
    private Context context;
    private List<ListData> data = new ArrayList<>();
    private CountryView.CountryViewListener listener = null;

    public CountriesViewAdapter(Context context) {
        this.context = context;
    }

    public void setListener(CountryView.CountryViewListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the rows and orders them by the comparator; a null comparator keeps the given order.
     */
    public void setData(List<ListData> rows, Comparator<ListData> comparator) {
        data = new ArrayList<>();
        if (rows != null) {
            data.addAll(rows);
        }
        if (comparator != null) {
            Collections.sort(data, comparator);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ListData getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryView row = (convertView instanceof CountryView) ? (CountryView) convertView : new CountryView(context);
        ListData item = data.get(position);
        // A states workflow can hide its panel; a recycled row must show again.
        row.setVisibility(View.VISIBLE);
        row.setListener(listener);
        row.setInfo(item.data, item.getActivity());
        return row;
    }
}
