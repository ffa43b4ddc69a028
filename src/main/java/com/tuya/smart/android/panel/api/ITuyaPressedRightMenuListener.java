/*
 * Callback the host app implements to receive the menu code of a pressed right-menu item.
 */
package com.tuya.smart.android.panel.api;

public interface ITuyaPressedRightMenuListener {


    /**
     * @param menuCode 菜单id
     */
    void onPressedRightMenu(String menuCode);

}
