/*
 * Turns each download the WebView starts into a system DownloadManager request, so the server sees
 * the same session as the page. The request carries the browser's user agent, the cookies
 * CookieManager holds for that URL and, once a login token is set, the pyxis-auth-token header.
 * The file is saved under the guessed name in the public Downloads folder, and its notification
 * stays visible after completion.
 */
package kr.jalviro.umobile4lib;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * DownloadListener that hands the WebView's downloads to the system DownloadManager,
 * with the page's cookies and the login token, into the public Downloads folder.
 */
public class UMobileDownloadListener implements DownloadListener {
    private WebView webView;

    public UMobileDownloadListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Context context = webView.getContext();
        // URLUtil takes the name from Content-Disposition when it has one, else from the URL and
        // MIME type; this one name serves as both the notification title and the file name below.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        request.addRequestHeader("User-Agent", userAgent);
        String cookies = CookieManager.getInstance().getCookie(url);
        // CookieManager gives null when no cookie is stored for the URL, and then the header is
        // left out rather than sent empty.
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        // The same header ApiHandler sends.
        if (BaseActivity.pyxisAuthToken != null) {
            request.addRequestHeader("pyxis-auth-token", BaseActivity.pyxisAuthToken);
        }
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
