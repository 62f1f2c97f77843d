package kr.jalviro.umobile4lib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * Scans for iBeacons with the platform's Bluetooth LE scanner and hands each beacon found
 * to the page as beaconDetected("UUID:major:minor").
 */
public class UMobileBeaconManager {
    // Apple's company id, under which iBeacons advertise.
    private static final int IBEACON_COMPANY_ID = 0x004C;

    private WebView webView;
    private BluetoothLeScanner scanner;
    //the beacons already handed to the page during the current scan
    private final Set<String> foundBeacons = new HashSet<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final String beaconId = getBeaconId(result.getScanRecord());
            if (beaconId != null && foundBeacons.add(beaconId)) {
                webView.post(() -> webView.evaluateJavascript("beaconDetected(\"" + beaconId + "\");", null));
            }
        }
    };

    public UMobileBeaconManager(WebView webView) {
        this.webView = webView;
    }

    /**
     * Scans while beacons are used and the user is logged in, otherwise stops scanning.
     */
    public void runBeaconService() {
        if (UMobileMainActivity.useBeacon && BaseActivity.isLogined) {
            startScanning();
        } else {
            stopScanning();
        }
    }

    /**
     * Starts one scan, when none runs and Bluetooth is on and location may be used.
     */
    public void startScanning() {
        if (scanner != null) return;

        Context context = webView.getContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()
                || !((BaseActivity) context).checkPermissionAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)) return;

        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        foundBeacons.clear();
        scanner.startScan(scanCallback);
    }

    public void stopScanning() {
        if (scanner == null) return;
        scanner.stopScan(scanCallback);
        scanner = null;
    }

    /**
     * iBeacon advertisement: 0x02 0x15, 16-byte UUID, 2-byte major, 2-byte minor, tx power.
     *
     * @return "uuid:major:minor", or null when the record is no iBeacon.
     */
    private static String getBeaconId(ScanRecord record) {
        byte[] data = (record == null) ? null : record.getManufacturerSpecificData(IBEACON_COMPANY_ID);
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) return null;

        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        return uuid + ":" + (buffer.getShort() & 0xFFFF) + ":" + (buffer.getShort() & 0xFFFF);
    }
}
