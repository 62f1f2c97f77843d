/*
 * Exercises the main activity's web view behaviour under Robolectric. Every test launches the
 * activity through the inherited support methods and then drives one piece by hand: the web view
 * client, the chrome client, the download listener or the native JavaScript interface. It then
 * checks what results: the scripts the page was asked to evaluate, dialogs, toasts, started
 * activities and download requests. Static fields such as pyxisVersion and pyxisAuthToken are set
 * inside tests, and the later steps of that test depend on them.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebChromeClient;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.jalviro.umobile4lib.common.BaseActivity;
import kr.jalviro.umobile4lib.common.WebViewInterface;

public class WebViewJobsTest extends TestSupport {
    /**
     * A page on the main host other than mainUrl, used where a test needs a non-main page to fail,
     * load or come back to.
     */
    private static final String PAGE = "http://localhost:8080/book/1";

    @Test
    public void deviceInfoIsWrittenOnlyWhenThePageHasAnother() {
        launch();
        client().onPageStarted(webView, UMobileMainActivity.mainUrl, null);
        // While the page answers true, no setItem call is expected; once it answers false, the
        // device info JSON carrying deviceType A must be written.
        answer("getItem('DEVICE_INFO')", "true");
        assertTrue(scripts("setItem('DEVICE_INFO'").isEmpty());
        answer("getItem('DEVICE_INFO')", "false");
        assertTrue(scripts("setItem('DEVICE_INFO'").get(0).contains("\"deviceType\":\"A\""));
    }

    @Test
    public void offlineShowsOneDialogAndTheFailedPageIsReloadedOnceOnline() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the activity see the device as offline when the load
        // error arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client().onReceivedError(webView, -2, "offline", UMobileMainActivity.mainUrl);
        client().onPageFinished(webView, UMobileMainActivity.mainUrl);
        // A second finished page, here the blank page, must not add another dialog, so the count
        // stays at one.
        client().onPageFinished(webView, "about:blank");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The reload is posted, so the main looper has to run before exactly one reload can be
        // counted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, page().getReloadInvocations());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        client().onPageFinished(webView, "about:blank");

        // For a failed page other than main, the web view is sent to about:blank; once online
        // again, the next finished blank page loads the failed url back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client().onReceivedError(webView, -2, "offline", PAGE);
        client().onPageFinished(webView, PAGE);
        assertEquals("about:blank", page().getLastLoadedUrl());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        client().onPageFinished(webView, "about:blank");
        assertEquals(PAGE, page().getLastLoadedUrl());
    }

    @Test
    public void deepLinkIsHandedToThePageUntilLoggedIn() {
        String link = "umobile4lib://login?ticket=abc";
        // The link is escaped as a JSON string, so each slash becomes a backslash and slash, as
        // the renew assertion below shows.
        String call = "handleOpenURL(\"" + JSONValue.escape(link) + "\");";
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        client().onPageFinished(webView, UMobileMainActivity.mainUrl);
        // Two finishes before login still give one handleOpenURL call; after the login answer, one
        // more finish hands the link over again, and calledUrl stays null.
        client().onPageFinished(webView, UMobileMainActivity.mainUrl);
        assertEquals(Arrays.asList(call), scripts("handleOpenURL"));
        answerLoggedIn("t");
        client().onPageFinished(webView, UMobileMainActivity.mainUrl);
        assertEquals(Arrays.asList(call, call), scripts("handleOpenURL"));
        assertNull(UMobileMainActivity.calledUrl);

        // A link arriving through newIntent on the running activity is evaluated straight away,
        // without waiting for a page finish.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("umobile4lib://renew")));
        assertEquals("handleOpenURL(\"umobile4lib:\\/\\/renew\");", page().getLastEvaluatedJavascript());
    }

    @Test
    public void backKeyOnPyxis3AsksToExitOnTheMainPageOnlyWithNoDialogOpen() {
        launch();
        activity.onBackPressed();
        // On the main page with a stored dialog count of 0, the back press only shows the exit
        // toast.
        answer("DIALOG_CNT", stored("0"));
        assertEquals(activity.getString(R.string.confirm_finish), ShadowToast.getTextOfLatestToast());
        // With one dialog open and history available, back goes back in the web view instead.
        page().setCanGoBack(true);
        answer("DIALOG_CNT", stored("1"));
        assertEquals(1, page().getGoBackInvocations());

        // Off the main page, with no history and no stored count, back loads mainUrl.
        webView.loadUrl(PAGE);
        page().setCanGoBack(false);
        answer("DIALOG_CNT", "null");
        assertEquals(UMobileMainActivity.mainUrl, page().getLastLoadedUrl());
    }

    @Test
    public void backKeyElsewhereUsesThePagesHandlerOrTheTwoPressExit() throws InterruptedException {
        launch();
        // Setting pyxisVersion to PYXIS2 moves back presses to the path that first asks whether
        // the page defines backButtonPress.
        UMobileMainActivity.pyxisVersion = "PYXIS2";
        activity.onBackPressed();
        answer("typeof backButtonPress", "true");
        assertEquals("backButtonPress();", page().getLastEvaluatedJavascript());

        answer("typeof backButtonPress", "false");
        assertEquals(activity.getString(R.string.confirm_finish), ShadowToast.getTextOfLatestToast());
        // Sleeping 2100 ms outlasts the time the first toast allows, so the next press only shows
        // a second toast; the press straight after it finishes the activity.
        Thread.sleep(2100);
        answer("typeof backButtonPress", "false");
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        answer("typeof backButtonPress", "false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeInterfaceToastsExitsAndAsksForLocation() {
        launch();
        WebViewInterface NATIVE = (WebViewInterface) page().getJavascriptInterface("NATIVE");
        NATIVE.showToastLong("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        NATIVE.showToastShort("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        // Calling finish twice must still leave the activity finishing.
        NATIVE.finish();
        NATIVE.finish();
        assertTrue(activity.isFinishing());

        // Fine location alone does not pass the check; the request asks only for coarse location,
        // and granting it makes the check pass.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(NATIVE.checkLocationPermissionIsAllowed());
        NATIVE.requestLocationPermissions();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(NATIVE.checkLocationPermissionIsAllowed());
    }

    @Test
    public void geolocationOnlyForTheMainAndLibraryHosts() {
        launch();
        WebChromeClient chrome = page().getWebChromeClient();
        List<String> allowed = new ArrayList<>();
        // The origins are the main host, two library hosts, a foreign host and a string that is no
        // origin; only the first three may be granted.
        for (String origin : new String[] { "http://localhost:8080", "https://library.localhost", "https://catalog.localhost", "https://other.example", "no origin" }) {
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> { if (allow) allowed.add(o); });
        }
        assertEquals(Arrays.asList("http://localhost:8080", "https://library.localhost", "https://catalog.localhost"), allowed);
    }

    @Test
    public void linksStayLoadInsideOrOpenTheirApp() {
        launch();
        // A browser activity that resolves https view intents is registered and activity checking
        // is switched on, so every started intent must resolve. The started-activity queue is
        // cleared before the checks.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clearNextStartedActivities();

        // Links on the main host are not overridden and load normally.
        assertFalse(follow(UMobileMainActivity.mainUrl + "search"));
        // The library host loads inside the web view, the download path opens outside in an
        // activity, and an ebook link with no reader installed leads to the reader's store page.
        assertTrue(follow("https://library.localhost/catalog"));
        assertEquals("https://library.localhost/catalog", page().getLastLoadedUrl());
        assertTrue(follow("https://catalog.localhost/download/1"));
        assertEquals("https://catalog.localhost/download/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(follow("ebook://open?id=1"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ebookreader", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the reader has a launcher activity, both the ebook link and the market link start
        // that package, and neither changes the web view's last loaded page.
        ComponentName reader = new ComponentName("com.example.ebookreader", "Reader");
        packages.addActivityIfNotPresent(reader);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(reader, launcher);
        for (String link : new String[] { "ebook://open?id=1", "market://details?id=com.example.ebookreader" }) {
            assertTrue(follow(link));
            assertEquals("com.example.ebookreader", shadowOf(activity).getNextStartedActivity().getPackage());
        }
        assertEquals("https://library.localhost/catalog", page().getLastLoadedUrl());
    }

    @Test
    public void mobileCardBrightensTheScreenAndTheNoticePageClearsNotifications() {
        launch();
        // Brightness before any card page, which must come back after leaving the card.
        float before = activity.getWindow().getAttributes().screenBrightness;
        client().onPageStarted(webView, PAGE, null);
        // The loop runs once to a plain page and once to the notice page, raising the badge to 1
        // each round. An empty notification list at the end shows that the notice page cleared it.
        for (String next : new String[] { PAGE, activity.getString(R.string.my_notice_page_url) }) {
            activity.updateBadgeCount(activity, 1);
            client().doUpdateVisitedHistory(webView, activity.getString(R.string.mobile_card_url), false);
            assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
            client().doUpdateVisitedHistory(webView, next, false);
            assertEquals(next, before, activity.getWindow().getAttributes().screenBrightness, 0f);
        }
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithTheLoginToken() {
        launch();
        // The first download runs with a login token set and the second with none, so only the
        // first request may carry the token header.
        BaseActivity.pyxisAuthToken = "token-two-unread";
        page().getDownloadListener().onDownloadStart("http://localhost:8080/files/guide.pdf", "UA", "attachment; filename=\"guide.pdf\"", "application/pdf", 10);
        BaseActivity.pyxisAuthToken = null;
        page().getDownloadListener().onDownloadStart("http://localhost:8080/files/map.png", "UA", null, "image/png", 10);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest guide = shadowOf(downloads.getRequest(0));
        ShadowDownloadManager.ShadowRequest map = shadowOf(downloads.getRequest(1));
        assertEquals("http://localhost:8080/files/guide.pdf", guide.getUri().toString());
        // The first file name comes from Content-Disposition and the second, which has none, from
        // the url; both go under the Download folder.
        assertTrue(guide.getDestination().getPath().endsWith("Download/guide.pdf"));
        assertTrue(map.getDestination().getPath().endsWith("Download/map.png"));
        assertTrue(guide.getRequestHeaders().contains(Pair.create("pyxis-auth-token", "token-two-unread")));
        assertTrue(map.getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
        assertFalse(map.getRequestHeaders().stream().anyMatch(h -> h.first.equals("pyxis-auth-token")));
    }
}
