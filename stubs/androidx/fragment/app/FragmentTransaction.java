// Stand-in for androidx FragmentTransaction: one replace, carried out at once by commit().
package androidx.fragment.app;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Commit runs at once and returns 0; androidx runs it later and returns a negative number without
 * a back stack.
 */
public class FragmentTransaction {
    private final Activity activity;
    private int containerId;
    private Fragment fragment;

    FragmentTransaction(Activity activity) {
        this.activity = activity;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        this.containerId = containerViewId;
        this.fragment = fragment;
        return this;
    }

    public int commit() {
        ViewGroup container = activity.findViewById(containerId);
        container.removeAllViews();
        fragment.attach(activity, container);
        return 0;
    }
}
