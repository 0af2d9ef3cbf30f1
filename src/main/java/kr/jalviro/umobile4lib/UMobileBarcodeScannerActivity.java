package kr.jalviro.umobile4lib;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The capture screen UMobileMainActivity.scanItem hands to IntentIntegrator; the scanning is
 * zxing-android-embedded's.
 */
public class UMobileBarcodeScannerActivity extends CaptureActivity {
}
