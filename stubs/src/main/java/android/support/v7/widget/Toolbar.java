/* Stand-in for the Android support library (support 28.0.0): its AARs are served, but their classes read their own resource tables (R), which this build does not merge; only the members that this project calls, on the framework's own views. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnMenuItemClickListener extends android.widget.Toolbar.OnMenuItemClickListener {
    }
}
