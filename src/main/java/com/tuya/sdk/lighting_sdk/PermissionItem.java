package com.tuya.sdk.lighting_sdk;

import android.view.View;

import java.util.Objects;

/**
 * A view waiting for permission data, with the tag, key, action and root-view flag passed to
 * IdentityViewBinder when the queue is flushed.
 */
public class PermissionItem {

    public View view;


    public String viewTag;

    public String key;

    public String actionType;

    public boolean rootView;

    public PermissionItem(View item, String viewTag, String key, String actionType, boolean rootView) {
        this.view = item;
        this.viewTag = viewTag;
        this.key = key;
        this.actionType = actionType;
        this.rootView = rootView;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getViewTag() {
        return viewTag;
    }

    public void setViewTag(String viewTag) {
        this.viewTag = viewTag;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public boolean isRootView() {
        return rootView;
    }

    public void setRootView(boolean rootView) {
        this.rootView = rootView;
    }

    /**
     * Equality covers the view and every text field plus the root-view flag, so the same view with
     * different text counts as a different item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PermissionItem)) return false;
        PermissionItem that = (PermissionItem) o;
        return isRootView() == that.isRootView() &&
                Objects.equals(getView(), that.getView()) &&
                Objects.equals(getViewTag(), that.getViewTag()) &&
                Objects.equals(getKey(), that.getKey()) &&
                Objects.equals(getActionType(), that.getActionType());
    }

    /**
     * Uses the same fields as equals, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getView(), getViewTag(), getKey(), getActionType(), isRootView());
    }


}
