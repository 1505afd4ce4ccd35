package com.norvator.countriesbeen;

import java.io.Serializable;

/**
 * One searched grid cell: its centre, its radius in degrees (llRadius) and that radius in metres.
 */
public class PlaceQuery implements Serializable {
    double latitude;
    double longitude;
    Long meterRadius;
    double llRadius;

    PlaceQuery(double latitude, double longitude, Long meterRadius, double llRadius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.meterRadius = meterRadius;
        this.llRadius = llRadius;
    }
}
