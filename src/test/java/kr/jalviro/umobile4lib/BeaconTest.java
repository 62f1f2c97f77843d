/*
 * Runs the beacon manager inside the main activity under Robolectric, with location granted and
 * the Bluetooth adapter switched on. Scanning should start only after the page reports a login,
 * and each distinct iBeacon should reach the page once. A page load with beacons turned off, the
 * page's NATIVE calls and destroying the activity each start or stop the scan. Advertisements are
 * built as raw bytes so the platform's own ScanRecord parser reads them.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import kr.jalviro.umobile4lib.common.WebViewInterface;

public class BeaconTest extends TestSupport {
    private static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** An advertisement with one manufacturer-data structure: company id, then iBeacon's prefix, UUID, major, minor, power. */
    private static ScanResult advertisement(int company, int major, int minor) {
        UUID uuid = UUID.fromString(BEACON_UUID);
        // One AD structure of 27 bytes: the length byte 26 counts everything after it, then type
        // 0xFF, the company id low byte first, and the 2+16+2+2+1 iBeacon bytes (prefix, UUID,
        // major, minor, power).
        byte[] record = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) company).put((byte) (company >> 8))
                .put((byte) 0x02).put((byte) 0x15).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0);
    }

    @Test
    public void scansWhileLoggedInAndHandsEachNewBeaconToThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        launch();
        String url = UMobileMainActivity.mainUrl;

        // Two page loads while logged out must leave the scanner idle; answering the login read
        // makes the next load start exactly one scan.
        client().onPageFinished(webView, url);
        client().onPageFinished(webView, url);
        assertTrue("logged out", shadowOf(scanner).getScanCallbacks().isEmpty());
        answerLoggedIn("t");
        client().onPageFinished(webView, url);
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());

        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        // Minor 2, minor 3, minor 2 again, and one under company 0x0059; only the first two reach
        // the page, because the found set drops the repeat and 0x0059 differs from the company id
        // the manager reads.
        for (ScanResult result : Arrays.asList(advertisement(0x004C, 1, 2), advertisement(0x004C, 1, 3), advertisement(0x004C, 1, 2), advertisement(0x0059, 1, 4))) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // The callback posts each script to the WebView, so the main looper must run before the
        // scripts are recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("beaconDetected(\"" + BEACON_UUID + ":1:2\");", "beaconDetected(\"" + BEACON_UUID + ":1:3\");"), scripts("beaconDetected"));

        // With beacons off, the next page load stops the scan, but NATIVE startScanningBeacon and
        // stopScanningBeacon still control it directly, and destroying the activity stops it too.
        UMobileMainActivity.useBeacon = false;
        client().onPageFinished(webView, url);
        assertTrue("beacons off", shadowOf(scanner).getScanCallbacks().isEmpty());
        WebViewInterface page = (WebViewInterface) page().getJavascriptInterface("NATIVE");
        page.startScanningBeacon();
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        page.stopScanningBeacon();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        page.startScanningBeacon();
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }
}
