/*
 * Splash screen that draws its layout without window layout limits and ignores the back button.
 */
package kr.jalviro.umobile4lib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import umobile.UMobileBaseActivity;

@SuppressLint("CustomSplashScreen")
public class UMobileSplashActivity extends UMobileBaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResourceId(this,"activity_splash", "layout"));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Handler() binds to the looper of the thread running onCreate, so finish runs there 3500
        // ms later, followed by a fade-out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0,android.R.anim.fade_out);
            }
        }, 3500);
    }

    /**
     * Left empty, so back presses cannot close the splash before the timer does.
     */
    @Override
    public final void onBackPressed(){

    }
}
