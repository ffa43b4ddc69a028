/*
 * Contract a panel's top bar uses to get its title text and to handle the right-side menu press.
 */
package com.tuya.sdk.panel.component.topBar;

public interface ITopBarManager {
    String getTitle();

    void gotoMoreActivity();
}
