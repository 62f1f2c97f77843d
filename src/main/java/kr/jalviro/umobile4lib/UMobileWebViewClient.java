package kr.jalviro.umobile4lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * WebViewClient for providing network load status control and special URL processing for the Lib platform.
 * - WebViewClient that extends WebViewClient
 *
 * @see BaseActivity
 * @see WebViewClient
 */
public class UMobileWebViewClient extends WebViewClient {

    //Variables that allow brightness operations only when the UMobileCard page is first executed.
    private boolean isChangedBrightness = false;
    //The variable that checks if only the first network connection is made when the app runs.
    private boolean isAppStart = false;
    //Variable for reloading web pages in offline mode when catching URLs in the network
    private String targetUrl;

    /**
     * Private method - The resource ID of the designated metaname-string is called using the Resources ID getter.
     *
     * @param name      metadata name
     * @param resType   type
     * @param context   the target context
     * @return          the designated resource ID is returned - R class
     *
     * @see Context
     * @see R
     */
    private int getResId(String name, String resType, Context context) {
        return BaseActivity.getResId(name, resType, context);
    }

    /**
     * A private method returning the resource ID of a string resource by its name.
     *
     * @param name    metadata name
     * @param context the target context
     * @return the designated string resource ID is returned.
     *
     * @see Context
     */
    private int getStringId(String name, Context context) { return BaseActivity.getResId(name, "string", context); }

