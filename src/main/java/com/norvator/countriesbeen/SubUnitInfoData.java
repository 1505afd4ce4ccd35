/*
 * Holds the details shown for one sub-unit of a country, adding capital fields to the base info
 * data. setDefaultValues fills the online links from the country index, sub-unit index and place
 * name. A sub-unit index of zero or below takes the world flag path instead of the per-country
 * one. setCapital records the capital and the time zone. The copy constructor copies the capital
 * fields on top of what the base copy takes over.
 */
package com.norvator.countriesbeen;

import java.io.Serializable;

public class SubUnitInfoData extends BaseInfoData implements Serializable {

        boolean capitalAvail = false;
        long    capitalId = -1;
        String  capitalName = "";

    @Override
    public SearchData getSearchData(){
        return new SubUnitSearchData(placeName,countryIdx,subUnitIdx,0);
    }

    public void setCapital(long id, String name, String timezone){
            // Only a non-empty name marks the capital as available, but the id and time zone are
            // stored either way; name must not be null because equals is called on it.
            if (!name.equals("")) {
                capitalAvail = true;
            } else {
                capitalAvail = false;
            }
            capitalId = id;
            capitalName = name;
            timeZone = timezone;
        }

    @Override
    public void setDefaultValues(){
        String flag;
        String image;
        // Sub-unit flag files are numbered from zero, so with countryIdx 5 and subUnitIdx 3 the
        // URL ends in "5/2.png"; otherwise it ends in "world/5.jpg".
        if (subUnitIdx > 0){
            flag = System.getProperty("countriesbeen.flags.url", "https://storage.googleapis.com/countriesbeen-flags/") + countryIdx + "/" + (subUnitIdx -1) + ".png";
            image = ImagesActivity.getURL(countryName,placeName);
        } else {
            flag = System.getProperty("countriesbeen.flags.url", "https://storage.googleapis.com/countriesbeen-flags/") + "world/" + countryIdx + ".jpg";
            image = ImagesActivity.getURL("",placeName);
        }

        setOnlineData(
                "",
                flag,
                "http://en.wikipedia.org/wiki/" + placeName,
                "https://en.wikivoyage.org/wiki/" + placeName,
                image,
                ""
        );
        // The defaults clear the capital and weather flags, so setCapital and the weather data
        // have to be applied again after this call.
        capitalAvail = false;
        weatherAvail = false;
    }

    SubUnitInfoData(SubUnitInfoData data){
        super(data);
        this.capitalAvail = data.capitalAvail;
        this.capitalId = data.capitalId;
        this. capitalName = data.capitalName;
    }

    SubUnitInfoData(){}
}
