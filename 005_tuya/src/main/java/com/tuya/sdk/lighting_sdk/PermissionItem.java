package com.tuya.sdk.lighting_sdk;

import android.view.View;

import java.util.Objects;

/**
 * A view waiting for permission data, with the texts and enabled flag passed to IdentityViewBinder
 * when the queue is flushed.
 */
public class PermissionItem {

    public View view;


    public String title;

    public String subtitle;

    public String summary;

    public boolean enabled;

    public PermissionItem(View item, String title, String subtitle, String summary, boolean enabled) {
        this.view = item;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.enabled = enabled;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Equality covers the view and every text field plus the enabled flag, so the same view with
     * different text counts as a different item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PermissionItem)) return false;
        PermissionItem that = (PermissionItem) o;
        return isEnabled() == that.isEnabled() &&
                Objects.equals(getView(), that.getView()) &&
                Objects.equals(getTitle(), that.getTitle()) &&
                Objects.equals(getSubtitle(), that.getSubtitle()) &&
                Objects.equals(getSummary(), that.getSummary());
    }

    /**
     * Uses the same fields as equals, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getView(), getTitle(), getSubtitle(), getSummary(), isEnabled());
    }


}
