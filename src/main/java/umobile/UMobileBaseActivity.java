package umobile;

import android.content.Context;

import kr.jalviro.umobile4lib.common.BaseActivity;

/**
 * BaseActivity under the names the app's own classes call; the look-ups are BaseActivity's.
 */
public class UMobileBaseActivity extends BaseActivity {
    public static int getResourceId(Context context, String name, String type) {
        return getResId(name, type, context);
    }

    public static int getStringResourceId(Context context, String name) {
        return getStringId(name, context);
    }
}
