/*
 * Holds start-up settings as public mutable fields: a deep-sleep wake flag, an optional simulated
 * walk path with a speed modifier, and blue-dot criteria.
 */
package com.calvitia.positioning;

import com.calvitia.core.engine.BlueDotCriteria;
import com.calvitia.core.engine.MercatorZone;

import java.util.List;

public class CoreParams {
    public boolean wasAwokenFromDeepSleep;
    public SimulatorPath simulatorPath;
    public BlueDotCriteria blueDotCriteria;

    public static class SimulatorPath {
        public List<MercatorZone> path;
        public Float walkSpeedModifier;
    }
}
