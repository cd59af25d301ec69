// Stand-in for androidx LinearSnapHelper: does not snap.
package androidx.recyclerview.widget;

public class LinearSnapHelper {
    public void attachToRecyclerView(RecyclerView recyclerView) {
    }
}
