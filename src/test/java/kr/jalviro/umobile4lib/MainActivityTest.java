/*
 * Checks what one start of the main activity sets up: WebView settings, the app's client, chrome
 * client, download listener and NATIVE interface, the main URL loaded, debugging off and a
 * non-exported receiver. It also checks that the splash starts on every launch, while the
 * permission guide starts only until its shared preference is false.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends TestSupport {

    @Test
    public void startSetsUpTheWebViewAndShowsGuideAndSplashOnce() {
        launch();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // Geolocation follows the use_gps resource, so the assertion holds whichever value the
        // build sets.
        assertEquals(activity.getResources().getBoolean(R.bool.use_gps), ((RoboWebSettings) webView.getSettings()).getGeolocationEnabled());
        assertTrue(page().getWebViewClient() instanceof UMobileWebViewClient);
        assertSame(activity.uMobileWebChromeClient, page().getWebChromeClient());
        assertTrue(page().getDownloadListener() instanceof UMobileDownloadListener);
        assertSame(activity.uMobileWebViewInterface, page().getJavascriptInterface("NATIVE"));
        assertEquals(activity.getString(R.string.main_url), page().getLastLoadedUrl());
        assertFalse(PageWebView.debugging);
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.flags == Context.RECEIVER_NOT_EXPORTED));

        // newest first: the splash, then the guide
        assertEquals(UMobileSplashActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        ShadowActivity.IntentForResult guide = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UMobilePermissionActivity.class.getName(), guide.intent.getComponent().getClassName());
        // A non-negative request code means the guide was started for a result that comes back to
        // the activity.
        assertTrue(guide.requestCode >= 0);

        // commit() writes synchronously, so the flag is in place before the second launch reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE)
                .edit().putBoolean("IS_SHOW_PERMISSION_GUIDE", false).commit();
        launch();
        assertEquals(UMobileSplashActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // With the flag false, only the splash is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
