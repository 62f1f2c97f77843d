package kr.jalviro.umobile4lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * Activity for displaying permission information.
 * - PermissionActivity that extends BaseActivity
 */
public class UMobilePermissionActivity extends BaseActivity {

    /**
     * handles the creation of the view that displays the permission message.
     *
     * @param savedInstanceState   save it when the state of the Activity changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // exception when the title feature is changed after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();

        View decorView = window.getDecorView();
        // Light status bar flag makes status icons dark, so they stay visible against the white
        // status bar set below.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        window.setStatusBarColor(Color.WHITE);

        // Layout and all view IDs are looked up by name at runtime, so renaming any of these
        // resources breaks lookup and the following findViewById calls return null.
        setContentView(getResId("activity_permission", "layout", this));

        Button confirmButton = findViewById(getResId("confirm_button", "id", this));
        // The button takes its colour from the "color_primary" resource rather than the layout, so
        // the host app's colour applies.
        confirmButton.setBackgroundColor(ContextCompat.getColor(this, getResId("color_primary", "color", this)));

        LinearLayout locationLayout = findViewById(getResId("locationLayout", "id", this));
        ImageView imgWifi = findViewById(getResId("img_wifi", "id", this));
        imgWifi.setImageResource(getResId("baseline_wifi_24", "drawable", this));

        ImageView imgExit = findViewById(getResId("img_exit", "id", this));
        imgExit.setImageResource(getResId("baseline_exit_to_app_24", "drawable", this));

        ImageView imgBattery = findViewById(getResId("img_battery", "id", this));
        imgBattery.setImageResource(getResId("baseline_battery_alert_24", "drawable", this));

        ImageView imgDownload = findViewById(getResId("img_download", "id", this));
        imgDownload.setImageResource(getResId("baseline_file_download_24", "drawable", this));

        ImageView imgCamera = findViewById(getResId("img_camera", "id", this));
        imgCamera.setImageResource(getResId("baseline_photo_camera_24", "drawable", this));

        ImageView imgLocation = findViewById(getResId("img_location", "id", this));
        imgLocation.setImageResource(getResId("baseline_my_location_24", "drawable", this));

        // The location row is hidden only when neither beacon nor GPS is enabled; INVISIBLE keeps
        // its space in the layout, unlike GONE.
        if(!UMobileMainActivity.useBeacon && !UMobileMainActivity.useGps) {
            locationLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The method that is called when the permission guide is confirmed.
     * Stores that the guide must not be shown again and returns an OK result.
     *
     * @param view  View to be called from the layout file.
     */
    public void confirm(View view) {
        // The preference file and the key share the same name; whoever reads this flag must use
        // both exactly.
        SharedPreferences permissionSpf = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", MODE_PRIVATE);
        SharedPreferences.Editor editor = permissionSpf.edit();
        // Confirming and pressing back both store false, so the guide is shown only once either
        // way.
        editor.putBoolean("IS_SHOW_PERMISSION_GUIDE", false);
        editor.apply();

        Intent intent = new Intent();
        intent.putExtra("task", "PERMISSION_REQUEST");
        // The "task" extra lets the caller tell this result apart from other activity results;
        // only the result code differs from back-press.
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * When using the back button, stores that the permission guide must not be shown again
     * and returns a canceled result.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences permissionSpf = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", MODE_PRIVATE);
        SharedPreferences.Editor editor = permissionSpf.edit();
        editor.putBoolean("IS_SHOW_PERMISSION_GUIDE", false);
        editor.apply();

        Intent intent = new Intent();
        intent.putExtra("task", "PERMISSION_REQUEST");
        // Back-press reports RESULT_CANCELED, but the guide is still marked as seen above.
        setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }
}
