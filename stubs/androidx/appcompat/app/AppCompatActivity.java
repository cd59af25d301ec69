// Stand-in for androidx AppCompatActivity: a plain Activity with a support FragmentManager.
package androidx.appcompat.app;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;

/**
 * Extends Activity directly, where androidx's AppCompatActivity extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }
}
