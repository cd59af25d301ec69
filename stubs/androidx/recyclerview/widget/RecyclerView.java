// Stand-in for androidx RecyclerView: creates and binds a holder for every item, in a scrolling row or column (no recycling).
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Item views sit inside an inner scroll view and list, so this view's own getChildAt and
 * getChildCount see one child, not the items as in androidx.
 */
public class RecyclerView extends FrameLayout {
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private FrameLayout scroll;
    private LinearLayout list;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rebuild();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** Scrolls so that the item's view is at the start, once the views are laid out. */
    public void scrollToPosition(int position) {
        View child = list.getChildAt(position);
        if (child != null) {
            FrameLayout target = scroll;
            target.post(() -> target.scrollTo(child.getLeft(), child.getTop()));
        }
    }

    /** Drops all item views and makes a fresh holder for each item. */
    private void rebuild() {
        removeAllViews();
        // With no LinearLayoutManager, items still form a column; androidx lays out nothing
        // without a layout manager.
        boolean horizontal = layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL;
        scroll = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        list = new LinearLayout(getContext());
        list.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroll.addView(list);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (adapter != null) {
            bindAll(adapter);
        }
    }

    private <VH extends ViewHolder> void bindAll(Adapter<VH> adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            VH holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            list.addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
