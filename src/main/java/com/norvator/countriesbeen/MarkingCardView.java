package com.norvator.countriesbeen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

/**
 * Card with the been/lived/want boxes of the shown place or sub-unit. At most one box is checked;
 * none checked is 104.
 */
public class MarkingCardView extends CardView {
    final static String TAG = "PB-MarkingCardView";
    private static String ANALYTICS_CATEGORY = "MarkingCardView";

    private static final int[] ACTIVITIES = {101, 102, 103};
    private static final int[] COLORS = {R.color.visited_color, R.color.lived_color, R.color.want_color};

    private TextView titleView;
    private CheckBox[] boxes = new CheckBox[3];
    private TextView[] labels = new TextView[3];
    private InfoListFragment.MarkingCardData data = null;

    public MarkingCardView(Context context) {
        super(context);
        createView(context);
    }

    protected void createView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.marking_card_view, this);
        // Full width as a list item; a layout's own params replace these.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView = findViewById(R.id.marking_card_title);
        int[] boxIds = {R.id.been_checkBox, R.id.lived_checkBox, R.id.want_checkBox};
        int[] labelIds = {R.id.been_checkBox_text, R.id.lived_checkBox_text, R.id.want_checkBox_text};
        for (int i = 0; i < 3; i++) {
            final int boxNr = i;
            boxes[i] = findViewById(boxIds[i]);
            labels[i] = findViewById(labelIds[i]);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox has toggled itself already; a label toggles its box here.
                    boolean checked = (v == boxes[boxNr]) ? boxes[boxNr].isChecked() : !boxes[boxNr].isChecked();
                    selectActivity(checked ? ACTIVITIES[boxNr] : 104);
                }
            };
            boxes[i].setOnClickListener(listener);
            labels[i].setOnClickListener(listener);
        }
    }

    /**
     * Shows the data's name and present activity. The adapter calls this again after every change.
     */
    public void setData(InfoListFragment.MarkingCardData data) {
        this.data = data;
        titleView.setText(data.getName());
        showActivity(data.getActivity());
    }

    private void selectActivity(int activity) {
        if (data == null) {
            return;
        }
        if (!data.isChangeable()) {
            // The boxes go back to the stored activity, and the user is told to mark the sub-units.
            showActivity(data.getActivity());
            UnionDataHelper.UnionData union = PlacesBeenApp.getInstance().getUnionDataHelper().getSubUnit(data.getCountryIdx());
            if (union != null) {
                String message = getResources().getString(R.string.use_sub_units_start) + " " + union.unitName + " "
                        + getResources().getString(R.string.use_sub_units_middle) + " " + union.subUnitName + ".";
                Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        RLLogger.d(TAG, "new activity: " + activity);
        showActivity(activity);
        data.updateActivity(activity);
        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Activity " + activity, data.getName());
    }

    private void showActivity(int activity) {
        for (int i = 0; i < 3; i++) {
            boolean checked = activity == ACTIVITIES[i];
            boxes[i].setChecked(checked);
            labels[i].setTextColor(getResources().getColor(checked ? COLORS[i] : R.color.gray));
        }
    }
}
