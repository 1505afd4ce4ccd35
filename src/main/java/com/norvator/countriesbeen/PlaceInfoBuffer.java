package com.norvator.countriesbeen;

import android.content.Context;

import java.util.ArrayList;

/**
 * Cache of downloaded place and sub unit info, kept in a private file. Lookups return stale
 * entries too (callers check needsUpdate); when full, the entry used longest ago is dropped.
 */
public class PlaceInfoBuffer {
    static final String TAG = "PB-PlaceInfoBuffer";
    private static final String BUFFER_FILE = "placeinfobuffer";
    private static final int MAX_ENTRIES = 50;

    private final Context context;
    private ArrayList<BaseInfoData> buffer;

    @SuppressWarnings("unchecked")
    PlaceInfoBuffer(Context context) {
        this.context = context;
        Object saved = Utils.loadData(context, BUFFER_FILE);
        buffer = saved instanceof ArrayList ? (ArrayList<BaseInfoData>) saved : new ArrayList<BaseInfoData>();
        RLLogger.d(TAG, "entries loaded: " + buffer.size());
    }

    synchronized BaseInfoData getData(long placeId) {
        for (BaseInfoData data : buffer) {
            if (data instanceof PlaceInfoData && data.placeId == placeId)
                return data;
        }
        return null;
    }

    synchronized SubUnitInfoData getData(int countryIdx, int subUnitIdx) {
        for (BaseInfoData data : buffer) {
            if (data instanceof SubUnitInfoData && data.countryIdx == countryIdx && data.subUnitIdx == subUnitIdx)
                return (SubUnitInfoData) data;
        }
        return null;
    }

    // Replaces the entry with the same key (placeId, or country and sub unit index) and saves.
    synchronized void addData(BaseInfoData data) {
        if (data == null)
            return;
        BaseInfoData old = data instanceof PlaceInfoData ? getData(data.placeId) : getData(data.countryIdx, data.subUnitIdx);
        if (old != null)
            buffer.remove(old);
        buffer.add(data);
        if (buffer.size() > MAX_ENTRIES) {
            BaseInfoData oldest = buffer.get(0);
            for (BaseInfoData entry : buffer) {
                if (entry.usedDate.before(oldest.usedDate))
                    oldest = entry;
            }
            buffer.remove(oldest);
        }
        Utils.backupData(context, new ArrayList<>(buffer), BUFFER_FILE);
    }
}
