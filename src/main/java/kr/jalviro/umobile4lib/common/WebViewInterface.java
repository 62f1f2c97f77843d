/*
 * Exposes methods to the page's JavaScript, and each one forwards to the host activity. The
 * WebView's context is cast to BaseActivity or UMobileMainActivity, so the view must be created
 * with that activity as its context. The WebView calls these methods on its own background thread,
 * not on the UI thread.
 */
package kr.jalviro.umobile4lib.common;

import android.Manifest;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import kr.jalviro.umobile4lib.UMobileMainActivity;

public class WebViewInterface {
    private Context context;
    private WebView webView;

    public WebViewInterface(WebView webView) {
        this.context = webView.getContext();
        this.webView = webView;
    }

    @JavascriptInterface
    public void showToastLong(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void showToastShort(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void finish() {
        ((BaseActivity)context).confirmFinish(context);
    }

    @JavascriptInterface
    public boolean checkLocationPermissionIsAllowed() {
        // True only when both fine and coarse location are granted.
        return ((BaseActivity)context).checkPermissionAllowed(context, Manifest.permission.ACCESS_FINE_LOCATION)
            && ((BaseActivity)context).checkPermissionAllowed(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @JavascriptInterface
    public void requestLocationPermissions() {
        // Only those of the two permissions that are not yet granted get requested, and the
        // results come back with the shared REQUEST_PERMISSIONS code.
        List<String> perms = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);

        ((BaseActivity)context).requestPermission(context, perms);
    }

    @JavascriptInterface
    public void startScanningBeacon() {
        ((UMobileMainActivity)context).uMobileBeaconManager.startScanning();
    }

    @JavascriptInterface
    public void stopScanningBeacon() {
        ((UMobileMainActivity)context).uMobileBeaconManager.stopScanning();
    }
}
