/*
 * Turns incoming Firebase Cloud Messaging messages into a local "PUSH_MESSAGE_POPUP" broadcast,
 * and copies the device's FCM registration token into the WebView's localStorage.
 * onMessageReceived turns either a data payload or a notification payload into one map, and
 * sendNotification maps that map onto intent extras. setFcmToken is called separately with a
 * WebView; it fetches the token asynchronously and writes it to the page only when the stored
 * value differs.
 */
package kr.jalviro.umobile4lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class UMobileFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * "message" becomes the "pushMsg" extra, while "messageType" and "beaconId" are added only
     * when present, so a receiver can detect their absence with hasExtra.
     */
    private void sendNotification(Map<String, Object> messageBody) {
        Intent broadcastIntent = new Intent("PUSH_MESSAGE_POPUP");
        broadcastIntent.putExtra("title", (String) messageBody.get("title"));
        broadcastIntent.putExtra("pushMsg", (String) messageBody.get("message"));
        Object messageTypeObj = messageBody.get("messageType");
        if (messageTypeObj != null) {
            broadcastIntent.putExtra("messageType", messageTypeObj.toString());
        }
        Object beaconIdObj = messageBody.get("beaconId");
        if (beaconIdObj != null) {
            broadcastIntent.putExtra("beaconId", beaconIdObj.toString());
        }
        // The action string matches the IntentFilter that UMobileMainActivity registers while it
        // is resumed.
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, Object> messageBody = new HashMap<>();
        // A data payload takes precedence and every key is copied as is, so senders must use
        // "title", "message", "messageType" and "beaconId" for values to reach the broadcast;
        // "wasTapped" is stored but sendNotification does not read it.
        if (remoteMessage.getData().size() > 0) {
            messageBody.put("wasTapped", false);
            for (String key : remoteMessage.getData().keySet()) {
                messageBody.put(key, remoteMessage.getData().get(key));
            }
        } else {
            // Without data, only the notification title and body are used; the null entries make
            // sendNotification skip the optional extras.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            messageBody.put("title", notification.getTitle());
            messageBody.put("message", notification.getBody());
            messageBody.put("messageType", null);
            messageBody.put("beaconId", null);
        }

        sendNotification(messageBody);
    }

    public void setFcmToken(final WebView webView) {
        Context context = webView.getContext();
        // Does nothing unless the app's "use_fcm" boolean resource is true.
        if (!context.getResources().getBoolean(context.getResources().getIdentifier("use_fcm", "bool", context.getPackageName()))) return;

        // The token arrives asynchronously, so the listener and the JavaScript calls inside it run
        // after setFcmToken has returned.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.e("FCM", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // 새 FCM 등록 토큰을 가져옵니다.
                final String token = task.getResult();
                if (token == null) {
                    Log.w("FCM", "FCM_REG_TOKEN is null!");
                    return;
                }

                // evaluateJavascript returns the result JSON-encoded, so the comparison arrives as
                // the text "true" or "false".
                final String scr = "(function() { return window.localStorage.getItem('FCM_REG_TOKEN') === '" + token + "' })();";
                webView.evaluateJavascript(scr, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Only an explicit "false" writes the token, so an unchanged token is not
                        // rewritten on every call.
                        if ("false".equals(value)) {
                            webView.evaluateJavascript("window.localStorage.setItem('FCM_REG_TOKEN', '" + token + "');", null);
                            Log.d("FCM", "FCM_REG_TOKEN Set Done.");
                        } else {
                            Log.d("FCM", "FCM_REG_TOKEN already Set.");
                        }
                    }
                });
            }
        });
    }
}
