/*
 * Shows a one-screen guide and reports whether the user confirmed it. onCreate sets the icons and
 * hides the location row when the use_beacon resource is false. confirm records that the guide was
 * seen and returns RESULT_OK, and back returns RESULT_CANCELED; these are the two outcomes the
 * main activity's CONFIRM_REQUEST_PERMISSIONS branch tells apart.
 */
package kr.jalviro.umobile4lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobilePermissionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws an
        // exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResId("activity_permission", "layout", this));

        Button btn_confirm = findViewById(getResId("confirm_button", "id", this));
        btn_confirm.setBackgroundColor(ContextCompat.getColor(this, getResId("color_primary", "color", this)));

        // imgs
        LinearLayout locationLayout = findViewById(getResId("locationLayout", "id", this));
        ImageView img_wifi = findViewById(getResId("img_wifi", "id", this)); img_wifi.setImageResource(getResId("baseline_wifi_24", "drawable", this));
        ImageView img_exit = findViewById(getResId("img_exit", "id", this)); img_exit.setImageResource(getResId("baseline_exit_to_app_24", "drawable", this));
        ImageView img_battery = findViewById(getResId("img_battery", "id", this)); img_battery.setImageResource(getResId("baseline_battery_alert_24", "drawable", this));
        ImageView img_download = findViewById(getResId("img_download", "id", this)); img_download.setImageResource(getResId("baseline_file_download_24", "drawable", this));
        ImageView img_camera = findViewById(getResId("img_camera", "id", this)); img_camera.setImageResource(getResId("baseline_photo_camera_24", "drawable", this));
        ImageView img_location = findViewById(getResId("img_location", "id", this)); img_location.setImageResource(getResId("baseline_my_location_24", "drawable", this));

        // INVISIBLE hides the location row but keeps its space in the layout, unlike GONE.
        if (!getResources().getBoolean(getResId("use_beacon", "bool", this))) {
            locationLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The View parameter lets this method serve as a click handler. It writes false under
     * IS_SHOW_PERMISSION_GUIDE in the preferences file of the same name, saved in the background
     * by apply, before returning RESULT_OK.
     */
    public void confirm(View view) {
        SharedPreferences sharedPref = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("IS_SHOW_PERMISSION_GUIDE", false);
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
