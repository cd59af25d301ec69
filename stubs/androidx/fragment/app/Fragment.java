// Stand-in for androidx Fragment: its view is created and put into the container when a transaction commits.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * At commit only onCreateView runs, with null state; androidx also calls onAttach, onCreate and
 * onViewCreated.
 */
public class Fragment {
    private Activity activity;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    void attach(Activity activity, ViewGroup container) {
        this.activity = activity;
        View view = onCreateView(LayoutInflater.from(activity), container, null);
        if (view != null) {
            container.addView(view);
        }
    }

    public Activity requireActivity() {
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }
}
