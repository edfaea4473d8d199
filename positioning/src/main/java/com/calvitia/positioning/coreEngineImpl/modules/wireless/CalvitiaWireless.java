/*
 * Supplies the engine's radio input. GPS fixes from FusedGpsLocationManager become GpsReading
 * objects for the private API. BLE scan results become BleData lists stamped with the arrival
 * time. The device's Wi-Fi scan throttle setting is reported to the engine and to listeners
 * whenever it changes. Both the GPS and BLE start callbacks refresh the throttle mode first. BLE
 * state is the scanner reference itself, non-null while a scan runs, and the BLE start and stop
 * methods and the throttle update are synchronized. onDestroy stops BLE, tears down the location
 * manager and clears the throttle listeners.
 */
package com.calvitia.positioning.coreEngineImpl.modules.wireless;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvitia.core.engine.BleData;
import com.calvitia.core.engine.GpsReading;
import com.calvitia.core.engine.ThrottleMode;
import com.calvitia.core.engine.WirelessCallback;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The engine's radio input: GPS fixes through the fused location manager, BLE scan results and
 * the Wi-Fi scan throttle mode.
 */
public class CalvitiaWireless implements WirelessCallback, BleListener.StatusListener {

    /**
     * These values are given to listeners and returned by getWifiThrottleMode: 0 means not
     * throttled, 1 means throttled.
     */
    private static final int WIFI_NOT_THROTTLED = 0;
    private static final int WIFI_THROTTLED = 1;

    private final Context context;
    private final CalvitiaPrivateApi privateApi;
    private final FusedGpsLocationManager fusedGpsLocationManager;
    private final Set<CoreApi.WifiThrottleModeChangeListener> wifiThrottleModeListeners = new CopyOnWriteArraySet<>();

    private volatile boolean gpsCellularListening;
    private volatile BluetoothLeScanner bleScanner;
    // -1 until the first read
    private volatile int wifiThrottleMode = -1;

