/*
 * Hosts the app's WebView and acts as the native side of its pages: it loads the configured main
 * URL, exposes a JavaScript interface, and launches barcode scans, NFC reads and writes, file
 * pickers and a permission screen. It turns their results back into page loads or JavaScript
 * calls. Settings read from named resources and the pending scan state (returnUrl, mode) are kept
 * in static fields, and the scan-result callbacks read returnUrl and mode and then clear them.
 * Push-message popups reach the page through a broadcast receiver that is registered only between
 * onResume and onPause.
 */
package kr.jalviro.umobile4lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import kr.jalviro.umobile4lib.common.BaseActivity;
import kr.jalviro.umobile4lib.common.WebViewInterface;

public class UMobileMainActivity extends BaseActivity {

    public static final int REQUEST_PERMISSIONS = 2001;

    private WindowManager.LayoutParams params;
    private WebSettings webSettings;

    /**
     * Window brightness saved by changeBrightness(true) and re-applied by changeBrightness(false).
     */
    private float brightness;

    /**
     * Mode and return URL of the scan in progress; both go into the result URL and are reset to
     * null when a scan or activity result comes back.
     */
    public static String mode;
    public static String returnUrl;
    public static String calledUrl;

    /**
     * Broadcast built from a launching notification intent; sendMyBroadcast sends it on each
     * resume while it is set.
     */
    public static Intent pubNotiIntent;

    public static String mainUrl;
    public static String pyxisVersion;
    public static boolean useBeacon;
    public static boolean useGps;

    public WebView webView;
    public UMobileFirebaseMessagingService uMobileFirebaseMessagingService;
    public WebViewInterface uMobileWebViewInterface;
    public UMobileBeaconManager uMobileBeaconManager;
    public UMobileBroadcastReceiver uMobileBroadcastReceiver;
    public UMobileWebChromeClient uMobileWebChromeClient;


