package com.tuya.smart.lighting.sdk.bean;

/**
 * Answer of saving device relations to an area.
 */
public class RelationUpdateBean {
}
