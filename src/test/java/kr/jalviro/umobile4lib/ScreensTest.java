/*
 * Covers the smaller screens and flows around the main activity: splash timing, the permission
 * guide and its result, the version check against remote config, the unsupported-version notice on
 * API 27 and lower, the barcode link and the file chooser. Each test launches the main activity
 * through TestSupport and drives the screen or callback directly. It then checks the resulting
 * dialog, toast, started activity or loaded URL.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScreensTest extends TestSupport {

    @Test
    public void splashShowsForThreeAndAHalfSecondsAndIgnoresBack() {
        UMobileSplashActivity splash = Robolectric.buildActivity(UMobileSplashActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        splash.onBackPressed();
        // The splash finishes between 3.4 and 3.5 seconds after start, and the earlier back press
        // does not cut it short.
        ShadowLooper.idleMainLooper(3400, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void permissionGuideConfirmedRequestsWhatIsNotGrantedAndBackToasts() {
        launch();
        // Camera is granted first, so the later request must leave it out; the first popped start
        // is the splash, the second the guide.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).getNextStartedActivityForResult();
        Intent guideIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With beacons and GPS off, the guide hides its location row, but every permission icon
        // still has an image.
        UMobileMainActivity.useBeacon = false;
        UMobileMainActivity.useGps = false;
        UMobilePermissionActivity guide = Robolectric.buildActivity(UMobilePermissionActivity.class, guideIntent).setup().get();
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.locationLayout).getVisibility());
        for (int id : new int[] { R.id.img_wifi, R.id.img_exit, R.id.img_battery, R.id.img_download, R.id.img_camera, R.id.img_location }) {
            assertNotNull(((ImageView) guide.findViewById(id)).getDrawable());
        }
        // Confirming stores the shown flag as false and returns RESULT_OK.
        guide.findViewById(R.id.confirm_button).performClick();
        assertFalse(guide.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).getBoolean("IS_SHOW_PERMISSION_GUIDE", true));
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

        // useGps is turned back on before the result arrives, so the main activity requests fine
        // location but not the granted camera, and shows its location permission dialog.
        UMobileMainActivity.useGps = true;
        shadowOf(activity).receiveResult(guideIntent, Activity.RESULT_OK, shadowOf(guide).getResultIntent());
        List<String> requested = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(requested.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(requested.contains(Manifest.permission.CAMERA));
        assertEquals(activity.getString(R.string.location_permission_title), latestDialogTitle());

        // Leaving a fresh guide by back returns a result that makes the main activity toast
        // deny_req_permissions.
        guide = Robolectric.buildActivity(UMobilePermissionActivity.class, guideIntent).setup().get();
        guide.onBackPressed();
        shadowOf(activity).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        assertEquals(activity.getString(R.string.deny_req_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionCheckOffersTheUpdateOnlyForAnotherVersion() {
        launch();
        // The first page load waits for the remote config fetch to fail and expects no dialog for
        // the installed version name.
        client().onPageFinished(webView, UMobileMainActivity.mainUrl);
        waitFor(() -> FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // With the installed version name set to 0.9.0, a new client's page load offers the update
        // with a later button, and its positive button opens the market page for the app's
        // package.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "0.9.0";
        new UMobileWebViewClient().onPageFinished(webView, UMobileMainActivity.mainUrl);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_content), shadowOf(update).getMessage().toString());
        assertEquals(activity.getString(R.string.later), update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=kr.jalviro.umobile4lib", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pyxis3OnApi27OrLowerSaysTheVersionIsUnsupported() {
        launch();
        client().onPageFinished(webView, UMobileMainActivity.mainUrl);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // SDK_INT is set to 27 only around the one call and restored in finally, so the rest of
        // the run sees the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            new UMobileWebViewClient().onPageFinished(webView, UMobileMainActivity.mainUrl);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(activity.getString(R.string.support_version_title), latestDialogTitle());
    }

    @Test
    public void barcodeLinkScansAndLoadsReturnUrlWithTheCode() {
        launch();
        // A scanned code loads returnUrl with code and mode appended; a cancelled scan leaves the
        // last loaded URL unchanged, and in both cases returnUrl is cleared.
        for (String result : new String[] { "9788936434120", null }) {
            assertTrue(follow("http://localhost:8080/barcode.scan?returnUrl=http://localhost:8080/search&mode=isbn&type=barcode"));
            Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
            shadowOf(activity).receiveResult(scan, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, result));
            assertEquals("http://localhost:8080/search?code=9788936434120&mode=isbn", page().getLastLoadedUrl());
            assertNull(UMobileMainActivity.returnUrl);
        }
        // Links with no returnUrl, or an empty one, are still taken by the client, and no return
        // URL is kept.
        assertTrue(follow("http://localhost:8080/barcode.scan"));
        assertTrue(follow("http://localhost:8080/barcode.scan?returnUrl=&mode"));
        assertNull(UMobileMainActivity.returnUrl);
    }

    @Test
    public void fileChooserAsksForStorageThenHandsThePickedFilesToThePage() {
        launch();
        List<Uri[]> handed = new ArrayList<>();
        // At API 32 the chooser returns false and requests READ_EXTERNAL_STORAGE; with SDK_INT at
        // 35, each later call returns true and starts an ACTION_GET_CONTENT picker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        assertFalse(activity.uMobileWebChromeClient.onShowFileChooser(webView, handed::add, null));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Three picks: ClipData holding two URIs, a single data URI, and a cancel with no intent.
        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("files", one));
        several.getClipData().addItem(new ClipData.Item(two));
        for (Intent picked : new Intent[] { several, new Intent().setData(one), null }) {
            assertTrue(activity.uMobileWebChromeClient.onShowFileChooser(webView, handed::add, null));
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            shadowOf(activity).receiveResult(picker.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        }
        // The refused first call hands nothing to the callback, so handed holds only the three
        // picker results: both URIs in order, one URI, then null.
        assertArrayEquals(new Uri[] { one, two }, handed.get(0));
        assertArrayEquals(new Uri[] { one }, handed.get(1));
        assertNull(handed.get(2));
    }
}
