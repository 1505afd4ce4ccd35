/*
 * Holds the downloaded info of a place or sub unit and tracks when it must be fetched again. The
 * copy constructor carries every field over, the date stamps included, while the setters fill the
 * base, online and weather parts separately. Clearing the loading flag stamps updateDate, and
 * needsUpdate measures that stamp against MAX_AGE_DAYS.
 */
package com.norvator.countriesbeen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Downloaded info of a place or sub unit: names, page and image URLs, time zone and the monthly
 * weather. updateDate marks the last completed download, usedDate the last time it was shown.
 */
public abstract class BaseInfoData implements Serializable {
    /**
     * Compared with >=, so data when Utils.daysSinceDate gives 7 needs an update, while 6 still
     * counts as fresh.
     */
    private static final int MAX_AGE_DAYS = 7;

    /**
     * -1 indices and empty strings stand for unset values until setBaseData fills them.
     */
    long placeId = -1;
    int countryIdx = -1;
    int subUnitIdx = -1;
    String placeName = "";
    String countryName = "";
    String subUnitName = "";

    String subUnitImageURL = "";
    String flagImageURL = "";
    String wikipediaURL = "";
    String wikivoyageURL = "";
    String googleImagesURL = "";
    String timeZone = "";

    /**
     * The four weather lists stay null until setWeather; check weatherAvail before reading them.
     */
    boolean weatherAvail = false;
    List<Long> maxTemp;
    List<Long> minTemp;
    List<Double> percipitation;
    List<Long> precipProb;

    private boolean loadingData = false;
    /**
     * Null until the first download completes, which makes needsUpdate true.
     */
    private Date updateDate = null;
    Date usedDate = new Date();

    BaseInfoData() {
    }

    BaseInfoData(BaseInfoData data) {
        setBaseData(data.placeId, data.countryIdx, data.subUnitIdx, data.placeName, data.countryName, data.subUnitName);
        setOnlineData(data.subUnitImageURL, data.flagImageURL, data.wikipediaURL, data.wikivoyageURL, data.googleImagesURL, data.timeZone);
        weatherAvail = data.weatherAvail;
        // The list references are shared with the source, so a change inside one list shows in
        // both objects.
        maxTemp = data.maxTemp;
        minTemp = data.minTemp;
        percipitation = data.percipitation;
        precipProb = data.precipProb;
        loadingData = data.loadingData;
        // Copied directly rather than through setLoadingData, so the copy keeps the source's
        // freshness instead of being stamped now.
        updateDate = data.updateDate;
        usedDate = data.usedDate;
    }

    public abstract void setDefaultValues();

    public abstract SearchData getSearchData();

    public void setBaseData(long placeId, int countryIdx, int subUnitIdx, String placeName, String countryName, String subUnitName) {
        this.placeId = placeId;
        this.countryIdx = countryIdx;
        this.subUnitIdx = subUnitIdx;
        this.placeName = placeName;
        this.countryName = countryName;
        this.subUnitName = subUnitName;
    }

    public void setOnlineData(String imageURL, String flagURL, String wikipediaURL, String wikivoyageURL, String googleImagesURL, String timeZone) {
        this.subUnitImageURL = imageURL;
        this.flagImageURL = flagURL;
        this.wikipediaURL = wikipediaURL;
        this.wikivoyageURL = wikivoyageURL;
        this.googleImagesURL = googleImagesURL;
        this.timeZone = timeZone;
    }

    public void setWeather(List<Long> maxTemp, List<Long> minTemp, List<Double> precipitation, List<Long> precipProb) {
        // Each list is copied, so later changes to the caller's lists do not reach this object;
        // weatherAvail is set only after all four copies are made.
        this.maxTemp = new ArrayList<>(maxTemp);
        this.minTemp = new ArrayList<>(minTemp);
        this.percipitation = new ArrayList<>(precipitation);
        this.precipProb = new ArrayList<>(precipProb);
        weatherAvail = true;
    }

    public boolean getLoadingData() {
        return loadingData;
    }

    // Clearing the flag means a download has completed, which makes the data fresh.
    public void setLoadingData(boolean loadingData) {
        this.loadingData = loadingData;
        if (!loadingData)
            updateDate = new Date();
    }

    // True when no download has completed yet or the last one is MAX_AGE_DAYS or more days old.
    public boolean needsUpdate() {
        return updateDate == null || Utils.daysSinceDate(updateDate) >= MAX_AGE_DAYS;
    }

    public void updateUsedDate() {
        usedDate = new Date();
    }
}
