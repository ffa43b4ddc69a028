/*
 * Binds the layout's toolbar to the activity title and gives subclasses a back arrow and a menu.
 * Each helper does nothing while mToolBar is null.
 */
package com.tuya.sdk.panel.base.activity;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tuya.smart.R;

/**
 * A screen with the toolbar of its layout (id toolbar_top_view) as its title bar.
 */
public abstract class ToolbarActivity extends Activity {
    protected Toolbar mToolBar;

    /**
     * Call this after setContentView, or findViewById finds no toolbar and the helpers stay inert.
     * The toolbar starts with whatever title the activity already has.
     */
    protected void initToolbar() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar_top_view);
        if (mToolBar != null) {
            mToolBar.setTitle(getTitle());
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mToolBar != null) {
            mToolBar.setTitle(title);
        }
    }

    /**
     * A back arrow that closes the screen.
     */
    protected void setDisplayHomeAsUpEnabled() {
        setDisplayHomeAsUpEnabled(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void setDisplayHomeAsUpEnabled(View.OnClickListener listener) {
        if (mToolBar != null) {
            mToolBar.setNavigationIcon(R.drawable.panel_toolbar_back);
            mToolBar.setNavigationOnClickListener(listener);
        }
    }

    protected void setMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
        if (mToolBar != null) {
            // The menu is cleared first, so a second setMenu call replaces the items instead of
            // adding to them.
            mToolBar.getMenu().clear();
            mToolBar.inflateMenu(menuRes);
            mToolBar.setOnMenuItemClickListener(listener);
        }
    }
}
