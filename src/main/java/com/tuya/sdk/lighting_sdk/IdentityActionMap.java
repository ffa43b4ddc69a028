/*
 * Keeps one process-wide table that maps action keys to how an identity should treat each action
 * (hide it, view only, or show a tip), and answers lookups against it. getInstance builds the
 * single instance on first use, and its constructor fills the table from the LightingActionKeys
 * constants. getActionType then resolves a key against the table and falls back to ALL for any key
 * the table does not hold.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.identity.IdentityActionType;

import java.util.HashMap;

public final class IdentityActionMap {

    public final HashMap<String, IdentityActionType> actionMap;

    /**
     * Volatile, so the unlocked null check in getInstance sees the instance only once its
     * construction is visible.
     */
    public static volatile IdentityActionMap instance = null;

    /**
     * The method is itself synchronized on the class, so the inner block takes a lock the caller
     * already holds. The first call builds the instance and later calls return it.
     */
    public static synchronized IdentityActionMap getInstance() {
        if (instance == null) {
            synchronized (IdentityActionMap.class) {
                if (instance == null) {
                    instance = new IdentityActionMap();
                }
            }
        }
        return instance;
    }

    public IdentityActionMap() {
        actionMap = new HashMap<>();
        // The map was created on the line above, so this check always passes and the table is
        // filled on every construction.
        if (actionMap.isEmpty()) {
            fillActionMap();
        }
    }

    private void fillActionMap() {
        actionMap.clear();

        // Every constant in LightingActionKeys gets an entry here, and only HIDE, VIEW and TIP are
        // stored, so a lookup yields ALL only for keys outside this list.
        actionMap.put(LightingActionKeys.PROJECT_ADD, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.PROJECT_DEL, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.PROJECT_INFO_EDIT, IdentityActionType.VIEW);

        actionMap.put(LightingActionKeys.AREA_ADD, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.AREA_EDIT, IdentityActionType.VIEW);
        actionMap.put(LightingActionKeys.AREA_DEL, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.AREA_QUICK_SWITCH, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.THRESHOLD_EDIT, IdentityActionType.HIDE);

        actionMap.put(LightingActionKeys.DEVICE_ADD, IdentityActionType.HIDE);

        actionMap.put(LightingActionKeys.DEVICE_SUB_INFO_EDIT, IdentityActionType.VIEW);
        actionMap.put(LightingActionKeys.GROUP_SUB_ADD, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.GROUP_SUB_EDIT, IdentityActionType.VIEW);
        actionMap.put(LightingActionKeys.GROUP_SUB_DEL, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.NON_ASSIGN_ACTION, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.DEVICE_DEL, IdentityActionType.HIDE);

        actionMap.put(LightingActionKeys.SMART_ADD, IdentityActionType.HIDE);
        actionMap.put(LightingActionKeys.SMART_LIST_TIP_EDIT, IdentityActionType.TIP);
        actionMap.put(LightingActionKeys.SMART_ONE_CLICK_GO, IdentityActionType.TIP);
        actionMap.put(LightingActionKeys.SMART_AUTO_TIMER_CTRL, IdentityActionType.TIP);
    }


    public HashMap<String, IdentityActionType> getActionMap() {
        return actionMap;
    }

    /**
     * Returns the same live map as getActionMap, so a caller's put or remove changes what
     * getActionType answers for every user of the singleton.
     */
    public HashMap<String, IdentityActionType> getActionMapView() {
        return actionMap;
    }

    public IdentityActionType getActionType(String key) {
        // Keys not in the table resolve to ALL; null is also accepted, since HashMap allows a null
        // key. For example, "SMART_ADD" gives HIDE and "OTHER" gives ALL.
        if (!actionMap.containsKey(key)) {
            return IdentityActionType.ALL;
        }
        IdentityActionType originType = actionMap.get(key);
        // Checked only when assertions are enabled. The fill step stores no null values, so get is
        // non-null here.
        assert originType != null;
        IdentityActionType type;
        // Each of the three stored kinds maps to the same constant, and any other stored value
        // becomes ALL.
        switch (originType) {
            case VIEW:
                type = IdentityActionType.VIEW;
                break;
            case HIDE:
                type = IdentityActionType.HIDE;
                break;
            case TIP:
                type = IdentityActionType.TIP;
                break;
            default:
                type = IdentityActionType.ALL;
                break;
        }
        return type;
    }


}
