/*
 * Search entry for a sub-unit, created with the fixed kind code 11101. Two entries count as equal
 * when they share the country and sub-unit index.
 */
package com.norvator.countriesbeen;

class SubUnitSearchData extends SearchData {

    SubUnitSearchData(String name, int countryIdx, int subUnitIdx, long id) {
        super(11101,name,countryIdx,subUnitIdx,id);
    }

    @Override
    public boolean equals(SearchData searchData){
        // Name and id play no part in equality, so entries with different names but the same
        // indices match.
        return (searchData instanceof SubUnitSearchData && searchData.getCountryIdx() == this.countryIdx && searchData.getSubUnitIdx() == this.subUnitIdx);
    }

    @Override
    public String toDebugString(){
        return "kind: " + kind + "placeName: " + name + " countryIndex: " + countryIdx + " subUnitIndex: " + subUnitIdx;
    }

    @Override
    public String toString(){
        String name = this.name;
        // Sub-unit 3 of country 5 named "X" displays as "X, " followed by the name of sub-unit 0
        // of country 5; index 0 shows its name alone.
        if (subUnitIdx > 0){
            PlacesBeenApp app = PlacesBeenApp.getInstance();
            name = this.name + ", " + app.getCountries()[countryIdx].getSubUnit(0).getName();
        }
        return name;
    }
}
