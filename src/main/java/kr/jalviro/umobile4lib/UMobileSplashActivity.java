package kr.jalviro.umobile4lib;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * Activity for displaying splash information
 * - SplashActivity that extends BaseActivity
 */
public class UMobileSplashActivity extends BaseActivity {

    /**
     * the create view of the activity for the splash display.
     * implemented so that the activity is finished after the specified time has elapsed.
     *
     * @param savedInstanceState   save it when the state of the Activity changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResId("activity_splash", "layout", this));

        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, //setting of layout
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        // Handler without a Looper argument binds to the current thread's looper, here the main
        // thread, so finish runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed finish still runs if the activity was already destroyed, since the
                // callback is never removed.
                finish();
                // Must follow finish() so the fade-out replaces the default exit animation.
                overridePendingTransition(0, android.R.anim.fade_out);    // animation setting of splash
            }
        }, 3500);   // run time (ms)
    }

    /**
     * Nothing is done when the back button is pressed while the splash is displayed.
     */
    @Override
    public void onBackPressed() {
    }
}
