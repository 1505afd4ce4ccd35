/*
 * Shows one selected place in an overlay: its name and subtitle, three mutually exclusive been,
 * lived and want checkboxes, an info entry that opens SubUnitInfo, and a states entry that runs
 * ChangeStatesWorkFlow. setInfo fills the view from a SearchData and an activity code. Every click
 * handler reads the placeData it stores, so setInfo must run before any click. Checkbox clicks
 * become a new code in the activity field, which is redrawn and passed to the listener given to
 * setListener. highlightInfo and highlightStates each show a one-time hint, chosen by the states
 * row visibility that setInfo sets, and record it in shared preferences.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class CountryView extends RelativeLayout {
  static final String TAG = "PB-CountryView";
  private static String ANALYTICS_CATEGORY = "CountryInfoView Interaction";
  /**
   * Current code of the shown place, as decoded by getChecked; set by setInfo, rewritten by
   * updateActivity on each accepted checkbox click, then reported to the listener.
   */
  private int activity;
  private Context context = null;

  /**
   * False only when setInfo gets a SubUnitSearchData for sub unit 0 of a country that has more
   * than one sub unit; clicks then restore the boxes and show a toast instead of changing the
   * code.
   */
  private boolean changeable = true;
  /**
   * Receives the place and its new code after each checkbox change; with no listener set, checkbox
   * clicks are logged and dropped.
   */
  public interface CountryViewListener {
    void onActivitySelection(SearchData place, int activity);
  }

  @BindView(R.id.country_flag_view)
  PlaceIcon placeIcon;

  private TextView titleNameText = null;
  private TextView subTitleNameText = null;
  private CountryViewListener selectionListener = null;

  private CheckBox been_cBox;
  private TextView been_cBox_Text;
  private CheckBox lived_cBox;
  private TextView lived_cBox_Text;
  private CheckBox want_cBox;
  private TextView want_cBox_Text;
  private ImageButton infoButton;
  private ImageButton statesButton;
  private LinearLayout statesLayout;
  private SearchData placeData = null;
  private ShowcaseView infoShowCase = null;
  private ShowcaseView statesShowCase = null;

  private ChangeStatesWorkFlow changeStatesWorkFlow = null;

  private int INFO_HIGHLIGHT = 1001;
  private int STATES_DOWNLOAD_HIGHLIGHT = 1002;
  private int STATES_REMOVE_HIGHLIGHT = 1003;

  private final String SUBUNIT_KIND = "subunitkind";
  private final String PLACE_KIND = "placekind";

  /**
   * Handles clicks on the three checkboxes, their labels and the view itself. A CheckBox has
   * already toggled itself by the time onClick runs; a label click toggles its box here, so both
   * paths read the same isChecked state.
   */
  private class CountryViewClickListener implements OnClickListener {
    public void onClick(View view) {
      if (changeable) {
        RLLogger.d(TAG, "Changeable true");
        if (selectionListener == null) {
          RLLogger.e(TAG, "selectionListener not set !!!");
          return;
        }

        // Starts all false and only the clicked box can become true, so choosing one box clears
        // the other two; e.g. with been set (101), checking lived gives {false, true, false}, code
        // 102, and been is unticked. Unticking the current box leaves all false, code 104.
        boolean[] checked = new boolean[3];
        for (int i = 0; i < 3; i++) checked[i] = false;
        boolean changed = false;

        switch (view.getId()) {
          // No break: the label toggles its box and then continues into the box case below.
          case R.id.been_checkBox_text:
            been_cBox.setChecked(!been_cBox.isChecked());
          case R.id.been_checkBox:
            RLLogger.d(TAG, "clicked been");
            changed = true;
            if (been_cBox.isChecked()) {
              checked[0] = true;
            } else {
              checked[0] = false;
            }
            break;
          case R.id.lived_checkBox_text:
            lived_cBox.setChecked(!lived_cBox.isChecked());
          case R.id.lived_checkBox:
            RLLogger.d(TAG, "clicked lived");
            changed = true;
            if (lived_cBox.isChecked()) {
              checked[1] = true;
            } else {
              checked[1] = false;
            }
            break;
          case R.id.want_checkBox_text:
            want_cBox.setChecked(!want_cBox.isChecked());
          case R.id.want_checkBox:
            RLLogger.d(TAG, "clicked want");
            changed = true;
            if (want_cBox.isChecked()) {
              checked[2] = true;
            } else {
              checked[2] = false;
            }
            break;
          // A click on the view itself matches no box id, so nothing changes and the listener is
          // not called.
          default:
            break;
        }

        // The code is derived before redrawing, so the listener gets the same value the boxes now
        // show.
        if (changed) {
          updateActivity(checked);
          updateCheckBoxes(checked);
          selectionListener.onActivitySelection(placeData, activity);

        }
      } else {
        RLLogger.d(TAG, "Changeable false");

        // Undoes the toggle the CheckBox already applied by redrawing from the stored code, which
        // stays unchanged.
        boolean[] checked = getChecked(activity);
        updateCheckBoxes(checked);

        // The toast text joins two string resources with the unitName and subUnitName of the entry
        // getSubUnit returns for this country index.
        String message = context.getResources().getString(R.string.use_sub_units_start) + " "
            + PlacesBeenApp.getInstance().getUnionDataHelper().getSubUnit(placeData.getCountryIdx()).unitName + " "
            + context.getResources().getString(R.string.use_sub_units_middle) + " "
            + PlacesBeenApp.getInstance().getUnionDataHelper().getSubUnit(placeData.getCountryIdx()).subUnitName + ".";

        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public CountryView(Context context) {
    super(context);
    createView(context);
  }

  public CountryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    createView(context);
  }

  /**
   * Inflates country_overlay into this layout, binds placeIcon through ButterKnife, looks up the
   * other children by id and wires three click handlers: info, checkbox and states. Both
   * constructors call it.
   */
  private void createView(Context context) {
    this.context = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.country_overlay, this);
    // Runs after inflate because country_flag_view is looked up among the inflated children, and
    // placeIcon is used a few lines below.
    ButterKnife.bind(this);

    // Title, subtitle, title row, icon and info row all open the info screen; if the info hint is
    // showing, it is hidden at the same time.
    OnClickListener infoClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        startInfoActivity();
        if (infoShowCase != null) {
          infoShowCase.hide();
        }
      }
    };

    titleNameText = (TextView) findViewById(R.id.country_name);
    titleNameText.setOnClickListener(infoClickListener);
    subTitleNameText = (TextView) findViewById(R.id.subtitle_name);
    subTitleNameText.setOnClickListener(infoClickListener);
    LinearLayout topView = (LinearLayout) findViewById(R.id.country_name_layout);
    topView.setOnClickListener(infoClickListener);
    placeIcon.setOnClickListener(infoClickListener);

    CountryViewClickListener listener = new CountryViewClickListener();
    // Registered on the view itself too, so when the place is not changeable, a tap anywhere on
    // the overlay also restores the boxes and shows the toast.
    setOnClickListener(listener);

    been_cBox = (CheckBox) findViewById(R.id.been_checkBox);
    been_cBox.setOnClickListener(listener);
    been_cBox_Text = (TextView) findViewById(R.id.been_checkBox_text);
    been_cBox_Text.setOnClickListener(listener);
    lived_cBox = (CheckBox) findViewById(R.id.lived_checkBox);
    lived_cBox.setOnClickListener(listener);
    lived_cBox_Text = (TextView) findViewById(R.id.lived_checkBox_text);
    lived_cBox_Text.setOnClickListener(listener);
    want_cBox = (CheckBox) findViewById(R.id.want_checkBox);
    want_cBox.setOnClickListener(listener);
    want_cBox_Text = (TextView) findViewById(R.id.want_checkBox_text);
    want_cBox_Text.setOnClickListener(listener);

    infoButton = (ImageButton) findViewById(R.id.info_button);
    infoButton.setOnClickListener(infoClickListener);
    TextView infoText = (TextView) findViewById(R.id.info_text);
    infoText.setOnClickListener(infoClickListener);
    LinearLayout infoLayout = (LinearLayout) findViewById(R.id.info_layout);
    infoLayout.setOnClickListener(infoClickListener);

    // Each tap starts a new ChangeStatesWorkFlow for the shown country; the field holds it until
    // its result arrives and is then cleared.
    OnClickListener statesClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Start ChangeStatesWorkFlow");

        changeStatesWorkFlow = new ChangeStatesWorkFlow();
        changeStatesWorkFlow.execute(context, placeData.getCountryIdx(), new ChangeStatesWorkFlow.ChangeStateDataListener() {
          @Override
          public void changeStateResult(int countryIdx, boolean activated, boolean showStateList) {
            // Redraws the states button from the result: a check box when the country's states are
            // active, a download icon when not.
            ImageButton changeStateButton = (ImageButton) findViewById(R.id.download_state_button);
            if (activated) {
              changeStateButton.setImageResource(R.drawable.ic_check_box_24dp);
            } else {
              changeStateButton.setImageResource(R.drawable.ic_file_download_24dp);
            }
            changeStatesWorkFlow = null;
            if (statesShowCase != null) {
              statesShowCase.hide();
            }
            // Only this view's visibility changes; placeData and the activity code stay as they
            // were.
            if (showStateList) setVisibility(GONE);
          }
        });
      }
    };

    statesLayout = (LinearLayout) findViewById(R.id.download_state_layout);
    statesLayout.setOnClickListener(statesClickListener);
    statesButton = (ImageButton) findViewById(R.id.download_state_button);
    statesButton.setOnClickListener(statesClickListener);
    TextView statesText = (TextView) findViewById(R.id.download_state_text);
    statesText.setOnClickListener(statesClickListener);
  }

  // Activity codes: 101 been, 102 lived, 103 want, 104 none
  private boolean[] getChecked(int activity) {
    // Turns a code into box states; 104 or any unknown code gives all three false.
    boolean checked[] = new boolean[3];
    for (int i = 0; i < 3; i++) checked[i] = false;

    switch (activity) {
      case 101:
        checked[0] = true;
        break;
      case 102:
        checked[1] = true;
        break;
      case 103:
        checked[2] = true;
        break;
      default:
        break;
    }
    return checked;
  }

  /**
   * Opens SubUnitInfo with the current placeData as the Input_Data extra; needs setInfo to have
   * run, since placeData is read for the log and the analytics event.
   */
  private void startInfoActivity() {
    RLLogger.d("PB-CountryView", "TESTIDX: startINfoActivity: " + placeData.countryIdx + " " + placeData.subUnitIdx + " " + placeData.name);
    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Start Info", placeData.name);
    Intent infoIntent = new Intent(this.getContext(), SubUnitInfo.class);
    infoIntent.putExtra("Input_Data", placeData);
    this.getContext().startActivity(infoIntent);
  }

  /**
   * Shows the info hint only when the states row is hidden, the opposite condition from
   * highlightStates, so one call of each shows at most one of them. It is shown only once, because
   * its flag in the package-named preferences file is set right after it is built.
   */
  public void highlightInfo(Activity activity) {
    if (statesLayout.getVisibility() != View.VISIBLE) {
      SharedPreferences sPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
      if (!sPref.getBoolean(MyAppPreferences.INFO_SHOWCASE_SHOWED, false)) {
        infoShowCase = new ShowcaseView.Builder(activity)
            .withMaterialShowcase()
            .setTarget(new ViewTarget(infoButton))
            .setStyle(R.style.RLShowCaseTheme)
            .setContentTitle("Info Data")
            .setContentText("Get more information about this place and plan your next trip!")
            .build();

        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(MyAppPreferences.INFO_SHOWCASE_SHOWED, true);
        // commit writes synchronously and returns false on failure, which is only logged; the hint
        // has already been shown, so it can appear again on a later call.
        if (!editor.commit()) RLLogger.e(TAG, "failed writing:  " + MyAppPreferences.INFO_SHOWCASE_SHOWED);
      }
    }
  }

  /**
   * Targets the states button when its row is visible; isActive picks either the remove hint or
   * the download hint, each with its own once-only flag, so both can be seen over time.
   */
  public void highlightStates(Activity activity) {
    if (statesLayout.getVisibility() == View.VISIBLE) {
      if (PlacesBeenApp.getInstance().getUnionDataHelper().isActive(placeData.getCountryIdx())) {
        SharedPreferences sPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (!sPref.getBoolean(MyAppPreferences.STATES_REMOVE_SHOWCASE_SHOWED, false)) {
          statesShowCase = new ShowcaseView.Builder(activity)
              .withMaterialShowcase()
              .setTarget(new ViewTarget(statesButton))
              .setStyle(R.style.RLShowCaseTheme)
              .setContentTitle("Remove States")
              .setContentText("You downloaded the states of this country. If you want to remove them click here!")
              .build();

          SharedPreferences.Editor editor = sPref.edit();
          editor.putBoolean(MyAppPreferences.STATES_REMOVE_SHOWCASE_SHOWED, true);
          if (!editor.commit())
            RLLogger.e(TAG, "failed writing:  " + MyAppPreferences.STATES_REMOVE_SHOWCASE_SHOWED);
        }
      } else {
        SharedPreferences sPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (!sPref.getBoolean(MyAppPreferences.STATES_DOWNLOAD_SHOWCASE_SHOWED, false)) {
          statesShowCase = new ShowcaseView.Builder(activity)
              .withMaterialShowcase()
              .setTarget(new ViewTarget(statesButton))
              .setStyle(R.style.RLShowCaseTheme)
              .setContentTitle("Download States")
              .setContentText("The states data of this country is available. Click here to download it!")
              .build();

          SharedPreferences.Editor editor = sPref.edit();
          editor.putBoolean(MyAppPreferences.STATES_DOWNLOAD_SHOWCASE_SHOWED, true);
          if (!editor.commit())
            RLLogger.e(TAG, "failed writing:  " + MyAppPreferences.STATES_DOWNLOAD_SHOWCASE_SHOWED);
        }
      }
    }
  }


  /**
   * Stores the place and code, then fills the view by the place's runtime type: PlaceSearchData
   * always hides the states row, and SubUnitSearchData shows it only when the country has sub
   * units. A place of any other type only replaces placeData and leaves the rest of the view as it
   * was.
   */
  public void setInfo(SearchData placeInfo, int activity) {
    placeData = placeInfo;
    if (placeData instanceof PlaceSearchData) {
      PlaceSearchData placeData2 = (PlaceSearchData) placeData;
      changeable = true;
      titleNameText.setText(placeData2.name);
      this.activity = activity;
      String subTitle = placeData2.countryName;
      // The subtitle is the country name alone, or "subUnitName, countryName" when the place has a
      // positive sub unit index and a non-empty sub unit name.
      if (placeData2.getSubUnitIdx() > 0) {
        if (!placeData2.subUnitName.isEmpty()) subTitle = placeData2.subUnitName + ", " + placeData2.countryName;
      }
      subTitleNameText.setText(subTitle);
      subTitleNameText.setVisibility(View.VISIBLE);

      // The round trip through updateActivity normalises the code: any value other than 101, 102
      // or 103 is stored as 104.
      boolean[] checked = getChecked(this.activity);
      updateActivity(checked);
      updateCheckBoxes(checked);
      statesLayout.setVisibility(GONE);
      placeIcon.setSubUnit(placeData2);

    } else if (placeData instanceof SubUnitSearchData) {

      SubUnitSearchData sub = (SubUnitSearchData) placeData;

      // For a sub unit, the subtitle is the name of sub unit 0 of its country, read from the app's
      // countries array; at index 0 itself it is blanked and the subtitle row is hidden below.
      String subTitle = PlacesBeenApp.getInstance().getCountries()[placeData.getCountryIdx()].getSubUnit(0).getName();
      if (sub.getSubUnitIdx() <= 0) {
        subTitle = "";
      }
      changeable = true;
      // At index 0 of a country with more than one sub unit, the boxes become read-only through
      // changeable; a country with a single sub unit stays changeable at index 0.
      if (PlacesBeenApp.getInstance().getCountries()[placeData.getCountryIdx()].getNrSubUnits() > 1) {
        if (placeData.getSubUnitIdx() == 0) changeable = false;
      }

      this.activity = activity;
      titleNameText.setText(placeData.name);
      if (placeData.getSubUnitIdx() > 0) {
        subTitleNameText.setText(subTitle);
        subTitleNameText.setVisibility(View.VISIBLE);
      } else {
        subTitleNameText.setVisibility(View.GONE);
      }

      boolean[] checked = getChecked(this.activity);
      updateActivity(checked);
      updateCheckBoxes(checked);

      LinearLayout statesLayout = (LinearLayout) findViewById(R.id.download_state_layout);
      // The states row appears only when the country has sub unit data; its icon shows whether
      // those states are currently active.
      if (PlacesBeenApp.getInstance().getUnionDataHelper().hasSubUnits(placeData.getCountryIdx())) {
        statesLayout.setVisibility(View.VISIBLE);
        ImageButton changeStateButton = (ImageButton) findViewById(R.id.download_state_button);
        if (PlacesBeenApp.getInstance().getUnionDataHelper().isActive(placeData.getCountryIdx())) {
          changeStateButton.setImageResource(R.drawable.ic_check_box_24dp);
        } else {
          changeStateButton.setImageResource(R.drawable.ic_file_download_24dp);
        }
      } else {
        statesLayout.setVisibility(GONE);
      }
      placeIcon.setSubUnit(placeData);
    }
  }

  public void setListener(CountryViewListener listener) {
    this.selectionListener = listener;
  }

  /**
   * Derives the code from box states; if more than one is true, the first wins: been over lived
   * over want. An array of any other length is logged and the code is left unchanged.
   */
  void updateActivity(boolean[] checked) {
    if (checked.length == 3) {
      if (checked[0]) {
        this.activity = 101;
      } else if (checked[1]) {
        this.activity = 102;
      } else if (checked[2]) {
        this.activity = 103;
      } else {
        this.activity = 104;
      }
    } else {
      RLLogger.e(TAG, "(updateActivity) checked length is wrong!");
    }
  }

  /**
   * Sets each box and colours its label with that activity's colour when checked, or gray when
   * not; an array of any other length is logged and nothing is redrawn.
   */
  void updateCheckBoxes(boolean[] checked) {
    if (checked.length == 3) {
      this.been_cBox.setChecked(checked[0]);
      if (checked[0]) this.been_cBox_Text.setTextColor(getResources().getColor(R.color.visited_color));
      else this.been_cBox_Text.setTextColor(getResources().getColor(R.color.gray));

      this.lived_cBox.setChecked(checked[1]);
      if (checked[1]) this.lived_cBox_Text.setTextColor(getResources().getColor(R.color.lived_color));
      else this.lived_cBox_Text.setTextColor(getResources().getColor(R.color.gray));

      this.want_cBox.setChecked(checked[2]);
      if (checked[2]) this.want_cBox_Text.setTextColor(getResources().getColor(R.color.want_color));
      else this.want_cBox_Text.setTextColor(getResources().getColor(R.color.gray));
    } else {
      RLLogger.e(TAG, "(updateCheckBoxes) checked length is wrong!");
    }
  }
}
