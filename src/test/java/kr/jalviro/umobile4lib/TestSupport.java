package kr.jalviro.umobile4lib;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONValue;

import kr.jalviro.umobile4lib.common.BaseActivity;

/** Shared by the tests: the app started as on a phone, and the page's side of evaluateJavascript. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageWebView.class)
public abstract class TestSupport {

    /** A WebView that keeps every script with its callback, so that a test can answer as the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    protected ActivityController<UMobileMainActivity> controller;
    protected UMobileMainActivity activity;
    protected WebView webView;

    @Before
    public void startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kr.jalviro.umobile4lib.firebaseinitprovider");
    }

    @After
    public void reset() {
        FirebaseApp.clearInstancesForTest();
        BaseActivity.isLogined = false;
        BaseActivity.pyxisAuthToken = null;
        UMobileMainActivity.calledUrl = null;
        UMobileMainActivity.pubNotiIntent = null;
    }

    protected void launch() {
        launch(null);
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(UMobileMainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.webView;
    }

    protected PageWebView page() {
        return Shadow.extract(webView);
    }

    /** The scripts run so far that contain the given text. */
    protected List<String> scripts(String part) {
        List<String> found = new ArrayList<>();
        for (String s : page().scripts) if (s.contains(part)) found.add(s);
        return found;
    }

    protected UMobileWebViewClient client() {
        return (UMobileWebViewClient) page().getWebViewClient();
    }

    /** The page follows a link: the WebView asks the client whether to load it. */
    protected boolean follow(String url) {
        Uri uri = Uri.parse(url);
        return client().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Answers, as the page would, the latest script equal to the given text, else the latest that contains it. */
    protected void answer(String part, String value) {
        PageWebView page = page();
        for (boolean exact : new boolean[] { true, false }) {
            for (int i = page.scripts.size() - 1; i >= 0; i--) {
                String script = page.scripts.get(i);
                if (exact ? script.equals(part) : script.contains(part)) {
                    page.callbacks.get(i).onReceiveValue(value);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no script with " + part + " in " + page.scripts);
    }

    /** The page's reads of the stored login value (cookie_name). */
    protected static final String LOGIN_VALUE = "window.localStorage.getItem('PYXIS_AUTH')";

    /** Answers the latest read of the login value as the page does while logged in with the token. */
    protected void answerLoggedIn(String token) {
        answer(LOGIN_VALUE, stored("{\"data\":{\"accessToken\":\"" + token + "\"}}"));
    }

    protected static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** What evaluateJavascript hands back for a string in localStorage: the string JSON-encoded. */
    protected static String stored(String value) {
        return value == null ? "null" : "\"" + JSONValue.escape(value) + "\"";
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
