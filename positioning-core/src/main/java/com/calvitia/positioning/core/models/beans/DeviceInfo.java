/*
 * Immutable holder of the install's user id, the screen's pixel size and density, and the carrier
 * name. DeviceInfoUtils fills it from shared preferences, DisplayMetrics and TelephonyManager.
 */
package com.calvitia.positioning.core.models.beans;

/** Facts about the device that the engine and the property list request are told. */
public class DeviceInfo {

    private final String userId;
    private final ScreenRes screenRes;
    private final String carrierName;

    public DeviceInfo(String userId, ScreenRes screenRes, String carrierName) {
        this.userId = userId;
        this.screenRes = screenRes;
        this.carrierName = carrierName;
    }

    public String getUserId() {
        return userId;
    }

    public ScreenRes getScreenRes() {
        return screenRes;
    }

    public String getCarrierName() {
        return carrierName;
    }

    /**
     * Holds the pixel width, the pixel height and the densityDpi that DeviceInfoUtils passes in.
     */
    public static class ScreenRes {
        public final int widthPixel;
        public final int heightPixel;
        public final int pixelPerInch;

        public ScreenRes(int widthPixel, int heightPixel, int pixelPerInch) {
            this.widthPixel = widthPixel;
            this.heightPixel = heightPixel;
            this.pixelPerInch = pixelPerInch;
        }
    }
}
