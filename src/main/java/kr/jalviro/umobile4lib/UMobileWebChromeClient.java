package kr.jalviro.umobile4lib;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Arrays;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * WebChromeClient for providing web event control tools and file uploads for the Lib platform.
 * - WebChromeClient that extends WebChromeClient
 *
 * @see WebChromeClient
 */
public class UMobileWebChromeClient extends WebChromeClient {
    //stores the callback that allows the user to specify the list of selected files.
    public ValueCallback mFilePathCallback;

    //the member variables for context and webview
    private Context mContext;
    private WebView webView;

    /**
     * Automatically called for file upload events in the webView. All types of files are accepted ("*&#47;*").
     * First, below Android 13, the storage permission is checked and requested if missing.
     * If a file manager call is in progress, it ends the current call before making another call.
     *
     * @param webView   the WebView instance
     * @param filePath  the callback receiving the selected files
     * @param params    the parameters required for file upload
     * @return whether the file manager has been called.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePath, FileChooserParams params) {
        //checks the storage permission for file uploads; from Android 13 (API 33) it is never granted, and the chooser needs none.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !(((BaseActivity) mContext).checkPermissionAllowed(mContext, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            ((BaseActivity) mContext).requestPermission(mContext, Arrays.asList(
                                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // Returning false tells WebView no chooser was shown, and this callback is dropped, so
            // the user must trigger the upload again after granting permission.
            return false;
        }

        //if a file manager call is in progress, end the call.
        if(mFilePathCallback != null) {
            // WebView allows only one pending chooser; a previous callback must receive null
            // before being replaced, or that earlier request never completes.
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }

        //the actual file manager calls after successful file upload permission verification
        mFilePathCallback = filePath;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection means results may arrive through ClipData, which doFileUpload
        // handles.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");

        //launches the file manager through the main activity.
        ((UMobileMainActivity) mContext).doLaunch(intent, "FILE_UPLOAD");
        return true;
    }

    /**
     * Handles the events for multiple selection file uploads.
     *
     * @param data  the user-selected file path.
     */
    public void doFileUpload(Intent data) {
        // Single selection returns only getData(), with no ClipData or an empty one; a null Uri
        // then becomes a one-element array containing null.
        if(data.getClipData() == null || data.getClipData().getItemCount() <= 0) {
            Uri[] result = new Uri[]{data.getData()};
            mFilePathCallback.onReceiveValue(result);
        } else {
            int resultClipLength = data.getClipData().getItemCount();
            Uri[] uris = new Uri[resultClipLength];
            for(int idx = 0; idx < resultClipLength; idx++) {
                uris[idx] = data.getClipData().getItemAt(idx).getUri();
            }
            mFilePathCallback.onReceiveValue(uris);
        }
        // Clearing the callback after delivery keeps the next chooser call from sending null to a
        // callback already answered.
        mFilePathCallback = null;
    }

    /**
     * Callback process to cancel file uploads.
     */
    public void cancelFileUpload() {
        // Requires a pending callback; called without one it throws NullPointerException.
        mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = null;
    }

    /**
     * Process location permission request about location tracking.
     * Location access is granted only to origins of the main url host or the library hosts.
     *
     * @param origin    Peer system address to request location information.
     * @param callback  Callback Function
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The third argument false means the decision is not remembered, so each request asks
        // again.
        callback.invoke(origin,isAppOrigin(origin),false);
    }

    /**
     * Checks whether the given origin belongs to the main url host or one of the library hosts.
     *
     * @param origin    Peer system address to request location information.
     * @return          true if the host of the origin is the main url host or a library host.
     */
    private boolean isAppOrigin(String origin) {
        if(origin == null) { return false; }
        String host = Uri.parse(origin).getHost();
        if(host == null) { return false; }
        String mainUrl = mContext.getString(BaseActivity.getResId("main_url", "string", mContext));
        // Hosts are compared by exact string match, so subdomains of a listed host are not
        // accepted.
        if(host.equals(Uri.parse(mainUrl).getHost())) { return true; }
        String[] libHosts = mContext.getResources().getStringArray(BaseActivity.getResId("lib_hosts", "array", mContext));
        for(String libHost : libHosts) {
            if(libHost.equals(host)) { return true; }
        }
        return false;
    }

    /**
     * The constructor of the UMobileWebChromeClient.
     *
     * @param webView target webView
     */
    public UMobileWebChromeClient(WebView webView) {
        this.mContext = webView.getContext();
        this.webView = webView;
    }
}