    /**
     * Perform a website link or an action when a designated host occurs on the target website.
     *
     * @param webView        the subject WebView
     * @param uri            the network address of the designated host.
     * @param requestAppPkg  package name of the app to launch, or to open in the store if not installed.
     */
    private void executeUrl(WebView webView, Uri uri, String requestAppPkg) {
        //store the subject context via the WebView object instance.
        Context context = webView.getContext();

        //library hosts are loaded in the WebView, others are opened externally; a package name launches the app or its store page.
        if(uri != null) {
            // Library hosts load inside the WebView unless their URL contains an exclusion entry;
            // everything else goes to an external activity, which may throw
            // ActivityNotFoundException to the caller.
            if(checkLibHosts(context, uri)) { webView.loadUrl(uri.toString()); }
            else { context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri)); }
        } else if(requestAppPkg != null) {
            Intent intent = getAppIntent(context, requestAppPkg);

            if(intent != null) {
                // NEW_TASK is added for the launched app so it starts in its own task, separate
                // from this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // The market: scheme needs a store app; without one the web store page is opened
                // instead.
                try { context.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + requestAppPkg)));
                } catch(android.content.ActivityNotFoundException anfe) {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + requestAppPkg)));
                }
            }
        }
    }

    /**
     * Returns the launch Intent of the given package from the PackageManager, or null if it is not installed.
     *
     * @param context customization context object.
     * @param applicationPackage against package name.
     * @return launch Intent for the package name.
     */
    private Intent getAppIntent(Context context, String applicationPackage) {
        return context.getPackageManager().getLaunchIntentForPackage(applicationPackage);
    }

    /**
     * Converts the "lib_apps" array resource ("scheme|package" entries) into a map of scheme to package name.
     *
     * @param context customization context object.
     * @return the lib application list.
     *
     * @see HashMap
     * @see Context
     */
    private HashMap<String, String> getLibApps(Context context) {
        HashMap<String, String> result = new HashMap<>();
        String[] libApps = context.getResources().getStringArray(getResId("lib_apps", "array", context));
        for(String app: libApps) {
            if(app != null && app.length() > 0) {
                // Each entry must be "scheme|package"; entries that split into anything other than
                // two parts are skipped, e.g. "abc|com.x" maps abc to com.x.
                String[] libAppSplit = app.split("\\|");
                if(libAppSplit.length == 2) { result.put(libAppSplit[0], libAppSplit[1]); }
            }
        }
        return result;
    }

    /**
     * The method to return a boolean value by checking the link to exclude in the target Context object in the case of the external url loading event.
     *
     * @param context    customization context object.
     * @param targetUrl  the targetUrl trying to access the link.
     * @return           false if the target url contains an entry of the exception list, otherwise true.
     */
    private boolean checkExceptedUrl(Context context, String targetUrl) {
        String[] libExcUrls = context.getResources().getStringArray(getResId("lib_exc_urls", "array", context));

        for(String libExcUrl : libExcUrls) {
            // A plain substring match: any occurrence of an exclusion entry anywhere in the URL
            // excludes it.
            if(targetUrl.indexOf(libExcUrl) > -1) { return false; }
        }
        return true;
    }

    /**
     * The method that returns a boolean value by checking whether a host address exists in the case of the external url loading event.
     *
     * @param context    customization context object.
     * @param uri        the URI to check
     * @return           a boolean value to check if the URL address of the target site matches.
     */
    private boolean checkLibHosts(Context context, Uri uri) {
        String host = uri.getHost();
        String[] libHosts = context.getResources().getStringArray(getResId("lib_hosts", "array", context));

        for(String libHost : libHosts) {
            // The exclusion check does not depend on the loop variable; it is repeated for each
            // host with the same result.
            if(checkExceptedUrl(context, uri.toString()) && libHost.equals(host)) { return true; }
        }
        return false;
    }

    /**
     * the method called when a page starts loading; stores device info, builds the notification channel and sets the FCM token.
     *
     * @param webView the WebView instance.
     * @param url the requesting URL
     * @param favIcon the favIcon
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favIcon) {
        super.onPageStarted(webView, url, favIcon);
        Context context = webView.getContext();

        BaseActivity baseActivity = (BaseActivity) context;
        //check the data values in the local storage of the target site and update with the latest values.
        baseActivity.setDeviceInfoIntoStorage(webView);
        // Runs on every page start, so both calls are repeated per navigation.
        baseActivity.buildNotificationChannel(context);
        ((UMobileMainActivity)context).uMobileFirebaseMessagingService.setFcmToken(webView);
    }

    /**
     * the method performs the network status checks followed by other operations when the network to load the specified webpage is completed
     *
     * @param view the WebView instance
     * @param url the loaded URL
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Context context = view.getContext();

        BaseActivity baseActivity = (BaseActivity) context;
        //the check functions related to client environment information
        baseActivity.checkUserLogined(view);
        baseActivity.setAccessToken(view);

        // Only the first online page finish runs the version checks; later online loads run the
        // auto-login and beacon steps instead.
        if(baseActivity.checkNetworkState(view)) {
            //the specified call functions only at the time of the initial app call
            if(!isAppStart) {
                baseActivity.checkAppVersion(view);
                baseActivity.checkAvailableOSVersion(view);
                isAppStart = true;
                //goes back in the history if the current page is about:blank.
                if(view.getUrl().equals("about:blank")) {
                    view.goBack();
                    targetUrl=null;
                }
            } else {
                //the offline processing function to refresh the page to suit the online status if the targetUrl value is set.
                if(targetUrl!=null&&url.equals("about:blank")) {
                    view.loadUrl(targetUrl);
                    targetUrl=null;
                }
                //Other automatic execution methods (beacon service, auto login)
                baseActivity.autoLogin(view);
                ((UMobileMainActivity)context).uMobileBeaconManager.runBeaconService();
            }
        } else {
            //remembers the page loaded before offline mode so it can be reloaded later.
            if(targetUrl==null){ targetUrl=url; }
        }
    }

    /**
     * The method to perform some action according to the link address triggered by web contents on the specified webpage of the webview.
     *
     * @param webView the WebView instance
     * @param url the visited URL
     * @param isReload boolean value to check if the specified URL has been reloaded
     */
    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        super.doUpdateVisitedHistory(webView, url, isReload);
        Context context = webView.getContext();

        //Screen brightness control according to the access value (are you currently on the UMobileCard page?)
        if(url.equals(context.getString(getStringId("mobile_card_url", context))) && !isChangedBrightness) {
            ((UMobileMainActivity)context).changeBrightness(true);
            isChangedBrightness = true;
        } else { if(url.startsWith(context.getString(getStringId("my_notice_page_url", context)))) {
            ((BaseActivity) context).removeNotification(context);
        }
        if(isChangedBrightness && !url.equals(context.getString(getStringId("mobile_card_url", context)))) {
            ((UMobileMainActivity)context).changeBrightness(false);
            isChangedBrightness = false;
        } }
    }

    /**
     * The method to handle barcode scan requests and links outside of the main url.
     *
     * @param view the WebView instance
     * @param request the request to load
     * @return boolean value to check if an event occurs as specified.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        //the conversion of the URL value of the request into URI format
        Uri uri = request.getUrl();
        Context context = view.getContext();
        String requestingUrl = uri.toString();

        //the processing of the barcode scanner calling events
        if(requestingUrl.indexOf("barcode.scan") > 0) {
            // A URL with no query string has no arguments, and a parameter with no value is skipped.
            String[] urlParts = requestingUrl.split("\\?");
            String[] args = urlParts.length > 1 ? urlParts[1].split("&") : new String[0];
            String returnUrl = null;
            String mode = "search";
            String type = "barcode";

            for(String s : args) {
                String[] keyValue = s.split("=");
                if(keyValue.length < 2) { continue; }
                // Prefix matching means any parameter whose name starts with these words also
                // matches; the last match wins.
                if(s.startsWith("returnUrl")) { returnUrl = keyValue[1]; }
                if(s.startsWith("mode")) { mode = keyValue[1]; }
                if(s.startsWith("type")) { type = keyValue[1]; }
            }

            // mode and type have defaults and are never null after a split, so in practice this
            // requires only returnUrl.
            if(returnUrl != null && mode != null && type != null) {
                UMobileMainActivity.returnUrl = returnUrl;
                UMobileMainActivity.mode = mode;
                ((UMobileMainActivity)context).doUrlRequest(type);
            }

            return true;
        } else if(!(requestingUrl.startsWith(context.getString(getStringId("main_url", context))))) {
                view.stopLoading();

            //the scheme of the URI, used for string matching
            String scheme = uri.getScheme();

            if (requestingUrl.startsWith("market://details?id=")) {
                //store links are handled with the package name from the "id" parameter
                executeUrl(view, null, uri.getQueryParameter("id"));
            } else {
                //non-http schemes fall back to the mapped app package when no activity can handle them.
                if(!scheme.startsWith("http")) {
                    try { executeUrl(view, uri, null); }
                    catch (ActivityNotFoundException e) {
                        // For custom schemes with no handler, the lib_apps mapping gives the
                        // package to launch or find in the store.
                        HashMap<String, String> libApps = getLibApps(context);

                        if(libApps.containsKey(scheme)) {
                            executeUrl(view, null, libApps.get(scheme));
                        }
                    }
                } else {
                    executeUrl(view, uri, null);
                }
            }
            // The link is handled here, so the WebView does not load it too.
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * This method logs the network error and loads a blank page.
     * @param view the WebView instance
     * @param errorCode the network error code value
     * @param description the description of the network error
     * @param failingUrl the url that failed to load
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        //the output of the network error to the log and the display of a blank page.
        Log.e("Page Error", "Page Error || code: " + errorCode + " / description: " + description + " / failingUrl: " + failingUrl);
        // Loading about:blank is what onPageFinished uses as its offline marker for reloading
        // targetUrl.
        view.loadUrl("about:blank");
    }
}
