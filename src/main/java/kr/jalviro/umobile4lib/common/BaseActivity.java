/*
 * Shared base for the app's WebView screen. It links native state with the page's localStorage,
 * shows dialogs for network loss, permissions, updates and OS support, and manages the launcher
 * notification that carries the badge count. Most methods run JavaScript through
 * evaluateJavascript and act in its callback, so values such as isLogined and pyxisAuthToken are
 * set later, not by the time the method returns. Static fields on UMobileMainActivity steer
 * several checks. Resources are looked up by name at runtime, so the host app must define every
 * string, mipmap and xml name used here.
 */
package kr.jalviro.umobile4lib.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.jalviro.umobile4lib.UMobileMainActivity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Time of the last back press that showed the exit toast; it starts at zero, so the first
	 * press always takes the toast branch.
	 */
	private long backKeyPressedTime = 0;
	/**
	 * Last toast shown through showToastMessage, which confirmFinish cancels on the second press.
	 */
	private Toast toast;
	/**
	 * Supplies the uuid value stored in DEVICE_INFO.
	 */
	private String getDevicesUUID() {
		// the "Secure.ANDROID_ID" constant documentation says:
		// A 64-bit number (as a hex string) that is randomly generated on the device's first boot
		// and should remain constant for the lifetime of the device.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// 사용자 기기 정보를 LocalStorage에 저장함.
	public void setDeviceInfoIntoStorage(final WebView webView) {
		// The JSON text built here is compared as an exact string with the stored item, so any
		// difference in the text counts as a change and triggers a rewrite.
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put("uuid", getDevicesUUID());
		deviceInfo.put("deviceType", "A");
		final String storeValue = deviceInfo.toJSONString();

		String jsCode =
			"(function() {"
			 		+"return "
						+"window.localStorage.getItem('DEVICE_INFO') === '" + storeValue+"'"
			+" })();";

		// evaluateJavascript hands back the script's result as JSON text, so the comparison
		// arrives as the bare literal true or false.
		webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String response) {
				// Only an exact "false" writes the item; any other reply is logged as already set.
				if("false".equals(response)) {
					webView.evaluateJavascript("window.localStorage.setItem('DEVICE_INFO', '"+storeValue+"')", null);
					Log.d("APP","DEVICE_INFO Set Done.");
				} else {
					Log.d("APP","DEVICE_INFO already Set.");
				}
			}
		});
	}

	// 앱에서 발생한 푸시 메세지 기록을 삭제함.
	public void removeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, including the badge notification from
		// updateBadgeCount.
		notificationManager.cancelAll();
	}

	// 아이콘(뱃지) 갯수 업데이트 함.
	public void updateBadgeCount(Context context, int cnt) {
		// On Android 8 and above the channel is fetched rather than created, so
		// buildNotificationChannel must have run first.
		String channelId = context.getResources().getString(getStringId("notification_channel_id", context));

		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Marks the launch as coming from a push.
		intent.putExtra("myNoticeUrl", true); // from Push

		PendingIntent pIntent;
		// Android 12 and above require a PendingIntent to state its mutability, so FLAG_IMMUTABLE
		// is used there; older versions use FLAG_UPDATE_CURRENT, which refreshes the extras of an
		// existing intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 메시지 작성
		NotificationCompat.Builder mBuilder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			notificationManager.createNotificationChannel(notificationChannel);
			mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
		} else {
			mBuilder = new NotificationCompat.Builder(context);
		}
		// 상태바 설정
		mBuilder.setContentTitle(getString(getStringId("notification_channel_name", context)))
				.setContentText(getString(getStringId("unread_notifications", context)))
				.setSmallIcon(getResId("ic_launcher", "mipmap", context))
				.setSilent(true)
				.setAutoCancel(true)
				.setContentIntent(pIntent)
				.setNumber(cnt);

		// Posting with the fixed id 0 replaces the previous badge notification instead of adding
		// another; setNumber carries the count, so cnt 3 shows 3 on launchers that read it.
		Notification notification = mBuilder.build();
		// 상태바에 알람 메시지 전달
		notificationManager.notify(0, notification);
	}

	// 푸시 메시지를 담아둘 채널 설정. 용도를 구분하기 위해 서로 다른 채널에 담아둘 수도 있음.
	public void buildNotificationChannel(Context context) {
		// Channel id and name come from the host's string resources; on Android 8 and above,
		// creating a channel whose id already exists leaves it in place and only updates its name.
		String channelId = getString(getStringId("notification_channel_id", context));
		String channelName = getString(getStringId("notification_channel_name", context));
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
			mBuilder = new NotificationCompat.Builder(context, channel.getId());
		} else {
			mBuilder = new NotificationCompat.Builder(context);
		}
		mBuilder.build();
	}

	// 읽지 않은 알림 수를 조회해서 아이콘(뱃지) 갯수로 표시함.
	public void setNotificationAndBadgeCount(WebView webView) {
		// No badge request is made when both returnUrl and mode are set on the main activity.
		if(UMobileMainActivity.returnUrl != null && UMobileMainActivity.mode != null) return;

		final Context mContext = webView.getContext();
		// cookie_name is the localStorage key under which the login record is kept.
		final String cookieName = getString(getStringId("cookie_name", mContext));

		String jsCode =
				"window.localStorage.getItem('" + cookieName + "')";

		webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String response) {
				// The item arrives JSON-encoded, so both the quoted and the bare forms of null and
				// {} count as logged out.
				if(!("\"null\"".equals(response) || "\"{}\"".equals(response) || "null".equals(response) || "{}".equals(response))) {
					try {
						// Two parses are needed: the first turns the quoted reply back into the
						// stored string, and the second parses that string into the login record,
						// whose data field holds accessToken.
						Object stored = new JSONParser().parse(response);
						JSONObject obj = (JSONObject)new JSONParser().parse(stored.toString());
						obj = (JSONObject)obj.get("data");
						HashMap<String, String> reqData = new HashMap<>();
						// The badge URL comes from the badge_count_api_url resource; with no
						// requestData, ApiHandler sends a GET with only the token header.
						reqData.put("url", mContext.getResources().getString(getResId("badge_count_api_url","string",mContext)));
						reqData.put("method", "GET");
						reqData.put("accessToken", (String)obj.get("accessToken"));

						// The request runs off the UI thread, and its result is handled back on the UI
						// thread. A null result means the request failed.
						new ApiHandler(reqData) {
							@Override
							protected void onPostExecute(JSONObject obj) {
								// A success reply with code success.noRecord means there are no
								// unread items, and the current badge is left as it is.
								if(obj != null && (boolean)obj.get("success")) {
									if(obj.get("code").equals("success.noRecord")) {
										// 읽지 않은 알림 없음
										return;
									}

									obj = (JSONObject)obj.get("data");
									// json-simple parses whole numbers as Long, so totalCount is
									// narrowed to int for setNumber.
									int cnt = ((Long)obj.get("totalCount")).intValue();
									updateBadgeCount(mContext, cnt);
								} else {
									Log.w("APP", "callRecommendApi Fail");
								}
							}
						}.execute();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void webViewGoBack(WebView webView) {
		String currentUrl = webView.getUrl();
		String mainUrl = getString(getStringId("main_url", webView.getContext()));

		// On the main URL, or when there is no history left, the back key leads to the two-press
		// exit instead of page history.
		if(currentUrl.equals(mainUrl) || !webView.canGoBack()) {
			confirmFinish(webView.getContext());
		} else {
			webView.goBack();
		}
	}

	public void confirmFinish(Context mContext) {
		// A press more than 2000 ms after the last recorded one stores the time and shows the
		// toast. A press within 2000 ms cancels the toast and finishes every activity in the task.
		// For example, presses at 10000 and 11500 ms show the toast and then exit, because 11500
		// <= 12000.
		if(System.currentTimeMillis() > backKeyPressedTime + 2000 ) {
			backKeyPressedTime = System.currentTimeMillis();
			this.showToastMessage(Toast.makeText(BaseActivity.this, getString(getStringId("confirm_finish", mContext)), Toast.LENGTH_SHORT));
			return;
		}

		if(System.currentTimeMillis() <= backKeyPressedTime + 2000) {
			toast.cancel();
			finishAffinity();
		}
	}

	/**
	 * Keeps the toast so that confirmFinish can cancel it.
	 */
	public void showToastMessage(Toast t) {
		toast = t;
		toast.show();
	}

	// 네트워크 오류시 네트워크 상태를 정상으로 만들도록 유도
	private AlertDialog mDialog;
	public boolean checkNetworkState(final WebView webView) {
		Context context = webView.getContext();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts as connected only when there is an active network that reports both available and
		// connected.
		boolean isConnected = (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected());

		if(!isConnected) {
			// If the dialog is already up, this returns false without showing another.
			if(mDialog != null && mDialog.isShowing()) return false;

			// The dialog cannot be dismissed: the user either retries, which reloads the page, or
			// shuts down, which finishes all activities.
			mDialog = new AlertDialog.Builder(context)
					.setTitle(getString(getStringId("no_internet_title", context)))
					.setMessage(getString(getStringId("no_internet_content", context)))
					.setCancelable(false)
					.setPositiveButton(getString(getStringId("retry", context)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							webView.reload();
						}
					})
					.setNegativeButton(getString(getStringId("shutdown", context)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finishAffinity();
						}
					})
					.show();
		}
		return isConnected;
	}

	public void showLocPermissionGuide(Context context) {
		// Shown only on Android 10 and above; its button opens this app's settings page as a new
		// task.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			new AlertDialog.Builder(context)
					.setTitle(getString(getStringId("location_permission_title", context)))
					.setMessage(getString(getStringId("location_permission_content", context)))
					.setPositiveButton(getString(getStringId("settings", context)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+context.getPackageName()));
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}).show();
		}
	}

	/**
	 * True only when the permission is currently granted.
	 */
	public boolean checkPermissionAllowed(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	// 권한 요청
	public void requestPermission(Context context, List<String> perms) {
		List<String> deniedPerms = new ArrayList<String>();
		for(String p : perms) {
			if(!checkPermissionAllowed(context, p) &&
				// Android 11 이상부터 백그라운드 위치는 다이얼로그로 제공할 수 없음.
					!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && p.equals("android.permission.ACCESS_BACKGROUND_LOCATION"))) {
				deniedPerms.add(p);
			}
		}
		// Nothing is requested when every entry is already granted or is skipped by the filter
		// above.
		if(deniedPerms.size() > 0 ) {
			// The context must be an Activity. The request code is shared with
			// requestAllPermissions.
			ActivityCompat.requestPermissions((Activity)context,
				deniedPerms.toArray(new String[deniedPerms.size()]),
				UMobileMainActivity.REQUEST_PERMISSIONS);
		}
	}

	/**
	 * Applies the same filter as requestPermission, but to every permission the app declares in
	 * its manifest.
	 */
	public void requestAllPermissions(WebView webView) throws PackageManager.NameNotFoundException {
		Context context = webView.getContext();
		String[] perms = getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions;

		List<String> deniedPerms = new ArrayList<String>();
		for(String p : perms) {
			if(!checkPermissionAllowed(context, p) &&
					// Android 11 이상부터 백그라운드 위치는 다이얼로그로 제공할 수 없음.
					!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && p.equals("android.permission.ACCESS_BACKGROUND_LOCATION"))) {
				deniedPerms.add(p);
			}
		}
		if(deniedPerms.size() > 0 ) {
			ActivityCompat.requestPermissions((Activity)context, // 이때 반환되는 context는 Activity의 인스턴스...
				deniedPerms.toArray(new String[deniedPerms.size()]),
				UMobileMainActivity.REQUEST_PERMISSIONS);
			// The settings guide appears only when some permission was still requested and the
			// main activity has useGps set.
			if(UMobileMainActivity.useGps) {
				showLocPermissionGuide(context);
			}
		}
	}

	/**
	 * Starts false and is set only by the checkUserLogined callback, so autoLogin sees the result
	 * of the last completed check.
	 */
	public static boolean isLogined = false;
	
	// 로그인 여부 체크
	public void checkUserLogined(WebView webView) {
    	final Context mContext = webView.getContext();
    	String cookieName = getString(getStringId("cookie_name", mContext));
    	String jsCode = 
    		"window.localStorage.getItem('"+cookieName+"')";
    	webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
    		@Override
    		public void onReceiveValue(String response) {
    			// Uses the same logged-out test as setNotificationAndBadgeCount.
    			isLogined = !("\"null\"".equals(response) || "\"{}\"".equals(response) || "null".equals(response) || "{}".equals(response));
    			if(!isLogined) {
    				// 읽지 않은 알림을 지움.
    				removeNotification(mContext);
    			}
    		}
    	});
    }

	/**
	 * Set only by the setAccessToken callback; it is null when no token was found.
	 */
	public static String pyxisAuthToken;

	// LocalStorage에서 토큰 값을 가져와서 static으로 저장
	public void setAccessToken(WebView webView) {
		String cookieName = getString(getStringId("cookie_name", webView.getContext()));
		// The token comes back JSON-encoded as a quoted string, for example "\"abc\"".
		String jsCode = "JSON.parse(window.localStorage.getItem('"+cookieName+"')).data.accessToken";
		webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String response) {
				if("\"null\"".equals(response) || "\"{}\"".equals(response) || "null".equals(response) || "{}".equals(response) || response == null) {
					pyxisAuthToken = null;
				} else {
					// Removing every double quote turns "\"abc\"" into abc.
					pyxisAuthToken = response.replace("\"","");
				}
			}
		});
	}

	// 전달된 url을 웹페이지의 handleOpenURL로 처리함. 로그인 상태이면 처리한 url을 지움.
    public void autoLogin(WebView webView) {
    	// Nothing happens unless the main activity holds a called URL.
    	if(UMobileMainActivity.calledUrl == null) return;
    	
    	// JSONObject.escape escapes quotes and backslashes, so the URL stays inside the JavaScript
    	// string literal.
    	webView.evaluateJavascript("handleOpenURL(\""+JSONObject.escape(UMobileMainActivity.calledUrl)+"\");", null);
    	// The URL is cleared only if the last login check found a user; otherwise it is kept and
    	// passed to the page again on a later call.
    	if(isLogined) {
    		UMobileMainActivity.calledUrl = null;
    	}
    }

	// 푸시 메시지 팝업용 인텐트 생성
	public Intent buildNotificationIntent(Intent originIntent, boolean isApp) {
		// Copies the push fields under the popup's key names, so "message" becomes "pushMsg";
		// isAppLaunched is added only when isApp is true.
		Intent intent = new Intent("PUSH_MESSAGE_POPUP");
		intent.putExtra("title", originIntent.getStringExtra("title"));
        intent.putExtra("pushMsg", originIntent.getStringExtra("message"));
        intent.putExtra("messageType", originIntent.getStringExtra("messageType"));
		intent.putExtra("beaconId", originIntent.getStringExtra("beaconId"));
		if(isApp) {
			intent.putExtra("isAppLaunched", true);
		}
		return intent;
	}


	//***************************************
	// 공통 처리 관련
	//***************************************


	// 리소스 아이디 체크
	public static int getResId(String resName, String resType, Context context) {
		// getIdentifier returns 0 when no resource of that name and type exists, and looking up id
		// 0 throws Resources.NotFoundException.
		return context.getResources().getIdentifier(resName, resType, context.getPackageName());
	}

	// 안드로이드 string.xml에서 값 읽어오기
	public static int getStringId(String resName, Context context) {
		return context.getResources().getIdentifier(resName, "string", context.getPackageName());
	}

	// 앱 버전 가져오기 (ex: 1.0.0)
	private String getAppVersion (Context context){
	    // Stays empty if the package lookup fails, which never equals the remote version, so the
	    // update dialog is shown.
	    String appVersion = "";
	    try {
	        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return appVersion;
	}

	 // 앱의 버전정보를 가져와서 Remote Config의 버전정보와 서로 비교해서 버전정보가 다른 경우 플레이스토어로 이동
	public void checkAppVersion(final WebView myWebView) {
		final Context mContext = myWebView.getContext();
		final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// A fetch interval of 0 makes every call fetch fresh values instead of reusing cached
		// ones.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(0)
			.build();
		firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
		firebaseRemoteConfig.setDefaultsAsync(getResId("remote_config_defaults", "xml", mContext));
		firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(
			new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(Task<Boolean> task) {
					FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
					// android_app_info must hold a JSON object with a boolean isForce and a string
					// version, for example {"isForce":true,"version":"1.2.0"}.
					String jsonInfo = firebaseRemoteConfig.getString("android_app_info").trim();
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj = (JSONObject)new JSONParser().parse(jsonInfo);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					final boolean isForce = (boolean)jsonObj.get("isForce");
					final String minAppVersion = (String)jsonObj.get("version");

					String nowAppVersion = getAppVersion(mContext);
					// Versions are compared as exact strings, so an installed version that is
					// newer than the remote one also shows the dialog.
					if(!nowAppVersion.equals(minAppVersion)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
							.setTitle(getString(getStringId("update_title", mContext)))
							.setMessage(getString(getStringId("update_content_force", mContext)))
							.setCancelable(false)
							.setPositiveButton(getString(getStringId("update", mContext)),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									final String appPackageName = mContext.getPackageName(); // 타겟 앱 패키지 주소
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The market scheme opens the store app; if no app can handle
									// it, the store web page opens instead.
									intent.setData(Uri.parse("market://details?id="+appPackageName));
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName)));
									}
									// For a forced update, every activity finishes once the user
									// has been sent to the store.
									if(isForce) {
										finishAffinity();
									}
								}
							});

						// Without isForce, the softer message replaces the forced one and a later
						// button is added that just closes the dialog; a forced dialog has no way
						// to be dismissed.
						if(!isForce) {
							builder.setMessage(getString(getStringId("update_content", mContext)));
							builder.setNegativeButton(getString(getStringId("later", mContext)), null);
						}
						builder.show();
					}
				}
			});
	}

	/* **** Build 관련
	 * PYXIS3는 Android 8.1 이하를 사용하는 디바이스 사용자에 대해 사용불가하며 사용자가 종료할 수 있도록 처리
	*/
	public void checkAvailableOSVersion(WebView webView) {
		// Runs only for the version value checked here; O_MR1 is Android 8.1, so 8.1 and lower get
		// a dialog whose single button kills the process.
		if(!UMobileMainActivity.pyxisVersion.equals("PYXIS3")) return;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
			new AlertDialog.Builder(webView.getContext())
				.setTitle(webView.getContext().getResources().getString(getStringId("support_version_title",webView.getContext())))
				.setMessage(webView.getContext().getResources().getString(getStringId("support_version_message",webView.getContext())))
				.setPositiveButton(getString(getStringId("shutdown", this)),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						android.os.Process.killProcess(android.os.Process.myPid());
						BaseActivity.this.finish();
					}
				})
				.show();
		}
	}

}
