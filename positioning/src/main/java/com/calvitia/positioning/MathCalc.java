package com.calvitia.positioning;

import androidx.annotation.Nullable;

import com.calvitia.core.engine.Mercator;

import java.util.List;

/** Plane geometry on Mercator metres, used when the engine is not available. */
public class MathCalc {

    public static double distance(Mercator m1, Mercator m2) {
        return Math.hypot(m2.x - m1.x, m2.y - m1.y);
    }

    /** Mean of the points; null for null or empty. */
    @Nullable
    public static Mercator centroid(List<Mercator> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        double x = 0;
        double y = 0;
        for (Mercator p : points) {
            x += p.x;
            y += p.y;
        }
        return new Mercator(x / points.size(), y / points.size());
    }
}
