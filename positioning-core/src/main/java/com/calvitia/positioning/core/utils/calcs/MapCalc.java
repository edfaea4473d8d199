package com.calvitia.positioning.core.utils.calcs;

import com.calvitia.core.engine.Mercator;

public class MapCalc {

    // WGS 84 equatorial radius in metres, the sphere of Web Mercator.
    private static final double EARTH_RADIUS_M = 6378137.0;

    /** Web Mercator metres of a latitude and longitude in degrees. */
    public static Mercator toMercator(double lat, double lon) {
        double x = EARTH_RADIUS_M * Math.toRadians(lon);
        double y = EARTH_RADIUS_M * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        return new Mercator(x, y);
    }
}
