/*
 * Keeps an observable ads-removed flag that survives configuration changes, with observers of
 * getAdsRemoved notified whenever setAdsRemoved stores a value.
 */
package com.norvator.countriesbeen;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ActivityViewModel extends ViewModel {
    final static String TAG = "PB-ActivityViewModel";

    /**
     * Holds null until setAdsRemoved is first called.
     */
    private final MutableLiveData<Boolean> adsRemovedItem = new MutableLiveData<>();

    public LiveData<Boolean> getAdsRemoved() {
        return this.adsRemovedItem;
    }

    public void setAdsRemoved(Boolean adsRemoved) {
        // LiveData.setValue must be called on the main thread, so background callers need
        // postValue instead.
        adsRemovedItem.setValue(adsRemoved);
    }
}
