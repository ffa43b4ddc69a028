package com.tuya.sdk.panel.event.type;

/**
 * Event model for page close
 */

public class PageCloseEventModel {
}
