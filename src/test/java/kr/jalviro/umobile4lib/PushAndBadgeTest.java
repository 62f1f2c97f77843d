/*
 * Covers push messages and the unread badge that follows the page's login state. A push delivered
 * through Firebase's receive broadcast, or a message with only a notification part, shows as a
 * popup over the running activity. A launch intent carrying a message shows its popup once across
 * restarts, and a failed FCM token fetch writes no token script. The last test answers the page's
 * login reads and runs a notice server on port 8091 to check the single badge notification, its
 * tap target and its removal.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.List;

import kr.jalviro.umobile4lib.common.BaseActivity;
import stubs.NoticeServer;

public class PushAndBadgeTest extends TestSupport {

    private static void assertPopup(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, latestDialogTitle());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void pushMessagesShowAsPopupWhileTheAppIsInFront() {
        launch();
        // Delivered as Google Play services delivers a high-priority message; the system then starts the service.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(activity.getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("title", "Reservation").putExtra("message", "Your book is ready").putExtra("messageType", "notice"));
        // The broadcast makes the system start the messaging service, so the test waits for that
        // start and then builds the service itself from the recorded intent.
        waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        Intent started = shadowOf(activity).getNextStartedService();
        UMobileFirebaseMessagingService service =
                Robolectric.buildService(UMobileFirebaseMessagingService.class, started).create().startCommand(0, 1).get();
        // The popup appears asynchronously, so the test waits for it before checking.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertPopup("Reservation", "Your book is ready");

        // The gcm.n keys give the message a notification part, whose title and body become the
        // popup.
        Bundle notificationOnly = new Bundle();
        notificationOnly.putString("gcm.n.e", "1");
        notificationOnly.putString("gcm.n.title", "Closed");
        notificationOnly.putString("gcm.n.body", "Closed on Monday");
        service.onMessageReceived(new RemoteMessage(notificationOnly));
        waitFor(() -> "Closed".equals(latestDialogTitle()));
        assertPopup("Closed", "Closed on Monday");
        // A notification without a title must still be handled without throwing; no popup is
        // checked after it.
        notificationOnly.remove("gcm.n.title");
        service.onMessageReceived(new RemoteMessage(notificationOnly));
    }

    @Test
    public void tappedNotificationShowsItsPopupOnce() {
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("title", "Overdue").putExtra("messageType", "notice").putExtra("message", "Return today");
        launch(tap);
        assertPopup("Overdue", "Return today");
        // Counting shown dialogs before and after a full stop-and-resume cycle shows the popup is
        // not raised again.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().restart().start().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedFcmTokenFetchIsLoggedAndWritesNothing() {
        launch();
        // A page start asks Firebase for a token; here the fetch fails and is logged under the FCM
        // tag.
        client().onPageStarted(webView, UMobileMainActivity.mainUrl, null);
        waitFor(() -> ShadowLog.getLogsForTag("FCM").stream().anyMatch(l -> l.msg.contains("token failed")));
        assertTrue(scripts("FCM_REG_TOKEN").isEmpty());
    }

    @Test
    public void loginStateFromThePageAndUnreadBadgeFromTheNoticeServer() throws Exception {
        // The socket on 8091 accepts connections but never answers, so the first badge query after
        // stop meets a server that hangs.
        ServerSocket silent = new ServerSocket(8091);
        launch();
        client().onPageStarted(webView, UMobileMainActivity.mainUrl, null);
        // The login read is answered with stored JSON, and the later read of .data.accessToken
        // with the bare token; after both, the static login flag and token hold these values.
        client().onPageFinished(webView, UMobileMainActivity.mainUrl);
        answerLoggedIn("token-two-unread");
        answer(".data.accessToken", stored("token-two-unread"));
        assertTrue(BaseActivity.isLogined);
        assertEquals("token-two-unread", BaseActivity.pyxisAuthToken);

        // Once stopped, a login answer sends the badge query; answerLoggedIn must return within
        // two seconds while the silent server holds the connection, and the helper thread closes
        // the socket after three seconds so accept cannot wait forever.
        controller.pause().stop();
        new Thread(() -> { try { Thread.sleep(3000); silent.close(); } catch (Exception e) { } }).start();
        long asked = System.nanoTime();
        answerLoggedIn("token-two-unread");
        assertTrue(System.nanoTime() - asked < 2e9);
        // accept succeeding shows the app did connect to the silent server.
        silent.accept().close();
        silent.close();
        // Running AsyncTasks inline lets the next query finish inside answerLoggedIn, before the
        // notifications are read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The notice server answers from stubs/notices.tsv; token-two-unread should yield one
        // notification numbered 2 on the app's channel that opens the main activity.
        HttpServer server = NoticeServer.start(8091, Paths.get("stubs/notices.tsv"));
        try {
            answerLoggedIn("token-two-unread");
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            assertEquals(1, posted.size());
            assertEquals(2, posted.get(0).number);
            assertEquals(activity.getString(R.string.notification_channel_id), posted.get(0).getChannelId());
            Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
            assertEquals(UMobileMainActivity.class.getName(), opened.getComponent().getClassName());
            // Delivering the tap's intent as a new intent should load the my-notices page.
            controller.restart().start().resume().newIntent(opened);
            assertEquals(activity.getString(R.string.my_notice_page_url), page().getLastLoadedUrl());

            // Neither a token with nothing unread nor one the server does not know posts a
            // notification.
            for (String token : new String[] { "token-all-read", "unknown-token" }) {
                manager.cancelAll();
                controller.pause().stop();
                answerLoggedIn(token);
                assertTrue(token, shadowOf(manager).getAllNotifications().isEmpty());
                controller.restart().start().resume();
            }

            // A null login value clears the login flag and removes the badge notification, even
            // after the count was set to 3 directly.
            activity.updateBadgeCount(activity, 3);
            client().onPageFinished(webView, UMobileMainActivity.mainUrl);
            answer(LOGIN_VALUE, "null");
            assertFalse(BaseActivity.isLogined);
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