    /**
     * A scanned barcode is handed to the page by loading returnUrl with the text as a query
     * parameter; a cancelled scan leaves the page unchanged.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
        String resultContent = result.getContents();

        if (resultContent != null) {

            String paramName;
            // pyxis_version "PYXIS1" selects the parameter "q"; every other value, PYXIS3
            // included, uses "code".
            if (getString(getStringId("pyxis_version", UMobileMainActivity.this)).equals("PYXIS1")) {
                paramName = "q";
            } else if (getString(getStringId("pyxis_version", UMobileMainActivity.this)).equals("PYXIS3")) {
                paramName = "code";
            } else {
                paramName = "code";
            }

            // For example, returnUrl "/scan", mode "loan" and the scanned text "A B" give
            // "/scan?code=A%20B&mode=loan" under PYXIS3; Uri.encode stops spaces and reserved
            // characters in the scan from breaking the query.
            String url = UMobileMainActivity.returnUrl + "?" + paramName + "=" + Uri.encode(resultContent) + "&mode=" + UMobileMainActivity.mode;
            webView.loadUrl(url);

        } else {
            Log.d("SCAN_BARCODE", "Barcode Scan Cancel");
        }

        UMobileMainActivity.returnUrl = null;
        UMobileMainActivity.mode = null;
    });

    /**
     * Result of a chooser started through doLaunch with type "FILE_UPLOAD"; anything other than
     * RESULT_OK cancels the pending upload in uMobileWebChromeClient.
     */
    private final ActivityResultLauncher<Intent> fileUploadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            uMobileWebChromeClient.doFileUpload(result.getData());
        } else {
            uMobileWebChromeClient.cancelFileUpload();
        }
    });

    /**
     * Shared result handler for the permission screen and UMobileNFCActivity. The "task" extra of
     * the returned intent names the flow that finished; a result without data only clears the scan
     * state.
     */
    private final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        int resultCode = result.getResultCode();
        Intent resData = result.getData();

        if (resData != null) {
            String task = resData.getStringExtra("task");
            switch (task) {
                case "PERMISSION_REQUEST":
                    if (resultCode == RESULT_OK) {
                        try {
                            requestAllPermissions(webView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d("PERMISSION_REQUEST", "permission request Cancel");
                        showToastMessage(Toast.makeText(UMobileMainActivity.this, getString(getStringId("deny_req_permissions", UMobileMainActivity.this)), Toast.LENGTH_LONG));
                    }
                    break;
                // UMobileNFCActivity returns RESULT_OK with the read text, RESULT_CANCELED on back
                // press, and its own code 2 on a failed read, which falls to the else branch.
                case "SCAN_NFC":
                    if (resultCode == RESULT_OK) {
                        String code = resData.getStringExtra("result");
                        if (code != null) {
                            // Unlike the barcode path, NFC results always use the "code"
                            // parameter.
                            String url = (UMobileMainActivity.returnUrl + "?code=" + Uri.encode(code) + "&mode=" + UMobileMainActivity.mode);
                            webView.loadUrl(url);
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d("SCAN_NFC", "NFC Scan Cancel");
                    } else {
                        Log.e("SCAN_NFC", "NFC Scan Error!");
                        showToastMessage(Toast.makeText(UMobileMainActivity.this, getString(getStringId("fail_to_read_nfc", UMobileMainActivity.this)), Toast.LENGTH_LONG));
                    }
                    break;
                case "WRITE_NFC":
                    if (resultCode == RESULT_OK) {
                        // A successful write is reported to the page by calling its global
                        // nfcWriteDone function.
                        webView.evaluateJavascript("nfcWriteDone();", null);
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d("WRITE_NFC", "NFC Write Cancel");
                    } else {
                        Log.e("WRITE_NFC", "NFC Write Error!");
                        showToastMessage(Toast.makeText(UMobileMainActivity.this, getString(getStringId("fail_to_write_nfc", UMobileMainActivity.this)), Toast.LENGTH_LONG));
                    }
                    break;
            }
        }
        UMobileMainActivity.returnUrl = null;
        UMobileMainActivity.mode = null;
    });


    /**
     * Must run before anything uses webView or the helpers: it inflates the layout, reads settings
     * by resource name, and builds each helper around the same WebView.
     */
    private void setResourcesData() {
        setContentView(getResId("activity_main", "layout", this));
        webView = findViewById(getResId("webview", "id", this));

        mainUrl = getString(getStringId("main_url", this));
        pyxisVersion = getString(getStringId("pyxis_version", this));
        useBeacon = getResources().getBoolean(getResId("use_beacon", "bool", this));
        useGps = getResources().getBoolean(getResId("use_gps", "bool", this));

        uMobileFirebaseMessagingService = new UMobileFirebaseMessagingService();
        uMobileWebViewInterface = new WebViewInterface(webView);
        uMobileBeaconManager = new UMobileBeaconManager(webView);
        uMobileBroadcastReceiver = new UMobileBroadcastReceiver(webView);
        uMobileWebChromeClient = new UMobileWebChromeClient(webView);
    }

    private void requestAppPermissions() {
        // The guide is shown unless the IS_SHOW_PERMISSION_GUIDE preference was stored as false; a
        // missing preference counts as true.
        boolean isShowPermissionGuide = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).getBoolean("IS_SHOW_PERMISSION_GUIDE", true);
        if (!isShowPermissionGuide) return;

        Intent intent = new Intent(this, UMobilePermissionActivity.class);
        activityLauncher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResourcesData();

        requestAppPermissions();

        startActivity(new Intent(this, UMobileSplashActivity.class));

        // Keeps the window's LayoutParams so that changeBrightness can edit and re-apply them.
        params = getWindow().getAttributes();

        webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(useGps);
        // No HTTP cache, together with clearCache and clearHistory below, so each creation loads
        // the main page fresh with an empty back history.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Remote debugging of page content is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new UMobileWebViewClient());
        webView.setDownloadListener(new UMobileDownloadListener(webView));
        // Pages reach uMobileWebViewInterface as the global JavaScript object NATIVE.
        webView.addJavascriptInterface(uMobileWebViewInterface, "NATIVE");
        webView.setWebChromeClient(uMobileWebChromeClient);

        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl(mainUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The launching intent keeps its extras across onStart calls, so handled extras are
        // removed to stop them acting again on the next start.
        Uri uri = getIntent().getData();

        // Here only the URI scheme is compared with app_scheme; onNewIntent instead checks whether
        // the whole URI starts with it.
        if (uri != null && uri.getScheme().equals(getString(getStringId("app_scheme", this)))){
            calledUrl = uri.toString();
        }

        if (webView.getUrl().startsWith(getString(getStringId("my_notice_page_url", this)))) {
            removeNotification(UMobileMainActivity.this);
        }

        if (getIntent().hasExtra("myNoticeUrl") && getIntent().getBooleanExtra("myNoticeUrl", true)) {
            String myNoticeUrl = getString(getStringId("my_notice_page_url", this));
            webView.loadUrl(myNoticeUrl);
            getIntent().removeExtra("myNoticeUrl");
        }

        // A message that launched the app is kept in pubNotiIntent and broadcast from onResume
        // once the receiver is registered.
        if (getIntent().hasExtra("messageType") && getIntent().hasExtra("message")) {
            pubNotiIntent = buildNotificationIntent(getIntent(), true);
            getIntent().removeExtra("title");
            getIntent().removeExtra("messageType");
            getIntent().removeExtra("message");
            getIntent().removeExtra("beaconId");
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it; this registration is paired with the unregister in onPause.
            registerReceiver(uMobileBroadcastReceiver, new IntentFilter("PUSH_MESSAGE_POPUP"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uMobileBroadcastReceiver, new IntentFilter("PUSH_MESSAGE_POPUP"));
        }
        // Runs after registration, so a pending notification broadcast reaches the receiver that
        // was just registered.
        sendMyBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(uMobileBroadcastReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isLogined) {
            setNotificationAndBadgeCount(webView);
        } else {
            removeNotification(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uMobileBeaconManager.stopScanning();
    }



    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        if (newIntent.hasExtra("myNoticeUrl") && newIntent.getBooleanExtra("myNoticeUrl", true)) {
            String myNoticeUrl = getString(getStringId("my_notice_page_url", this));
            webView.loadUrl(myNoticeUrl);
        }

        if (newIntent.hasExtra("messageType") && newIntent.hasExtra("message")) {
            pubNotiIntent = buildNotificationIntent(newIntent, false);
        }

        Uri uri = newIntent.getData();
        if (uri != null) {
            // calledUrl is set only while autoLogin runs and is cleared afterwards, whether or not
            // the URI matched.
            if (uri.toString().startsWith(getString(getStringId("app_scheme", this)))) {
                calledUrl = uri.toString();
                autoLogin(webView);
            }
            calledUrl = null;
        }
    }



    /**
     * Page-driven entry point: "barcode" opens the camera scanner with the beep off, "nfc" and
     * "nfcWrite" open UMobileNFCActivity in read or write mode, and any other value is ignored.
     */
    public void doUrlRequest(String event) {
        if ("barcode".equals(event)) {
            ScanOptions options = new ScanOptions();
            options.setBeepEnabled(false);
            barcodeLauncher.launch(options);

        } else if ("nfc".equals(event) || "nfcWrite".equals(event)) {
            Intent intent = new Intent(UMobileMainActivity.this, UMobileNFCActivity.class);
            intent.putExtra("mode", ("nfc".equals(event)) ? "read" : "write");
            activityLauncher.launch(intent);
        }
    }

    /**
     * true saves the current brightness and forces full brightness (1); false re-applies the saved
     * value, so calls are meant to come in true-then-false pairs.
     */
    public void changeBrightness(boolean isHigh) {
        if (isHigh) {
            brightness = params.screenBrightness;
            params.screenBrightness = 1;
        } else {
            params.screenBrightness = brightness;
        }
        getWindow().setAttributes(params);
    }


    @Override
    public void onBackPressed() {
        if (pyxisVersion.equals("PYXIS3")) {
            // The stored value comes back JSON-encoded: "\"0\"" for the string 0, and null when
            // the key is absent; both are treated as zero.
            webView.evaluateJavascript("window.localStorage.getItem('DIALOG_CNT')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String cnt) {
                    // On the main page a zero count asks whether to leave the app, otherwise Back
                    // steps back in history; on other pages it steps back, or loads the main page
                    // when there is no history.
                    if (webView.getUrl().equals(UMobileMainActivity.mainUrl)) {
                        if (cnt.equals("\"0\"") || cnt.equals("null")) {
                            confirmFinish(webView.getContext());
                        } else {
                            webView.goBack();
                        }
                    } else { //웹뷰 goBack
                        if (!webView.canGoBack()) {
                            webView.loadUrl(UMobileMainActivity.mainUrl);
                        } else
                            webView.goBack();
                    }
                }
            });
        }
        else{
            // Other versions let the page handle Back when it defines a global backButtonPress
            // function; otherwise webViewGoBack decides.
            webView.evaluateJavascript("(function() { return typeof backButtonPress === 'function' })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String isCallable) {
                    if ("true".equals(isCallable)) {
                        webView.evaluateJavascript("backButtonPress();", null);

                    } else {
                        webViewGoBack(webView);
                    }
                }
            });
        }
    }


    public void sendMyBroadcast() {
        if (UMobileMainActivity.pubNotiIntent != null) {
            this.sendBroadcast(UMobileMainActivity.pubNotiIntent);
        }
    }

    /**
     * FILE_UPLOAD intents use the launcher whose result feeds the file chooser; any other type
     * uses activityLauncher, whose handler reads a "task" extra from the result.
     */
    public void doLaunch(Intent intent, String type) {
        switch (type) {
            case "FILE_UPLOAD":
                fileUploadLauncher.launch(intent);
                break;
            default:
                activityLauncher.launch(intent);
        }
    }
}