    /**
     * A single fixed listener instance, so removeUpdates receives the same object that
     * requestUpdates registered.
     */
    private final FusedGpsLocationManager.Listener gpsListener = this::onGpsLocation;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A single result goes through the batch path as a one-element list.
            onBatchScanResults(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // One wall-clock timestamp in milliseconds, taken on arrival, is shared by the whole
            // batch.
            long now = System.currentTimeMillis();
            List<BleData> bleData = new ArrayList<>();
            for (ScanResult result : results) {
                // Each device is identified by its Bluetooth address string and reported with its
                // RSSI in dBm.
                bleData.add(new BleData(result.getDevice().getAddress(), result.getRssi(), now));
            }
            privateApi.addBleData(bleData);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged; bleScanner stays set, so isBleListening still returns
            // true.
            Logger.w("onScanFailed: errorCode=%d", errorCode);
        }
    };

    public CalvitiaWireless(@NonNull Context context, @NonNull CalvitiaPrivateApi privateApi) {
        this.context = context;
        this.privateApi = privateApi;
        this.fusedGpsLocationManager = new FusedGpsLocationManager(context);
    }

    @Override
    public void startListeningGpsCellular() {
        Logger.d("startListeningGpsCellular: ");
        // Refreshed on every start, so a setting that changed while listening was stopped is
        // picked up here.
        updateWifiThrottleMode();
        try {
            fusedGpsLocationManager.requestUpdates(context, gpsListener);
            // The flag is set only after requestUpdates returns. A SecurityException leaves it
            // unchanged and is logged rather than thrown.
            gpsCellularListening = true;
        } catch (SecurityException e) {
            Logger.e(e, "startListeningGpsCellular: missing location permission");
        }
    }

    /**
     * Null locations are dropped. Latitude, longitude, accuracy in metres and the fix time in
     * milliseconds since the epoch are passed on.
     */
    private void onGpsLocation(@Nullable Location location) {
        if (location != null) {
            privateApi.addGpsReading(new GpsReading(location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), location.getTime()));
        }
    }

    @Override
    public void stopListeningGpsCellular() {
        Logger.d("stopListeningGpsCellular: ");
        fusedGpsLocationManager.removeUpdates(gpsListener);
        gpsCellularListening = false;
    }

    public boolean isGpsCellularListening() {
        return gpsCellularListening;
    }

    /**
     * The one-shot fix goes only to the given listener and never reaches addGpsReading.
     */
    public void getGpsLocationOneShot(FusedGpsLocationManager.Listener listener, boolean highAccuracy) {
        fusedGpsLocationManager.oneShotLocation(listener, highAccuracy);
    }

    @Override
    public synchronized void startListeningBle() {
        Logger.d("startListeningBle: ");
        updateWifiThrottleMode();
        // While a scan is running, a second start does nothing more, although the throttle mode
        // above has already been refreshed.
        if (bleScanner != null) {
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Each step can be null: no Bluetooth service, no adapter, or Bluetooth turned off, which
        // yields no LE scanner. Any null ends the method with a warning and leaves bleScanner
        // null.
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Logger.w("startListeningBle: no Bluetooth LE scanner (Bluetooth off or absent)");
            return;
        }
        try {
            // A null filter list reports all devices, and low-latency mode gives the most frequent
            // reports.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            // Assigned only after startScan returns, so a permission failure leaves isBleListening
            // false.
            bleScanner = scanner;
        } catch (SecurityException e) {
            Logger.e(e, "startListeningBle: missing Bluetooth scan permission");
        }
    }

    @Override
    public synchronized void stopListeningBle() {
        Logger.d("stopListeningBle: ");
        if (bleScanner == null) {
            return;
        }
        try {
            bleScanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            Logger.e(e, "stopListeningBle: ");
        }
        // Cleared even when stopScan throws, so a later start makes a fresh attempt.
        bleScanner = null;
    }

    @Override
    public boolean isBleListening() {
        return bleScanner != null;
    }

    public int getWifiThrottleMode() {
        // The setting is read on every call, so the returned value is current, and a change also
        // notifies listeners and the engine from this call.
        updateWifiThrottleMode();
        return wifiThrottleMode;
    }

    public boolean addWifiThrottleModeListener(@NonNull CoreApi.WifiThrottleModeChangeListener listener) {
        return wifiThrottleModeListeners.add(listener);
    }

    public boolean removeWifiThrottleModeListener(@NonNull CoreApi.WifiThrottleModeChangeListener listener) {
        return wifiThrottleModeListeners.remove(listener);
    }

    /**
     * Reads the device's Wi-Fi scan throttle setting; a change is told to the listeners and the engine.
     */
    private synchronized void updateWifiThrottleMode() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // isScanThrottleEnabled exists only from Android 11 (R); older devices and a missing
        // WifiManager count as not throttled.
        int mode = wifiManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wifiManager.isScanThrottleEnabled()
                ? WIFI_THROTTLED : WIFI_NOT_THROTTLED;
        // The field starts at -1, so the first read always differs, and listeners and the engine
        // always hear the initial mode.
        if (mode == wifiThrottleMode) {
            return;
        }
        Logger.d("updateWifiThrottleMode: %d -> %d", wifiThrottleMode, mode);
        wifiThrottleMode = mode;
        // Listeners and the engine are called while this object's lock is held.
        wifiThrottleModeListeners.forEach(each -> each.onWifiThrottleModeChange(mode));
        privateApi.updateThrottleStatus(mode == WIFI_THROTTLED ? ThrottleMode.THROTTLED : ThrottleMode.NOT_THROTTLED);
    }

    public void onDestroy() {
        Logger.d("onDestroy: ");
        stopListeningBle();
        fusedGpsLocationManager.onDestroy();
        gpsCellularListening = false;
        wifiThrottleModeListeners.clear();
    }
}
