/*
 * Keeps the activity codes of one country in a map keyed by sub unit index, where key 0 holds the
 * country-wide code. Whenever a code is set for a key above 0, the country-wide code is recomputed
 * from all positive keys, so key 0 must already exist, which every constructor arranges. Writing
 * key 0 directly stores the given value without any recomputation.
 */
package com.norvator.countriesbeen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//One CountryVisitedData object is there per visited country
//It is possible that no activity is set in which case activity will be 104 (none)
public class CountryVisitedData {
  private static final String TAG = "PB-CountryVisitedData";
  int countryIndex;
  /**
   * Public, so anything put into it directly skips the country-wide recomputation.
   */
  public HashMap<Integer, SubUnitActivityData> subUnitActivities;

  CountryVisitedData(SubUnitActivityData subUnitActivity) {
    countryIndex = subUnitActivity.getCountryIndex();
    subUnitActivities = new HashMap<Integer, SubUnitActivityData>();
// Needs to be first the global, so that the country actvity can be set
    if (subUnitActivity.getSubUnitIndex() != 0) {
      RLLogger.d(TAG, "CountryVisitedData " + String.valueOf(0) + " " + String.valueOf(subUnitActivity.getActivity()));
      setSubUnitActivity(0, subUnitActivity.getActivity());
    }
    // Puts this object itself into the map; for a sub unit index above 0 this also overwrites key
    // 0 with the derived code.
    setSubUnitActivity(subUnitActivity);
  }

  CountryVisitedData(int countryIndex, int subUnitIndex, int activity){
    this.countryIndex = countryIndex;
    subUnitActivities = new HashMap<Integer, SubUnitActivityData>();
// Needs to be first the global, so that the country actvity can be set
    RLLogger.d(TAG, "CountryVisitedData 2 " + String.valueOf(0)+ " "+String.valueOf(activity));
    setSubUnitActivity(0, activity);
    if (subUnitIndex != 0) {
      RLLogger.d(TAG, "CountryVisitedData 2 " + String.valueOf(subUnitIndex)+ " "+String.valueOf(activity));
      // The recomputation then sets key 0 from this single sub unit, which gives back the same
      // code for any value from 101 to 104.
      setSubUnitActivity(subUnitIndex, activity);
    }
  }

  CountryVisitedData(CountryVisitedData cuvd){
    this(cuvd.countryIndex, 0, cuvd.subUnitActivities.get(0).getActivity());
    // HashMap.clone is shallow: the new map shares its SubUnitActivityData objects with cuvd, so
    // setActivity on an existing key changes both, while adding or removing keys does not. The
    // key-0 entry made by this(...) is dropped here; cuvd must hold key 0.
    subUnitActivities = (HashMap<Integer, SubUnitActivityData>)cuvd.subUnitActivities.clone();
  }

  int getCountryActivity(){
    // Falls back to 104 when key 0 is missing.
    if (subUnitActivities.containsKey(0)){
      return subUnitActivities.get(0).getActivity();
    } else {
      RLLogger.e(TAG, "This should not happen, there should always be a country subUnit with activity");
      return 104;
    }
  }

  int getNrSubUnits(){
    // Counts key 0 as well, so a country with two marked sub units gives 3.
    return subUnitActivities.size();
  }

  int getSubUnitActivity(int subUnitIndex){
    if (subUnitActivities.containsKey(subUnitIndex)) {
      return subUnitActivities.get(subUnitIndex).getActivity();
    } else {
      return 104;
    }
  }

  // Returns the country activity after the update
  int setSubUnitActivity(int subUnitIndex, int activity){
    // Updates an existing entry in place or creates one, then, for an index above 0, rescans every
    // positive key to rewrite key 0.
    RLLogger.d(TAG, "SetSubUnitActivity "+String.valueOf(countryIndex)+" "+String.valueOf(subUnitIndex) + " "+String.valueOf(activity));
    if (subUnitActivities.containsKey(subUnitIndex)){
      RLLogger.d(TAG, "SetSubUnitActivity ContainsKey "+String.valueOf(countryIndex)+" "+String.valueOf(subUnitIndex) + " "+String.valueOf(activity));
      subUnitActivities.get(subUnitIndex).setActivity(activity);
    } else {
      RLLogger.d(TAG, "SetSubUnitActivity !ContainsKey "+String.valueOf(countryIndex)+" "+String.valueOf(subUnitIndex) + " "+String.valueOf(activity));
      SubUnitActivityData subUnitActivity = new SubUnitActivityData(countryIndex, subUnitIndex, activity);
      subUnitActivities.put(subUnitIndex, subUnitActivity);
    }
    if (subUnitIndex > 0) {
      // Country activity: lived (102) wins, then been (101), then want (103), else none (104)
      int globalA = 104;
      // The result does not depend on map order: with {1: 103, 2: 101} the scan gives 101
      // whichever entry comes first, and any 102 ends the scan at once.
      for (Map.Entry<Integer, SubUnitActivityData>entry : subUnitActivities.entrySet()) {
        SubUnitActivityData subUnitA = entry.getValue();

        if (subUnitA.getSubUnitIndex() > 0) {
          if (subUnitA.getActivity() == 102) {
            globalA = 102;
            break;
          } else if (subUnitA.getActivity() == 101) {
            if (globalA == 103 || globalA == 104) globalA = 101;
          } else if (subUnitA.getActivity() == 103) {
            if(globalA == 104) globalA = 103;
          }
        }
      }
      RLLogger.d(TAG, "SetSubUnitActivity !ContainsKey "+String.valueOf(countryIndex)+" "+String.valueOf(0) + " "+String.valueOf(activity));
      subUnitActivities.get(0).setActivity(globalA);
    }
    return subUnitActivities.get(0).getActivity();
  }

  int setSubUnitActivity(SubUnitActivityData subUnitActivity){
    // Replaces any object at that key rather than updating it, so earlier references to the old
    // entry no longer reach the map.
    subUnitActivities.put(subUnitActivity.getSubUnitIndex(), subUnitActivity);

    if (subUnitActivity.getSubUnitIndex() > 0) {
      // Uses the same lived, been, want, none ranking as the other setSubUnitActivity.
      int globalA = 104;
      for (Map.Entry<Integer, SubUnitActivityData>entry : subUnitActivities.entrySet()) {
        SubUnitActivityData subUnitA = entry.getValue();

        if (subUnitA.getSubUnitIndex() > 0) {
          if (subUnitA.getActivity() == 102) {
            globalA = 102;
            break;
          } else if (subUnitA.getActivity() == 101) {
            if (globalA == 103 || globalA == 104) globalA = 101;
          } else if (subUnitA.getActivity() == 103) {
            if(globalA == 104) globalA = 103;
          }
        }
      }
      subUnitActivities.get(0).setActivity(globalA);
    }
    return subUnitActivities.get(0).getActivity();
  }

  void removeSubUnits(){
    // Iterator.remove deletes entries during the walk without a ConcurrentModificationException;
    // key 0 stays with its last computed code.
    Iterator<Map.Entry<Integer, SubUnitActivityData>> it = subUnitActivities.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Integer, SubUnitActivityData> entry = it.next();
      SubUnitActivityData suad = entry.getValue();
      if (suad.getSubUnitIndex() > 0) it.remove();
    }
  }

  SubUnitActivityData getSubUnitActivityData(int subUnitIndex){
    // Returns the stored object itself, so changing it changes this map without recomputing key 0.
    if (subUnitActivities.containsKey(subUnitIndex)) {
      return subUnitActivities.get(subUnitIndex);
    } else {
      return null;
    }
  }
}
