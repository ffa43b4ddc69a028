/* Stand-in for the Android support library (support 28.0.0): its AARs are served, but their classes read their own resource tables (R), which this build does not merge; only the members that this project calls, on the framework's own views. */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    private int mOrientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Keeps any value; the library throws for other than HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
