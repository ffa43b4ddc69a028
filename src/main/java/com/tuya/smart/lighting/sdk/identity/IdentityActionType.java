package com.tuya.smart.lighting.sdk.identity;

/**
 * 权限 点的操作类型
 */
public enum IdentityActionType {
    /**
     * 隐藏
     */
    HIDE,
    /**
     * 查看
     */
    VIEW,
    /**
     * 弹窗提示
     */
    TIP,
    /**
     * 全部
     */
    ALL
}
