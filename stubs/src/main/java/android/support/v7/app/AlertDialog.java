/* Stand-in for the Android support library (support 28.0.0): its AARs are served, but their classes read their own resource tables (R), which this build does not merge; only the members that this project calls, on the framework's own views. */
package android.support.v7.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private View mView;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            if (mView != null) {
                dialog.setView(mView);
            }
            return dialog;
        }
    }
}
