package com.norvator.countriesbeen;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.g0_2;
import androidx.lifecycle.t_2;

public class ActivityViewModel extends g0_2 {
    final static String TAG = "PB-ActivityViewModel";

    private final t_2<Boolean> adsRemovedItem = new t_2<>();

    /**
     * Exposed as plain LiveData so that outside callers change the flag through setAdsRemoved.
     */
    public LiveData<Boolean> getAdsRemoved() {
        return this.adsRemovedItem;
    }

    public void setAdsRemoved(Boolean adsRemoved) {
        adsRemovedItem.l(adsRemoved);
    }
}
