/*
 * Static entry point for the panel SDK: init stores the Application, initializes TuyaSdk with the
 * app key, secret, platform "android", the React Native version and an optional host provider,
 * registers lifecycle callbacks and sets up Fresco once. The callbacks keep two creation-ordered
 * lists of live activities, one for all and one for BaseReactActivity only; getCurrentActivity
 * returns the newest live one, and getDevId and getGroupId read panel parameters from it.
 */
package com.tuya.smart.android.panel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tuya.sdk.panel.base.activity.BaseReactActivity;
import com.tuya.sdk.panel.base.presenter.TuyaPanel;
import com.tuya.smart.android.network.IApiUrlProvider;
import com.tuya.smart.android.panel.api.ITuyaPanel;
import com.tuya.smart.panel.base.utils.PanelActivityParameterUtil;
import com.tuya.smart.rnplugin.rnpluginapi.RNAPIUtil;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.List;

public class TuyaPanelSDK {
    /**
     * Entries are added on create and removed on destroy, so each list holds created but not yet
     * destroyed activities.
     */
    private static List<Activity> mRNActivities = new ArrayList<>();
    private static List<Activity> mActivities = new ArrayList<>();
    private static Application mApplication;

    public static Application getApplication() {
        return mApplication;
    }

    @Nullable

    public static Activity getCurrentActivity() {
        // Newest by creation, not by focus: returning to an older activity still yields the most
        // recently created live one.
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    public static String getDevId() {
        return PanelActivityParameterUtil.getDeviceId(getCurrentActivity());
    }

    public static long getGroupId() {
        return PanelActivityParameterUtil.getGroupId(getCurrentActivity());
    }

    @Nullable

    public static int getActivitySize() {
        // Counts only live BaseReactActivity instances.
        return mRNActivities.size();
    }

    public static void init(Application context, String appKey, String appSecret) {
        // Uses no custom API host provider.
        init(context, appKey, appSecret, null);
    }

    public static void init(Application context, String appKey, final String appSecret, IApiUrlProvider host) {
        String appRnVersion = RNAPIUtil.getAPPRNVersion();
        mApplication = context;
        TuyaSdk.init(context, appKey, appSecret, "android", appRnVersion, host);
        // Must follow the mApplication assignment above, since recordActivities registers on that
        // field.
        recordActivities();
        // Skips Fresco setup when FrescoManager reports it already ran.
        if (!FrescoManager.hasBeenInitialized()) {
            FrescoManager.initFresco(context);
        }
    }

    public static ITuyaPanel getPanelInstance() {
        return TuyaPanel.getInstance();
    }

    public static void recordActivities() {
        mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof BaseReactActivity) {
                    mRNActivities.add(activity);
                }
                mActivities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof BaseReactActivity && !mRNActivities.isEmpty()) {
                    mRNActivities.remove(activity);
                }
                mActivities.remove(activity);
            }
        });
    }
}
