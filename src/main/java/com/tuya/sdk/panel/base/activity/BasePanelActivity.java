/*
 * Base screen for React Native panels of a device or a group. onCreate reads the intent extras and
 * registers the icon font before calling super.onCreate. Subclasses decide through checkFinish
 * whether the extras are enough, and they build launch options through mOptionsPresenter, which
 * onDestroy releases. Permission results are not forwarded at once: each is wrapped in a callback
 * that onResume runs, which hands it to the listener saved by requestPermissions and drops that
 * listener once it reports the request handled.
 */
package com.tuya.sdk.panel.base.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.views.text.ReactFontManager;
import com.tuya.sdk.panel.base.presenter.LaunchOptionsPresenter;
import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.sdk.panel.common.utils.ToastUtil;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.panel.reactnative.TYRCTPanelReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 说明：wifi设备面板父类
 */

public abstract class BasePanelActivity extends BaseReactActivity implements PermissionAwareActivity {
    /**
     * 日志TAG
     */
    private static final String TAG = "BasePanelActivity";
    /**
     * 面板字体
     */
    private static final String FONT_FAMILY_NAME = "iconfont";

    /**
     * 家庭ID
     */
    protected long mHomeId;
    /**
     * UI路径
     */
    private String mUiPath;
    /**
     * 设备ID
     */
    protected String mDeviceId;
    /**
     * 群组ID
     */
    protected long mGroupId;

    /**
     * 是不是通用面板
     */
    protected boolean isUniversalPanel;
    /**
     * Set from the "debug" extra and returned by getUseDeveloperSupport.
     */
    private boolean isDebug;
    protected LaunchOptionsPresenter mOptionsPresenter;
    /**
     * Listener from the last requestPermissions call, which replaces any earlier one, and is
     * cleared once it handles a result.
     */
    private PermissionListener mPermissionListener;
    /**
     * Holds one deferred permission result until onResume; a newer result arriving first
     * overwrites it.
     */
    @Nullable
    private Callback mPermissionsCallback;

    @Override
    protected String getMainComponentName() {
        // The JavaScript bundle must register its root component under this name.
        return "TYRCTApp";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return isDebug;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras and font are set up before super.onCreate, so isDebug, the ids and the font
        // are already in place for anything it calls.
        initParams();
        //初始化字体
        initFonts();
        super.onCreate(savedInstanceState);
    }

    @Override
    public List<ReactPackage> getPackages() {
        // The panel's own native modules (TYRCTPanelManager, TYRCTPublicManager).
        return new ArrayList<ReactPackage>(
                Arrays.<ReactPackage>asList(new TYRCTPanelReactPackage()));
    }


    protected void initParams() {
        // A group panel is opened with "extra_group_id"; -1 means none.
        mGroupId = getIntent().getLongExtra("extra_group_id", -1);
        // A missing home id reads as 0.
        mHomeId = getIntent().getLongExtra("home_id", 0L);
        mUiPath = getIntent().getStringExtra("uiPath");
        mDeviceId = getIntent().getStringExtra("devId");
        isUniversalPanel = getIntent().getBooleanExtra("isUniversalPanel", false);
        isDebug = getIntent().getBooleanExtra("debug", false);
        // finish() does not stop the method, so onCreate still goes on to super.onCreate after the
        // toast.
        if (checkFinish()) {
            ToastUtil.shortToast(this, R.string.system_error);
            finish();
        }
    }

    /**
     * 设备相关的校验是在子类
     *
     * @see WifiDevicePanelActivity
     * @see WifiGroupPanelActivity
     */
    protected boolean checkFinish() {
        // The base class accepts any extras and never closes the screen.
        return false;
    }


    /**
     * 初始化字体：先从字体文件加载，失败则删除该文件并从assets加载
     */
    private void initFonts() {
        try {
            // The font file on disk is tried first. On a RuntimeException that file is deleted and
            // the bundled asset is tried instead.
            Typeface iconFontType = Typeface.createFromFile(TYRCTFileUtil.getFontsFileName());
            ReactFontManager.getInstance().setTypeface(FONT_FAMILY_NAME, Typeface.NORMAL, iconFontType);
        } catch (RuntimeException e) {
            TYRCTFileUtil.deleteFontsFile();
            try {
                Typeface iconFontType = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
                ReactFontManager.getInstance().setTypeface(FONT_FAMILY_NAME, Typeface.NORMAL, iconFontType);
            } catch (RuntimeException ex) {
                // If both sources fail, the failure is only logged and the panel runs without the
                // icon font.
                L.i("TTF...", "iconfont加载失败！");
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is not forwarded here but saved for onResume to deliver.
        this.mPermissionsCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                // The listener is cleared only when it returns true; if it returns false it stays
                // registered for later results.
                if (mPermissionListener != null && mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    mPermissionListener = null;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mPermissionsCallback != null) {
            // Each saved result runs once, because the field is cleared right after the call.
            this.mPermissionsCallback.invoke(new Object[0]);
            this.mPermissionsCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Presenter cleanup errors are logged and not rethrown, so the activity's destroy still
        // completes.
        try {
            if (mOptionsPresenter != null) {
                mOptionsPresenter.onDestroy();
                mOptionsPresenter = null;
            }
        } catch (Exception e) {
            L.e(TAG, e.getMessage());
        }
    }

    @RequiresApi(
            api = 23
    )
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // The system request is made through the activity, and the listener is kept for the
        // deferred delivery in onResume.
        super.requestPermissions(permissions, requestCode);
        this.mPermissionListener = listener;
    }

}
