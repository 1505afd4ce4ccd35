package com.norvator.countriesbeen;

/**
 * A requested map view (centre and size in degrees), kept while a grid request runs.
 */
public class PlaceGridQuery {
    final float latitude;
    final float longitude;
    final float viewWidth;
    final float viewHeight;

    PlaceGridQuery(float latitude, float longitude, float viewWidth, float viewHeight) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    PlaceGridQuery(PlaceGridQuery query) {
        this(query.latitude, query.longitude, query.viewWidth, query.viewHeight);
    }
}
