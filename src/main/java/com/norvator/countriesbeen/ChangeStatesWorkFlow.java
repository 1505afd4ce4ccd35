package com.norvator.countriesbeen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Turns the state data of one country on or off. The user confirms first; the download or removal
 * then runs in the background. The listener hears of every outcome, a cancel included, with the
 * country's state data activity as it then is.
 */
public class ChangeStatesWorkFlow {
    static final String TAG = "PB-ChangeStatesWorkFlow";
    private static String ANALYTICS_CATEGORY = "ChangeStatesWorkFlow";

    public interface ChangeStateDataListener {
        /**
         * showStateList is true when the user chose to open the state list after a download.
         */
        void changeStateResult(int countryIdx, boolean activated, boolean showStateList);
    }

    private Context context;
    private int countryIdx;
    private ChangeStateDataListener listener;
    private UnionDataHelper.UnionData union;

    /**
     * ctx must be an Activity, as it shows the dialogs. countryIdx is the union entry's country
     * index.
     */
    public void execute(Context ctx, int countryIdx, ChangeStateDataListener listener) {
        this.context = ctx;
        this.countryIdx = countryIdx;
        this.listener = listener;
        final UnionDataHelper helper = PlacesBeenApp.getInstance().getUnionDataHelper();
        union = helper.getSubUnit(countryIdx);
        if (union == null) {
            RLLogger.e(TAG, "no union data for " + countryIdx);
            finish(false);
            return;
        }
        final boolean activate = !helper.isActive(countryIdx);

        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, activate ? "Download States" : "Remove States", union.unitName);
                new ChangeTask(activate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Cancel", union.unitName);
                finish(false);
            }
        };
        // Same argument use as the map's SubUnitDialog: area, sub-unit kind, preposition.
        if (activate) {
            DialogTools.SubUnitDownloadDialog(ctx, union.unitName, union.subUnitName, union.prepositionName, posListener, negListener).show();
        } else {
            DialogTools.SubUnitWarningDialog(ctx, union.unitName, union.subUnitName, union.prepositionName, posListener, negListener).show();
        }
    }

    private void finish(boolean showStateList) {
        boolean active = PlacesBeenApp.getInstance().getUnionDataHelper().isActive(countryIdx);
        RLLogger.d(TAG, "result: " + countryIdx + " " + active + " " + showStateList);
        listener.changeStateResult(countryIdx, active, showStateList);
    }

    /**
     * Adding the sub-units moves the country's place marks onto them (Country.addSubUnits); after a
     * removal they go back to the country here. Observers are told on the main thread, as
     * setActivity only marks the change.
     */
    private class ChangeTask extends AsyncTask<Void, Void, Boolean> {
        private boolean activate;

        ChangeTask(boolean activate) {
            this.activate = activate;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return PlacesBeenApp.getInstance().getUnionDataHelper().setActivity(countryIdx, activate);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(context.getApplicationContext(), R.string.states_download_failed, Toast.LENGTH_SHORT).show();
                finish(false);
                return;
            }
            if (activate) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "SubUnits Added", union.unitName);
            } else {
                PlacesActivityList.getInstance().collapseToCountry(countryIdx);
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "SubUnits Removed", union.unitName);
            }
            PlacesBeenApp.getInstance().getUnionDataHelper().notifyObservers();

            if (!activate || context instanceof CountryStateChoiseList
                    || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
                finish(false);
                return;
            }
            DialogTools.StatesMovedDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(context, CountryStateChoiseList.class));
                    finish(true);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish(false);
                }
            }).show();
        }
    }
}
