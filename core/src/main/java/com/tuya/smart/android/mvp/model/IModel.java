/*
 * A model's single lifecycle hook; BaseModel implements it as a no-op.
 */
package com.tuya.smart.android.mvp.model;

public interface IModel {
    void onDestroy();
}
