package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

/**
 * BroadcastReceiver that shows a "PUSH_MESSAGE_POPUP" broadcast as a popup over the main activity.
 * - sent by UMobileFirebaseMessagingService for a received push, or on resume for a tapped notification
 *
 * @see UMobileMainActivity#sendMyBroadcast()
 */
public class UMobileBroadcastReceiver extends BroadcastReceiver {
    private WebView webView;

    public UMobileBroadcastReceiver(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new AlertDialog.Builder(webView.getContext())
                .setTitle(intent.getStringExtra("title"))
                .setMessage(intent.getStringExtra("pushMsg"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // A tapped notification's popup is shown once, not again on every resume.
        UMobileMainActivity.pubNotiIntent = null;
    }
}
