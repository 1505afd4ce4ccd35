package com.norvator.countriesbeen;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a spinner with the union list (World first) and reports each choice. Spinner positions are
 * the positions in UnionDataHelper.unionData. The optional "edit list" entry comes last and is
 * reported as position -1.
 */
public class SelectionSpinnerHelper implements AdapterView.OnItemSelectedListener {
    public interface SelectionListener {
        /**
         * pos is the union list position (-1 for the edit entry), index that entry's country index
         * (-1 for World) and subIndex the sub-unit index (0, the whole region).
         */
        void selection(int pos, int index, int subIndex);
    }

    private Context context;
    private Spinner spinner;
    private boolean editEntry;
    private SelectionListener selectionListener = null;
    private List<Integer> indices = new ArrayList<>();

    public SelectionSpinnerHelper(Context context, Spinner spinner, boolean editEntry) {
        this.context = context;
        this.spinner = spinner;
        this.editEntry = editEntry;
        spinner.setOnItemSelectedListener(this);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Rebuilds the entries from the present union list. The selected position is kept while it
     * still names a region.
     */
    public void update() {
        List<String> names = new ArrayList<>();
        indices.clear();
        UnionDataHelper helper = PlacesBeenApp.getInstance().getUnionDataHelper();
        if (helper != null) {
            synchronized (helper.unionData) {
                for (UnionDataHelper.UnionData data : helper.unionData) {
                    names.add(data.spinnerText);
                    indices.add(data.index);
                }
            }
        }
        if (editEntry) {
            names.add(context.getString(R.string.edit_list_text));
        }
        int selected = spinner.getSelectedItemPosition();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_row_head, names);
        adapter.setDropDownViewResource(R.layout.spinner_row_layout);
        spinner.setAdapter(adapter);
        if (selected > 0 && selected < indices.size()) {
            spinner.setSelection(selected);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (selectionListener == null) {
            return;
        }
        if (pos < indices.size()) {
            selectionListener.selection(pos, indices.get(pos), 0);
        } else {
            selectionListener.selection(-1, -1, 0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
