/* Stand-in for the Android support library (support 28.0.0): its AARs are served, but their classes read their own resource tables (R), which this build does not merge; only the members that this project calls, on the framework's own views. */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Lays every item out in a line, with the offsets that its decorations ask for; no recycling. */
public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;
    private final List<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final State mState = new State();
    private final Map<View, ViewHolder> mHolders = new IdentityHashMap<>();
    private Adapter mAdapter;
    private LayoutManager mLayout;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    /**
     * The orientation is copied only here, so a later setOrientation on the manager doesn't reach
     * this view, unlike the library.
     */
    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        if (layout instanceof LinearLayoutManager) {
            setOrientation(((LinearLayoutManager) layout).getOrientation() == LinearLayoutManager.VERTICAL ? VERTICAL : HORIZONTAL);
        }
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        // Unlike the library, which only lays out again, this rebuilds every item, creating new
        // holders for all of them.
        populate();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        populate();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = mHolders.get(child);
        return holder == null ? NO_POSITION : holder.mPosition;
    }

    /**
     * Creates and binds a holder for every item at once, even with no layout manager set. The
     * library lays out only the items that are visible and recycles their views.
     */
    @SuppressWarnings("unchecked")
    void populate() {
        removeAllViews();
        mHolders.clear();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(i));
            holder.mPosition = i;
            mHolders.put(holder.itemView, holder);
            mAdapter.onBindViewHolder(holder, i);
            Rect offsets = new Rect();
            for (ItemDecoration decor : mItemDecorations) {
                Rect rect = new Rect();
                decor.getItemOffsets(rect, holder.itemView, this, mState);
                offsets.left += rect.left;
                offsets.top += rect.top;
                offsets.right += rect.right;
                offsets.bottom += rect.bottom;
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(offsets.left, offsets.top, offsets.right, offsets.bottom);
            addView(holder.itemView, params);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Only onDraw is called here; the library also calls each decoration's onDrawOver.
        for (ItemDecoration decor : mItemDecorations) {
            decor.onDraw(canvas, this, mState);
        }
    }

    public static class State {
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.populate();
            }
        }
    }
}
